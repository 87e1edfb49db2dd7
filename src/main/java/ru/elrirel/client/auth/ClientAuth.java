/*
 * Holds the latest auth state from the server in a static field and keeps an AuthScreen open until
 * that state turns AUTHENTICATED. An incoming state closes the screen, replaces it when the mode
 * changed, or passes it to the screen's update for the request id check. Joining or leaving a
 * server resets both the state and the request counter.
 */
package ru.elrirel.client.auth;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import ru.elrirel.client.friends.ClientFriends;
import ru.elrirel.network.AuthRequestPayload;
import ru.elrirel.network.AuthStatePayload;

public final class ClientAuth {
	private static AuthStatePayload state;
	private static int requestId;

	private ClientAuth() {
	}

	public static void initialize() {
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clear(client));
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear(client));

		ClientPlayNetworking.registerGlobalReceiver(AuthStatePayload.TYPE, (payload, context) -> {
			state = payload;
			// Friend data is dropped whenever the player is not authenticated.
			if (payload.mode() != AuthStatePayload.Mode.AUTHENTICATED) {
				ClientFriends.clear();
			}
			Minecraft client = context.client();
			Screen current = client.gui.screen();
			if (current instanceof AuthScreen screen) {
				if (payload.mode() == AuthStatePayload.Mode.AUTHENTICATED) {
					client.gui.setScreen(null);
				} else if (screen.mode() != payload.mode()) {
					client.gui.setScreen(new AuthScreen(payload));
				} else {
					screen.update(payload);
				}
			}
		});

		// Reopen the auth screen whenever it gets closed before authentication
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Reopens only while in a world with no screen shown.
			if (state != null
				&& state.mode() != AuthStatePayload.Mode.AUTHENTICATED
				&& client.player != null
				&& client.level != null
				&& client.gui.screen() == null) {
				client.gui.setScreen(new AuthScreen(state));
			}
		});
	}

	static int nextRequestId() {
		// Wraps past Integer.MAX_VALUE to 1, so ids stay positive; after clear, the first id is 1.
		requestId = requestId == Integer.MAX_VALUE ? 1 : requestId + 1;
		return requestId;
	}

	static boolean send(AuthRequestPayload payload) {
		// False when the server side cannot take the request; AuthScreen then shows UNAVAILABLE.
		if (!ClientPlayNetworking.canSend(AuthRequestPayload.TYPE)) {
			return false;
		}
		ClientPlayNetworking.send(payload);
		return true;
	}

	private static void clear(Minecraft client) {
		state = null;
		requestId = 0;
		if (client.gui.screen() instanceof AuthScreen screen) {
			screen.clearSecrets();
		}
	}
}
