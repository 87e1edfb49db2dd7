// Stand-in for Minecraft's MapItem: the filled map item; its map_id component names the level's map data.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    // The map data a map stack shows, or null when it has no id or the level has no such map.
    public static MapItemSavedData getSavedData(ItemStack stack, ServerLevel level) {
        MapId id = stack.get(DataComponents.MAP_ID);
        return id == null ? null : level.getMapData(id);
    }
}
