// Stand-in for Minecraft's Identifier: a namespaced id "namespace:path".
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static final String DEFAULT_NAMESPACE = "minecraft";

    public Identifier {
        // Bad characters throw IllegalArgumentException here, whereas Minecraft throws its own
        // exception type for invalid identifiers.
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    // Codec of the "namespace:path" text.
    public static final com.mojang.serialization.Codec<Identifier> CODEC = com.mojang.serialization.Codec.STRING.comapFlatMap(text -> {
        try {
            return com.mojang.serialization.DataResult.success(parse(text));
        } catch (IllegalArgumentException error) {
            return com.mojang.serialization.DataResult.error(error::getMessage);
        }
    }, Identifier::toString);

    // "prefix.namespace.path", as translation keys name things.
    public String toLanguageKey(String prefix) {
        return prefix + "." + namespace + "." + path.replace('/', '.');
    }
}
