// Stand-in for Minecraft's MenuScreens: the menu type -> screen constructor table (filled through NeoForge's RegisterMenuScreensEvent) and opening the screen for a menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {}

    /** Host: the table that RegisterMenuScreensEvent fills. */
    public static Map<MenuType<?>, ScreenConstructor<?, ?>> registry() {
        return SCREENS;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<T> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /** Builds the client menu of the type and opens its screen (false if no screen is registered). */
    public static <T extends AbstractContainerMenu> boolean create(@Nullable MenuType<T> type, Minecraft minecraft,
            int containerId, Component title) {
        ScreenConstructor<T, ?> constructor = type == null ? null : getConstructor(type);
        if (constructor == null) return false;
        constructor.fromPacket(title, type, minecraft, containerId);
        return true;
    }

    /** Opens the screen registered for an already built client menu (false if none is registered). */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean open(T menu, Minecraft minecraft, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(menu.getType());
        if (constructor == null) return false;
        constructor.open(menu, minecraft, title);
        return true;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            open(type.create(containerId, minecraft.player.getInventory()), minecraft, title);
        }

        default void open(T menu, Minecraft minecraft, Component title) {
            U screen = create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = ((MenuAccess<?>) screen).getMenu();
            minecraft.setScreen(screen);
        }

        U create(T menu, Inventory inventory, Component title);
    }
}
