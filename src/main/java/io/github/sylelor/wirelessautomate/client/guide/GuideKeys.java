package io.github.sylelor.wirelessautomate.client.guide;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Atalho do livro: abre a página do item que está embaixo do mouse, num slot ou na JEI.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class GuideKeys {
    /**
     * The GUI conflict context makes the key match only while a screen is open. The default is G.
     */
    public static final KeyMapping OPEN_GUIDE = new KeyMapping(
            "key.wirelessautomate.open_guide", KeyConflictContext.GUI,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G,
            "key.categories.wirelessautomate");

    /**
     * Item sob o cursor na JEI, que não passa pelos slots do Minecraft.
     */
    public static volatile Supplier<ItemStack> jeiHovered = () -> ItemStack.EMPTY;

    /** Se um campo de texto da JEI está recebendo o que se digita. */
    public static volatile BooleanSupplier jeiTyping = () -> false;

    private GuideKeys() {}

    /** Volta os dois ao padrão, sem JEI. */
    public static void clearJei() {
        jeiHovered = () -> ItemStack.EMPTY;
        jeiTyping = () -> false;
    }

    @SubscribeEvent
    static void onKey(ScreenEvent.KeyPressed.Pre event) {
        Screen screen = event.getScreen();
        // Does nothing inside the book or while a text field, in the screen or in JEI, is taking
        // input. Otherwise G could never be typed.
        if (screen instanceof GuideScreen || typing(screen) || jeiTyping.getAsBoolean()
                || !OPEN_GUIDE.isActiveAndMatches(InputConstants.getKey(
                        event.getKeyCode(), event.getScanCode()))) {
            return;
        }
        ItemStack stack = ItemStack.EMPTY;
        // A slot under the mouse takes priority over the JEI item.
        if (screen instanceof AbstractContainerScreen<?> container) {
            Slot slot = container.getSlotUnderMouse();
            if (slot != null) {
                stack = slot.getItem();
            }
        }
        if (stack.isEmpty()) {
            stack = jeiHovered.get();
        }
        if (stack.isEmpty()) {
            return;
        }
        String page = GuidePages.pageForItem(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        if (page == null) {
            return;
        }
        // Canceled only once a page is found, so keys with nothing to open still reach the screen.
        event.setCanceled(true);
        Minecraft mc = Minecraft.getInstance();
        // Abre depois do evento, e só se a mesma tela ainda estiver aberta.
        mc.tell(() -> {
            if (mc.screen == screen) {
                GuideScreen.open(page, screen);
            }
        });
    }

    /** Algum campo de texto com foco: aí a tecla é para escrever. */
    private static boolean typing(Screen screen) {
        if (screen.getFocused() instanceof EditBox box && box.isFocused()) {
            return true;
        }
        for (GuiEventListener child : screen.children()) {
            // Children also need to be visible. The focused box above does not.
            if (child instanceof EditBox box && box.isFocused() && box.isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linha do tooltip, guardada enquanto a tecla não muda.
     */
    @Nullable
    private static Component hint;
    private static String hintKey = "";

    @SubscribeEvent
    static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty() || OPEN_GUIDE.isUnbound()) {
            return;
        }
        // Só a thread do cliente carrega as páginas.
        if (Minecraft.getInstance().isSameThread()) {
            GuidePages.ensure();
        }
        if (GuidePages.pageForItem(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()) == null) {
            return;
        }
        // A tecla pode ter sido trocada: o texto é refeito quando ela muda.
        String key = OPEN_GUIDE.saveString();
        // saveString identifies the binding, so a rebind rebuilds the text and the key name in it.
        if (hint == null || !key.equals(hintKey)) {
            hintKey = key;
            hint = Component.translatable("tooltip.wirelessautomate.open_guide",
                    OPEN_GUIDE.getTranslatedKeyMessage()).withStyle(ChatFormatting.DARK_GRAY);
        }
        event.getToolTip().add(hint);
    }

    /**
     * Registration goes on the mod bus, separate from the game-bus handlers above.
     */
    @EventBusSubscriber(modid = "wirelessautomate", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        static void register(RegisterKeyMappingsEvent event) {
            event.register(OPEN_GUIDE);
        }
    }
}
