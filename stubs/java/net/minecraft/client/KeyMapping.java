// Stand-in for Minecraft's KeyMapping: a named key binding. The binding is shared; whether it is held and
// how many presses wait to be consumed is kept per client (the one current on the thread).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    // By name; a mapping made again under a name (each client runs the entrypoint) replaces the older one.
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    // By bound key; rebuilt by resetMapping().
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    private InputConstants.Key key;
    // Used while no client is current.
    private final State detached = new State();

    public KeyMapping(String name, int keysym, Category category) {
        this(name, InputConstants.Type.KEYSYM, keysym, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int value, Category category) {
        this.name = name;
        this.defaultKey = type.getOrCreate(value);
        this.key = defaultKey;
        this.category = category;
        synchronized (ALL) {
            ALL.put(name, this);
            MAP.computeIfAbsent(key, k -> new ArrayList<>()).add(this);
        }
    }

    // Press state of a mapping in one client.
    static final class State {
        boolean down;
        int clicks;
    }

    private State state() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return detached;
        synchronized (client.keyStates) {
            return client.keyStates.computeIfAbsent(this, mapping -> new State());
        }
    }

    public static KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    // Re-indexes every mapping by its current key.
    public static void resetMapping() {
        synchronized (ALL) {
            MAP.clear();
            for (KeyMapping mapping : ALL.values()) MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    private static List<KeyMapping> boundTo(InputConstants.Key key) {
        synchronized (ALL) {
            return List.copyOf(MAP.getOrDefault(key, List.of()));
        }
    }

    // A press of the key in the current client: every mapping on it counts a click.
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : boundTo(key)) mapping.state().clicks++;
    }

    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : boundTo(key)) mapping.state().down = down;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean isDown() {
        return state().down;
    }

    // Takes one waiting press, if any.
    public boolean consumeClick() {
        State state = state();
        if (state.clicks == 0) return false;
        state.clicks--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == event.key()
                && key != InputConstants.UNKNOWN;
    }

    public boolean matches(InputConstants.Key other) {
        return key.equals(other);
    }

    @Override
    public String toString() {
        return name + "=" + key;
    }

    // A group of key mappings in the controls list.
    public record Category(Identifier id) {
        private static final Map<Identifier, Category> CATEGORIES = new LinkedHashMap<>();
        public static final Category MULTIPLAYER = register(Identifier.withDefaultNamespace("multiplayer"));
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));
        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));

        // Registering an id again returns the category it already has.
        public static Category register(Identifier id) {
            synchronized (CATEGORIES) {
                return CATEGORIES.computeIfAbsent(id, Category::new);
            }
        }
    }
}
