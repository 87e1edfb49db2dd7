package ru.elrirel.research;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import ru.elrirel.TestServer;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;

/** A registered player delivered to a plot of their own, claimed through the land service's own commit. */
public final class Workshop {
    private Workshop() {}

    public static Connection settle(TestServer host, String name) {
        Connection link = host.join(name);
        host.tick(2);
        ServerPlayer player = link.player();
        host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/register 12345678 12345678");
        LandService land = LandService.get(host.server);
        Plot plot = new Plot(40, 40);
        BlockPos spawn;
        while ((spawn = land.safeSpawn(plot)) == null) plot = new Plot(plot.x() + 1, plot.z());
        UUID id = player.getUUID();
        land.commit(land.state().withClaim(new LandState.Claim(plot, id, UUID.randomUUID()),
                new LandState.Home(id, plot, spawn.getX(), spawn.getY(), spawn.getZ(), false)), null);
        host.tick(3);
        return link;
    }

    /** The research profile as if the given skills had been learned (their time was up). */
    public static void learn(TestServer host, ServerPlayer player, String... skills) {
        LandService land = LandService.get(host.server);
        land.commit(land.state().withResearch(player.getUUID(), new ResearchProfile(Set.of(skills), null)), null);
    }

    static List<String> messages(ServerPlayer player) {
        return player.receivedMessages().stream().map(message -> message.text().getString()).toList();
    }
}
