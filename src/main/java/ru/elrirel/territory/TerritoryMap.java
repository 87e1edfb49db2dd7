/*
 * Records which player UUID owns each chunk column and answers ownership questions. Chunk converts
 * block X and Z to chunk coordinates, relation and canModify build on the owner lookup, and
 * assign, remove and snapshot change or copy the map.
 */
package ru.elrirel.territory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class TerritoryMap {
    public enum Relation {
        NEUTRAL,
        OWN,
        OTHER
    }

    public record Chunk(int x, int z) {
        public static Chunk containing(int blockX, int blockZ) {
            // floorDiv keeps negative coordinates right: block -1 is in chunk -1, block 15 in
            // chunk 0 and block 16 in chunk 1.
            return new Chunk(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
        }
    }

    private final Map<Chunk, UUID> owners;

    public TerritoryMap() {
        this(Map.of());
    }

    public TerritoryMap(Map<Chunk, UUID> owners) {
        // Map.copyOf rejects null keys and values, and the HashMap wrapper makes the copy mutable
        // for assign and remove.
        this.owners = new HashMap<>(Map.copyOf(owners));
    }

    public UUID owner(Chunk chunk) {
        return owners.get(chunk);
    }

    public Relation relation(UUID player, Chunk chunk) {
        UUID owner = owner(chunk);
        if (owner == null) {
            return Relation.NEUTRAL;
        }
        return owner.equals(player) ? Relation.OWN : Relation.OTHER;
    }

    /**
     * Outside the overworld any authenticated player may modify, but inside it only in chunks they
     * own.
     */
    public boolean canModify(UUID player, boolean authenticated, boolean overworld, int blockX, int blockZ) {
        return authenticated && (
                !overworld || relation(player, Chunk.containing(blockX, blockZ)) == Relation.OWN);
    }

    public void assign(Chunk chunk, UUID owner) {
        owners.put(Objects.requireNonNull(chunk), Objects.requireNonNull(owner));
    }

    public void remove(Chunk chunk) {
        owners.remove(chunk);
    }

    /**
     * The returned copy is immutable and does not follow later changes.
     */
    public Map<Chunk, UUID> snapshot() {
        return Map.copyOf(owners);
    }
}
