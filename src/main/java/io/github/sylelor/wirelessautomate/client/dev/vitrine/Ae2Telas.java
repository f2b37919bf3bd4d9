package io.github.sylelor.wirelessautomate.client.dev.vitrine;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Leituras de tela aberta: a vitrine lê o que o jogador vê, não o mundo debaixo dele. */
final class Ae2Telas {

    private Ae2Telas() {
    }

    /** Por simpleName, subindo a cadeia de classes da tela aberta. */
    static boolean aberta(String nome) {
        Screen tela = Minecraft.getInstance().screen;
        // Matching on the simple name needs no class reference. Walking superclasses lets
        // subclasses of the named screen match too. No open screen gives false.
        for (Class<?> c = tela == null ? null : tela.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals(nome)) {
                return true;
            }
        }
        return false;
    }

    private static boolean mostra(Slot slot, Item item) {
        if (slot.getItem().is(item)) {
            return true;
        }

        // Alguns espaços mostram um item diferente do guardado; getDisplayStack,
        // se existir, é lido por reflexão.
        try {
            return ((ItemStack) slot.getClass().getMethod("getDisplayStack")
                .invoke(slot)).is(item);
        } catch (ReflectiveOperationException | ClassCastException mecanismo) {
            return false;
        }
    }

    /** GUI-coord do centro do slot que mostra o item. */
    static int[] espaco(Item item) {
        // Requires the open screen to be a container screen, otherwise the cast fails.
        AbstractContainerScreen<?> tela = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;

        for (Slot slot : tela.getMenu().slots) {
            if (mostra(slot, item)) {
                // Slot x/y are relative to the GUI corner, and +8 is half a 16-pixel slot. For
                // example, guiLeft 100 and slot.x 8 give 116. The first matching slot in menu
                // order wins.
                return new int[]{tela.getGuiLeft() + slot.x + 8, tela.getGuiTop() + slot.y + 8};
            }
        }

        throw new IllegalStateException("nenhum espaço com " + item + " em "
            + tela.getClass().getSimpleName());
    }

    static boolean temEspaco(Item item) {
        // Unlike espaco, any other screen or no screen gives false instead of throwing.
        return Minecraft.getInstance().screen instanceof AbstractContainerScreen<?> tela
            && tela.getMenu().slots.stream().anyMatch(slot -> mostra(slot, item));
    }

    /** GUI-coord do centro de um botão visível e ativo com estes rótulos; IllegalState se faltar. */
    static int[] botao(String... textos) {
        AbstractWidget widget = achar(textos);
        if (widget == null) {
            throw new IllegalStateException("sem botão " + Arrays.toString(textos));
        }
        return new int[]{widget.getX() + widget.getWidth() / 2, widget.getY() + widget.getHeight() / 2};
    }

    static boolean temBotao(String... textos) {
        return achar(textos) != null;
    }

    private static AbstractWidget achar(String... textos) {
        // Requires an open screen.
        for (GuiEventListener filho : Minecraft.getInstance().screen.children()) {
            // Hidden or disabled widgets are skipped. A label must equal one of textos exactly,
            // ignoring case.
            if (filho instanceof AbstractWidget widget && widget.visible && widget.active
                    && Arrays.stream(textos).anyMatch(t -> widget.getMessage().getString().equalsIgnoreCase(t))) {
                return widget;
            }
        }

        return null;
    }
}
