/*
 * Turns per-chunk terrain colours and claim ownership into 256 by 256 map textures and claim
 * outlines. A map scale picks a zoom level, and the level fixes how many blocks one pixel covers
 * and so how wide a page is. visiblePages lists the pages that hold known chunks inside the view,
 * nearest first. Each pixels overload then fills one page, from raw tiles or from a prebuilt
 * overview, tinting claimed chunks by whether the viewer owns them, while contours merges claimed
 * chunk edges into longer segments.
 */
package ru.elrirel.map;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.elrirel.territory.TerritoryMap;

public final class SurfaceAtlas {
    public static final int TEXTURE_SIZE = 256;
    public static final int MIN_LEVEL = -2;
    public static final int MAX_LEVEL = 2;
    /**
     * ARGB colours passed as the top layer to SurfaceColors.over, one for chunks the viewer owns
     * and one for chunks anyone else owns.
     */
    private static final int OWN_TINT = 0x285DBC72;
    private static final int OTHER_TINT = 0x28E5B04D;

    /**
     * pageBlocks must equal TEXTURE_SIZE times blocksPerPixel, so one page always maps onto
     * exactly one texture.
     */
    public record Level(int step, int blocksPerPixel, int pageBlocks) {
        public Level {
            if (step < MIN_LEVEL || step > MAX_LEVEL || blocksPerPixel < 1 || pageBlocks != TEXTURE_SIZE * blocksPerPixel)
                throw new IllegalArgumentException("Invalid surface atlas level");
        }
    }

    /**
     * Pages are indexed in units of pageBlocks, so page (-1, 0) at 256 blocks per page covers
     * block x from -256 up to, but not including, 0.
     */
    public record Page(Level level, int x, int z) {
        public Page {
            if (level == null) throw new IllegalArgumentException("Missing surface atlas level");
        }
        public int minBlockX() { return x * level.pageBlocks; }
        public int minBlockZ() { return z * level.pageBlocks; }
        public int maxBlockX() { return minBlockX() + level.pageBlocks; }
        public int maxBlockZ() { return minBlockZ() + level.pageBlocks; }
        /**
         * Equality also compares the level, so a step 1 page never contains a chunk even though
         * step 0 pages span the same 256 blocks.
         */
        public boolean contains(TerritoryMap.Chunk chunk) { return page(level, chunk).equals(this); }
    }

    public record Segment(int x1, int z1, int x2, int z2, UUID owner) {
        public Segment {
            if (owner == null || (x1 != x2 && z1 != z2) || (x1 == x2 && z1 == z2))
                throw new IllegalArgumentException("Invalid territory contour");
        }
        public boolean vertical() { return x1 == x2; }
    }

    /**
     * fixed is the x of a vertical edge or the z of a horizontal one, and start to end runs along
     * the other axis.
     */
    private record Unit(boolean vertical, int fixed, int start, int end, UUID owner) {}

    private SurfaceAtlas() {}

    /**
     * Rounds log2 of the scale to the nearest step and clamps it: scale 0.3 gives about -1.74, so
     * step -2 with 4 blocks per pixel, and scale 3 gives about 1.58, so step 2.
     */
    public static Level level(double scale) {
        if (!Double.isFinite(scale) || scale <= 0) throw new IllegalArgumentException("Invalid map scale");
        int step = Math.clamp((int) Math.round(Math.log(scale) / Math.log(2)), MIN_LEVEL, MAX_LEVEL);
        return atStep(step);
    }

    /**
     * Only negative steps coarsen: -2 gives 4 blocks per pixel and 1024-block pages, -1 gives 2
     * and 512, and steps 0 to 2 all give 1 and 256.
     */
    public static Level atStep(int step) {
        int bounded = Math.clamp(step, MIN_LEVEL, MAX_LEVEL);
        int blocksPerPixel = 1 << Math.max(0, -bounded);
        return new Level(bounded, blocksPerPixel, TEXTURE_SIZE * blocksPerPixel);
    }

