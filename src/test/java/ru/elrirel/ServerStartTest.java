/*
 * Starts the dedicated test server and checks that the mod loaded with it. The terminal block and
 * menu are registered, the railway settings file exists in the world folder, and a console command
 * from the mod answers.
 */
package ru.elrirel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

class ServerStartTest {
    @TempDir(cleanup = CleanupMode.NEVER)
    Path folder;

    @Test
    void dedicatedServerStartsWithTheModAndRunsItsCommand() throws IOException {
        try (TestServer host = new TestServer(folder)) {
            DedicatedServer server = host.server;
            host.tick(3);
            assertTrue(server.isRunning());
            assertTrue(BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("elrirel", "terminal")));
            assertTrue(BuiltInRegistries.MENU.containsKey(Identifier.fromNamespaceAndPath("elrirel", "terminal")));
            // The test writes nothing into the folder, so the server must have made this file
            // while starting.
            assertTrue(Files.exists(folder.resolve("world/elrirel/railway-settings.json")));

            List<String> replies = new ArrayList<>();
            // Console replies are collected as plain strings to compare below.
            CommandSource console = message -> replies.add(message.getString());
            // Permission level 4 with no entity, in the way the server console runs commands.
            server.getCommands().performPrefixedCommand(new CommandSourceStack(console, Vec3.ZERO, server.overworld(), 4,
                    "Console", Component.literal("Console"), server, null), "railway spawn 0 90 0 0 90 4");
            // The expected list holds only the refusal, so the command may send no other reply for
            // these arguments.
            assertEquals(List.of("Нужен прямой горизонтальный участок 16–6000 блоков в сторону +X или +Z."), replies);
        }
    }
}
