package ru.elrirel.research;

import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import ru.elrirel.TestServer;
import ru.elrirel.land.LandService;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;

/** A registered player delivered to a plot of their own, claimed through the land service's own commit. */
public final class Workshop {
    private Workshop() {}

    public static Connection settle(TestServer host, String name) {
        Connection link = host.join(name);
        // Every caller gets the same plot at (40, 40).
        Settler.settle(host, link, new Plot(40, 40));
        return link;
    }

    /** The research profile as if the given skills had been learned (their time was up). */
    public static void learn(TestServer host, ServerPlayer player, String... skills) {
        LandService land = LandService.get(host.server);
        // Replaces the whole research profile: earlier skills are dropped and any active research
        // is cleared.
        land.commit(land.state().withResearch(player.getUUID(), new ResearchProfile(Set.of(skills), null)), null);
    }
}
