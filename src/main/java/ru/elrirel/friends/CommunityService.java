/*
 * Once per second, builds a community snapshot for each player who is in the compatible set and
 * can receive the community payload. A ranking is built from every player known to the friends
 * store, paired with their wallet balance. Each receiver then gets either full data or an empty
 * payload, and afterwards their waypoint tracking is refreshed.
 */
package ru.elrirel.friends;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import ru.elrirel.economy.Leaderboard;
import ru.elrirel.economy.WalletService;
import ru.elrirel.economy.WalletStore;
import ru.elrirel.land.LandService;
import ru.elrirel.network.CommunityPayload;

/** Sends the community ranking and online friends to compatible players once per second. */
public final class CommunityService {
    private CommunityService() {}

    public static void tick(MinecraftServer server, Set<UUID> compatible) {
        // Runs only on every 20th tick: ticks 0, 20 and 40 pass, while tick 21 returns at once.
        if (server.getTickCount() % 20 != 0) return;
        FriendsStore friends = FriendsService.get(server).store();
        WalletStore wallets = WalletService.get(server);
        List<Leaderboard.Entry> ranking = Leaderboard.rank(friends.players().entrySet().stream()
                .map(e -> new Leaderboard.Account(e.getKey(), e.getValue().name(), wallets.balance(e.getKey()))).toList());
        // These players form the online count that is sent, and only members of this list receive
        // full data.
        List<ServerPlayer> online = server.getPlayerList().getPlayers().stream()
                .filter(p -> compatible.contains(p.getUUID()) && !p.hasDisconnected() && LandService.authenticated(p) && !p.level().dimension().equals(LandService.LOBBY))
                .toList();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!compatible.contains(player.getUUID()) || !ServerPlayNetworking.canSend(player, CommunityPayload.TYPE)) continue;
            // A receiver who fails the online filter, for example one still in the lobby, gets the
            // empty payload instead of community data.
            CommunityPayload snapshot = CommunityPayload.empty();
            if (online.contains(player)) {
                List<String> names = online.stream().filter(p -> friends.friends(player.getUUID(), p.getUUID()))
                        .map(p -> p.getGameProfile().name()).sorted(String.CASE_INSENSITIVE_ORDER).toList();
                // Rank 0 means the player is absent from the ranking, which covers only players
                // known to the friends store.
                int rank = ranking.stream().filter(e -> e.id().equals(player.getUUID())).mapToInt(Leaderboard.Entry::rank).findFirst().orElse(0);
                snapshot = new CommunityPayload(true, online.size(), server.getMaxPlayers(), names,
                        ranking.stream().limit(10).toList(), rank, wallets.balance(player.getUUID()));
            }
            ServerPlayNetworking.send(player, snapshot);
            player.level().getWaypointManager().updatePlayer(player);
        }
    }
}
