/*
 * Keeps each verified player's client informed of their EasyAuth state (authenticated, must log
 * in, must register) and turns client login or registration requests into EasyAuth's login and
 * register commands. tick sends a state packet only when a player's mode differs from the one last
 * recorded in sent. submit validates a request, throttles it through lastAttempt, runs the command
 * through the server dispatcher and returns a fresh state carrying an error code. Both maps are
 * keyed by player UUID and are emptied only through disconnect or clear.
 */
package ru.elrirel.auth;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

import ru.elrirel.network.AuthRequestPayload;
import ru.elrirel.network.AuthStatePayload;

import xyz.nikitacartes.easyauth.EasyAuth;
import xyz.nikitacartes.easyauth.interfaces.PlayerAuth;

/// Mirrors the EasyAuth login state to clients and relays their login and
/// registration requests to the EasyAuth commands.
public final class AuthSynchronization {
    /**
     * Last mode sent to each player; a missing entry makes put return null, which never equals a
     * mode, so the next tick sends.
     */
    private final Map<UUID, AuthStatePayload.Mode> sent = new HashMap<>();
    /**
     * Holds the server tick of each player's last counted attempt. It is stored before the mode,
     * length and character checks, so requests those checks reject still count toward the
     * throttle.
     */
    private final Map<UUID, Long> lastAttempt = new HashMap<>();

    /**
     * The loader check comes before the PlayerAuth cast, so the cast is only attempted when
     * EasyAuth is loaded. An unauthenticated player whose stored password is empty gets REGISTER;
     * any other gets LOGIN.
     */
    public static AuthStatePayload.Mode mode(final ServerPlayer player) {
        if (!FabricLoader.getInstance().isModLoaded("easyauth")) return AuthStatePayload.Mode.AUTHENTICATED;
        final PlayerAuth auth = (PlayerAuth) player;
        if (auth.easyAuth$isAuthenticated()) return AuthStatePayload.Mode.AUTHENTICATED;
        return auth.easyAuth$getPlayerEntryV1().password.isEmpty()
                ? AuthStatePayload.Mode.REGISTER : AuthStatePayload.Mode.LOGIN;
    }
    /**
     * Passes the same 8 and 24 that submit uses as password length bounds and that checkPolicy
     * requires of EasyAuth.
     */
    public static AuthStatePayload state(final ServerPlayer player, final int requestId,
                                         final AuthStatePayload.Error error) {
        return new AuthStatePayload(mode(player), 8, 24, requestId, error);
    }

