/*
 * Loads the technology graph from "/research-catalog.json" once, during class initialisation, and
 * validates it before anything can read it. Modules are checked first and the research-table
 * module ids are collected. Skills are then checked one by one, then for prerequisite order, and
 * finally each gated recipe becomes a Product built from its own recipe JSON. Any broken rule
 * throws IllegalStateException, so the class cannot be used at all. The public lists and the id,
 * recipe and product lookups are only read after that.
 */
package ru.elrirel.research;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loaded technology graph and its strict, non-recursive production declarations.
 */
public final class ResearchCatalog {
    /**
     * Every skill is researched at the "research" station at level 1, with a non-empty positive
     * cost, positive minutes, and at most three distinct research-table modules.
     */
    public record Skill(String id, String name, List<String> requires, String station, int level,
                        List<String> researchModules, Map<String, Integer> cost, int minutes,
                        List<String> recipes, String production, List<String> productionModules) {}
    public record WorkshopBlock(String id, String name, Map<String, Integer> ingredients) {}
    public record Module(String id, String name, String station) {}
    /**
     * Optional per-recipe replacement for a skill's production station and module list.
     */
    public record Manufacturing(String station, List<String> modules) {}
    /**
     * ingredients is filled only for forge products, as merged item or tag names with counts; it
     * is empty for crafting and smithing.
     */
    public record Product(String recipe, String station, List<String> modules,
                          Map<String, Integer> ingredients, String result, int count) {}

    private record Data(List<Skill> skills, List<WorkshopBlock> blocks,
                        List<Module> modules, Map<String, Manufacturing> manufacturingOverrides) {}

    /**
     * Static fields initialise in textual order, so the JSON is parsed before the public lists
     * copy it and before the static block runs.
     */
    private static final Data DATA = load();
    public static final List<Skill> SKILLS = List.copyOf(DATA.skills());
    public static final List<WorkshopBlock> BLOCKS = List.copyOf(DATA.blocks());
    public static final List<Module> MODULES = List.copyOf(DATA.modules());
    public static final List<Product> PRODUCTS;
    /**
     * These maps are declared above the static block, so they already exist when it fills them.
     */
    private static final Map<String, Skill> BY_ID = new HashMap<>();
    private static final Map<String, Skill> BY_RECIPE = new HashMap<>();
    private static final Map<String, Product> BY_PRODUCT = new HashMap<>();

    static {
        Set<String> researchModules = validateModules();
        for (Skill skill : SKILLS) {
            // Rejects a skill with a repeated id, a level other than 1, a station other than
            // "research", or an unknown production. It also rejects an empty or non-positive cost
            // and research modules that are null, more than three, repeated, or not
            // research-station ids.
            if (BY_ID.put(skill.id(), skill) != null || skill.minutes() <= 0 || skill.level() != 1
                || !skill.station().equals("research") || !List.of("crafting", "forge", "smithing").contains(skill.production())
                || skill.cost().isEmpty() || skill.cost().values().stream().anyMatch(amount -> amount <= 0)
                || skill.researchModules() == null || skill.researchModules().size() > 3
                || !researchModules.containsAll(skill.researchModules())
                || new HashSet<>(skill.researchModules()).size() != skill.researchModules().size()) {
                throw new IllegalStateException("Invalid research catalogue: " + skill.id());
            }
            // A recipe may be gated by at most one skill, so forRecipe has a single answer.
            for (String recipe : skill.recipes()) if (BY_RECIPE.put(recipe, skill) != null) {
                throw new IllegalStateException("Duplicate recipe gate: " + recipe);
            }
        }
        Set<String> learned = new HashSet<>();
        for (Skill skill : SKILLS) { // Root-to-leaf, acyclic authored order.
            // Example: if "b" requires "a", "a" must appear earlier in SKILLS. A cycle or a
            // forward reference fails here.
            if (!learned.containsAll(skill.requires())) throw new IllegalStateException("Cyclic/unsorted prerequisites: " + skill.id());
            learned.add(skill.id());
        }
        List<Product> products = new java.util.ArrayList<>();
        Set<String> forgeModules = MODULES.stream().filter(module -> module.station().equals("forge"))
            .map(Module::id).collect(java.util.stream.Collectors.toSet());
        // The overrides object is optional in the JSON, so a missing one means no overrides.
        Map<String, Manufacturing> overrides = DATA.manufacturingOverrides() == null ? Map.of() : DATA.manufacturingOverrides();
        for (Skill skill : SKILLS) {
            if (skill.productionModules() == null) throw new IllegalStateException("Missing production modules: " + skill.id());
            for (String recipe : skill.recipes()) {
                Manufacturing override = overrides.get(recipe);
                String station = override == null ? skill.production() : override.station();
                List<String> modules = List.copyOf(override == null ? skill.productionModules() : override.modules());
                // Crafting and smithing take no modules. Forge takes at most three distinct
                // modules, and each must be declared with station "forge".
                if (!List.of("crafting", "forge", "smithing").contains(station) || modules.size() > 3
                    || new HashSet<>(modules).size() != modules.size()
                    || (!station.equals("forge") && !modules.isEmpty())
                    || (station.equals("forge") && !forgeModules.containsAll(modules))) {
                    throw new IllegalStateException("Invalid production configuration: " + recipe);
                }
                Product product = readProduct(recipe, station, modules);
                products.add(product);
                if (BY_PRODUCT.put(recipe, product) != null) throw new IllegalStateException("Duplicate product: " + recipe);
            }
        }
        // An override keyed by a recipe that no skill gates is rejected instead of being ignored.
        if (!BY_RECIPE.keySet().containsAll(overrides.keySet())) throw new IllegalStateException("Manufacturing override for an ungated recipe");
        PRODUCTS = List.copyOf(products);
    }

