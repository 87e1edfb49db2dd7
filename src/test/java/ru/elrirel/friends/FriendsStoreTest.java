/*
 * Checks the friend store's rules against a real folder: a block turns away invitations both ways
 * until it is lifted, and a withdrawn invitation can no longer be accepted. It also checks that
 * ending a friendship revokes the build rights each side gave the other, and that this holds after
 * the store is read back from disk.
 */
package ru.elrirel.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FriendsStoreTest {
    @TempDir
    Path world;

    /**
     * Four fresh ids per test instance; region and other are distinct, so each direction of
     * granted rights is checked on its own region.
     */
    private final UUID ann = UUID.randomUUID(), ben = UUID.randomUUID(), region = UUID.randomUUID(), other = UUID.randomUUID();

    @Test
    void blocksStopInvitesWithdrawnInvitesCannotBeAcceptedAndRemovingRevokesRightsBothWays() throws Exception {
        FriendsStore store = new FriendsStore(world);
        store.remember(ann, "Ann");
        store.remember(ben, "Ben");

        // Passing true makes this removal a block: ben is refused when he invites ann, and ann
        // herself is refused until she unblocks.
        store.remove(ann, ben, true);
        assertEquals("Игрок не принимает ваши заявки", refusal(() -> store.invite(ben, ann, 1)));
        assertEquals("Сначала снимите блокировку", refusal(() -> store.invite(ann, ben, 1)));
        store.unblock(ann, ben);

        store.invite(ann, ben, 2);
        // Removing while only an invitation is pending withdraws it, so ben's accept finds nothing
        // to accept.
        store.remove(ann, ben, false);
        assertEquals("Заявка не найдена", refusal(() -> store.accept(ben, ann)));

        store.invite(ann, ben, 3);
        store.accept(ben, ann);
        store.access(ann, ben, region, true);
        store.access(ben, ann, other, true);
        assertTrue(store.canBuild(ann, ben, region) && store.canBuild(ben, ann, other));
        // Ben ends the friendship, yet the rights ann granted him on region go as well as his own
        // grant on other.
        store.remove(ben, ann, false);
        assertFalse(store.canBuild(ann, ben, region) || store.canBuild(ben, ann, other) || store.friends(ann, ben));
        // A second store over the same folder proves that the removal and the revoked rights were
        // written to disk.
        FriendsStore reloaded = new FriendsStore(world);
        assertFalse(reloaded.canBuild(ann, ben, region) || reloaded.friends(ben, ann));
    }

    private interface Step {
        void run() throws Exception;
    }

    /**
     * Returns the message of the IllegalArgumentException the step must throw. Step exists so
     * lambdas that throw checked exceptions can be passed.
     */
    private static String refusal(Step step) {
        return assertThrows(IllegalArgumentException.class, step::run).getMessage();
    }
}
