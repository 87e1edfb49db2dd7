/*
 * Stores block-change plans for railway construction as gzipped JSON files named by a SHA-256 of
 * the plan key, with two small access-ordered caches in front. create reads each planned
 * position's current state as the before state, orders the changes and saves the plan unaccepted;
 * accept saves it again as accepted. load serves a plan from cache or decodes its file through a
 * palette of encoded block states, and each successful load or save puts the plan into the cache
 * chosen by its key. The position queries look up a plan's index, each considering only unaccepted
 * or only accepted plans.
 */
package ru.elrirel.railway;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.PointedDripstoneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

final class RailwayPlanStore {
    record Change(BlockPos position, BlockState before, BlockState after) { }
    /**
     * The index maps each position to its change; if a position appears twice, the later change
     * wins in the index while changes keeps both.
     */
    record Plan(String key, boolean accepted, List<Change> changes, Map<BlockPos, Change> index) {
        /**
         * Copies the caller's list and builds the index from it, so later edits to that list do
         * not reach the plan.
         */
        Plan(String key, boolean accepted, List<Change> changes) {
            this(key, accepted, List.copyOf(changes), index(changes));
        }

        private static Map<BlockPos, Change> index(List<Change> changes) {
            Map<BlockPos, Change> result = HashMap.newHashMap(changes.size());
            changes.forEach(change -> result.put(change.position(), change));
            return Collections.unmodifiableMap(result);
        }
    }
    private record State(String block, Map<String, String> properties) { }
    private record Cell(long position, int before, int after) { }
    /**
     * On-disk form: cells refer to palette entries by index and store positions packed with
     * BlockPos.asLong, so each distinct block state is written once.
     */
    private record Saved(int version, String key, boolean accepted, List<State> palette, List<Cell> cells) { }
    private static final Gson JSON = new Gson();
    private final Path directory;
    /**
     * Access-ordered: a get moves the entry to the end, so the first entry is the least recently
     * used one, which remember evicts.
     */
    private final LinkedHashMap<String, Plan> fragmentCache = new LinkedHashMap<>(32, .75f, true);
    private final LinkedHashMap<String, Plan> stationCache = new LinkedHashMap<>(8, .75f, true);

    RailwayPlanStore(Path world) { directory = world.resolve("elrirel/railway-plans"); }
    /**
     * Hashes the Gson JSON of the value, so a String key is hashed with its quotes; the hex digest
     * gives a fixed-length file name for any key.
     */
    static String fingerprint(Object value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JSON.toJson(value).getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }
    private Path file(String key) { return directory.resolve(fingerprint(key) + ".json.gz"); }
    /**
     * Keys containing ":station:" use the 8-entry cache and all others the 32-entry one; remember
     * applies the same split to its limits.
     */
    private LinkedHashMap<String, Plan> cacheFor(String key) {
        return key.contains(":station:") ? stationCache : fragmentCache;
    }

