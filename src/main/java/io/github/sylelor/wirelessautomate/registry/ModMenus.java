/*
 * Registers the mod's menu types, each through menu(). That method wraps an IContainerFactory with
 * IMenuTypeExtension.create, so the client-side constructor receives the buffer the server wrote
 * when it opened the menu. Every constructor referenced here must read that buffer in exactly the
 * order its server-side opener wrote it; otherwise the client decodes the wrong fields or fails.
 */
package io.github.sylelor.wirelessautomate.registry;

import io.github.sylelor.wirelessautomate.menu.DockMenu;
import io.github.sylelor.wirelessautomate.menu.FilterMenu;
import io.github.sylelor.wirelessautomate.menu.LinkerMenu;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorMenu;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.menu.StorageScalarMenu;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TvMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.network.IContainerFactory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Menu types; the client builds each menu from the extra data its server side wrote. */
public final class ModMenus {

    /**
     * These menu types exist only after MENUS is registered on the mod event bus.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "wirelessautomate");

    /**
     * RouterMenu::new has to fit IContainerFactory's shape: window id, player inventory and the
     * extra-data buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<RouterMenu>> ROUTER = menu("router", RouterMenu::new);
    /** One menu type for every key type (items, fluids, chemicals); the extra data says which. */
    public static final DeferredHolder<MenuType<?>, MenuType<StorageListMenu<?>>> STORAGE_LIST =
            menu("storage_list", (id, inventory, buf) -> new StorageListMenu<>(id, inventory, buf));
    /**
     * Same factory shape as the others: the constructor receives the id, the inventory and the
     * buffer its opener wrote.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<StorageScalarMenu>> STORAGE_SCALAR =
            menu("storage_scalar", StorageScalarMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<FilterMenu>> FILTER = menu("filter", FilterMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<TabletMenu>> NETWORK_TABLET =
            menu("network_tablet", TabletMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<RecipeEditorMenu>> RECIPE_EDITOR =
            menu("recipe_editor", RecipeEditorMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<ResonatorMenu>> RESONATOR =
            menu("resonator", ResonatorMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<RepairerMenu>> CRYSTAL_REPAIRER =
            menu("crystal_repairer", RepairerMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<DockMenu>> PATTERN_DOCK =
            menu("pattern_dock", DockMenu::new);
    public static final DeferredHolder<MenuType<?>, MenuType<TvMenu>> SIGNAL_SCREEN =
            menu("signal_screen", TvMenu::new);
    /** The Linker's area screen; its extra data is the hand and the snapshot. */
    public static final DeferredHolder<MenuType<?>, MenuType<LinkerMenu>> LINKER = menu("linker", LinkerMenu::new);

    /**
     * Static holders only; never instantiated.
     */
    private ModMenus() {
    }

    /**
     * Generic over the menu class, so each holder keeps its exact MenuType<M> and openers can use
     * it without casts.
     */
    private static <M extends AbstractContainerMenu> DeferredHolder<MenuType<?>, MenuType<M>> menu(
            String name, IContainerFactory<M> factory) {
        // The supplier defers building the MenuType until the registry event fires.
        return MENUS.register(name, () -> IMenuTypeExtension.create(factory));
    }
}