    public void tick(final MinecraftServer server, final Set<UUID> verified) {
        if (!FabricLoader.getInstance().isModLoaded("easyauth")) return;
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Skipped players keep their old sent entry, so they get a packet once they become
            // verified and can receive it.
            if (!verified.contains(player.getUUID()) || !ServerPlayNetworking.canSend(player, AuthStatePayload.TYPE)) continue;
            final AuthStatePayload.Mode current = mode(player);
            // put records the current mode and returns the previous one. A packet with request id
            // 0 and no error goes out on the first tick or after a change, e.g. LOGIN then
            // AUTHENTICATED after a successful login.
            if (sent.put(player.getUUID(), current) != current) {
                ServerPlayNetworking.send(player, state(player, 0, AuthStatePayload.Error.NONE));
            }
        }
    }

    public AuthStatePayload submit(final ServerPlayer player, final AuthRequestPayload request,
                                   final long tick, final boolean verified) {
        if (!verified || !FabricLoader.getInstance().isModLoaded("easyauth")) {
            return state(player, request.requestId(), AuthStatePayload.Error.UNAVAILABLE);
        }
        final AuthStatePayload.Mode current = mode(player);
        // Already authenticated players get NONE without a command run or a throttle update.
        if (current == AuthStatePayload.Mode.AUTHENTICATED) {
            return state(player, request.requestId(), AuthStatePayload.Error.NONE);
        }
        final Long previous = lastAttempt.get(player.getUUID());
        // Example: an attempt at tick 100 is stored; one at 115 gives 15 < 20 and WAIT, one at 120
        // proceeds. WAIT replies leave the stored tick unchanged.
        if (previous != null && tick - previous < 20) {
            return state(player, request.requestId(), AuthStatePayload.Error.WAIT);
        }
        lastAttempt.put(player.getUUID(), tick);
        // Rejects a request whose register flag disagrees with the server-side mode, e.g. a
        // register request after a password has already been set.
        if (request.register() != (current == AuthStatePayload.Mode.REGISTER)) {
            return state(player, request.requestId(), AuthStatePayload.Error.MODE_CHANGED);
        }
        final String password = request.password();
        // Registration needs 8 to 24 characters; login accepts any length from 1 to 24.
        final int minimum = request.register() ? 8 : 1;
        if (password.length() < minimum || password.length() > 24) {
            return state(player, request.requestId(), AuthStatePayload.Error.LENGTH);
        }
        // The confirmation is checked for characters even on login, where it is otherwise unused.
        if (!AuthPasswords.validCharacters(password) || !AuthPasswords.validCharacters(request.confirmation())) {
            return state(player, request.requestId(), AuthStatePayload.Error.CHARACTERS);
        }
        if (request.register() && !password.equals(request.confirmation())) {
            return state(player, request.requestId(), AuthStatePayload.Error.CONFIRMATION);
        }
        final String command = request.register()
                ? "register " + AuthPasswords.quote(password) + " " + AuthPasswords.quote(request.confirmation())
                : "login " + AuthPasswords.quote(password);
        try {
            // Runs as the player with output suppressed. Success is judged afterwards from mode,
            // not from the dispatcher's return value.
            player.level().getServer().getCommands().getDispatcher()
                    .execute(command, player.createCommandSourceStack().withSuppressedOutput());
        } catch (final CommandSyntaxException ignored) {
            return state(player, request.requestId(), AuthStatePayload.Error.REJECTED);
        } catch (final RuntimeException error) {
            // Any other runtime failure is logged by exception class only. The player is then
            // marked unauthenticated and disconnected, and UNAVAILABLE is returned.
            LoggerFactory.getLogger("elrirel").error("Authentication backend failed ({})",
                    error.getClass().getSimpleName());
            ((PlayerAuth) player).easyAuth$setAuthenticated(false);
            player.connection.disconnect(Component.literal("SECTOLCRAFT: authentication unavailable. Please reconnect later."));
            return state(player, request.requestId(), AuthStatePayload.Error.UNAVAILABLE);
        }
        // A register that leaves the player unauthenticated reports REJECTED; a login reports
        // WRONG_PASSWORD.
        return state(player, request.requestId(), mode(player) == AuthStatePayload.Mode.AUTHENTICATED
                ? AuthStatePayload.Error.NONE
                : request.register() ? AuthStatePayload.Error.REJECTED : AuthStatePayload.Error.WRONG_PASSWORD);
    }

    /**
     * Throws IllegalStateException unless EasyAuth's minimum and maximum password lengths are
     * exactly 8 and 24 and allowedCustomPackets lists both the auth request id and
     * voicechat:request_secret.
     */
    public static void checkPolicy() {
        if (EasyAuth.extendedConfig.minPasswordLength != 8L
                || EasyAuth.extendedConfig.maxPasswordLength != 24L
                || !EasyAuth.extendedConfig.allowedCustomPackets.contains(AuthRequestPayload.TYPE.id().toString())
                || !EasyAuth.extendedConfig.allowedCustomPackets.contains("voicechat:request_secret")) {
            throw new IllegalStateException("EasyAuth must use the 8..24 password policy and allow auth/voice transport negotiation");
        }
    }

    /**
     * Dropping both entries means a rejoining player gets a fresh state packet and no leftover
     * throttle.
     */
    public void disconnect(final UUID id) {
        sent.remove(id);
        lastAttempt.remove(id);
    }
    public void clear() { sent.clear(); lastAttempt.clear(); }
}
