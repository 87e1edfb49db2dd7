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

    // Refreshes what the player sees: a connection to each other player of the same level that transmits.
    public void updatePlayer(ServerPlayer player) {
        tracked.put(player, new LinkedHashSet<>());
        for (ServerPlayer other : player.level().players()) {
            if (!other.isRemoved()) createConnection(player, other);
        }
    }

    private void createConnection(ServerPlayer player, WaypointTransmitter waypoint) {
        if (player != waypoint && waypoint.isTransmittingWaypoint()) tracked.get(player).add(waypoint);
    }

    public void removePlayer(ServerPlayer player) {
        tracked.remove(player);
        tracked.values().forEach(seen -> seen.remove(player));
    }

    public Set<WaypointTransmitter> transmittersSeenBy(ServerPlayer player) {
        return Set.copyOf(tracked.getOrDefault(player, Set.of()));
    }
}
