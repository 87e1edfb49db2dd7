// Stand-in for Minecraft's InteractionResult: the outcome of using something.
package net.minecraft.world;

public interface InteractionResult {
    Success SUCCESS = new Success(true);
    Success CONSUME = new Success(false);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    // Whether the use did something (success or consume).
    default boolean consumesAction() {
        return false;
    }

    // The use did something; swing says whether the hand swings.
    record Success(boolean swing) implements InteractionResult {
        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    // The use was refused; nothing else is tried.
    record Fail() implements InteractionResult {
    }

    // Nothing happened; the next handler may act.
    record Pass() implements InteractionResult {
    }
}
