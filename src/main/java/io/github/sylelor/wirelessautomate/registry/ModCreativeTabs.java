/*
 * Registers the single creative tab under the wirelessautomate namespace. Its icon and its list
 * are suppliers, so they read ModItems only when the tab is built, after registration. Any item
 * added to ModItems.ITEMS appears here without editing this class.
 */
package io.github.sylelor.wirelessautomate.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's creative tab: every item, in registration order. */
public final class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "wirelessautomate");

    /**
     * The tab lists whatever ITEMS holds each time the display items are generated, so its order
     * follows the order in which the ModItems fields are declared.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.wirelessautomate"))
                    .icon(() -> new ItemStack(ModItems.ROUTER.get()))
                    .displayItems((parameters, output) -> ModItems.ITEMS.getEntries()
                            .forEach(item -> output.accept(item.get())))
                    .build());

    /**
     * Static holders only; never instantiated.
     */
    private ModCreativeTabs() {
    }
}
