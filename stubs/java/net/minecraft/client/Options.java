// Stand-in for Minecraft's Options: a client's settings; here its key mappings.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class Options {
    // Vanilla bindings are shared by every client; their press state is per client.
    private static final KeyMapping PLAYER_LIST = new KeyMapping("key.playerlist", InputConstants.KEY_TAB,
            KeyMapping.Category.MULTIPLAYER);
    private static final KeyMapping SHIFT = new KeyMapping("key.sneak", InputConstants.KEY_LSHIFT, KeyMapping.Category.MOVEMENT);

    public final KeyMapping keyPlayerList = PLAYER_LIST;
    public final KeyMapping keyShift = SHIFT;
    // Every mapping shown in the controls list; mods add theirs here.
    public KeyMapping[] keyMappings = {keyPlayerList, keyShift};
}
