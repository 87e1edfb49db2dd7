// Stand-in for Minecraft's MenuScreens: which screen shows which kind of container menu. When the server opens
// a menu, create(...) builds the client's copy of the menu, makes it the player's open menu and shows the screen.
package net.minecraft.client.gui.screens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private static final Logger LOGGER = LoggerFactory.getLogger("MenuScreens");
    // Shared by every client in the JVM; registering a type again (each client runs the entrypoint) replaces it.
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new ConcurrentHashMap<>();

    // The game's own screens; the mods register theirs from their client entrypoints.
    static {
        // Only these three of the game's menu types have screens here.
        register(MenuType.CRAFTING, net.minecraft.client.gui.screens.inventory.CraftingScreen::new);
        register(MenuType.SMITHING, net.minecraft.client.gui.screens.inventory.SmithingScreen::new);
        register(MenuType.CRAFTER_3x3, net.minecraft.client.gui.screens.inventory.CrafterScreen::new);
    }

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        // A second registration replaces the first; the game's MenuScreens throws
        // IllegalStateException on it.
        SCREENS.put(type, factory);
    }

    // Opens the menu the server opened (id, kind, title) on the client; false when no screen is registered for it.
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean create(MenuType<T> type, Minecraft client, int containerId, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (factory == null) {
            LOGGER.warn("Failed to create screen for menu type: {}", type);
            return false;
        }
        if (client.player == null) return false;
        factory.fromPacket(title, type, client, containerId);
        return true;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(Component title, MenuType<T> type, Minecraft client, int containerId) {
            Inventory inventory = client.player.getInventory();
            T menu = type.create(containerId, inventory);
            U screen = create(menu, inventory, title);
            client.player.containerMenu = menu;
            client.gui.setScreen(screen);
        }
    }
}
