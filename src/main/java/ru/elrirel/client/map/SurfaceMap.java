/*
 * Builds and caches a colour map of the overworld surface around the player, covering only chunks
 * that have a territory cell. Each tick, tick() picks a nearby chunk and samples its 256 columns
 * through SurfaceSampler, spreading the work over several ticks. The finished tile goes into an
 * LRU cache, is merged into any loaded overview pages, and is queued for saving. Overview pages
 * for the visible area are loaded on one background thread, and the results are applied through
 * client.execute, guarded by a generation counter that clear() increments. atlasPages() turns
 * overviews, or loose tiles, into registered textures and rebuilds the pages marked dirty by tile,
 * overview or territory changes.
 */
package ru.elrirel.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.LoggerFactory;

import ru.elrirel.client.ClientTerritories;
import ru.elrirel.map.MapCell;
import ru.elrirel.map.MapProjection;
import ru.elrirel.map.SurfaceAtlas;
import ru.elrirel.map.SurfaceOverview;
import ru.elrirel.map.SurfaceOverviewStore;
import ru.elrirel.map.SurfaceTile;
import ru.elrirel.map.SurfaceTileStore;
import ru.elrirel.territory.TerritoryMap;

public final class SurfaceMap {
    public static final SurfaceMap INSTANCE = new SurfaceMap();
    /**
     * Cap on cached tiles; install evicts the least recently used tile beyond it.
     */
    public static final int MAX_TILES = 1024;
    public static final int MAX_ATLAS_PAGES = 32;
    public static final int MAX_OVERVIEW_PAGES = 64;

    public record AtlasPage(SurfaceAtlas.Page page, Identifier texture) {}

    private static final class AtlasImage {
        final SurfaceAtlas.Page page; final Identifier id; final DynamicTexture texture;
        AtlasImage(SurfaceAtlas.Page page, Identifier id, DynamicTexture texture) { this.page = page; this.id = id; this.texture = texture; }
        AtlasPage view() { return new AtlasPage(page, id); }
    }

