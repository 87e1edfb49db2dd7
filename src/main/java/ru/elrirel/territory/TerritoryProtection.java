/*
 * Decides on the server whether a player may change a block; players that are not server players
 * are let through. Breaking is hooked to Fabric's BEFORE break event and tries the cave mining
 * rules first. Placement comes in through allowPlacement and tries the cave construction rules
 * first. Both end in check, which asks the chunk map, then the friends' permissions, and tells a
 * refused player why. The chunk map is built from the land state's claims and held in one shared
 * cache until the land state object changes.
 */
package ru.elrirel.territory;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import ru.elrirel.friends.FriendsService;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.railway.StarterDistrict;

/**
 * Who may change the world: in the overworld the owner of a claim and friends allowed to build in its region;
 * neutral land only through the cave exceptions; outside the overworld every signed-in player.
 */
public final class TerritoryProtection {
    // The map of claimed chunks, rebuilt when the land state changes.
    private record Cache(LandState state, TerritoryMap map) {
    }

    /**
     * One cache for the whole process; forServer reads it once into a local, so the state it
     * compares and the map it returns belong together.
     */
    private static Cache cache;

    private TerritoryProtection() {
    }

    public static void initialize() {
        // Fabric cancels the break when this callback returns false.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                mayBreak(player, level, pos, state));
    }

    public static TerritoryMap forServer(MinecraftServer server) {
        LandState state = LandService.get(server).state();
        Cache current = cache;
        // Compared by reference: any new LandState object, even one with the same claims, rebuilds
        // the map.
        if (current == null || current.state() != state) {
            TerritoryMap map = new TerritoryMap();
            for (LandState.Claim claim : state.claims()) {
                // A plot covers 2×2 chunks.
                for (int dx = 0; dx < 2; dx++) {
                    for (int dz = 0; dz < 2; dz++) {
                        // Plot (3, -1) covers chunks (6, -2), (7, -2), (6, -1) and (7, -1).
                        map.assign(new TerritoryMap.Chunk(claim.plot().x() * 2 + dx, claim.plot().z() * 2 + dz),
                                claim.owner());
                    }
                }
            }
            current = new Cache(state, map);
            cache = current;
        }
        return current.map();
    }

    public static boolean allowPlacement(BlockPlaceContext context, BlockState state) {
        // Players that are not server players are let through; only the server side decides.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return true;
        }
        // Cave construction is tried first, so check and its refusal message run only when that
        // exception does not apply.
        return CaveConstruction.allowed(context, state) || check(player, context.getLevel(), context.getClickedPos());
    }

    /** Whether the player may change the block at pos; if not, the player is told why. */
    public static boolean check(Player player, Level level, BlockPos pos) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }
        boolean authenticated = LandService.authenticated(serverPlayer);
        TerritoryMap map = forServer(serverPlayer.level().getServer());
        // canModify gets the player's sign-in state, whether the level is the overworld, and the
        // block's column; the friends' build permission is a second way in.
        if (map.canModify(serverPlayer.getUUID(), authenticated, level.dimension().equals(Level.OVERWORLD),
                pos.getX(), pos.getZ())
                || FriendsService.canBuild(serverPlayer, level, pos)) {
            return true;
        }
        TerritoryMap.Relation relation = map.relation(serverPlayer.getUUID(),
                TerritoryMap.Chunk.containing(pos.getX(), pos.getZ()));
        // The message gives the first matching reason: not signed in, then a chunk owned by
        // someone else, otherwise neutral land.
        serverPlayer.sendOverlayMessage(Component.literal(!authenticated
                ? "Сначала войдите в аккаунт."
                : relation == TerritoryMap.Relation.OTHER
                ? "Это чужой участок: строить здесь можно только с разрешения владельца."
                : "Нейтральная земля защищена: стройте на своём участке. Под землёй можно ставить факелы, лестницы, леса и фонари."));
        return false;
    }

    /** Land kept for stations and railway lines. */
    public static boolean railwayProtected(Level level, BlockPos pos) {
        // A level with no server gives false, as does any dimension other than the overworld.
        MinecraftServer server = level.getServer();
        return server != null && level.dimension().equals(Level.OVERWORLD)
                && StarterDistrict.reserved(LandService.get(server).state().railway(),
                        Plot.containing(pos.getX(), pos.getZ()));
    }

    // On neutral land only the cave mining exceptions allow breaking.
    private static boolean mayBreak(Player player, Level level, BlockPos pos, BlockState state) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }
        CaveMining.Result cave = CaveMining.evaluate(serverPlayer, level, pos, state);
        // Any result other than ALLOWED or NOT_APPLICABLE is a refusal with its own message, sent
        // without falling back to check; only NOT_APPLICABLE leads on to the territory check.
        if (cave == CaveMining.Result.ALLOWED) {
            return true;
        }
        if (cave != CaveMining.Result.NOT_APPLICABLE) {
            serverPlayer.sendOverlayMessage(Component.literal(cave.message()));
            return false;
        }
        return check(serverPlayer, level, pos);
    }
}
