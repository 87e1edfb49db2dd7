/*
 * Works out which research modules belong to a station controller that the player owns, and
 * records an initial module selection for it. inspect confirms ownership through own and reads the
 * controller kind. It then gathers nearby owned controllers of the same kind, keeps the modules
 * that sit closer to this controller than to any rival, and flood-fills from the center through
 * touching modules. Each module is one bit, where bit i is MODULES.get(i). The nearest MAX_ACTIVE
 * connected modules become both selected and active. ensureConfiguration writes that selection
 * only when the land state holds no configuration yet for this player, position and kind.
 */
package ru.elrirel.research;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;

/** Authenticated, claim-scoped research station module configuration. */
public final class ResearchStations {
    /**
     * Caps how many distinct module bits firstThree sets in the active mask.
     */
    public static final int MAX_ACTIVE = 3;
    public static final List<ResearchCatalog.Module> MODULES = ResearchCatalog.MODULES;

    private ResearchStations() {}

    /**
     * found, selected and active are bit masks over MODULES indices. For example, found 0b101
     * means modules 0 and 2 are present. An empty kind with all-zero masks stands for "no station
     * here".
     */
    public record Snapshot(String kind, int found, int selected, int active) {
        public boolean found(int index) { return (found & (1 << index)) != 0; }
        public boolean selected(int index) { return (selected & (1 << index)) != 0; }
        public boolean active(int index) { return (active & (1 << index)) != 0; }
        public int activeCount() { return Integer.bitCount(active); }
        /**
         * An empty list passes, because allMatch is true on an empty stream. An unknown id gives
         * index -1 and fails the whole check.
         */
        public boolean satisfies(List<String> required) { return required.stream().allMatch(id -> { int index = index(id); return index >= 0 && active(index); }); }
    }

    /**
     * Linear search through MODULES that returns -1 when no module has this id.
     */
    public static int index(String id) {
        for (int i = 0; i < MODULES.size(); i++) if (MODULES.get(i).id().equals(id)) return i;
        return -1;
    }

    /**
     * Only counts in the Overworld and for authenticated players. The claim is found by the plot
     * containing x and z, so height plays no part, and an unclaimed plot returns false.
     */
    public static boolean own(ServerPlayer player, BlockPos pos) {
        if (!player.level().dimension().equals(Level.OVERWORLD) || !LandService.authenticated(player)) return false;
        LandState.Claim claim = LandService.get(player.level().getServer()).state().claim(Plot.containing(pos.getX(), pos.getZ()));
        return claim != null && claim.owner().equals(player.getUUID());
    }

