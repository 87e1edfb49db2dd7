/*
 * Tests the world transaction store against a real JUnit temporary directory. A commit writes
 * several named data files, plus an optional player-data file, and leaves no journal behind.
 * recover() finishes a commit that was cut off between its files and drops a journal that was
 * never fully written. Failures are staged with real files: a directory placed where a data file
 * belongs makes a commit throw, and hand-written journal files stand in for interrupted writes.
 */
package ru.elrirel.economy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldTransactionStoreTest {
    @TempDir
    Path world;

    @Test
    void walletCreditIsCommittedWithThePlayerData() throws IOException {
        WalletStore wallets = new WalletStore(world);
        UUID player = UUID.randomUUID();
        wallets.credit(player, 25);
        // A second WalletStore over the same folder reads the credit, so credit() has put it on
        // disk and not only in the first instance's memory.
        assertEquals(25, new WalletStore(world).balance(player));

        var store = new WorldTransactionStore(world);
        // The player's bytes go to playerdata/<uuid>.dat in the same commit as the market file. A
        // null player and null bytes, as in the next test, commit data files alone.
        store.commit(UUID.randomUUID(), Map.of(WorldTransactionStore.File.MARKET, bytes("{}")), player, bytes("nbt"));
        assertArrayEquals(bytes("nbt"), Files.readAllBytes(world.resolve("playerdata/" + player + ".dat")));
        assertFalse(Files.exists(world.resolve("elrirel/transaction.journal")));
    }

    @Test
    void recoveryFinishesATransactionInterruptedBetweenItsFiles() throws IOException {
        var store = new WorldTransactionStore(world);
        Path market = store.path(WorldTransactionStore.File.MARKET);
        // A non-empty directory at the market file's path stops that file from being written, so
        // this two-file commit fails with an IOException.
        Files.createDirectories(market.resolve("blocked"));
        assertThrows(IOException.class, () -> store.commit(UUID.randomUUID(), Map.of(
                WorldTransactionStore.File.WALLETS, bytes("wallets"),
                WorldTransactionStore.File.MARKET, bytes("market")), null, null));

        // The inner directory has to be deleted before the outer one. Recovery then runs on a
        // fresh store, as after a restart, and must write both files from the journal and delete
        // it.
        Files.delete(market.resolve("blocked"));
        Files.delete(market);
        new WorldTransactionStore(world).recover();
        assertArrayEquals(bytes("wallets"), Files.readAllBytes(store.path(WorldTransactionStore.File.WALLETS)));
        assertArrayEquals(bytes("market"), Files.readAllBytes(market));
        assertFalse(Files.exists(world.resolve("elrirel/transaction.journal")));
    }

    @Test
    void recoveryDropsAHalfWrittenJournalAndRefusesADamagedOne() throws IOException {
        Files.createDirectories(world.resolve("elrirel"));
        Files.write(world.resolve("elrirel/wallets.json"), bytes("old"));
        // A .tmp journal stands for one cut off while it was being written. Recovery deletes it
        // and leaves wallets.json with its old bytes, because no complete transaction was
        // recorded.
        Files.write(world.resolve("elrirel/transaction.journal.tmp"), bytes("half"));
        var store = new WorldTransactionStore(world);
        store.recover();
        assertFalse(Files.exists(world.resolve("elrirel/transaction.journal.tmp")));
        assertArrayEquals(bytes("old"), Files.readAllBytes(store.path(WorldTransactionStore.File.WALLETS)));

        // A journal under its final name that cannot be read as one makes recover() throw an
        // IOException.
        Files.write(world.resolve("elrirel/transaction.journal"), bytes("damaged journal bytes"));
        assertThrows(IOException.class, store::recover);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
