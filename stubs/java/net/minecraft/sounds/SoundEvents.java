// Stand-in for Minecraft's SoundEvents: the sounds the mod plays, registered in BuiltInRegistries.SOUND_EVENT.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only three sounds are registered here, whereas Minecraft's class registers every vanilla sound.
 */
public final class SoundEvents {
    public static final SoundEvent BELL_BLOCK = register("block.bell.use");
    public static final SoundEvent MINECART_RIDING = register("entity.minecart.riding");
    public static final SoundEvent POLISHED_DEEPSLATE_STEP = register("block.polished_deepslate.step");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
