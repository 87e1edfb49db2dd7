// Stand-in for Minecraft's ServerWaypointManager: which players each player sees on the locator bar of a level.
package net.minecraft.server.waypoints;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.waypoints.WaypointTransmitter;

public class ServerWaypointManager {
    private final Map<ServerPlayer, Set<WaypointTransmitter>> tracked = new LinkedHashMap<>();

    // Refreshes what the player sees: the other players of the same level.
    public void updatePlayer(ServerPlayer player) {
        Set<WaypointTransmitter> seen = new LinkedHashSet<>();
        for (ServerPlayer other : player.level().players()) {
            if (other != player && !other.isRemoved()) seen.add(other);
        }
        tracked.put(player, seen);
    }

    public void removePlayer(ServerPlayer player) {
        tracked.remove(player);
        tracked.values().forEach(seen -> seen.remove(player));
    }

    public Set<WaypointTransmitter> transmittersSeenBy(ServerPlayer player) {
        return Set.copyOf(tracked.getOrDefault(player, Set.of()));
    }
}
