// Stand-in for Minecraft's MenuType: a registered menu kind that builds client-side menus.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import org.jetbrains.annotations.Nullable;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3", ChestMenu::threeRows);
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6", ChestMenu::sixRows);
    /**
     * Here the dispenser, hopper, furnace and brewing stand types all build plain ChestMenus,
     * where Minecraft builds each block's own menu class.
     */
    public static final MenuType<ChestMenu> GENERIC_3x3 = register("generic_3x3", (id, inv) -> new ChestMenu(MenuType.GENERIC_3x3, id, inv, new net.minecraft.world.SimpleContainer(9), 3, 3));
    public static final MenuType<ChestMenu> HOPPER = register("hopper", (id, inv) -> new ChestMenu(MenuType.HOPPER, id, inv, new net.minecraft.world.SimpleContainer(5), 1, 5));
    public static final MenuType<ChestMenu> FURNACE = register("furnace", (id, inv) -> new ChestMenu(MenuType.FURNACE, id, inv, new net.minecraft.world.SimpleContainer(3), 1, 3));
    public static final MenuType<ChestMenu> BREWING_STAND = register("brewing_stand", (id, inv) -> new ChestMenu(MenuType.BREWING_STAND, id, inv, new net.minecraft.world.SimpleContainer(5), 1, 5));
    public static final MenuType<CraftingMenu> CRAFTING = register("crafting", CraftingMenu::new);

    private final MenuSupplier<T> constructor;

    /**
     * The feature flags are dropped, unlike Minecraft, which keeps them as the type's required
     * features.
     */
    public MenuType(MenuSupplier<T> constructor, FeatureFlagSet flags) { this.constructor = constructor; }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> s) {
        return Registry.register(BuiltInRegistries.MENU, ResourceLocation.withDefaultNamespace(name), new MenuType<>(s, FeatureFlags.VANILLA_SET));
    }
    public static void bootstrap() {}

    public T create(int containerId, Inventory inventory) { return constructor.create(containerId, inventory); }
    /** NeoForge's extension: builds the client menu with the extra data written by the server's openMenu. */
    public T create(int containerId, Inventory inventory, @Nullable RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof net.neoforged.neoforge.network.IContainerFactory<T> f) return f.create(containerId, inventory, extraData);
        return create(containerId, inventory);
    }

    @FunctionalInterface public interface MenuSupplier<T extends AbstractContainerMenu> { T create(int containerId, Inventory inventory); }
}