    /**
     * Long arithmetic keeps chunk times 16 from overflowing, and floorDiv sends negative chunks
     * below zero: chunk -1 is block -16, which lands in page -1 at 256 blocks per page.
     */
    public static Page page(Level level, TerritoryMap.Chunk chunk) {
        long blockX = (long) chunk.x() * 16L, blockZ = (long) chunk.z() * 16L;
        return new Page(level, Math.toIntExact(Math.floorDiv(blockX, level.pageBlocks)),
                Math.toIntExact(Math.floorDiv(blockZ, level.pageBlocks)));
    }

    /**
     * Keeps chunks that have a cell and overlap the view's block rectangle by more than an edge,
     * then sorts their distinct pages by squared distance from page centre to view centre.
     */
    public static List<Page> visiblePages(MapProjection view, Set<TerritoryMap.Chunk> tiles,
                                          Map<TerritoryMap.Chunk, MapCell> cells) {
        Level level = level(view.scale());
        double left = view.blockX(view.x()), top = view.blockZ(view.y());
        double right = view.blockX(view.x() + view.width()), bottom = view.blockZ(view.y() + view.height());
        HashSet<Page> pages = new HashSet<>();
        for (TerritoryMap.Chunk chunk : tiles) {
            if (!cells.containsKey(chunk)) continue;
            double x = chunk.x() * 16.0, z = chunk.z() * 16.0;
            if (x + 16 <= left || z + 16 <= top || x >= right || z >= bottom) continue;
            pages.add(page(level, chunk));
        }
        return pages.stream().sorted(Comparator.comparingDouble(page -> {
            double x = page.minBlockX() + page.level.pageBlocks / 2.0 - view.centerX();
            double z = page.minBlockZ() + page.level.pageBlocks / 2.0 - view.centerZ();
            return x * x + z * z;
        })).toList();
    }

    /**
     * Pixels that no tile covers stay 0. Each chunk fills a tilePixels square, and every pixel
     * averages a blocksPerPixel square of block colours before any owner tint is laid over it.
     */
    public static int[] pixels(Page page, Map<TerritoryMap.Chunk, SurfaceTile> tiles,
                               Map<TerritoryMap.Chunk, MapCell> cells, UUID player) {
        int[] result = new int[TEXTURE_SIZE * TEXTURE_SIZE];
        int blocksPerPixel = page.level.blocksPerPixel(), chunksPerPage = page.level.pageBlocks / 16;
        int tilePixels = 16 / blocksPerPixel;
        for (var entry : tiles.entrySet()) {
            TerritoryMap.Chunk chunk = entry.getKey();
            MapCell cell = cells.get(chunk);
            if (cell == null || !page.contains(chunk)) continue;
            // floorMod keeps offsets non-negative: at step -2 a page is 64 chunks wide and a chunk
            // is 4 pixels, so chunk -1 sits at offset 63 and starts at pixel 252.
            int startX = Math.floorMod(chunk.x(), chunksPerPage) * tilePixels;
            int startZ = Math.floorMod(chunk.z(), chunksPerPage) * tilePixels;
            for (int z = 0; z < tilePixels; z++) for (int x = 0; x < tilePixels; x++) {
                int color = average(entry.getValue(), x * blocksPerPixel, z * blocksPerPixel, blocksPerPixel);
                if (cell.owner() != null)
                    color = SurfaceColors.over(cell.owner().equals(player) ? OWN_TINT : OTHER_TINT, color);
                result[(startZ + z) * TEXTURE_SIZE + startX + x] = color;
            }
        }
        return result;
    }

    /**
     * Reads already downsampled colours from the overview, copying and tinting only chunks that
     * have a cell; the overview's page is always at step 0 or below.
     */
    public static int[] pixels(SurfaceOverview overview, Map<TerritoryMap.Chunk, MapCell> cells, UUID player) {
        Page page = overview.page();
        int[] result = new int[TEXTURE_SIZE * TEXTURE_SIZE];
        int chunks = page.level.pageBlocks / 16;
        int tilePixels = 16 / page.level.blocksPerPixel();
        for (int z = 0; z < chunks; z++) for (int x = 0; x < chunks; x++) {
            TerritoryMap.Chunk chunk = new TerritoryMap.Chunk(page.x * chunks + x, page.z * chunks + z);
            MapCell cell = cells.get(chunk);
            if (cell == null) continue;
            for (int dz = 0; dz < tilePixels; dz++) for (int dx = 0; dx < tilePixels; dx++) {
                int px = x * tilePixels + dx, pz = z * tilePixels + dz;
                int color = overview.color(px, pz);
                // The alpha test leaves pixels with no terrain fully transparent instead of
                // painting a bare tint over them.
                if (color >>> 24 != 0 && cell.owner() != null)
                    color = SurfaceColors.over(cell.owner().equals(player) ? OWN_TINT : OTHER_TINT, color);
                result[pz * TEXTURE_SIZE + px] = color;
            }
        }
        return result;
    }

