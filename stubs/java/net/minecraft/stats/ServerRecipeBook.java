// Stand-in for Minecraft's ServerRecipeBook: the recipes a player has unlocked (and the ones still marked new);
// changes and the initial book are sent to the player's connection.
package net.minecraft.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket;
import net.minecraft.network.protocol.game.ClientboundRecipeBookRemovePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ServerRecipeBook {
    private final Set<ResourceKey<Recipe<?>>> known = new LinkedHashSet<>();
    private final Set<ResourceKey<Recipe<?>>> highlight = new LinkedHashSet<>();

    /** A copy of the book's contents, for saving. */
    public record Packed(List<ResourceKey<Recipe<?>>> known, List<ResourceKey<Recipe<?>>> highlight) {
        public Packed {
            known = List.copyOf(known);
            highlight = List.copyOf(highlight);
        }
    }

    public boolean contains(ResourceKey<Recipe<?>> recipe) {
        return known.contains(recipe);
    }

    public void add(ResourceKey<Recipe<?>> recipe) {
        known.add(recipe);
    }

    public void remove(ResourceKey<Recipe<?>> recipe) {
        known.remove(recipe);
        highlight.remove(recipe);
    }

    public boolean willHighlight(ResourceKey<Recipe<?>> recipe) {
        return highlight.contains(recipe);
    }

    /** Unlocks the recipes not known yet, tells the player's client, and returns how many were new. */
    public int addRecipes(Collection<RecipeHolder<?>> recipes, ServerPlayer player) {
        List<ResourceKey<Recipe<?>>> added = new ArrayList<>();
        for (RecipeHolder<?> recipe : recipes) {
            // Special recipes are unlocked here too, unlike Minecraft, which skips them.
            if (known.add(recipe.id())) {
                highlight.add(recipe.id());
                added.add(recipe.id());
            }
        }
        if (!added.isEmpty()) player.connection.send(new ClientboundRecipeBookAddPacket(added, false));
        return added.size();
    }

    /** Locks the given recipes, tells the player's client, and returns how many were known. */
    public int removeRecipes(Collection<RecipeHolder<?>> recipes, ServerPlayer player) {
        List<ResourceKey<Recipe<?>>> removed = new ArrayList<>();
        for (RecipeHolder<?> recipe : recipes) {
            if (known.remove(recipe.id())) {
                highlight.remove(recipe.id());
                removed.add(recipe.id());
            }
        }
        if (!removed.isEmpty()) player.connection.send(new ClientboundRecipeBookRemovePacket(removed));
        return removed.size();
    }

    /** Sends the whole book when the player joins. */
    public void sendInitialRecipeBook(ServerPlayer player) {
        player.connection.send(new ClientboundRecipeBookAddPacket(new ArrayList<>(known), true));
    }

    public Packed pack() {
        return new Packed(new ArrayList<>(known), new ArrayList<>(highlight));
    }

    /** Restores a saved book (unknown recipe ids are kept; the recipe manager decides what they unlock). */
    public void loadUntrusted(Packed packed) {
        known.clear();
        highlight.clear();
        // Ids that no recipe has are kept in this stub, unlike Minecraft, which drops them on
        // load.
        known.addAll(packed.known());
        highlight.addAll(packed.highlight());
    }
}
