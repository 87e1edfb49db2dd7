// Stand-in for Minecraft's WaypointTransmitter: something that can show up on other players' locator bar.
package net.minecraft.world.waypoints;

public interface WaypointTransmitter {
    boolean isTransmittingWaypoint();
}
