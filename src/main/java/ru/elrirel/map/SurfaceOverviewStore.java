/*
 * Keeps overview textures for steps -2 to 0 as gzip files beside the raw tiles, plus a small
 * in-memory cache. load returns a cached page, or else reads its file, or else rebuilds it from
 * every tile in the page and writes the result. save stores the tile first and then updates the
 * overview at each of the three steps, writing only pages whose colours changed.
 */
package ru.elrirel.map;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.elrirel.territory.TerritoryMap;

/** Persists and incrementally updates generalised views over the compact local tile cache. */
public final class SurfaceOverviewStore {
    private static final int MAGIC = 0x534F5631;
    private final SurfaceTileStore tiles;
    /**
     * Access-ordered, so iteration starts at the least recently used page; remember trims the
     * cache to 12 entries.
     */
    private final LinkedHashMap<SurfaceAtlas.Page, SurfaceOverview> cache = new LinkedHashMap<>(16, 0.75f, true);

    public SurfaceOverviewStore(SurfaceTileStore tiles) {
        this.tiles = tiles;
    }

    private Path file(SurfaceAtlas.Page page) {
        return tiles.directory().resolve("overview-v1")
                .resolve(Integer.toString(page.level().step()))
                .resolve(page.x() + "_" + page.z() + ".gz");
    }

    public SurfaceOverview load(SurfaceAtlas.Page requested) throws IOException {
        SurfaceAtlas.Page page = SurfaceOverview.canonical(requested);
        SurfaceOverview known = cache.get(page);
        if (known != null) return known;
        Path path = file(page);
        SurfaceOverview result = null;
        if (Files.isRegularFile(path)) try (InputStream raw = Files.newInputStream(path); DataInputStream input =
                new DataInputStream(new GZIPInputStream(raw))) {
            // The header must repeat this page's step and indices, and exactly one texture must
            // follow; any mismatch, short data or extra data ends in the catch and causes a
            // rebuild.
            if (input.readInt() != MAGIC || input.readInt() != page.level().step()
                    || input.readInt() != page.x() || input.readInt() != page.z())
                throw new IOException("Invalid overview header");
            int[] colors = new int[SurfaceAtlas.TEXTURE_SIZE * SurfaceAtlas.TEXTURE_SIZE];
            for (int i = 0; i < colors.length; i++) colors[i] = input.readInt();
            if (input.read() != -1) throw new IOException("Oversized overview");
            result = new SurfaceOverview(page, colors);
        } catch (IOException ignored) {
            // An unreadable overview is rebuilt from the full-resolution tiles below.
        }
        if (result == null) {
            result = SurfaceOverview.empty(page);
            int count = page.level().pageBlocks() / 16;
            for (int z = 0; z < count; z++) for (int x = 0; x < count; x++) {
                int cx = page.x() * count + x, cz = page.z() * count + z;
                // Skips chunks past the world limit, which SurfaceTileStore would reject with an
                // exception; at step -2 a rebuild visits 64 by 64 chunks.
                if (Math.abs((long) cx) > Exploration.MAX_CHUNK_COORDINATE
                        || Math.abs((long) cz) > Exploration.MAX_CHUNK_COORDINATE) continue;
                Optional<SurfaceTile> tile = tiles.load(cx, cz);
                if (tile.isPresent()) result = result.with(tile.get());
            }
            write(result);
        }
        remember(result);
        return result;
    }

    /** Incrementally updates all generalised pages affected by one full-resolution tile. */
    public void save(SurfaceTile tile) throws IOException {
        // The tile is saved before the overviews load, so a page rebuilt here already holds it and
        // with returns the same instance, which skips a second write.
        tiles.save(tile);
        TerritoryMap.Chunk chunk = new TerritoryMap.Chunk(tile.x(), tile.z());
        for (int step = SurfaceAtlas.MIN_LEVEL; step <= 0; step++) {
            SurfaceAtlas.Page page = SurfaceAtlas.page(SurfaceAtlas.atStep(step), chunk);
            SurfaceOverview previous = load(page);
            SurfaceOverview next = previous.with(tile);
            if (next != previous) {
                write(next);
                remember(next);
            }
        }
    }

    private void remember(SurfaceOverview overview) {
        cache.put(overview.page(), overview);
        while (cache.size() > 12) cache.remove(cache.keySet().iterator().next());
    }

    private void write(SurfaceOverview overview) throws IOException {
        SurfaceAtlas.Page page = overview.page();
        Path target = file(page);
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target directory so the atomic move stays on one file
        // system, and the finally block removes it if writing or moving fails.
        Path temp = Files.createTempFile(target.getParent(), ".overview-", ".tmp");
        try {
            try (DataOutputStream output = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(temp)))) {
                output.writeInt(MAGIC);
                output.writeInt(page.level().step());
                output.writeInt(page.x());
                output.writeInt(page.z());
                for (int color : overview.colors()) output.writeInt(color);
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