    private ResearchCatalog() {}

    private static Data load() {
        try (InputStream input = ResearchCatalog.class.getResourceAsStream("/research-catalog.json")) {
            if (input == null) throw new IllegalStateException("Missing research catalogue");
            // Gson fills the private record from matching JSON keys; manufacturingOverrides may be
            // absent and is not checked here.
            Data data = new Gson().fromJson(new InputStreamReader(input, StandardCharsets.UTF_8), Data.class);
            if (data == null || data.skills() == null || data.blocks() == null || data.modules() == null) {
                throw new IllegalStateException("Incomplete research catalogue");
            }
            return data;
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Checks station modules and returns the ids of the research-table modules. */
    private static Set<String> validateModules() {
        HashSet<String> ids = new HashSet<>(), research = new HashSet<>();
        for (Module module : MODULES) {
            // Ids must be unique across both stations, and any station other than "research" or
            // "forge" is rejected.
            if (module == null || module.id() == null || module.name() == null
                || !List.of("research", "forge").contains(module.station()) || !ids.add(module.id())) {
                throw new IllegalStateException("Invalid or duplicate station module");
            }
            if (module.station().equals("research")) research.add(module.id());
        }
        return Set.copyOf(research);
    }

    private static Product readProduct(String recipe, String station, List<String> modules) {
        JsonObject root = recipeJson(recipe);
        JsonObject result = root.getAsJsonObject("result");
        if (result == null || !result.has("id")) throw new IllegalStateException("Recipe has no result: " + recipe);
        String item = result.get("id").getAsString();
        // A result without "count" yields one item.
        int count = result.has("count") ? result.get("count").getAsInt() : 1;
        Map<String, Integer> ingredients = station.equals("forge") ? craftingIngredients(recipe, root) : Map.of();
        // Forge products need between one and six distinct ingredient names, since counts are
        // merged per name.
        if (count <= 0 || item.isBlank() || station.equals("forge") && (ingredients.isEmpty() || ingredients.size() > 6)) {
            throw new IllegalStateException("Invalid production recipe: " + recipe);
        }
        return new Product(recipe, station, modules, Map.copyOf(ingredients), item, count);
    }

    private static JsonObject recipeJson(String recipe) {
        int split = recipe.indexOf(':');
        // Needs a colon with text on both sides; "mod:blade" reads "/data/mod/recipe/blade.json",
        // while ":blade", "mod:" and "blade" all fail.
        if (split <= 0 || split == recipe.length() - 1) throw new IllegalStateException("Invalid recipe id: " + recipe);
        String resource = "/data/" + recipe.substring(0, split) + "/recipe/" + recipe.substring(split + 1) + ".json";
        try (InputStream input = ResearchCatalog.class.getResourceAsStream(resource)) {
            if (input == null) throw new IllegalStateException("Missing recipe resource: " + resource);
            return JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** Resolves the ingredients of a shaped or shapeless crafting recipe to item counts.
     *  Unsupported recipe types and ingredients fail catalogue validation. */
    private static Map<String, Integer> craftingIngredients(String recipe, JsonObject root) {
        String type = root.get("type").getAsString();
        LinkedHashMap<String, Integer> result = new LinkedHashMap<>();
        if (type.equals("minecraft:crafting_shapeless")) {
            for (JsonElement ingredient : root.getAsJsonArray("ingredients")) addIngredient(result, ingredient, 1);
        } else if (type.equals("minecraft:crafting_shaped")) {
            LinkedHashMap<Character, Integer> counts = new LinkedHashMap<>();
            // Counts each non-space symbol over all pattern rows. For example, rows "##", "#|" and
            // " |" give '#' 3 and '|' 2, and each symbol then needs an entry in "key".
            for (JsonElement row : root.getAsJsonArray("pattern"))
                for (char symbol : row.getAsString().toCharArray()) if (symbol != ' ') counts.merge(symbol, 1, Integer::sum);
            JsonObject keys = root.getAsJsonObject("key");
            counts.forEach((symbol, count) -> {
                if (!keys.has(String.valueOf(symbol))) throw new IllegalStateException("Missing shaped key in " + recipe);
                addIngredient(result, keys.get(String.valueOf(symbol)), count);
            });
        } else throw new IllegalStateException("Forge only supports crafting recipes: " + recipe);
        return result;
    }

    /**
     * Accepts a bare string, an object with "item", or an object with "tag", which gets a "#"
     * prefix. The same name reached twice has its counts summed.
     */
    private static void addIngredient(Map<String, Integer> target, com.google.gson.JsonElement element, int count) {
        String value;
        if (element.isJsonPrimitive()) value = element.getAsString();
        else if (element.isJsonObject() && element.getAsJsonObject().has("item")) value = element.getAsJsonObject().get("item").getAsString();
        else if (element.isJsonObject() && element.getAsJsonObject().has("tag")) value = "#" + element.getAsJsonObject().get("tag").getAsString();
        else throw new IllegalStateException("Unsupported production ingredient: " + element);
        target.merge(resourceName(value), count, Integer::sum);
    }

    /**
     * Drops the "#" marker and defaults the namespace to minecraft. Names outside minecraft keep
     * "namespace:path". Inside minecraft, "planks" and "wooden_tool_materials" become "planks",
     * "coals" becomes "coal", and a tag "#minecraft:iron_tool_materials" becomes "iron_ingot". Any
     * other minecraft name is just its path, so "minecraft:stick" gives "stick".
     */
    private static String resourceName(String value) {
        boolean tag = value.startsWith("#");
        if (tag) value = value.substring(1);
        int split = value.indexOf(':');
        String namespace = split < 0 ? "minecraft" : value.substring(0, split);
        String path = split < 0 ? value : value.substring(split + 1);
        if (!namespace.equals("minecraft")) return namespace + ":" + path;
        if (path.equals("planks") || path.equals("wooden_tool_materials")) return "planks";
        if (path.equals("coals")) return "coal";
        if (tag && path.endsWith("_tool_materials")) return switch (path.substring(0, path.length() - "_tool_materials".length())) {
            case "copper" -> "copper_ingot"; case "iron" -> "iron_ingot"; case "gold" -> "gold_ingot";
            case "diamond" -> "diamond"; case "netherite" -> "netherite_ingot";
            default -> throw new IllegalStateException("Unsupported tool material tag: " + value);
        };
        return path;
    }

    public static Skill skill(String id) {
        Skill skill = BY_ID.get(id);
        if (skill == null) throw new IllegalArgumentException("Unknown skill: " + id);
        return skill;
    }

    /**
     * Returns null for a recipe that no skill gates.
     */
    public static Skill forRecipe(String id) { return BY_RECIPE.get(id); }
    public static Product product(String id) {
        Product product = BY_PRODUCT.get(id);
        if (product == null) throw new IllegalArgumentException("Unknown research product: " + id);
        return product;
    }
    /**
     * Null-returning variant of product for recipes that may not be gated.
     */
    public static Product productOrNull(String id) { return BY_PRODUCT.get(id); }
}
