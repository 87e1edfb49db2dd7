// Stand-in for Minecraft's dedicated-server launcher, the example's host: Fabric Loader calls the mods' "main"
// entrypoints, a dedicated server starts in a folder (world/ and config/ inside it), stand-in clients with the
// "client" entrypoint connect in the same JVM, and standard input drives it all, one line at a time:
//   tick N | wait S (seconds at 20 ticks a second) | stop | /console command | join NAME | leave NAME
//   NAME /command | NAME click LABEL | NAME clickat X Y (a point of the screen) | NAME type TEXT | NAME key KEY | NAME press KEY | NAME release KEY
//   NAME attack OTHER | NAME speak (a microphone packet) | NAME hurt N | NAME screen | NAME hud | NAME images (textures drawn) | NAME where | NAME chat | NAME inventory | NAME hold ITEM [COUNT] | NAME move X Y Z
//   NAME recipes (the player's recipe book) | NAME sounds (what the client's sounds started, by id, and what still plays)
//   NAME use X Y Z (the block, with the held item) | NAME break X Y Z | NAME interact X Y Z (the nearest entity) | NAME read X Y Z (a board's text)
//   NAME look R (the built blocks within R: what differs from the generated ground)
//   NAME scroll X Y N (the mouse wheel, N steps at a point of the screen) | NAME drag X1 Y1 X2 Y2 (with the left button)
//   NAME give ITEM [COUNT] (into the inventory) | NAME slot N [right|shift] (click a slot of the open menu) | NAME button ID (a menu button's packet)
// KEY is a letter or digit, or one of ESCAPE, ENTER, TAB, BACKSPACE, SPACE, LEFT, RIGHT, SHIFT.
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
            "SPACE", InputConstants.KEY_SPACE, "LEFT", InputConstants.KEY_LEFT, "RIGHT", InputConstants.KEY_RIGHT,
            "SHIFT", InputConstants.KEY_LSHIFT);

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

    /**
     * Minecraft's Main parses options, checks the EULA and runs the server's own tick loop; this
     * one takes only the folder and ticks only when input asks.
     */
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
            case "wait" -> { // S seconds at the game's own pace, 20 ticks a second
                for (long end = System.currentTimeMillis() + Long.parseLong(words[1]) * 1000; System.currentTimeMillis() < end && server.isRunning(); ) {
                    tick();
                    try { Thread.sleep(50); } catch (InterruptedException stop) { return; }
                }
            }
            case "join" -> clients.put(words[1], connect(server, folder, words[1]));
            case "leave" -> clients.remove(words[1]).leave();
            case "summon" -> { // summon <entity id> <x> <y> <z> in the overworld, e.g. a zombie or lit tnt
                Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(words[1])).create(server.overworld());
                Vec3 at = Vec3.atBottomCenterOf(position(words[2]));
                entity.snapTo(at.x, at.y, at.z, 0, 0);
                System.out.println((server.overworld().addFreshEntity(entity) ? "summoned " : "could not summon ") + words[1] + " at " + words[2]);
            }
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
            case "click" -> {
                String clicked; // a button that is there but refuses the click is inactive
                try { clicked = client.gui.screen() == null ? " found no " + argument : client.click(argument) ? " clicked " + argument
                        : ": " + argument + " is inactive"; } catch (IllegalArgumentException none) { clicked = " found no " + argument; }
                System.out.println(name + clicked);
            }
            case "clickat" -> System.out.println(name + (client.clickAt(Double.parseDouble(argument.split("\\s+")[0]),
                    Double.parseDouble(argument.split("\\s+")[1])) ? " clicked at " : " clicked nothing at ") + argument);
            case "type" -> client.typeText(argument);
            case "key" -> client.pressKey(key(argument));
            case "press", "release" -> client.holdKey(key(argument), action.equals("press"));
            case "screen" -> print(name, "screen", client.gui.screen() == null ? java.util.List.of() : client.screenLines());
            case "hud" -> print(name, "hud", client.frameLines());
            case "images" -> { // the textures the frame shows: the GUI's, then the level's renderers' (a text as drawn)
                java.util.List<String> images = new java.util.ArrayList<>(client.drawFrame().drawn().stream()
                    .filter(d -> d instanceof net.minecraft.client.gui.GuiGraphicsExtractor.Sprite s && s.visible())
                    .map(d -> (net.minecraft.client.gui.GuiGraphicsExtractor.Sprite) d)
                    .map(s -> s.texture() + " at " + s.x0() + "," + s.y0() + " to " + s.x1() + "," + s.y1()).distinct().toList());
                Map<java.util.List<String>, java.util.List<String>> drawers = new LinkedHashMap<>(); // [id, what it drew] -> where
                client.levelDrawn().forEach((what, drawn) -> {
                    String[] idAt = what.split(" at ", 2);
                    drawers.computeIfAbsent(java.util.List.of(idAt[0], String.join(", ", drawn.stream().flatMap(Main::shown).distinct()
                            .toList())), k -> new java.util.ArrayList<>()).add(idAt[1]);
                });
                drawers.forEach((drawer, where) -> images.add(drawer.get(0) + places(where) + ": " + drawer.get(1)));
                print(name, "images", images);
            }
            case "scroll" -> { // X Y N: the wheel turned N steps at that point
                String[] at = argument.split("\\s+");
                client.setMousePosition(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                System.out.println(name + (client.scroll(Double.parseDouble(at[2])) ? " scrolled at " : " scrolled nothing at ") + argument);
            }
            case "drag" -> {
                double[] at = java.util.Arrays.stream(argument.split("\\s+")).mapToDouble(Double::parseDouble).toArray();
                System.out.println(name + (client.drag(at[0], at[1], at[2], at[3]) ? " dragged " : " dragged nothing ") + argument);
            }
            case "attack" -> {
                ServerPlayer target = clients.get(argument).player();
                float health = target.getHealth();
                player.attack(target);
                System.out.println(name + " attacked " + argument + ": health " + health + " -> " + target.getHealth());
            }
            case "hurt" -> { // N damage from the world, as a fall or a mob would deal
                float health = player.getHealth();
                player.hurtServer(player.level(), net.minecraft.world.damagesource.DamageSource.generic(), Float.parseFloat(argument));
                System.out.println(name + " was hurt: health " + health + " -> " + player.getHealth());
            }
            case "speak" -> {
                var voice = de.maxhenkel.voicechat.server.VoiceServer.get(server);
                if (voice.connection(player) == null) voice.connect(player);
                System.out.println(name + (voice.microphone(player, new byte[] {1}, false) ? " was heard" : "'s voice was cancelled"));
            }
            case "look" -> { // what stands out within R blocks: all that differs from the generated ground, few-of-a-kind with places
                int r = Integer.parseInt(argument);
                var level = player.level();
                Map<String, java.util.List<String>> seen = new java.util.TreeMap<>();
                for (BlockPos pos : BlockPos.betweenClosed(player.blockPosition().offset(-r, -r, -r), player.blockPosition().offset(r, r, r))) {
                    var state = level.getBlockState(pos);
                    if (!state.isAir() && state != level.getChunkSource().getGenerator().getGeneratedState(pos.getX(), pos.getY(),
                            pos.getZ(), level.getChunkSource().randomState()))
                        seen.computeIfAbsent(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), k -> new java.util.ArrayList<>()).add(pos.toShortString());
                }
                print(name, "sees", seen.entrySet().stream().map(e -> e.getKey() + places(e.getValue())).toList());
            }
            case "read" -> { // what a board or sign at X Y Z shows, as its update reaches the client
                var board = player.level().getBlockEntity(position(argument));
                System.out.println(name + " reads " + (board == null ? "nothing" : board.getUpdateTag(server.registryAccess())));
            }
            case "where" -> System.out.println(name + " is in " + player.level().dimension().identifier() + " at " + player.blockPosition().toShortString());
            case "chat" -> print(name, "chat", client.gui.hud.getChat().getMessages().stream().map(message -> message.getString()).toList());
            case "sounds" -> { // the sounds started (of the last 256), by id with how often, then those still playing
                Map<String, Integer> started = new java.util.TreeMap<>();
                client.getSoundManager().played().forEach(sound -> started.merge(sound.getIdentifier().toString(), 1, Integer::sum));
                java.util.List<String> lines = new java.util.ArrayList<>();
                started.forEach((id, count) -> lines.add("started " + id + " ×" + count));
                client.getSoundManager().playing().forEach(sound -> lines.add("playing " + sound.getIdentifier()));
                print(name, "sounds", lines);
            }
            case "recipes" -> print(name, "recipes", player.getRecipeBook().pack().known().stream().map(key -> key.identifier().toString()).toList());
            case "inventory" -> {
                java.util.List<String> items = new java.util.ArrayList<>();
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack stack = player.getInventory().getItem(slot);
                    if (!stack.isEmpty()) items.add(slot + ": " + stack.getCount() + " " + stack.getItem());
                }
                print(name, "inventory", items);
            }
            case "give" -> player.getInventory().add(stack(argument));
            case "slot" -> { // a click on a slot of the open menu, as the server takes it from the client
                String[] how = argument.split("\\s+");
                var menu = player.containerMenu;
                menu.clicked(Integer.parseInt(how[0]), how.length > 1 && how[1].equals("right") ? 1 : 0, how.length > 1
                        && how[1].equals("shift") ? net.minecraft.world.inventory.ContainerInput.QUICK_MOVE
                        : net.minecraft.world.inventory.ContainerInput.PICKUP, player);
                menu.broadcastChanges();
                System.out.println(name + " clicked slot " + argument + ", holding " + menu.getCarried());
            }
            case "button" -> client.runAs(() -> client.gameMode.handleInventoryButtonClick(client.player.containerMenu.containerId,
                    Integer.parseInt(argument)));
            case "hold" -> player.getInventory().setSelectedItem(stack(argument));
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

    // Where the things of one kind stand: a count for many, else the places.
    private static String places(java.util.List<String> where) {
        return where.size() > 6 ? " ×" + where.size() : " at " + String.join("; ", where);
    }

    // What a renderer's submission shows: a block model's textures, a model's id, a text as drawn.
    private static java.util.stream.Stream<String> shown(net.minecraft.client.renderer.RecordedSubmission submitted) {
        return switch (submitted) {
            case net.minecraft.client.renderer.RecordedSubmission.BlockModel block -> block.quads().stream()
                    .map(quad -> quad.materialInfo().sprite().name().toString());
            case net.minecraft.client.renderer.RecordedSubmission.Model model -> java.util.stream.Stream.of(model.model().toString());
            case net.minecraft.client.renderer.RecordedSubmission.Text text -> java.util.stream.Stream.of("text \"" + text.text() + "\"");
        };
    }

    // "ITEM [COUNT]"
    private static ItemStack stack(String text) {
        String[] item = text.split("\\s+");
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(item[0])), item.length > 1 ? Integer.parseInt(item[1]) : 1);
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
