/*
 * Checks that each player's explored chunks are saved separately and that the client territory
 * view reveals a claim only once the viewer has walked there. One player settles on plot (0, 8),
 * keeps the home position and leaves. A second player then settles on plot (0, 0). The test reads
 * the saved exploration records through ExplorationStore and asks ClientTerritories.VIEW for the
 * relation at each home. It checks both before and after the second player is moved onto the first
 * player's home.
 */
package ru.elrirel.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

import ru.elrirel.TestServer;
import ru.elrirel.client.ClientTerritories;
import ru.elrirel.land.LandService;
import ru.elrirel.land.LandState;
import ru.elrirel.land.Plot;
import ru.elrirel.land.Settler;
import ru.elrirel.territory.TerritoryMap.Chunk;
import ru.elrirel.territory.TerritoryMap.Relation;

class MapSynchronizationTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;


    @Test
    void walkingRevealsChunksKeptPerPlayerAndTheMapShowsOwnAndOtherClaims() throws Exception {
        try (TestServer host = new TestServer(folder)) {
            Connection alice = host.join("Alice");
            // The UUID is kept because the player leaves on the next lines and is later looked up
            // only by id.
            UUID aliceId = Settler.settle(host, alice, new Plot(0, 8)).getUUID();
            LandState.Home theirs = LandService.get(host.server).state().home(aliceId);
            // The claim stays after its owner leaves, so the second player can later see it as
            // another's.
            alice.leave();
            ServerPlayer bob = Settler.settle(host, host.join("Bob"), new Plot(0, 0));
            LandState.Home own = LandService.get(host.server).state().home(bob.getUUID());
            host.tick(40);
            ExplorationStore store = new ExplorationStore(folder.resolve("world/elrirel/exploration"));
            // Chunk.containing maps block coordinates to the chunk that holds them, so these are
            // the keys the exploration store records.
            Chunk ownChunk = Chunk.containing(own.x(), own.z()), theirChunk = Chunk.containing(theirs.x(), theirs.z());
            assertTrue(store.load(bob.getUUID()).contains(ownChunk));
            assertFalse(store.load(bob.getUUID()).contains(theirChunk));
            assertEquals(Relation.OWN, ClientTerritories.VIEW.relation(bob.getUUID(), own.x(), own.z()));
            // A null relation means the view hides this claim, because the viewer has not explored
            // its chunk yet.
            assertEquals(null, ClientTerritories.VIEW.relation(bob.getUUID(), theirs.x(), theirs.z()));

            // The +0.5 offsets put the player in the middle of the home block rather than on its
            // corner.
            bob.snapTo(theirs.x() + 0.5, theirs.y(), theirs.z() + 0.5, 0, 0);
            host.tick(40);
            // Exploration adds up: the chunk explored first is still on record after the new one
            // is added.
            assertTrue(store.load(bob.getUUID()).contains(theirChunk) && store.load(bob.getUUID()).contains(ownChunk));
            // Records are kept per player, so the second player's walk adds nothing to the first
            // player's record.
            assertFalse(store.load(aliceId).contains(ownChunk));
            assertEquals(Relation.OTHER, ClientTerritories.VIEW.relation(bob.getUUID(), theirs.x(), theirs.z()));
        }
    }
}
