/*
 * Registers the fixed blocks of the expedition structures under the elrirel namespace and keeps
 * them in static fields, which stay null until initialize() has run. Every block gets the same
 * properties and differs only in its sound and in the block class its factory builds.
 */
package ru.elrirel.expedition;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import ru.elrirel.terminal.TerminalBlock;

/**
 * Blocks placed by the expedition structures. They have no items and cannot be broken; their use is handled by
 * ExpeditionService.
 */
public final class ExpeditionBlocks {
    public static Block SIGNAL_CONSOLE;
    public static TerminalBlock TOWER_TERMINAL;
    public static Block TRAIL_SEAL;
    public static Block FIELD_CACHE;
    public static MinePumpBlock MINE_PUMP;
    public static Block MINE_CACHE;
    public static Block MINE_PARTS;
    public static Block SECRET_CACHE;
    public static Block MINE_BONUS;
    public static ObservatoryLensBlock OBSERVATORY_LENS;
    public static Block OBSERVATORY_NOTES;
    public static Block OBSERVATORY_ARCHIVE;
    public static Block SLUICE_GATE;

    private ExpeditionBlocks() {}

    /**
     * Each field is assigned only here, so this must run before any of them is read.
     */
    public static void initialize() {
        SIGNAL_CONSOLE = register("signal_console", SoundType.METAL, Block::new);
        TOWER_TERMINAL = register("tower_terminal", SoundType.METAL, TerminalBlock::new);
        TRAIL_SEAL = register("trail_seal", SoundType.METAL, Block::new);
        FIELD_CACHE = register("field_cache", SoundType.WOOD, Block::new);
        MINE_PUMP = register("mine_pump", SoundType.METAL, MinePumpBlock::new);
        MINE_CACHE = register("mine_cache", SoundType.WOOD, Block::new);
        MINE_PARTS = register("mine_parts", SoundType.METAL, Block::new);
        SECRET_CACHE = register("secret_cache", SoundType.WOOD, Block::new);
        MINE_BONUS = register("mine_bonus", SoundType.WOOD, Block::new);
        OBSERVATORY_LENS = register("observatory_lens", SoundType.METAL, ObservatoryLensBlock::new);
        OBSERVATORY_NOTES = register("observatory_notes", SoundType.WOOD, Block::new);
        OBSERVATORY_ARCHIVE = register("observatory_archive", SoundType.WOOD, Block::new);
        SLUICE_GATE = register("sluice_gate", SoundType.METAL, Block::new);
    }

    /**
     * Generic over the block class so that the fields keep their subtype, such as TerminalBlock or
     * MinePumpBlock.
     */
    private static <T extends Block> T register(String name, SoundType sound,
            Function<BlockBehaviour.Properties, T> factory) {
        Identifier id = Identifier.fromNamespaceAndPath("elrirel", name);
        // A destroy time of -1 makes the block unbreakable by mining, the very high explosion
        // resistance stops explosions from removing it, and noOcclusion keeps neighbouring faces
        // rendered against it.
        return Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, id))
                .strength(-1.0F, 3_600_000.0F)
                .sound(sound)
                .noOcclusion()));
    }
}