    public static Snapshot inspect(ServerPlayer player, BlockPos center) {
        ServerLevel level = player.level();
        // Unloaded chunks are skipped through hasChunkAt instead of being loaded.
        if (center == null || !level.hasChunkAt(center) || !own(player, center)) return new Snapshot("", 0, 0, 0);
        String kind = ResearchBlocks.controller(level.getBlockState(center).getBlock());
        if (kind.isEmpty()) return new Snapshot("", 0, 0, 0);
        ArrayList<BlockPos> controllers = new ArrayList<>();
        // The box is ±4/±2, twice the module reach, so it finds every controller that could
        // compete for a module within ±2/±1 of the center.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-4, -2, -4), center.offset(4, 2, 4))) {
            if (level.hasChunkAt(pos) && ResearchBlocks.controller(level.getBlockState(pos).getBlock()).equals(kind) && own(player, pos)) controllers.add(pos.immutable());
        }
        ArrayList<LocatedModule> candidates = new ArrayList<>();
        // Modules count only within ±2 horizontally and ±1 vertically of the center.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 1, 2))) {
            if (!level.hasChunkAt(pos)) continue;
            Block block = level.getBlockState(pos).getBlock();
            for (int i = 0; i < MODULES.size(); i++) {
                ResearchCatalog.Module module = MODULES.get(i);
                // A module shared by two controllers goes to the closer one, so it is never
                // counted twice. The break makes each block match at most one module.
                if (module.station().equals(kind) && matches(module.id(), block) && own(player, pos) && center.equals(nearest(pos, controllers))) {
                    candidates.add(new LocatedModule(i, pos.immutable()));
                    break;
                }
            }
        }
        List<LocatedModule> connected = connectedModules(center, candidates);
        int found = 0;
        for (LocatedModule module : connected) found |= 1 << module.index();
        // selected and active both start as this mask. That mask is what ensureConfiguration
        // stores.
        int active = firstThree(center, connected);
        return new Snapshot(kind, found, active, active);
    }

    public static void ensureConfiguration(ServerPlayer player, BlockPos center) {
        Snapshot snapshot = inspect(player, center);
        // Returns early when no station exists or a stored configuration already exists, so an
        // existing choice is never overwritten.
        if (snapshot.kind().isEmpty() || configuration(player, center, snapshot.kind()) != null) return;
        save(player, center, snapshot.kind(), ids(snapshot.selected()));
    }

    private static LandState.StationConfiguration configuration(ServerPlayer player, BlockPos center, String kind) {
        return LandService.get(player.level().getServer()).state().stationConfiguration(player.getUUID(), center.getX(), center.getY(), center.getZ(), kind);
    }

    private static void save(ServerPlayer player, BlockPos center, String kind, List<String> modules) {
        LandService service = LandService.get(player.level().getServer());
        service.commit(service.state().withStationConfiguration(new LandState.StationConfiguration(player.getUUID(), center.getX(), center.getY(), center.getZ(), kind, modules)), null);
    }

    /**
     * Turns a mask into module ids in MODULES order. For example, 0b110 gives the ids of modules 1
     * and 2.
     */
    private static List<String> ids(int mask) {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < MODULES.size(); i++) if ((mask & (1 << i)) != 0) result.add(MODULES.get(i).id());
        return result;
    }

    private static int firstThree(BlockPos center, List<LocatedModule> modules) {
        int result = 0;
        // Sorts by squared distance to the center, then by x, y and z, so ties always resolve the
        // same way.
        List<LocatedModule> nearest = modules.stream().sorted(Comparator.comparingDouble((LocatedModule module) -> module.position().distSqr(center)).thenComparingInt(module -> module.position().getX()).thenComparingInt(module -> module.position().getY()).thenComparingInt(module -> module.position().getZ())).toList();
        for (LocatedModule module : nearest) {
            result |= 1 << module.index();
            // Duplicate indices add no new bit. For example, indices 2, 2, 5, 0 give three bits
            // only after the fourth module.
            if (Integer.bitCount(result) == MAX_ACTIVE) break;
        }
        return result;
    }

    /**
     * Considers only controllers within ±2/±1 of the module and returns null when there are none.
     * Ties go to the smallest x, then y, then z.
     */
    public static BlockPos nearest(BlockPos module, List<BlockPos> controllers) {
        return controllers.stream().filter(pos -> Math.abs(pos.getX() - module.getX()) <= 2 && Math.abs(pos.getY() - module.getY()) <= 1 && Math.abs(pos.getZ() - module.getZ()) <= 2).min(Comparator.comparingDouble((BlockPos pos) -> pos.distSqr(module)).thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getY).thenComparingInt(Vec3i::getZ)).orElse(null);
    }

    /**
     * Repeats passes until one adds nothing. A module joins when it touches the center or an
     * already joined module, and the result keeps the order in which modules joined.
     */
    private static List<LocatedModule> connectedModules(BlockPos center, List<LocatedModule> modules) {
        Set<BlockPos> connected = new HashSet<>(); connected.add(center); ArrayList<LocatedModule> result = new ArrayList<>();
        boolean changed;
        do {
            changed = false;
            for (LocatedModule module : modules) {
                if (connected.contains(module.position()) || connected.stream().noneMatch(neighbour -> touches(neighbour, module.position()))) continue;
                connected.add(module.position()); result.add(module); changed = true;
            }
        } while (changed);
        return result;
    }

    /**
     * Touching means a different position at most one step away on every axis, diagonals included.
     */
    private static boolean touches(BlockPos first, BlockPos second) { return !first.equals(second) && Math.abs(first.getX() - second.getX()) <= 1 && Math.abs(first.getY() - second.getY()) <= 1 && Math.abs(first.getZ() - second.getZ()) <= 1; }

    private static boolean matches(String id, Block block) {
        return switch (id) {
            case "chest" -> block == Blocks.CHEST;
            case "furnace" -> block == Blocks.FURNACE;
            // Chest, furnace and anvil accept vanilla blocks, with any anvil damage state. Every
            // other id compares against the mod's registered block.
            case "anvil" -> block == Blocks.ANVIL || block == Blocks.CHIPPED_ANVIL || block == Blocks.DAMAGED_ANVIL;
            default -> block == ResearchBlocks.block(id);
        };
    }

    /**
     * index points into MODULES and doubles as the bit number in the masks.
     */
    private record LocatedModule(int index, BlockPos position) {}
}