    /**
     * Access-ordered, so the first entry in iteration is the least recently used, and removing it
     * evicts that entry; get() also counts as an access.
     */
    private final LinkedHashMap<TerritoryMap.Chunk, SurfaceTile> tiles = new LinkedHashMap<>(128, 0.75F, true);
    private final LinkedHashMap<SurfaceAtlas.Page, AtlasImage> atlases = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Atlas pages whose texture must be regenerated before it is next returned by atlasPages.
     */
    private final Set<SurfaceAtlas.Page> dirtyAtlases = new HashSet<>();
    private final LinkedHashMap<SurfaceAtlas.Page, SurfaceOverview> overviews = new LinkedHashMap<>(16, .75F, true);
    /**
     * Overview pages with a load in flight on the io thread; requestVisible keeps this at four or
     * fewer.
     */
    private final Set<SurfaceAtlas.Page> pending = new HashSet<>();
    /**
     * Tick before which a page whose load returned nothing is not requested again.
     */
    private final Map<SurfaceAtlas.Page, Long> retries = new HashMap<>();
    /**
     * Insertion-ordered save queue; putting a chunk that is already queued replaces its tile but
     * keeps its position.
     */
    private final LinkedHashMap<TerritoryMap.Chunk, SurfaceTile> writes = new LinkedHashMap<>();
    /**
     * Tick at which each chunk was last fully sampled, used for the 80-tick cooldown.
     */
    private final Map<TerritoryMap.Chunk, Long> sampled = new HashMap<>();
    private final SurfaceSampler sampler = new SurfaceSampler();
    /**
     * A single worker with a 64-slot queue; execute throws RejectedExecutionException when the
     * queue is full, and submit turns that into false. The daemon thread does not keep the JVM
     * alive.
     */
    private final ThreadPoolExecutor io = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(64), task -> { Thread t = new Thread(task, "elrirel-map-cache"); t.setDaemon(true); return t; });
    /**
     * generation is captured by async callbacks and embedded in texture ids, so work from a
     * session that clear() has ended is dropped and its ids never collide with new ones.
     */
    private SurfaceTileStore store; private SurfaceOverviewStore overviewStore; private UUID world; private Object level; private long generation;
    private long tick; private int cursor; private Job job; private boolean warned;
    /**
     * Last visible window in chunk coordinates plus the atlas level step; a change forces the
     * visible page list to be recomputed.
     */
    private Window window; private record Window(int left, int top, int right, int bottom, int level) {}
    private long revision = -1; private List<SurfaceAtlas.Page> visible = List.of();
    /**
     * Territory revision and player that atlasCells, contours and the atlas pixels were last built
     * for.
     */
    private long atlasTerritoryRevision = -1; private UUID atlasPlayer; private Map<TerritoryMap.Chunk, MapCell> atlasCells = Map.of(); private List<SurfaceAtlas.Segment> contours = List.of();

    /**
     * In-progress sample of one chunk; colors is indexed z * 16 + x within the chunk, and next is
     * the following index to sample.
     */
    private static final class Job {
        final TerritoryMap.Chunk chunk; final int[] colors = new int[256]; int next;
        Job(TerritoryMap.Chunk chunk) { this.chunk = chunk; }
    }

    private SurfaceMap() {}

    public static boolean available(Minecraft client) {
        return client.player != null && client.level != null && client.player.isAlive()
                && Level.OVERWORLD.equals(client.level.dimension()) && ClientTerritories.VIEW.active();
    }

    public void tick(Minecraft client) {
        tick++;
        if (!available(client)) {
            // Clears only once, because clear() sets level to null.
            if (level != null) clear(client);
            return;
        }
        // Compares the level by identity, so any new ClientLevel object resets every cache and
        // reopens the stores.
        if (level != client.level || !ClientTerritories.world.equals(world)) {
            clear(client);
            level = client.level;
            world = ClientTerritories.world;
            // The store key is the server address, else the singleplayer world path, else a name
            // made from the current generation; the world id is appended after a newline.
            String server = client.getCurrentServer() != null ? client.getCurrentServer().ip
                    : client.getSingleplayerServer() != null ? client.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().toString() : "local-session-" + generation;
            store = new SurfaceTileStore(client.gameDirectory.toPath().resolve("elrirel-map"), server + "\nworld=" + world, client.player.getUUID());
            overviewStore = new SurfaceOverviewStore(store);
        }
        // A model reload invalidates the sampled colours, so cooldowns and any partial job are
        // dropped and nearby chunks can be resampled at once.
        if (sampler.refresh(client)) { sampled.clear(); job = null; }

        MapProjection view = client.gui.screen() instanceof WorldMapScreen screen ? screen.projection() : MapRenderer.minimap(client);
        requestVisible(client, view);
        flushWrites();
        if (job == null) {
            // Walk the 5x5 chunks around the player round-robin, skipping recently sampled ones
            ChunkPos center = client.player.chunkPosition();
            for (int attempt = 0; attempt < 25; attempt++) {
                // Example: cursor 7 gives next 7, which is offset (7 % 5 - 2, 7 / 5 - 2) = (0, -1)
                // from the player's chunk; floorMod keeps the index non-negative if cursor
                // overflows.
                int next = Math.floorMod(cursor++, 25);
                TerritoryMap.Chunk chunk = new TerritoryMap.Chunk(center.x() + next % 5 - 2, center.z() + next / 5 - 2);
                // The -1000 default makes never-sampled chunks eligible at once; other chunks wait
                // 80 ticks after their last sample.
                if (ClientTerritories.VIEW.cell(chunk) != null && client.level.hasChunk(chunk.x(), chunk.z()) && tick - sampled.getOrDefault(chunk, -1000L) >= 80) {
                    job = new Job(chunk);
                    break;
                }
            }
        }
        if (job == null) return;
        // A job whose chunk was unloaded or lost its territory cell is abandoned, and its partial
        // colours are discarded.
        if (!client.level.hasChunk(job.chunk.x(), job.chunk.z()) || ClientTerritories.VIEW.cell(job.chunk) == null) {
            job = null;
            return;
        }
        // Sample at most 64 columns or 1.5 ms per tick
        long deadline = System.nanoTime() + 1_500_000L;
        // The deadline is checked after each sample, so at least one column is sampled every tick.
        for (int count = 0; job.next < 256 && count < 64; count++) {
            int index = job.next++;
            // Example: index 17 samples the block at chunk origin + (1, 1).
            job.colors[index] = sampler.sample(client, job.chunk.x() * 16 + index % 16, job.chunk.z() * 16 + index / 16);
            if (System.nanoTime() >= deadline) break;
        }
        if (job.next == 256) {
            SurfaceTile tile = new SurfaceTile(job.chunk.x(), job.chunk.z(), job.colors);
            // The cooldown stamp is set even when the colours are unchanged, but only changed
            // tiles are queued for saving.
            boolean changed = install(tile);
            sampled.put(job.chunk, tick);
            if (changed) writes.put(job.chunk, tile);
            job = null;
        }
    }

    /**
     * Hands at most two queued tiles per call to the io thread and stops at the first rejection,
     * leaving the rest for a later call.
     */
    private void flushWrites() {
        if (overviewStore == null) return;
        var iterator = writes.entrySet().iterator();
        for (int count = 0; iterator.hasNext() && count < 2; count++) {
            SurfaceTile tile = iterator.next().getValue();
            // Captures the store now, so a later clear() that sets the field to null does not
            // affect the queued task.
            SurfaceOverviewStore target = overviewStore;
            if (!submit(() -> { try { target.save(tile); } catch (IOException e) { warn(e); } })) break;
            iterator.remove();
        }
    }

    /**
     * Recomputes the pages that should be loaded when the window or territory revision changes,
     * then requests at most two new overview loads per call.
     */
    private void requestVisible(Minecraft client, MapProjection view) {
        // Converts the screen edges to blocks, then floors the division by 16 to get chunks, e.g.
        // block -1 becomes chunk -1, not 0.
        int left = (int) Math.floor(view.blockX(view.x()) / 16D), top = (int) Math.floor(view.blockZ(view.y()) / 16D);
        int right = (int) Math.floor(view.blockX(view.x() + view.width()) / 16D), bottom = (int) Math.floor(view.blockZ(view.y() + view.height()) / 16D);
        Window next = new Window(left, top, right, bottom, SurfaceAtlas.level(view.scale()).step());
        if (!next.equals(window) || revision != ClientTerritories.VIEW.revision()) {
            window = next; revision = ClientTerritories.VIEW.revision();
            Map<TerritoryMap.Chunk, MapCell> cells = ClientTerritories.VIEW.snapshot();
            // The projection rectangle is widened on every side by pageBlocks times scale, so
            // pages just outside the view are preloaded.
            int margin = (int) Math.ceil(SurfaceAtlas.level(view.scale()).pageBlocks() * view.scale());
            MapProjection preload = new MapProjection(view.centerX(), view.centerZ(), view.scale(), view.x() - margin, view.y() - margin, view.width() + margin * 2, view.height() + margin * 2);
            // Canonical pages are the keys the overviews are stored under; duplicates are removed
            // and the list is capped at 60.
            visible = SurfaceAtlas.visiblePages(preload, cells.keySet(), cells).stream()
                    .map(SurfaceOverview::canonical).distinct().limit(60).toList();
        }
        int requests = 0;
        for (SurfaceAtlas.Page page : visible) {
            // Skips pages that are loaded, in flight or still in retry cooldown; the get() also
            // refreshes a loaded page's LRU position.
            if (overviews.get(page) != null || pending.contains(page) || retries.getOrDefault(page, 0L) > tick) continue;
            if (pending.size() >= 4) break;
            long session = generation; SurfaceOverviewStore target = overviewStore;
            if (target == null) return;
            pending.add(page);
            if (!submit(() -> {
                SurfaceOverview found = null;
                try { found = target.load(page); } catch (IOException e) { warn(e); }
                SurfaceOverview result = found;
                // The result is applied on the client thread; a session mismatch means clear() ran
                // in between, so the result is ignored.
                client.execute(() -> {
                    if (session != generation) return;
                    pending.remove(page);
                    if (result == null) retries.put(page, tick + 200);
                    else {
                        SurfaceOverview current = result;
                        // Tiles sampled while the load was in flight are merged in, because the
                        // stored overview may predate them.
                        for (SurfaceTile tile : tiles.values()) if (page.contains(new TerritoryMap.Chunk(tile.x(), tile.z()))) current = current.with(tile);
                        overviews.put(page, current); retries.remove(page); markDirty(page);
                        while (overviews.size() > MAX_OVERVIEW_PAGES) overviews.remove(overviews.keySet().iterator().next());
                    }
                });
            })) pending.remove(page);
            if (++requests >= 2) break;
        }
    }

    private boolean submit(Runnable task) { try { io.execute(task); return true; } catch (RejectedExecutionException busy) { return false; } }
    /**
     * Logs only the first failure; synchronized because io-thread tasks call it.
     */
    private synchronized void warn(Exception e) { if (!warned) { warned = true; LoggerFactory.getLogger("elrirel").warn("Surface map cache unavailable; loaded terrain will still be mapped", e); } }

    /**
     * Returns false without touching any cache when the chunk's colours equal the cached tile, so
     * unchanged chunks cause no save and no redraw.
     */
    private boolean install(SurfaceTile tile) {
        TerritoryMap.Chunk key = new TerritoryMap.Chunk(tile.x(), tile.z());
        SurfaceTile previous = tiles.get(key);
        if (previous != null && Arrays.equals(previous.colors(), tile.colors())) return false;
        tiles.remove(key); tiles.put(key, tile);
        // Updates every loaded overview containing the chunk and marks the atlas pages that share
        // it as dirty.
        for (var entry : overviews.entrySet()) if (entry.getKey().contains(key)) { entry.setValue(entry.getValue().with(tile)); markDirty(entry.getKey()); }
        // Eviction also drops the chunk's cooldown stamp, so it can be resampled as soon as the
        // player returns.
        while (tiles.size() > MAX_TILES) { var oldest = tiles.entrySet().iterator(); var entry = oldest.next(); sampled.remove(entry.getKey()); oldest.remove(); }
        return true;
    }

    /**
     * Uses the territory snapshot taken by refreshAuthority, not the one requestVisible uses, and
     * returns at most MAX_ATLAS_PAGES textures.
     */
    public List<AtlasPage> atlasPages(Minecraft client, MapProjection view) {
        refreshAuthority(client.player.getUUID());
        List<SurfaceAtlas.Page> pages = SurfaceAtlas.visiblePages(view, atlasCells.keySet(), atlasCells);
        ArrayList<AtlasPage> result = new ArrayList<>(pages.size());
        for (SurfaceAtlas.Page page : pages.stream().limit(MAX_ATLAS_PAGES).toList()) {
            AtlasImage image = atlases.get(page);
            boolean dirty = dirtyAtlases.contains(page);
            SurfaceOverview overview = overviews.get(SurfaceOverview.canonical(page));
            if (image == null || dirty) {
                // Without a loaded overview, builds one from cached tiles; a page with no cached
                // tile is skipped and gets no texture.
                if (overview == null) {
                    overview = SurfaceOverview.empty(page);
                    boolean found = false;
                    for (SurfaceTile tile : tiles.values()) if (page.contains(new TerritoryMap.Chunk(tile.x(), tile.z()))) { overview = overview.with(tile); found = true; }
                    if (!found) continue;
                }
                image = rebuild(client, page, overview, image);
                dirtyAtlases.remove(page);
            }
            result.add(image.view());
        }
        // Every page returned was touched in this call, and there are at most MAX_ATLAS_PAGES of
        // them, so trimming releases only other textures.
        trimAtlases(client);
        return List.copyOf(result);
    }

    public List<SurfaceAtlas.Segment> contours(Minecraft client) { refreshAuthority(client.player.getUUID()); return contours; }
    /**
     * Recomputes the cells and contours only when the territory revision or player changes, then
     * marks every atlas dirty because its pixels depend on both.
     */
    private void refreshAuthority(UUID player) {
        if (atlasTerritoryRevision == ClientTerritories.VIEW.revision() && player.equals(atlasPlayer)) return;
        atlasTerritoryRevision = ClientTerritories.VIEW.revision(); atlasPlayer = player; atlasCells = ClientTerritories.VIEW.snapshot(); contours = SurfaceAtlas.contours(atlasCells); dirtyAtlases.addAll(atlases.keySet());
    }

    /**
     * Reuses and re-uploads the previous texture when one exists; otherwise creates and registers
     * a new texture. The id encodes the level step, e.g. step -2 as "m2" and 3 as "p3", plus page
     * coordinates and generation.
     */
    private AtlasImage rebuild(Minecraft client, SurfaceAtlas.Page page, SurfaceOverview overview, AtlasImage previous) {
        int[] colors = SurfaceAtlas.pixels(overview, atlasCells, atlasPlayer);
        if (previous != null) { NativeImage pixels = previous.texture.getPixels(); if (pixels == null) throw new IllegalStateException("Closed surface atlas texture"); copy(colors, pixels); previous.texture.upload(); return previous; }
        NativeImage pixels = new NativeImage(SurfaceAtlas.TEXTURE_SIZE, SurfaceAtlas.TEXTURE_SIZE, false); copy(colors, pixels);
        String level = page.level().step() < 0 ? "m" + (-page.level().step()) : "p" + page.level().step();
        Identifier id = Identifier.fromNamespaceAndPath("elrirel", "surface_atlas/" + level + "/" + page.x() + "_" + page.z() + "_" + generation);
        DynamicTexture texture = new DynamicTexture(() -> "SECTOLCRAFT surface atlas", pixels);
        client.getTextureManager().register(id, texture);
        AtlasImage created = new AtlasImage(page, id, texture);
        atlases.put(page, created);
        return created;
    }

    /**
     * colors is row-major, with index z * TEXTURE_SIZE + x.
     */
    private static void copy(int[] colors, NativeImage target) { for (int z = 0; z < SurfaceAtlas.TEXTURE_SIZE; z++) for (int x = 0; x < SurfaceAtlas.TEXTURE_SIZE; x++) target.setPixel(x, z, colors[z * SurfaceAtlas.TEXTURE_SIZE + x]); }
    /**
     * Several atlas pages may map to one canonical overview page, and all of them are marked.
     */
    private void markDirty(SurfaceAtlas.Page changed) { for (SurfaceAtlas.Page page : atlases.keySet()) if (SurfaceOverview.canonical(page).equals(changed)) dirtyAtlases.add(page); }
    private void trimAtlases(Minecraft client) {
        while (atlases.size() > MAX_ATLAS_PAGES) {
            var oldest = atlases.entrySet().iterator(); var entry = oldest.next();
            client.getTextureManager().release(entry.getValue().id);
            dirtyAtlases.remove(entry.getKey());
            oldest.remove();
        }
    }

    public List<SurfaceTile> tiles() { return List.copyOf(tiles.values()); }
    public int atlasSize() { return atlases.size(); }
    public int overviewSize() { return overviews.size(); }
    /**
     * True only when the chunk both has a territory cell and has a cached tile.
     */
    public boolean mapped(int x, int z) { return ClientTerritories.VIEW.cell(new TerritoryMap.Chunk(x, z)) != null && tiles.containsKey(new TerritoryMap.Chunk(x, z)); }
    public int size() { return tiles.size(); }

    /**
     * Queues at most two pending saves, then discards the rest of the state; incrementing
     * generation makes in-flight load callbacks ignore their results.
     */
    public void clear(Minecraft client) {
        flushWrites();
        generation++;
        for (AtlasImage image : atlases.values()) client.getTextureManager().release(image.id);
        tiles.clear(); atlases.clear(); dirtyAtlases.clear(); overviews.clear(); pending.clear(); retries.clear(); sampled.clear(); writes.clear();
        job = null; store = null; overviewStore = null; level = null; world = null; window = null; revision = -1; visible = List.of(); atlasTerritoryRevision = -1; atlasPlayer = null; atlasCells = Map.of(); contours = List.of();
    }

    /**
     * After shutdown, the queued tasks still run but new submissions are rejected.
     */
    public void stop(Minecraft client) { clear(client); io.shutdown(); }
}
