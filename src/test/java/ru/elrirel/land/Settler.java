package ru.elrirel.land;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import ru.elrirel.TestServer;

/** A registered player delivered to a plot of their own, claimed through the land service's own commit. */
public final class Settler {
    private Settler() {}

    /** Settles the player on the first plot from start eastwards that has a safe spawn. */
    public static ServerPlayer settle(TestServer host, Connection link, Plot start) {
        host.tick(2);
        ServerPlayer player = link.player();
        // The player must be registered before a claim is committed for them.
        host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/register 12345678 12345678");
        LandService land = LandService.get(host.server);
        Plot plot = start;
        BlockPos spawn;
        while ((spawn = land.safeSpawn(plot)) == null) plot = new Plot(plot.x() + 1, plot.z());
        UUID id = player.getUUID();
        // The claim goes into a fresh random region, with the home at the safe spawn.
        land.commit(land.state().withClaim(new LandState.Claim(plot, id, UUID.randomUUID()),
                new LandState.Home(id, plot, spawn.getX(), spawn.getY(), spawn.getZ(), false)), null);
        host.tick(3);
        // Cleared so callers see only the messages their own actions cause.
        player.clearReceivedMessages();
        return player;
    }

    /** The player uses the block at pos with the held item, as a right click on its top. */
    public static InteractionResult use(ServerPlayer player, BlockPos pos) {
        // The hit is at the block's centre on its top face.
        return new ServerPlayerGameMode(player).useItemOn(player, player.level(), player.getMainHandItem(),
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Plain text of every message received, in order.
     */
    public static List<String> messages(ServerPlayer player) {
        return player.receivedMessages().stream().map(message -> message.text().getString()).toList();
    }
}
