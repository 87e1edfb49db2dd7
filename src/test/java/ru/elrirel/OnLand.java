package ru.elrirel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import ru.elrirel.land.Settler;

/** Test help for jobs with clients in the overworld. */
public final class OnLand {
    private OnLand() {
    }

    /** The player places a terminal where they stand, steps aside and opens it. */
    public static BlockPos openTerminal(ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        player.getInventory().setSelectedItem(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("elrirel:terminal"))));
        // Using the selected terminal item on the block below the feet places the terminal where
        // the player stands.
        Settler.use(player, feet.below());
        // The player moves to the centre of the next block in +X, clear of the terminal, before
        // using it.
        player.snapTo(feet.getX() + 1.5, feet.getY(), feet.getZ() + 0.5, 0, 0);
        Settler.use(player, feet);
        return feet;
    }
}
