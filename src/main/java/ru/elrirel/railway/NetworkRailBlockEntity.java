/*
 * Stores up to 16 rail fragments at one position, keyed by route and index, and keeps them saved
 * and synced to clients. add swaps in a fresh immutable list, marks the entity dirty and sends a
 * block update, which reaches clients through getUpdatePacket. That packet carries the same full
 * save, so clients receive the list as one JSON string.
 */
package ru.elrirel.railway;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class NetworkRailBlockEntity extends BlockEntity {
    /** Current layout version. */
    public static final int LAYOUT = 3;

    public record Fragment(String route, int index, List<RailwayState.Point> points, int layout) {
        public Fragment(String route, int index, List<RailwayState.Point> points) { this(route, index, points, LAYOUT); }

        /**
         * Rejects a null or over-64-character route, a negative index or layout, and any point
         * list outside 2 to 10 entries; the accepted points are copied into an immutable list.
         */
        public Fragment {
            if (route == null || route.length() > 64 || index < 0 || points == null
                    || points.size() < 2 || points.size() > 10 || layout < 0) {
                throw new IllegalArgumentException("Invalid rail geometry");
            }
            points = List.copyOf(points);
        }
    }

    private static final Gson JSON = new Gson();
    private List<Fragment> fragments = List.of();

    public NetworkRailBlockEntity(BlockPos pos, BlockState state) { super(Railway.NETWORK_RAIL_ENTITY, pos, state); }

    public List<Fragment> fragments() { return fragments; }
    public boolean contains(String route, int index) { return fragments.stream().anyMatch(f -> f.route().equals(route) && f.index() == index); }
    /**
     * Stricter than contains: a fragment keyed ("a", 0) with layout 2 makes contains true but this
     * false, because 2 is below LAYOUT 3.
     */
    public boolean currentLayout(String route, int index) {
        return fragments.stream().anyMatch(f -> f.route().equals(route) && f.index() == index
                && f.layout() >= LAYOUT);
    }

    public void add(Fragment fragment) {
        ArrayList<Fragment> next = new ArrayList<>(fragments);
        next.removeIf(f -> f.route().equals(fragment.route()) && f.index() == fragment.index());
        // Checked after any same-key entry is removed, so replacing a fragment in a full list of
        // 16 still succeeds; a 17th distinct key throws, and the stored list stays untouched.
        if (next.size() >= 16) throw new IllegalArgumentException("Too many intersecting rail fragments");
        next.add(fragment); fragments = List.copyOf(next); setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); output.putString("Fragments", JSON.toJson(fragments)); }

    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing key reads as "[]", which gives an empty list; more than 16 entries throws.
        Fragment[] value = JSON.fromJson(input.getStringOr("Fragments", "[]"), Fragment[].class);
        if (value != null && value.length <= 16) {
            fragments = List.of(value);
            return;
        }
        throw new IllegalArgumentException("Invalid rail fragments");
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
