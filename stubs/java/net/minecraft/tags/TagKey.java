// Stand-in for Minecraft's TagKey: a named set of entries of one registry. Which ids belong to a tag is
// declared here by the tag classes (name rules such as "*_log") and by owners through add/addMatching;
// callers ask contains(id) or Holder.is(tag).
package net.minecraft.tags;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TagKey<T> {
    private static final Map<TagKey<?>, Members> MEMBERS = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> registry;
    private final Identifier location;

    private record Members(Set<Identifier> ids, List<Predicate<Identifier>> rules, List<TagKey<?>> tags) {
        Members() {
            this(ConcurrentHashMap.newKeySet(), new CopyOnWriteArrayList<>(), new CopyOnWriteArrayList<>());
        }
    }

    private TagKey(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier location) {
        return new TagKey<>(registry, location);
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    public Identifier location() {
        return location;
    }

    /**
     * Members sit in one static map keyed by registry and location, so equal keys share
     * declarations. Minecraft's TagKey holds only the name, and its contents come from the
     * registry.
     */
    private Members members() {
        return MEMBERS.computeIfAbsent(this, key -> new Members());
    }

    /** Declares entries that belong to this tag. */
    public TagKey<T> add(Identifier... ids) {
        members().ids.addAll(List.of(ids));
        return this;
    }

    /** Declares that every id the rule accepts belongs to this tag. */
    public TagKey<T> addMatching(Predicate<Identifier> rule) {
        members().rules.add(rule);
        return this;
    }

    /** Declares that every entry of another tag belongs to this tag. */
    public TagKey<T> addTag(TagKey<T> other) {
        members().tags.add(other);
        return this;
    }

    public boolean contains(Identifier id) {
        if (id == null) return false;
        Members members = MEMBERS.get(this);
        if (members == null) return false;
        if (members.ids.contains(id)) return true;
        for (Predicate<Identifier> rule : members.rules) if (rule.test(id)) return true;
        for (TagKey<?> tag : members.tags) if (tag.contains(id)) return true;
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TagKey<?> tag && registry.equals(tag.registry) && location.equals(tag.location);
    }

    @Override
    public int hashCode() {
        return registry.hashCode() * 31 + location.hashCode();
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.identifier() + " / " + location + "]";
    }
}