    Plan load(String key) {
        Plan known = cacheFor(key).get(key);
        if (known != null) return known;
        Path path = file(key); if (!Files.exists(path)) return null;
        try (InputStream raw = Files.newInputStream(path); GZIPInputStream input = new GZIPInputStream(raw)) {
            // Reads one byte past the 32 MiB limit so an oversized file is rejected instead of
            // silently truncated.
            byte[] bytes = input.readNBytes(33_554_433);
            if (bytes.length > 33_554_432) throw new IOException("Oversized railway plan");
            Saved saved = JSON.fromJson(new String(bytes, StandardCharsets.UTF_8), Saved.class);
            // Accepts formats 2 and 3, and rejects a file whose stored key differs from the
            // requested one, since file names are only hashes of keys.
            if (saved == null || saved.version() < 2 || saved.version() > 3 || !key.equals(saved.key()) || saved.cells().size() > 200_000) throw new IOException("Invalid railway plan");
            List<BlockState> palette = saved.palette().stream().map(RailwayPlanStore::decode).toList();
            // An index outside the palette throws from List.get rather than as IOException, so it
            // is not wrapped.
            List<Change> changes = saved.cells().stream().map(c -> new Change(BlockPos.of(c.position()), palette.get(c.before()), palette.get(c.after()))).toList();
            Plan result = new Plan(key, saved.accepted(), changes); remember(result); return result;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    Plan create(String key, ServerLevel level, List<StationStructure.Placement> placements) {
        // An existing plan is returned as is even if placements now differ, so before states are
        // captured only once per key.
        Plan previous = load(key); if (previous != null) return previous;
        // Changes sort by phase, then by height: top first for phases -2, -1 and 2, bottom first
        // for 0 and 1.
        List<Change> changes = RailwayConstruction.withoutFallingOverhangs(level, placements).stream().map(p -> new Change(p.position(), level.getBlockState(p.position()), p.state()))
                .sorted(Comparator.comparingInt(RailwayPlanStore::phase).thenComparingInt(c -> phase(c) < 0 || phase(c) == 2 ? -c.position().getY() : c.position().getY())).toList();
        Plan plan = new Plan(key, false, changes); save(plan); return plan;
    }

    /**
     * The checks run in this order, so a falling block replaced by stone is phase -1, not 0: -2
     * changes kelp, -1 changes a falling block, 0 places a non-air block, 1 clears downward
     * dripstone to air, 2 clears anything else. Example: sand at y 64 and y 65 both cleared sorts
     * as 65 then 64.
     */
    private static int phase(Change c) {
        if (c.before().getBlock() instanceof FallingBlock && !c.before().equals(c.after())) return -1;
        if ((c.before().is(Blocks.KELP) || c.before().is(Blocks.KELP_PLANT)) && !c.before().equals(c.after())) return -2;
        if (!c.after().isAir()) return 0;
        return c.before().is(Blocks.POINTED_DRIPSTONE) && c.before().getValue(PointedDripstoneBlock.TIP_DIRECTION) == Direction.DOWN ? 1 : 2;
    }

    Plan accept(Plan plan) {
        if (plan.accepted()) return plan;
        // Reuses the existing change list and index through the canonical constructor instead of
        // rebuilding them.
        plan = new Plan(plan.key(), true, plan.changes(), plan.index());
        save(plan); return plan;
    }

    /**
     * True only for an unaccepted plan whose change at pos turns kelp or kelp plant into a block
     * that is neither.
     */
    static boolean removesKelp(Plan plan, BlockPos pos) {
        if (plan == null || plan.accepted()) return false;
        Change change = plan.index().get(pos);
        return change != null && (change.before().is(Blocks.KELP) || change.before().is(Blocks.KELP_PLANT)) && !change.after().is(Blocks.KELP) && !change.after().is(Blocks.KELP_PLANT);
    }

    /**
     * Only an accepted plan owns a position, and only where it places a non-air block that
     * RailwayRepairPolicy.equivalent matches against the given state.
     */
    boolean owns(Plan plan, BlockPos pos, BlockState state) {
        Change change = plan == null ? null : plan.index().get(pos);
        return plan != null && plan.accepted() && change != null && !change.after().isAir() && RailwayRepairPolicy.equivalent(state, change.after());
    }

    /**
     * For an unaccepted plan, tells whether gravel or sand now at pos matches a block recorded
     * higher up. Example: y 60 and y 61 with natural before states, y 62 recorded as gravel, and
     * gravel now at y 60 gives true.
     */
    static boolean settledTerrain(Plan plan, BlockPos pos, BlockState current) {
        if (plan == null || plan.accepted() || !(current.is(Blocks.GRAVEL) || current.is(Blocks.SAND) || current.is(Blocks.RED_SAND))) return false;
        Change destination = plan.index().get(pos);
        if (destination == null || !RailwayRepairPolicy.natural(destination.before())) return false;
        // Climbs one block per step and ends at the first position without a planned change, which
        // must come because the index is finite.
        for (BlockPos above = pos.above(); ; above = above.above()) {
            Change source = plan.index().get(above);
            if (source == null) return false;
            if (source.before().getBlock() == current.getBlock()) return true;
            if (!RailwayRepairPolicy.natural(source.before())) return false;
        }
    }

    private void remember(Plan plan) {
        LinkedHashMap<String, Plan> cache = cacheFor(plan.key());
        cache.put(plan.key(), plan);
        // Evicts from the front, the least recently accessed entry, until the cache is back within
        // its limit.
        int limit = cache == stationCache ? 8 : 32;
        while (cache.size() > limit) cache.remove(cache.keySet().iterator().next());
    }

    private void save(Plan plan) {
        // Palette indices follow first appearance and equal states share one, so a plan clearing
        // 1000 stone blocks to air stores two palette entries.
        List<State> palette = new ArrayList<>(); Map<BlockState, Integer> indices = new HashMap<>(); List<Cell> cells = new ArrayList<>();
        for (Change change : plan.changes()) {
            int before = indices.computeIfAbsent(change.before(), state -> { palette.add(encode(state)); return palette.size() - 1; });
            int after = indices.computeIfAbsent(change.after(), state -> { palette.add(encode(state)); return palette.size() - 1; });
            cells.add(new Cell(change.position().asLong(), before, after));
        }
        Saved encoded = new Saved(3, plan.key(), plan.accepted(), palette, cells);
        try {
            // The temporary file sits in the target directory so the atomic move stays on one file
            // system.
            Files.createDirectories(directory); Path temp = Files.createTempFile(directory, ".plan-", ".tmp");
            try {
                try (GZIPOutputStream output = new GZIPOutputStream(Files.newOutputStream(temp))) { output.write(JSON.toJson(encoded).getBytes(StandardCharsets.UTF_8)); }
                // Forces the written bytes to storage before the rename exposes them under the
                // plan's name.
                try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
                Files.move(temp, file(plan.key()), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                // Forces the directory as well so the rename itself is persisted.
                try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) { channel.force(true); }
            } finally { Files.deleteIfExists(temp); }
            // The cache changes only after the file is in place; a failed write throws and leaves
            // the cache as it was.
            remember(plan);
        } catch (IOException error) { throw new UncheckedIOException(error); }
    }

    private static State encode(BlockState state) {
        // Sorting properties by name makes equal states encode to identical JSON.
        Map<String, String> properties = new TreeMap<>();
        for (Property<?> property : state.getProperties()) properties.put(property.getName(), name(state, property));
        return new State(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), properties);
    }
    /**
     * Binds the property's value type so getName accepts the value read from the state.
     */
    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) { return property.getName(state.getValue(property)); }
    /**
     * Starts from the block's default state, so properties absent from the file keep defaults; an
     * unknown block or property name throws IllegalArgumentException.
     */
    private static BlockState decode(State saved) {
        Identifier id = Identifier.parse(saved.block());
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw new IllegalArgumentException("Unknown plan block");
        BlockState state = BuiltInRegistries.BLOCK.getValue(id).defaultBlockState();
        for (Map.Entry<String, String> entry : saved.properties().entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property == null) throw new IllegalArgumentException("Unknown plan property");
            state = with(state, property, entry.getValue());
        }
        return state;
    }
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String name) {
        // An unknown value for a known property throws from orElseThrow.
        return state.setValue(property, property.getValue(name).orElseThrow());
    }
}
