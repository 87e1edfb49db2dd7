// Stand-in for Minecraft's dedicated-server launcher, the example's host: Fabric Loader calls the mods' "main"
// entrypoints, a dedicated server starts in a folder (world/ and config/ inside it), and standard input
// drives it: "tick N", "stop", or a console command such as "railway spawn 0 80 0 0 80 8".
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.dedicated.DedicatedServer;

public final class Main {
    private static boolean modsLoaded;

    private Main() {
    }

    /** The mods are initialised once per process, as the game does; each call starts one more server. */
    public static synchronized DedicatedServer start(Path folder) {
        if (!modsLoaded) {
            modsLoaded = true;
            FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        }
        DedicatedServer server = new DedicatedServer(folder.resolve("world"), 1L);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        DedicatedServer server = start(Path.of(args.length > 0 ? args[0] : "example"));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = input.readLine()) != null; ) {
            String[] words = line.strip().split("\\s+");
            switch (words[0]) {
                case "", "#" -> { }
                case "tick" -> {
                    for (int count = Integer.parseInt(words[1]); count > 0 && server.isRunning(); count--)
                        server.tickServer(() -> false);
                }
                case "stop" -> server.halt(false);
                default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
            }
        }
        if (server.isRunning()) server.halt(false);
    }
}
