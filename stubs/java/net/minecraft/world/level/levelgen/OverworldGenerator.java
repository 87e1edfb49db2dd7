// Stand-in generator for the overworld: stone, dirt and grass to a noise height, water below sea level, trees in forests.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Terrain here is a height per column taken from climate noise, with none of the caves or aquifers
 * that Minecraft's noise generator carves and fills.
 */
public class OverworldGenerator extends ChunkGenerator {
    private static final int CELL = 6;
    private static final int TREE_REACH = 24;
    private static final int CACHED_CHUNKS = 4096;
    // Columns of recently read chunks, oldest first.
    private final Long2ObjectLinkedOpenHashMap<OverworldShape.Column[]> columns = new Long2ObjectLinkedOpenHashMap<>();
    private long lastKey = Long.MIN_VALUE;
    private OverworldShape.Column[] lastChunk;

    public OverworldGenerator() {
        super(new BiomeSource() {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                // Only ocean, beach, river, stony peaks, taiga, forest and plains come out of this
                // source, while Minecraft's overworld picks from many more biomes.
                return Biomes.holder(OverworldShape.at(sampler, x << 2, z << 2).biome());
            }
        });
    }

    @Override
    public int getMinY() {
        return -64;
    }

    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getSeaLevel() {
        return OverworldShape.SEA_LEVEL;
    }

    // A column's height, and the biome of its quarter cell (as Level.getBiome reports it).
    private synchronized OverworldShape.Column column(int x, int z, Climate.Sampler sampler) {
        long key = (long) (x >> 4) << 32 | (z >> 4) & 0xFFFF_FFFFL;
        OverworldShape.Column[] chunk = key == lastKey ? lastChunk : columns.getAndMoveToLast(key);
        if (chunk == null) {
            chunk = new OverworldShape.Column[256];
            columns.putAndMoveToLast(key, chunk);
            if (columns.size() > CACHED_CHUNKS) columns.removeFirst();
        }
        lastKey = key;
        lastChunk = chunk;
        int index = (z & 15) << 4 | x & 15;
        if (chunk[index] == null) {
            int height = OverworldShape.at(sampler, x, z).height();
            ResourceKey<Biome> biome = OverworldShape.at(sampler, x & ~3, z & ~3).biome();
            chunk[index] = new OverworldShape.Column(height, biome);
        }
        return chunk[index];
    }

    private record Tree(int x, int z, int ground, int trunk, boolean spruce) {
    }

    // Trees by cell (NO_TREE where a cell has none), dropped wholesale when the cache grows large.
    private static final Tree NO_TREE = new Tree(0, 0, 0, 0, false);
    private final Long2ObjectOpenHashMap<Tree> trees = new Long2ObjectOpenHashMap<>();

    private synchronized Tree tree(int cellX, int cellZ, Climate.Sampler sampler) {
        long key = (long) cellX << 32 | cellZ & 0xFFFF_FFFFL;
        Tree tree = trees.get(key);
        if (tree == null) {
            if (trees.size() > 65536) trees.clear();
            Tree found = findTree(cellX, cellZ, sampler);
            tree = found == null ? NO_TREE : found;
            trees.put(key, tree);
        }
        return tree == NO_TREE ? null : tree;
    }

    private Tree findTree(int cellX, int cellZ, Climate.Sampler sampler) {
        int x = cellX * CELL + 1 + (int) (sampler.scatter(1, cellX, cellZ) * 4);
        int z = cellZ * CELL + 1 + (int) (sampler.scatter(2, cellX, cellZ) * 4);
        OverworldShape.Column column = column(x, z, sampler);
        ResourceKey<Biome> biome = column.biome();
        double chance = biome == Biomes.FOREST ? 0.7 : biome == Biomes.TAIGA ? 0.6 : biome == Biomes.PLAINS ? 0.05 : 0.0;
        if (sampler.scatter(3, cellX, cellZ) >= chance || column.height() < getSeaLevel()) return null;
        int trunk = 4 + (int) (sampler.scatter(4, cellX, cellZ) * 3);
        return new Tree(x, z, column.height(), trunk, biome == Biomes.TAIGA);
    }

    // Log, leaves or null for a position above the ground.
    private BlockState treePart(int x, int y, int z, Climate.Sampler sampler) {
        BlockState leaves = null;
        int cellX = Math.floorDiv(x, CELL), cellZ = Math.floorDiv(z, CELL);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                Tree tree = tree(cx, cz, sampler);
                if (tree == null) continue;
                int dx = Math.abs(x - tree.x()), dz = Math.abs(z - tree.z()), dy = y - tree.ground() - tree.trunk();
                if (dx == 0 && dz == 0 && y > tree.ground() && dy <= 0) {
                    return (tree.spruce() ? Blocks.SPRUCE_LOG : Blocks.OAK_LOG).defaultBlockState();
                }
                if (leaves == null && inCanopy(tree, dx, dy, dz)) {
                    leaves = (tree.spruce() ? Blocks.SPRUCE_LEAVES : Blocks.OAK_LEAVES).defaultBlockState();
                }
            }
        }
        return leaves;
    }

    private static boolean inCanopy(Tree tree, int dx, int dy, int dz) {
        int radius;
        if (tree.spruce()) {
            if (dy < 2 - tree.trunk()) return false;
            radius = switch (dy) {
                case 1 -> 0;
                case 0, -1, -3 -> 1;
                default -> dy < 0 ? 2 : -1;
            };
        } else {
            radius = dy == 1 ? 1 : dy == 0 || dy == -1 ? 2 : -1;
        }
        if (radius < 0 || dx > radius || dz > radius) return false;
        return radius == 0 || dx != radius || dz != radius;
    }

    @Override
    public BlockState getGeneratedState(int x, int y, int z, RandomState random) {
        Climate.Sampler sampler = random.sampler();
        OverworldShape.Column column = column(x, z, sampler);
        int height = column.height();
        if (y < getMinY() || y >= getMinY() + getGenDepth()) return Blocks.AIR.defaultBlockState();
        if (y <= height) return ground(column, height - y, x, z, sampler).defaultBlockState();
        if (y < getSeaLevel()) return Blocks.WATER.defaultBlockState();
        // No tree reaches this far above the ground (neighbouring grounds differ by a few blocks only).
        if (y > height + TREE_REACH) return Blocks.AIR.defaultBlockState();
        // Trees are part of the generated state itself here, while Minecraft places them later as
        // features when a chunk is decorated.
        BlockState tree = treePart(x, y, z, sampler);
        return tree != null ? tree : Blocks.AIR.defaultBlockState();
    }

    private net.minecraft.world.level.block.Block ground(OverworldShape.Column column, int depth, int x, int z,
            Climate.Sampler sampler) {
        ResourceKey<Biome> biome = column.biome();
        if (biome == Biomes.STONY_PEAKS) return Blocks.STONE;
        if (depth > 3) return Blocks.STONE;
        if (biome == Biomes.OCEAN) return column.height() >= 56 ? Blocks.SAND : Blocks.GRAVEL;
        if (biome == Biomes.BEACH || biome == Biomes.RIVER) return Blocks.SAND;
        if (depth > 0) return Blocks.DIRT;
        return column.height() >= getSeaLevel() - 1 ? Blocks.GRASS_BLOCK : Blocks.DIRT;
    }

    @Override
    public int getGeneratedTop(int x, int z, RandomState random) {
        Climate.Sampler sampler = random.sampler();
        int top = Math.max(column(x, z, sampler).height(), getSeaLevel() - 1);
        int cellX = Math.floorDiv(x, CELL), cellZ = Math.floorDiv(z, CELL);
        for (int cx = cellX - 1; cx <= cellX + 1; cx++) {
            for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                Tree tree = tree(cx, cz, sampler);
                if (tree != null && Math.abs(x - tree.x()) <= 2 && Math.abs(z - tree.z()) <= 2) {
                    top = Math.max(top, tree.ground() + tree.trunk() + 1);
                }
            }
        }
        return top;
    }

    // The *_WG kinds see the terrain and the sea only, as generated before any tree grows.
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        int ground = column(x, z, random.sampler()).height();
        return switch (type) {
            case WORLD_SURFACE_WG -> Math.max(ground, getSeaLevel() - 1) + 1;
            case OCEAN_FLOOR_WG -> ground + 1;
            default -> super.getBaseHeight(x, z, type, level, random);
        };
    }
}
