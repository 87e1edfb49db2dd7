// Stand-in for Minecraft's Language: the translations of the language files on the class path (ru_ru).
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) {
        this.entries = entries;
    }

    public static synchronized Language getInstance() {
        if (instance == null) {
            Map<String, String> entries = new HashMap<>();
            try {
                // Reads only ru_ru files from one namespace and merges every copy on the class
                // path, with later files overwriting earlier keys; the game starts from en_us.
                for (URL url : Collections.list(Language.class.getClassLoader().getResources("assets/elrirel/lang/ru_ru.json")))
                    try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().entrySet()
                                .forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
                    }
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            instance = new Language(entries);
        }
        return instance;
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }
}
