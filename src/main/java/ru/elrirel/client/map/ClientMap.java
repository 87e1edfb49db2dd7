/*
 * Registers two client key bindings, one opening the full world map screen and one toggling the
 * minimap, and ties the shared SurfaceMap instance to the client lifecycle. Each client tick
 * advances SurfaceMap, then drains the queued key presses. Joining a server clears SurfaceMap, and
 * so does disconnecting; stopping the client stops it. The static visible flag holds the player's
 * minimap choice, which visible(Minecraft) combines with screen, HUD and debug state. matchesOpen
 * needs initialize to have run first, because the open binding is null until then.
 */
package ru.elrirel.client.map;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import ru.elrirel.client.TerritoryHud;
import ru.elrirel.client.research.ClientJournal;
import ru.elrirel.network.JournalActionPayload;

public final class ClientMap {
    private static KeyMapping open;
    private static KeyMapping toggle;
    /**
     * Starts true, so the minimap shows until the toggle key is pressed; it is only flipped while
     * no screen is open.
     */
    private static boolean visible = true;

    private ClientMap() {
    }

    public static void initialize() {
        final KeyMapping.Category category = KeyMapping.Category.register(
                Identifier.fromNamespaceAndPath("elrirel", "map"));
        open = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.elrirel.map",
                InputConstants.KEY_M,
                category));
        toggle = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.elrirel.minimap",
                InputConstants.KEY_J,
                category));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SurfaceMap.INSTANCE.tick(client);
            // consumeClick returns each queued press once, so the loop drains every press since
            // the last tick. Presses made while a screen is open are discarded rather than kept
            // for later.
            while (toggle.consumeClick()) {
                if (client.gui.screen() == null) {
                    visible = !visible;
                }
            }
            while (open.consumeClick()) {
                // The server is sent the OPEN_MAP action before the screen is shown, and only when
                // SurfaceMap reports the map available.
                if (client.gui.screen() == null && SurfaceMap.available(client)) {
                    ClientJournal.send(JournalActionPayload.Action.OPEN_MAP, 0);
                    client.gui.setScreen(new WorldMapScreen());
                }
            }
        });
        // The work is queued with client.execute so that it runs on the client's main thread.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            SurfaceMap.INSTANCE.clear(client);
            // Unbind the microphone mute key if it still sits on the map key by default
            final KeyMapping mute = KeyMapping.get("key.mute_microphone");
            // Acts only while both bindings are still at their defaults and mute is bound to M, so
            // a key the player chose is never overwritten. resetMapping then rebuilds the key
            // lookup so that M resolves to the map alone.
            if (open.isDefault()
                    && mute != null
                    && mute.isDefault()
                    && mute.matches(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_M))) {
                mute.setKey(InputConstants.UNKNOWN);
                KeyMapping.resetMapping();
            }
        }));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(() -> SurfaceMap.INSTANCE.clear(client)));
        ClientLifecycleEvents.CLIENT_STOPPING.register(SurfaceMap.INSTANCE::stop);
        TerritoryHud.initialize();
    }

    /**
     * All five conditions must hold: the toggle is on, SurfaceMap reports the map available, no
     * screen is open, the HUD is not hidden and the debug screen is off.
     */
    public static boolean visible(final Minecraft client) {
        return visible
                && SurfaceMap.available(client)
                && client.gui.screen() == null
                && !client.gui.hud.isHidden()
                && !client.getDebugOverlay().showDebugScreen();
    }

    /**
     * Lets callers test a key event against the open binding; open is null before initialize, so
     * calling this earlier throws a NullPointerException.
     */
    public static boolean matchesOpen(final KeyEvent event) {
        return open.matches(event);
    }
}
