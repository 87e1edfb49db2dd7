// Stand-in for Minecraft's RecipeManager: the loaded recipes, by id, looked up by type and input.
// Recipes come from JSON files (data/<namespace>/recipe/<path>.json on the class path, or given directly):
// crafting_shaped, crafting_shapeless and smithing_transform.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("RecipeManager");
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> recipes = new LinkedHashMap<>();

    public RecipeManager() {
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.get(key));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(recipes.values());
    }

    // The first recipe of this type that matches the input, in loading order.
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<?> holder : recipes.values()) {
            if (holder.value().getType() != type) continue;
            RecipeHolder<T> typed = (RecipeHolder<T>) holder;
            if (typed.value().matches(input, level)) return Optional.of(typed);
        }
        return Optional.empty();
    }

    public void add(RecipeHolder<?> recipe) {
        recipes.put(recipe.id(), recipe);
    }

    public void replaceRecipes(Collection<RecipeHolder<?>> all) {
        recipes.clear();
        all.forEach(this::add);
    }

    // Parses and adds one recipe file.
    public RecipeHolder<?> load(Identifier id, JsonObject json) {
        RecipeHolder<?> holder = new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), parse(json));
        add(holder);
        return holder;
    }

    // Loads every data/<ns>/recipe/**.json the class loader can see (folders and jars); a recipe that does not
    // parse (unknown item, ...) is logged and skipped. Returns how many were loaded. Items must be registered first.
    public int loadFromClassPath(ClassLoader loader) {
        Map<Identifier, JsonObject> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            Enumeration<URL> roots = loader.getResources("data");
            while (roots.hasMoreElements()) collect(roots.nextElement(), found);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
        int loaded = 0;
        for (Map.Entry<Identifier, JsonObject> entry : found.entrySet()) {
            try {
                load(entry.getKey(), entry.getValue());
                loaded++;
            } catch (RuntimeException invalid) {
                LOGGER.error("Parsing error loading recipe {}: {}", entry.getKey(), invalid.getMessage());
            }
        }
        return loaded;
    }

    private static void collect(URL root, Map<Identifier, JsonObject> found) throws IOException {
        if (root.getProtocol().equals("file")) {
            Path data;
            try {
                data = Path.of(root.toURI());
            } catch (URISyntaxException error) {
                throw new IOException(error);
            }
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : files.filter(Files::isRegularFile).toList()) {
                    String relative = data.relativize(file).toString().replace('\\', '/');
                    Identifier id = recipeId(relative);
                    if (id != null) {
                        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            found.put(id, JsonParser.parseReader(reader).getAsJsonObject());
                        }
                    }
                }
            }
        } else if (root.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) root.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (entry.isDirectory() || !entry.getName().startsWith("data/")) continue;
                    Identifier id = recipeId(entry.getName().substring("data/".length()));
                    if (id == null) continue;
                    try (InputStream in = jar.getInputStream(entry);
                         Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        found.put(id, JsonParser.parseReader(reader).getAsJsonObject());
                    }
                }
            }
        }
    }

    // "<ns>/recipe/<path>.json" -> ns:path, anything else -> null.
    private static Identifier recipeId(String relative) {
        int slash = relative.indexOf('/');
        if (slash < 0 || !relative.startsWith("recipe/", slash + 1) || !relative.endsWith(".json")) return null;
        String path = relative.substring(slash + 1 + "recipe/".length(), relative.length() - ".json".length());
        return Identifier.fromNamespaceAndPath(relative.substring(0, slash), path);
    }

    // Builds a recipe from its JSON form.
    public static Recipe<?> parse(JsonObject json) {
        String type = json.get("type").getAsString();
        // Only these three types parse. Any other vanilla type, such as smelting, stonecutting or
        // the special crafting recipes, throws here and is skipped by loadFromClassPath, whereas
        // Minecraft's manager reads them.
        return switch (type.contains(":") ? type : "minecraft:" + type) {
            case "minecraft:crafting_shaped" -> shaped(json);
            case "minecraft:crafting_shapeless" -> {
                List<Ingredient> ingredients = new ArrayList<>();
                json.getAsJsonArray("ingredients").forEach(entry -> ingredients.add(Ingredient.fromJson(entry)));
                yield new ShapelessRecipe(ingredients, result(json));
            }
            case "minecraft:smithing_transform" -> new SmithingTransformRecipe(
                    optional(json, "template"), Ingredient.fromJson(json.get("base")), optional(json, "addition"), result(json));
            default -> throw new IllegalArgumentException("Unsupported recipe type " + type);
        };
    }

    private static ShapedRecipe shaped(JsonObject json) {
        JsonArray pattern = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int height = pattern.size();
        int width = 0;
        // Shorter rows are padded with empty cells and unused key symbols are ignored. Minecraft
        // rejects a pattern whose rows differ in width or whose key defines unused symbols, and it
        // trims empty outer rows and columns.
        for (JsonElement row : pattern) width = Math.max(width, row.getAsString().length());
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (JsonElement row : pattern) {
            String line = row.getAsString();
            for (int x = 0; x < width; x++) {
                char symbol = x < line.length() ? line.charAt(x) : ' ';
                if (symbol == ' ') {
                    cells.add(Optional.empty());
                } else {
                    JsonElement ingredient = key.get(String.valueOf(symbol));
                    if (ingredient == null) throw new IllegalArgumentException("Pattern uses undefined symbol '" + symbol + "'");
                    cells.add(Optional.of(Ingredient.fromJson(ingredient)));
                }
            }
        }
        return new ShapedRecipe(width, height, cells, result(json));
    }

    private static Optional<Ingredient> optional(JsonObject json, String name) {
        return json.has(name) ? Optional.of(Ingredient.fromJson(json.get(name))) : Optional.empty();
    }

    private static ItemStack result(JsonObject json) {
        return ItemStack.CODEC.parse(JsonOps.INSTANCE, json.get("result")).getOrThrow(IllegalArgumentException::new);
    }
}
