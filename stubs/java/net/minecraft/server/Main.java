// Stand-in for Minecraft's dedicated-server launcher, the example's host: Fabric Loader calls the mods' "main"
// entrypoints, a dedicated server starts in a folder (world/ and config/ inside it), stand-in clients with the
// "client" entrypoint connect in the same JVM, and standard input drives it all, one line at a time:
//   tick N | stop | /console command | join NAME | leave NAME
//   NAME /command | NAME click LABEL | NAME clickat X Y (a point of the screen) | NAME type TEXT | NAME key KEY | NAME press KEY | NAME release KEY
//   NAME attack OTHER | NAME speak (a microphone packet) | NAME screen | NAME hud | NAME where | NAME chat | NAME inventory | NAME hold ITEM [COUNT] | NAME move X Y Z
//   NAME use X Y Z (the block, with the held item) | NAME break X Y Z | NAME interact X Y Z (the nearest entity)
// KEY is a letter or digit, or one of ESCAPE, ENTER, TAB, BACKSPACE, SPACE, LEFT, RIGHT.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.Connection;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Main {
    private static boolean modsLoaded;
    private static boolean clientsLoaded;
    private static final Map<String, Integer> KEYS = Map.of("ESCAPE", InputConstants.KEY_ESCAPE, "ENTER",
            InputConstants.KEY_RETURN, "TAB", InputConstants.KEY_TAB, "BACKSPACE", InputConstants.KEY_BACKSPACE,
            "SPACE", InputConstants.KEY_SPACE, "LEFT", InputConstants.KEY_LEFT, "RIGHT", InputConstants.KEY_RIGHT);

    private final DedicatedServer server;
    private final Path folder;
    private final Map<String, Connection> clients = new LinkedHashMap<>();

    private Main(DedicatedServer server, Path folder) {
        this.server = server;
        this.folder = folder;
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

    /** A stand-in client with the mods' "client" entrypoints (run once per process) joins as the named player. */
    public static synchronized Connection connect(MinecraftServer server, Path folder, String name) {
        Minecraft client = new Minecraft(folder.resolve("clients").resolve(name).toFile(),
                new GameProfile(UUIDUtil.createOfflinePlayerUUID(name), name));
        if (!clientsLoaded) {
            clientsLoaded = true;
            client.runAs(() -> FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient));
        }
        return Connection.join(server, client, name);
    }

    /** One game tick of the server, then of every connected client. */
    public void tick() {
        server.tickServer(() -> false);
        clients.values().forEach(Connection::tick);
    }

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : "example");
        Main host = new Main(start(folder), folder);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; host.server.isRunning() && (line = input.readLine()) != null; ) host.run(line.strip());
        if (host.server.isRunning()) host.server.halt(false);
    }

    private void run(String line) {
        String[] words = line.split("\\s+", 3);
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        switch (words[0]) {
            case "tick" -> {
                for (int count = Integer.parseInt(words[1]); count > 0 && server.isRunning(); count--) tick();
            }
            case "stop" -> server.halt(false);
            case "join" -> clients.put(words[1], connect(server, folder, words[1]));
            case "leave" -> clients.remove(words[1]).leave();
            default -> act(clients.get(words[0]), words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
        }
    }

    private void act(Connection link, String name, String action, String argument) {
        if (link == null) {
            System.out.println(name + ": no such client");
            return;
        }
        Minecraft client = link.client();
        ServerPlayer player = link.player();
        if (action.startsWith("/")) {
            String command = (action + " " + argument).strip();
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
            return;
        }
        switch (action) {
            case "click" -> System.out.println(name + (client.gui.screen() != null && client.click(argument) ? " clicked " : " found no ") + argument);
            case "clickat" -> System.out.println(name + (client.clickAt(Double.parseDouble(argument.split("\\s+")[0]),
                    Double.parseDouble(argument.split("\\s+")[1])) ? " clicked at " : " clicked nothing at ") + argument);
            case "type" -> client.typeText(argument);
            case "key" -> client.pressKey(key(argument));
            case "press", "release" -> client.holdKey(key(argument), action.equals("press"));
            case "screen" -> print(name, "screen", client.gui.screen() == null ? java.util.List.of() : client.screenLines());
            case "hud" -> print(name, "hud", client.frameLines());
            case "attack" -> {
                ServerPlayer target = clients.get(argument).player();
                float health = target.getHealth();
                player.attack(target);
                System.out.println(name + " attacked " + argument + ": health " + health + " -> " + target.getHealth());
            }
            case "speak" -> {
                var voice = de.maxhenkel.voicechat.server.VoiceServer.get(server);
                if (voice.connection(player) == null) voice.connect(player);
                System.out.println(name + (voice.microphone(player, new byte[] {1}, false) ? " was heard" : "'s voice was cancelled"));
            }
            case "where" -> System.out.println(name + " is in " + player.level().dimension().identifier() + " at " + player.blockPosition().toShortString());
            case "chat" -> print(name, "chat", client.gui.hud.getChat().getMessages().stream().map(message -> message.getString()).toList());
            case "inventory" -> {
                java.util.List<String> items = new java.util.ArrayList<>();
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    if (!stack.isEmpty()) items.add(slot + ": " + stack.getCount() + " " + stack.getItem());
                }
                print(name, "inventory", items);
            }
            case "hold" -> {
                String[] item = argument.split("\\s+");
                player.getInventory().setSelectedItem(new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item[0])),
                        item.length > 1 ? Integer.parseInt(item[1]) : 1));
            }
            case "move" -> {
                BlockPos pos = position(argument);
                player.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, player.getYRot(), player.getXRot());
            }
            case "use" -> {
                BlockPos pos = position(argument);
                System.out.println(name + " used " + player.level().getBlockState(pos).getBlock() + ": "
                        + new ServerPlayerGameMode(player).useItemOn(player, player.level(), player.getMainHandItem(),
                        InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            }
            case "break" -> System.out.println(name + (new ServerPlayerGameMode(player).destroyBlock(position(argument))
                    ? " broke " : " could not break ") + argument);
            case "interact" -> {
                Vec3 at = Vec3.atCenterOf(position(argument));
                player.level().getEntitiesOfClass(Entity.class, new AABB(at.x - 2, at.y - 2, at.z - 2, at.x + 2, at.y + 2, at.z + 2))
                        .stream().filter(entity -> entity != player)
                        .min(java.util.Comparator.comparingDouble(entity -> entity.position().distanceToSqr(at)))
                        .ifPresentOrElse(entity -> System.out.println(name + " interacted with " + entity.getName().getString()
                                + ": " + player.interactOn(entity, InteractionHand.MAIN_HAND, at)),
                                () -> System.out.println(name + ": no entity there"));
            }
            default -> System.out.println(name + ": unknown action " + action);
        }
        if (link.disconnectReason() != null) System.out.println(name + " was disconnected: " + link.disconnectReason().getString());
    }

    private static BlockPos position(String text) {
        String[] xyz = text.split("\\s+");
        return new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    private static int key(String name) {
        String upper = name.toUpperCase(java.util.Locale.ROOT);
        if (KEYS.containsKey(upper)) return KEYS.get(upper);
        return upper.length() == 1 ? upper.charAt(0) : Integer.parseInt(name);
    }

    private static void print(String name, String what, java.util.List<String> lines) {
        System.out.println(name + " " + what + ":");
        lines.forEach(line -> System.out.println("  " + line));
    }
}
