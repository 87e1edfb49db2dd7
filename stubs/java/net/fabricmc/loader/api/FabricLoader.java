// Stand-in for Fabric Loader: reads every fabric.mod.json on the class path, knows which mods are loaded
// and creates their entrypoints. EasyAuth and Simple Voice Chat count as loaded when their stand-ins are on
// the class path. The side comes from the system property "fabric.env" (SERVER unless it says CLIENT).
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final Map<String, String> STAND_INS = Map.of(
            "minecraft", "net.minecraft.server.MinecraftServer",
            "easyauth", "xyz.nikitacartes.easyauth.EasyAuth",
            "voicechat", "de.maxhenkel.voicechat.api.VoicechatPlugin");
    private static FabricLoader instance;

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private final Map<String, Object> created = new HashMap<>();
    private final EnvType environment;

    private record Mod(String id, String version, JsonObject entrypoints, List<String> mixins) implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }

    private FabricLoader() {
        environment = EnvType.valueOf(System.getProperty("fabric.env", "SERVER"));
        ClassLoader loader = FabricLoader.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("fabric.mod.json")))
                try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                    String id = json.get("id").getAsString();
                    List<String> mixins = new ArrayList<>();
                    // Each mixins entry must be a plain string here; Fabric Loader also accepts
                    // objects naming a config and an environment, which make getAsString throw.
                    if (json.has("mixins")) json.getAsJsonArray("mixins").forEach(config -> mixins.add(config.getAsString()));
                    mods.put(id, new Mod(id, json.get("version").getAsString(), entrypoints, mixins));
                }
        } catch (IOException error) {
            throw new UncheckedIOException("Cannot read fabric.mod.json", error);
        }
        STAND_INS.forEach((id, marker) -> {
            if (loader.getResource(marker.replace('.', '/') + ".class") != null)
                mods.putIfAbsent(id, new Mod(id, "stand-in", standInEntrypoints(id), List.of()));
        });
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** The mixin configs the mods name, for the stand-in's class weaving (net.fabricmc.loader.impl.MixinAgent). */
    public List<String> getMixinConfigs() {
        return mods.values().stream().flatMap(mod -> mod.mixins.stream()).toList();
    }

    /** Creates each class named under the key in the mods' entrypoints (once) and returns them in mod order. */
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Mod mod : mods.values()) {
            if (!mod.entrypoints.has(key)) continue;
            for (var element : mod.entrypoints.getAsJsonArray(key)) {
                // Only plain class names are read; Fabric Loader also accepts entries that are
                // objects naming a language adapter and a value, which throw here.
                String name = element.getAsString();
                Object entrypoint = created.computeIfAbsent(name, FabricLoader::create);
                result.add(type.cast(entrypoint));
            }
        }
        return result;
    }

    private static Object create(String name) {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            // A class that cannot be built fails as IllegalStateException here, where Fabric
            // Loader throws its EntrypointException.
            throw new IllegalStateException("Cannot create entrypoint " + name, error);
        }
    }

    // The stand-in mods' own "main" entrypoints (EasyAuth's commands and settings, the voice chat server).
    private static JsonObject standInEntrypoints(String id) {
        String main = switch (id) {
            case "easyauth" -> "xyz.nikitacartes.easyauth.EasyAuth";
            case "voicechat" -> "de.maxhenkel.voicechat.VoicechatMod";
            default -> null;
        };
        JsonObject entrypoints = new JsonObject();
        if (main != null) {
            com.google.gson.JsonArray list = new com.google.gson.JsonArray();
            list.add(main);
            entrypoints.add("main", list);
        }
        return entrypoints;
    }
}
