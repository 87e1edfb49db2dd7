// Stand-in for Minecraft's Minecraft: one client with its GUI, options, font, player, level and connection.
// Several clients may live in one JVM: getInstance() is the client current on the calling thread, which the
// host sets (makeCurrent / runAs) before it runs a client's work. Tasks given to execute() run on the next tick.
// The host helpers at the end drive the open screen as a player would (click a widget by its label, type,
// press keys) and list what it draws.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RecordedSubmission;
import net.minecraft.client.renderer.RenderHost;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static final ThreadLocal<Minecraft> CURRENT = new ThreadLocal<>();

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final Gui gui;
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    // Press state of key mappings in this client (see KeyMapping).
    final Map<KeyMapping, KeyMapping.State> keyStates = new HashMap<>();

    private final GameProfile profile;
    private final Window window = new Window(1920, 1080, 3);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    private ServerData currentServer;
    private MinecraftServer singleplayerServer;
    private double mouseX = -1;
    private double mouseY = -1;
    private Map<String, List<RecordedSubmission>> levelDrawn = Map.of();

    // A client starts on the title screen.
    public Minecraft(File gameDirectory, GameProfile profile) {
        this.gameDirectory = gameDirectory;
        this.profile = profile;
        this.gui = new Gui(this);
        runAs(() -> gui.setScreen(new TitleScreen()));
    }

    // The current client

    public static Minecraft getInstance() {
        return CURRENT.get();
    }

    public void makeCurrent() {
        CURRENT.set(this);
    }

    public static void clearCurrent() {
        CURRENT.remove();
    }

    // Runs the work with this client current on the thread, then restores the one before.
    public <T> T callAs(Supplier<T> work) {
        Minecraft previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return work.get();
        } finally {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    public void runAs(Runnable work) {
        callAs(() -> {
            work.run();
            return null;
        });
    }

    // What the mod reads

    public GameProfile getGameProfile() {
        return profile;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    // The game connection, or null while not connected.
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData server) {
        this.currentServer = server;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public void setScreen(Screen screen) {
        runAs(() -> gui.setScreen(screen));
    }

    // Leaves the world: the connection is closed, level and player are gone, the given screen is shown.
    public void disconnect(Screen next, boolean keepResourcePacks) {
        ClientPacketListener old = connection;
        connection = null;
        if (old != null) old.close();
        level = null;
        player = null;
        gameMode = null;
        runAs(() -> gui.setScreen(next));
    }

    // Runs the task on this client's next tick (from any thread).
    public void execute(Runnable task) {
        // The task is always queued, even from the client's own thread. Minecraft's execute runs
        // it at once when called on its own thread outside a task.
        tasks.add(task);
    }

    public void runAllTasks() {
        runAs(() -> {
            Runnable task;
            while ((task = tasks.poll()) != null) task.run();
        });
    }

    // One client tick: queued tasks, the open screen, the HUD, the level's entities, the sounds, then the mods' end-of-tick listeners.
    public void tick() {
        runAs(() -> {
            runAllTasks();
            Screen screen = gui.screen();
            if (screen != null) screen.tick();
            gui.hud.tick();
            if (level != null) level.tickEntities();
            soundManager.tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        });
    }

    // The client shuts down: the mods are told, queued tasks are dropped.
    public void stop() {
        runAs(() -> ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this));
        tasks.clear();
    }

    // Host helpers

    public void setMousePosition(double x, double y) {
        mouseX = x;
        mouseY = y;
    }

    // Everything one frame draws: the level around the player (see levelDrawn), the HUD (while in a world) and the open screen.
    public GuiGraphicsExtractor drawFrame() {
        // Drawn with a partial tick of 0, where Minecraft passes the fraction of a tick that has
        // elapsed.
        levelDrawn = level == null || player == null ? Map.of()
                : callAs(() -> RenderHost.of(this).submitLevel(level, player.getEyePosition(), 0.0F));
        return draw(graphics -> gui.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0.0F));
    }

    // What the renderers of the level submitted in the last frame, by what drew it.
    public Map<String, List<RecordedSubmission>> levelDrawn() {
        return levelDrawn;
    }

    // What the open screen alone draws (nothing when no screen is open).
    public GuiGraphicsExtractor drawScreen() {
        return draw(graphics -> {
            Screen screen = gui.screen();
            if (screen != null) screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0.0F);
        });
    }

    private GuiGraphicsExtractor draw(Consumer<GuiGraphicsExtractor> frame) {
        return callAs(() -> {
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            frame.accept(graphics);
            return graphics;
        });
    }

    // The texts the open screen shows, top to bottom and left to right.
    public List<String> screenLines() {
        return lines(drawScreen());
    }

    // The texts of a whole frame (HUD and screen).
    public List<String> frameLines() {
        return lines(drawFrame());
    }

    private static List<String> lines(GuiGraphicsExtractor graphics) {
        List<GuiGraphicsExtractor.Text> texts = new ArrayList<>(graphics.texts());
        texts.sort(Comparator.comparingInt(GuiGraphicsExtractor.Text::y).thenComparingInt(GuiGraphicsExtractor.Text::x));
        List<String> lines = new ArrayList<>();
        for (GuiGraphicsExtractor.Text text : texts) lines.add(text.text());
        return lines;
    }

    // One line per widget of the open screen: kind, label, value of a text box, state.
    public List<String> describeWidgets() {
        return callAs(() -> {
            List<String> lines = new ArrayList<>();
            Screen screen = gui.screen();
            if (screen == null) return lines;
            for (GuiEventListener child : screen.children()) {
                if (!(child instanceof AbstractWidget widget)) continue;
                StringBuilder line = new StringBuilder(widget.getClass().getSimpleName()).append(" \"")
                        .append(widget.getMessage().getString()).append('"');
                if (widget instanceof EditBox box) line.append(" value=\"").append(box.getValue()).append('"');
                if (!widget.visible) line.append(" hidden");
                else if (!widget.active) line.append(" inactive");
                if (widget.isFocused()) line.append(" focused");
                lines.add(line.toString());
            }
            return lines;
        });
    }

    // Clicks (left button, at the middle of its visible area) the first visible widget of the open screen whose
    // label is the text; failing that, whose label contains it (any case). The click goes through the screen,
    // so the widget under that point takes it. False when the click was not taken (e.g. an inactive button).
    public boolean click(String label) {
        return callAs(() -> {
            Screen screen = gui.screen();
            if (screen == null) throw new IllegalStateException("No screen is open");
            AbstractWidget widget = findWidget(screen, label);
            ScreenRectangle area = widget.getRectangle();
            if (area.width() <= 0 || area.height() <= 0) return false;
            double x = area.left() + area.width() / 2.0;
            double y = area.top() + area.height() / 2.0;
            MouseButtonEvent event = new MouseButtonEvent(x, y, 0);
            boolean taken = screen.mouseClicked(event, false);
            // The click may have replaced the screen; the release goes to the screen that is open now.
            Screen now = gui.screen();
            if (now != null) now.mouseReleased(event);
            return taken;
        });
    }

    private static AbstractWidget findWidget(Screen screen, String label) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget && widget.visible) widgets.add(widget);
        }
        for (AbstractWidget widget : widgets) {
            if (widget.getMessage().getString().equals(label)) return widget;
        }
        String wanted = label.strip().toLowerCase(java.util.Locale.ROOT);
        for (AbstractWidget widget : widgets) {
            if (widget.getMessage().getString().toLowerCase(java.util.Locale.ROOT).contains(wanted)) return widget;
        }
        throw new IllegalArgumentException("No widget labelled \"" + label + "\" on " + screen.getClass().getSimpleName());
    }

    // Types the text into the focused widget of the open screen, one character at a time.
    public void typeText(String text) {
        runAs(() -> text.codePoints().forEach(codepoint -> {
            Screen screen = gui.screen();
            if (screen != null) screen.charTyped(new CharacterEvent(codepoint, 0));
        }));
    }

    public boolean pressKey(int key) {
        return pressKey(key, 0);
    }

    // A key press and release: to the open screen if there is one, otherwise to the key mappings.
    public boolean pressKey(int key, int modifiers) {
        return callAs(() -> {
            KeyEvent event = new KeyEvent(key, 0, modifiers);
            Screen screen = gui.screen();
            if (screen != null) {
                boolean taken = screen.keyPressed(event);
                Screen now = gui.screen();
                if (now != null) now.keyReleased(event);
                return taken;
            }
            InputConstants.Key pressed = InputConstants.Type.KEYSYM.getOrCreate(key);
            KeyMapping.click(pressed);
            KeyMapping.set(pressed, true);
            KeyMapping.set(pressed, false);
            return true;
        });
    }

    // Holds a key down (or lets it go) for the key mappings that are polled while held, like the player list.
    public void holdKey(int key, boolean down) {
        runAs(() -> KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(key), down));
    }

    // Turns the mouse wheel over the open screen at the mouse position (positive: away from the user).
    public boolean scroll(double amount) {
        return callAs(() -> {
            Screen screen = gui.screen();
            return screen != null && screen.mouseScrolled(mouseX, mouseY, 0.0, amount);
        });
    }

    // Moves the mouse to a point of the open screen and clicks there (left button, press and release).
    public boolean clickAt(double x, double y) {
        return drag(x, y, x, y);
    }

    // Presses the left button at one point of the open screen, moves the mouse to another and lets go there;
    // false when no screen is open.
    public boolean drag(double x0, double y0, double x1, double y1) {
        setMousePosition(x0, y0);
        return callAs(() -> {
            Screen screen = gui.screen();
            if (screen == null) return false;
            boolean taken = screen.mouseClicked(new MouseButtonEvent(x0, y0, 0), false);
            MouseButtonEvent event = new MouseButtonEvent(x1, y1, 0);
            setMousePosition(x1, y1);
            if ((x1 != x0 || y1 != y0) && gui.screen() != null) gui.screen().mouseDragged(event, x1 - x0, y1 - y0);
            Screen now = gui.screen();
            if (now != null) now.mouseReleased(event);
            return taken;
        });
    }
}
