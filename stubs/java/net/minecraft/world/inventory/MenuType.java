// Stand-in for Minecraft's MenuType: a registered menu kind with the factory a client uses to build it.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;

public class MenuType<T extends AbstractContainerMenu> {
    /**
     * This stub registers only these three menu kinds. Minecraft registers every menu kind, among
     * them chests, furnaces and the anvil.
     */
    public static final MenuType<CraftingMenu> CRAFTING = register("crafting", CraftingMenu::new);
    public static final MenuType<SmithingMenu> SMITHING = register("smithing", SmithingMenu::new);
    public static final MenuType<CrafterMenu> CRAFTER_3x3 = register("crafter_3x3", CrafterMenu::new);

    private final MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> constructor) {
        return Registry.register(BuiltInRegistries.MENU, Identifier.withDefaultNamespace(name),
                new MenuType<>(constructor, FeatureFlags.DEFAULT_FLAGS));
    }

    // The client's copy of a menu, made from its id and the client player's inventory.
    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    public FeatureFlagSet requiredFeatures() {
        return requiredFeatures;
    }

    @Override
    public String toString() {
        Identifier id = BuiltInRegistries.MENU.getKey(this);
        return id != null ? id.toString() : "MenuType[unregistered]";
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