    /** Builds contours only on external edges between a claimed chunk and open terrain. */
    public static List<Segment> contours(Map<TerritoryMap.Chunk, MapCell> cells) {
        ArrayList<Unit> units = new ArrayList<>();
        for (MapCell cell : cells.values()) {
            if (cell.owner() == null) continue;
            int chunkX = cell.x(), chunkZ = cell.z(), x = chunkX * 16, z = chunkZ * 16;
            if (Math.floorMod(chunkX, 2) == 0 && foreign(cells.get(new TerritoryMap.Chunk(chunkX - 1, chunkZ))))
                units.add(new Unit(true, x, z, z + 16, cell.owner()));
            if (Math.floorMod(chunkX, 2) == 1 && foreign(cells.get(new TerritoryMap.Chunk(chunkX + 1, chunkZ))))
                units.add(new Unit(true, x + 16, z, z + 16, cell.owner()));
            if (Math.floorMod(chunkZ, 2) == 0 && foreign(cells.get(new TerritoryMap.Chunk(chunkX, chunkZ - 1))))
                units.add(new Unit(false, z, x, x + 16, cell.owner()));
            if (Math.floorMod(chunkZ, 2) == 1 && foreign(cells.get(new TerritoryMap.Chunk(chunkX, chunkZ + 1))))
                units.add(new Unit(false, z + 16, x, x + 16, cell.owner()));
        }
        // Sorting groups units by orientation, line and owner and then orders them by start, so
        // the merge only needs to compare each unit with the next.
        units.sort(Comparator.comparing(Unit::vertical).thenComparingInt(Unit::fixed)
                .thenComparing(unit -> unit.owner().toString()).thenComparingInt(Unit::start));
        ArrayList<Segment> result = new ArrayList<>();
        // Joins units whose start does not pass the running end: vertical units at x 32 spanning z
        // 0 to 16 and 16 to 32 become one segment from (32, 0) to (32, 32).
        for (int i = 0; i < units.size();) {
            Unit first = units.get(i++);
            int end = first.end();
            while (i < units.size()) {
                Unit next = units.get(i);
                if (next.vertical() != first.vertical() || next.fixed() != first.fixed()
                        || !next.owner().equals(first.owner()) || next.start() > end) break;
                end = Math.max(end, next.end());
                i++;
            }
            result.add(first.vertical()
                    ? new Segment(first.fixed(), first.start(), first.fixed(), end, first.owner())
                    : new Segment(first.start(), first.fixed(), end, first.fixed(), first.owner()));
        }
        return List.copyOf(result);
    }

    /**
     * A missing cell counts as unowned, so claims next to unknown chunks also get an edge.
     */
    private static boolean foreign(MapCell cell) { return cell == null || cell.owner() == null; }

    /**
     * Averages each channel separately with truncating division; alphas 255, 255, 0 and 0 over a 2
     * by 2 square give 127.
     */
    private static int average(SurfaceTile tile, int startX, int startZ, int size) {
        long alpha = 0, red = 0, green = 0, blue = 0;
        for (int z = startZ; z < startZ + size; z++) for (int x = startX; x < startX + size; x++) {
            int color = tile.color(x, z);
            alpha += color >>> 24;
            red += color >> 16 & 0xFF;
            green += color >> 8 & 0xFF;
            blue += color & 0xFF;
        }
        int count = size * size;
        return (int) (alpha / count) << 24 | (int) (red / count) << 16
                | (int) (green / count) << 8 | (int) (blue / count);
    }
}
