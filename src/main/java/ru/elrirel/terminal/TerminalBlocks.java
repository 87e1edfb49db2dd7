/*
 * Registers the terminal block and then its block item under the one id elrirel:terminal, and
 * keeps the registered block in TERMINAL for other code.
 */
package ru.elrirel.terminal;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The player's own terminal block and its item (made in the forge). */
public final class TerminalBlocks {
    /**
     * Null until initialize runs; then it holds the instance the registry returns.
     */
    public static Block TERMINAL;

    private TerminalBlocks() {}

    public static void initialize() {
        Identifier id = Identifier.fromNamespaceAndPath("elrirel", "terminal");
        // The properties carry the same resource key the block is registered under; noOcclusion
        // stops the block from hiding its neighbours' faces.
        TERMINAL = Registry.register(BuiltInRegistries.BLOCK, id, new TerminalBlock(BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, id))
                .strength(3.0F)
                .sound(SoundType.METAL)
                .noOcclusion()));
        // Registered after the block because the item wraps TERMINAL; useBlockDescriptionPrefix
        // gives it the block's name key.
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(TERMINAL, new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, id))
                .useBlockDescriptionPrefix()));
    }
}
