/*
 * Answers whether a block lies in the space swept by train bodies along terrain-ready links. The
 * constructor indexes each link's 8-block path fragments under every chunk their corridor reaches.
 * contains() turns a chunk's fragments into a set of packed block positions on the first query for
 * that chunk, and keeps at most 64 such sets. fragmentsAt() and touching() read the same index.
 */
package ru.elrirel.railway;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

final class RailClearance {
    record Segment(String link, RailPath path, int fragment) {}

    /**
     * Maps a packed chunk to the fragments whose corridor reaches it; a chunk never maps to an
     * empty list.
     */
    private final Map<Long, List<Segment>> sections = new HashMap<>();
    // Access-ordered so the least recently used chunk mask is evicted first
    private final LinkedHashMap<Long, LongOpenHashSet> masks = new LinkedHashMap<>(64, .75f, true);

    RailClearance(Collection<RailwayState.Link> links) {
        for (var link : links) {
            if(!link.terrainReady()) continue;
            var path = new RailPath(link.points());
            // A 20-block path gives ceil(2.5) = 3 fragments, and the last one covers 16 to 20.
            for(var fragment = 0; fragment < Math.ceil(path.length() / 8); fragment++) {
                var section = new Segment(link.id(), path, fragment);
                var chunks = new HashSet<Long>();
                // Runs half a block past the fragment end so neighbouring fragments overlap.
                for(var distance = fragment * 8.; distance <= Math.min(path.length(), fragment * 8. + 8.) + .5; distance += .5) {
                    var p = path.position(Math.min(distance, path.length()));
                    // Blocks from blocks() stay less than 6.8 blocks from the sample on each axis,
                    // so this 7-block square covers every chunk contains() fills for this
                    // fragment.
                    for(var x = ((int) Math.floor(p.x() - 7)) >> 4; x <= ((int) Math.floor(p.x() + 7)) >> 4; x++)
                        for(var z = ((int) Math.floor(p.z() - 7)) >> 4; z <= ((int) Math.floor(p.z() + 7)) >> 4; z++)
                            chunks.add(ChunkPos.pack(x, z));
                }
                for(var chunk : chunks) sections.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(section);
            }
        }
    }

    boolean contains(BlockPos pos) {
        var chunk = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
        if(!sections.containsKey(chunk)) return false;
        // Repeats the constructor's half-block walk for each fragment indexed here, keeping only
        // positions whose chunk equals key.
        var mask = masks.computeIfAbsent(chunk, key -> {
            var result = new LongOpenHashSet();
            for(var section : sections.get(key))
                for(var distance = section.fragment() * 8.; distance <= Math.min(section.path().length(), section.fragment() * 8. + 8.) + .5; distance += .5) {
                    var centre = section.path().position(Math.min(distance, section.path().length()));
                    // The centreline block is added by itself because the body boxes start .55
                    // above the centre and can miss it.
                    var rail = BlockPos.containing(centre.x(), centre.y(), centre.z());
                    if(ChunkPos.pack(rail.getX() >> 4, rail.getZ() >> 4) == key) result.add(rail.asLong());
                    RailClearance.blocks(section.path().sample(Math.min(distance, section.path().length())), .15, p -> {
                        if(ChunkPos.pack(p.getX() >> 4, p.getZ() >> 4) == key) result.add(p.asLong());
                    });
                }
            return result;
        });
        while(masks.size() > 64) masks.remove(masks.keySet().iterator().next());
        return mask.contains(pos.asLong());
    }

    List<Segment> fragmentsAt(BlockPos pos) {
        return sections.getOrDefault(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4), List.of());
    }

    Set<String> touching(String link) {
        var result = new HashSet<String>();
        // Collects the links that share an indexed chunk with link, including link itself; a link
        // with no indexed fragment gives an empty set.
        for(var entries : sections.values()) if(entries.stream().anyMatch(s -> s.link().equals(link))) entries.forEach(s -> result.add(s.link()));
        return result;
    }

    // Visits the boxes occupied by a train body (11 long, 3 wide) at the given pose
    static void body(RailPath.Pose pose, double margin, Consumer<AABB> visit) {
        var p = pose.position();
        for(var x = -5.; x <= 5; x++) {
            for(var z = -1.; z <= 1; z++) {
                // With yaw and pitch 0, slot (5, 1) is centred at p.x+5, p.z+1. Pitch shortens the
                // horizontal offset by cos and lifts it by sin.
                var along = x * Math.cos(pose.pitch());
                var cx = p.x() + along * Math.cos(pose.yaw()) - z * Math.sin(pose.yaw());
                var cz = p.z() + along * Math.sin(pose.yaw()) + z * Math.cos(pose.yaw());
                var cy = p.y() + x * Math.sin(pose.pitch());
                visit.accept(new AABB(cx - .49 - margin, cy + .7 - margin, cz - .49 - margin, cx + .49 + margin, cy + 4 + margin, cz + .49 + margin));
            }
        }
    }

    static void blocks(RailPath.Pose pose, double margin, Consumer<BlockPos> visit) {
        body(pose, margin, box -> {
            // floor(min) up to ceil(max), exclusive, covers each cell the box meets. Neighbouring
            // boxes can share cells, so a position may be visited more than once.
            for(var x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
                for(var y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                    for(var z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) visit.accept(new BlockPos(x, y, z));
        });
    }
}
