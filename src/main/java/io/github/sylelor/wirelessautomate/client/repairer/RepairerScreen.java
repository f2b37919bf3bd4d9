/*
 * Container screen that assembles the Repairer panel from helper painters, all sharing the
 * leftPos/topPos origin handed to them in init. renderBg paints the panel, header, theme toggle,
 * chamber, repairer slots and texts in that order, each later one over the earlier, then the
 * inventory label and player slot frames. render first runs the base screen, then shows at most
 * one tooltip, by priority: theme toggle, nothing while an item is carried, a panel part, the
 * hovered item, and last any clipped text under the cursor. The test hooks return absolute centers
 * computed from the same layout rects.
 */
package io.github.sylelor.wirelessautomate.client.repairer;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.repairer.RepairerSlots;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Tela do Repairer: orquestra os painéis (cabeçalho, câmara, slots e textos).
 */
public class RepairerScreen extends AbstractContainerScreen<RepairerMenu> {
    private final RepairerHeader header;
    private final RepairerChamberPanel chamber;
    private final RepairerSlotsPaint slotsPaint;
    private final RepairerText text;

    @Nullable
    private GuiText.Fitted inventoryLabel;

    public RepairerScreen(RepairerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set before init so the base screen centers leftPos and topPos on the full panel size.
        this.imageWidth = RepairerLayout.W;
        this.imageHeight = RepairerLayout.H;
        this.header = new RepairerHeader(menu, title);
        this.chamber = new RepairerChamberPanel(menu);
        this.slotsPaint = new RepairerSlotsPaint(menu);
        this.text = new RepairerText(menu);
    }

    @Override
    protected void init() {
        // super.init computes leftPos and topPos first, so every part receives the current origin;
        // a resize runs init again and re-lays them all out.
        super.init();
        header.layout(leftPos, topPos, font);
        chamber.layout(leftPos, topPos);
        slotsPaint.layout(leftPos, topPos, font);
        text.layout(leftPos, topPos);
        inventoryLabel = GuiText.fit(font, RepairerText.key("inventory"), RepairerLayout.INVENTORY_LABEL.w());
    }

    /**
     * Posição absoluta do botão de tema.
     */
    public int themeX() {
        return leftPos + RepairerLayout.THEME_X;
    }

    public int themeY() {
        return topPos + RepairerLayout.THEME_Y;
    }

    /**
     * Returns 0 while no level is loaded, so progress and animations read time 0 then.
     */
    private static long gameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.level == null ? 0 : minecraft.level.getGameTime();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // beginFrame precedes super.render, whose renderBg issues this frame's GuiText draws;
        // clipAt is only queried after them.
        GuiText.beginFrame();
        super.render(g, mouseX, mouseY, partialTick);
        // Each tooltip branch returns, so no two tooltips stack in one frame.
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        // Com item no cursor, nenhum tooltip.
        if (!menu.getCarried().isEmpty()) {
            return;
        }
        List<Component> tip = partTooltip(mouseX, mouseY);
        if (tip != null) {
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
            return;
        }
        // hoveredSlot is updated by super.render, so this reflects the current cursor.
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            renderTooltip(g, mouseX, mouseY);
            return;
        }
        // Texto cortado sob o mouse: mostra o texto inteiro.
        Component clipped = GuiText.clipAt(mouseX, mouseY);
        if (clipped != null) {
            g.renderComponentTooltip(font, List.of(clipped), mouseX, mouseY);
        }
    }

    /**
     * Tooltip da peça sob o mouse: barra de energia, slot vazio do repairer, ou slot de
     * entrada com item (tooltip do item mais as nossas linhas). Demais casos: null.
     */
    @Nullable
    private List<Component> partTooltip(int mouseX, int mouseY) {
        // The energy bar is checked before the slots; a negative slot index means the cursor is
        // over no repairer slot.
        if (header.energyHovered(mouseX, mouseY)) {
            return text.energyTooltip();
        }
        int index = slotsPaint.slotAt(mouseX, mouseY);
        if (index < 0) {
            return null;
        }
        ItemStack stack = menu.getSlot(index).getItem();
        if (stack.isEmpty()) {
            return text.emptySlotTooltip(index);
        }
        // A filled non-input slot returns null, letting render fall through to the plain item
        // tooltip.
        if (!RepairerSlots.isInput(index)) {
            return null;
        }
        // Copied into a new list so the repairer lines can be appended after the item's own
        // tooltip.
        List<Component> lines = new ArrayList<>(getTooltipFromContainerItem(stack));
        lines.addAll(text.inputLines(index, gameTime()));
        return lines;
    }

    /**
     * An empty body keeps the base screen from drawing its default title and inventory labels.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // As etiquetas são desenhadas em renderBg.
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        // Read once so every part painted this frame uses the same time.
        long now = gameTime();

        GuiPaint.panel(g, x, y, RepairerLayout.W, RepairerLayout.H, GuiPaint.ACCENT);
        header.render(g, font);
        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);
        chamber.render(g, font, now);
        slotsPaint.render(g, font);
        text.render(g, font);

        GuiText.draw(g, font, inventoryLabel, x + RepairerLayout.INVENTORY_LABEL.x(),
                y + RepairerLayout.INVENTORY_LABEL.y(), GuiPaint.MUTED);

        // Molduras dos slots do inventário do jogador (a partir do slot 17).
        for (int i = 17; i < menu.slots.size(); i++) {
            Slot slot = menu.getSlot(i);
            // Frames sit 1 px up and left of each slot's item position, which is relative to the
            // panel origin.
            GuiPaint.slot(g, x + slot.x - 1, y + slot.y - 1);
        }
    }

    /**
     * Desenha a barra de progresso junto com cada slot.
     */
    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        // The bar is drawn after the base slot so it lands over the item; gameTime is read again
        // for each slot.
        super.renderSlot(g, slot);
        slotsPaint.renderBar(g, slot, gameTime());
    }

    /**
     * O botão de tema recebe o clique antes do resto.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click taken by the toggle returns true and never reaches the slots.
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // ---- Test hooks --------------------------------------

    /**
     * Centro do botão de tema.
     */
    public int[] themeCenter() {
        // Offset 5 px right and down from the toggle's top-left corner.
        return new int[]{themeX() + 5, themeY() + 5};
    }

    /**
     * Centro (absoluto) do slot do repairer `index`.
     */
    public int[] repairerSlotCenter(int index) {
        return slotsPaint.slotCenter(index);
    }

    /**
     * Centro (absoluto) da linha de status.
     */
    public int[] statusCenter() {
        // Midpoint of STATUS; with the origin at 0,0 this is 176,167.
        return new int[]{leftPos + RepairerLayout.STATUS.x() + RepairerLayout.STATUS.w() / 2,
                topPos + RepairerLayout.STATUS.y() + RepairerLayout.STATUS.h() / 2};
    }
}
