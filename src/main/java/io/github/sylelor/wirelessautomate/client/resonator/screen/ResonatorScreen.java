package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/**
 * The Crystal Resonator's interface: scope, tune pointer, dial row, crystal slots, output
 * panel, structure lines, interference line and eco box, above the player inventory.
 *
 * <p>The screen only composes the parts; each part lays itself out from {@link CoreScreenLayout}
 * and supplies its own tooltip.
 */
public class ResonatorScreen extends AbstractContainerScreen<ResonatorMenu> {

    private final ScopeView scope;
    private final TunePointer pointer;
    private final DialRow dial;
    private final CrystalSlots crystals;
    private final OutputPanel output;
    private final StructureLines structure;
    private final InterferenceLine interference;
    private final EcoBox eco;

    public ResonatorScreen(ResonatorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // 352 x 244 must match the panel size drawn in renderBg and the 352 in themeX().
        this.imageWidth = 352;
        this.imageHeight = 244;
        this.scope = new ScopeView(menu);
        this.pointer = new TunePointer(menu);
        this.dial = new DialRow(menu, new ResonatorScreenActions(menu));
        this.crystals = new CrystalSlots(menu);
        this.output = new OutputPanel(menu);
        this.structure = new StructureLines(menu);
        this.interference = new InterferenceLine(menu);
        this.eco = new EcoBox(menu);
    }

    @Override
    protected void init() {
        // super.init() sets leftPos and topPos, so the parts are laid out only after it.
        super.init();
        this.scope.layout(leftPos, topPos);
        this.pointer.layout(leftPos, topPos);
        this.dial.layout(leftPos, topPos);
        this.crystals.layout(leftPos, topPos);
        this.output.layout(leftPos, topPos);
        this.structure.layout(leftPos, topPos);
        this.interference.layout(leftPos, topPos);
        this.eco.layout(leftPos, topPos);
    }

    /** Top-right corner of the header. */
    public int themeX() {
        // 352 is the panel width, 4 a right margin, 11 the toggle's size. themeCenter() adds 5 to
        // reach its middle.
        return leftPos + 352 - 4 - 11;
    }

    public int themeY() {
        return topPos + 8 + 1;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Reset the clipped-text records before this frame draws.
        GuiText.beginFrame();
        super.render(g, mouseX, mouseY, partialTick);
        // Only one tooltip is drawn per frame. The order is theme toggle, then panels, then the
        // hovered slot's item, then the full text of a clipped label.
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(this.font, ThemeToggle.tooltip(), mouseX, mouseY);
        } else if (partTooltip(mouseX, mouseY) instanceof List<Component> lines) {
            // Panel tooltips take precedence over slot tooltips.
            g.renderComponentTooltip(this.font, lines, mouseX, mouseY);
        } else if (this.hoveredSlot != null && this.hoveredSlot.hasItem()
                && this.menu.getCarried().isEmpty()) {
            // Item tooltips are shown only while the cursor carries nothing.
            renderTooltip(g, mouseX, mouseY);
        } else if (GuiText.clipAt(mouseX, mouseY) instanceof Component tip && this.menu.getCarried().isEmpty()) {
            // Show the full text of a clipped label under the cursor.
            g.renderComponentTooltip(this.font, List.of(tip), mouseX, mouseY);
        }
    }

    /** The first panel with a tooltip under the cursor answers. */
    @Nullable
    private List<Component> partTooltip(int mouseX, int mouseY) {
        // Where part areas overlap, this order decides which part answers.
        List<Component> lines = crystals.tooltip(mouseX, mouseY);
        if (lines == null) {
            lines = dial.tooltip(mouseX, mouseY);
        }
        if (lines == null) {
            lines = output.tooltip(mouseX, mouseY);
        }
        if (lines == null) {
            lines = interference.tooltip(mouseX, mouseY);
        }
        if (lines == null) {
            lines = eco.tooltip(mouseX, mouseY);
        }
        return lines;
    }

    /** Labels are drawn by the panels in {@link #renderBg}. */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        RouterTier tier = menu.tier();
        int trim = GuiPaint.tierColor(tier);
        GuiPaint.panel(g, x, y, 352, 244, trim);

        // Title followed by the tier pill; the title is clipped so the pill fits before the theme button.
        Component tierName = Component.translatable(tier.translationKey());
        int pillW = font.width(tierName) + 8;
        // 333 is where the header ends before the theme button. The title gets what is left after
        // the 10px margin, the pill and a 6px gap: with a 40px pill, at most 333 - 10 - 40 - 6 =
        // 277px.
        int headEnd = 333;
        int titleW = Math.min(font.width(this.title), headEnd - 10 - pillW - 6);
        GuiText.draw(g, font, this.title, x + 10, y + 8 + 3, titleW, GuiPaint.FG);
        int pillX = x + 10 + titleW + 6;
        GuiPaint.pill(g, pillX, y + 8 + 1, pillW, 11, GuiPaint.PANEL, trim);
        GuiPaint.text(g, font, tierName, pillX + 4, y + 8 + 3, GuiPaint.FG);

        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);

        scope.render(g, font, mouseX, mouseY, partialTick);
        pointer.render(g, font, mouseX, mouseY, partialTick);
        dial.render(g, font, mouseX, mouseY, partialTick);
        crystals.render(g, font, mouseX, mouseY, partialTick);
        output.render(g, font, mouseX, mouseY, partialTick);
        structure.render(g, font, mouseX, mouseY, partialTick);
        // These two parts draw without mouse input.
        interference.render(g, font);
        eco.render(g, font);

        // Player inventory slot backgrounds.
        for (int i = menu.inventoryStart(); i < menu.slots.size(); i++) {
            Slot slot = menu.getSlot(i);
            // The slot background starts 1px up and left of the slot's item position, giving a
            // border.
            GuiPaint.slot(g, x + slot.x - 1, y + slot.y - 1);
        }
    }

    /** Draws the crystal slots' bars over their slots. */
    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        // The bar is drawn after super.renderSlot so it lies over the item.
        super.renderSlot(g, slot);
        crystals.renderBar(g, slot);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The theme toggle takes the click before the dial and the slots.
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) {
            return true;
        }
        // Dial controls take the click before the slots do.
        if (dial.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Turn the dial while hovering over it.
        if (dial.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Screen-absolute centres of the dial row's controls. */
    public int[] dialPlusCenter() {
        // Button indices as used here: 1 minus, 2 plus, 3 big plus.
        return dial.buttonCenter(2);
    }

    public int[] dialBigPlusCenter() {
        return dial.buttonCenter(3);
    }

    public int[] dialMinusCenter() {
        return dial.buttonCenter(1);
    }

    public int[] modeAutoCenter() {
        return dial.autoCenter();
    }

    public int[] modeManualCenter() {
        return dial.manualCenter();
    }

    public int[] fieldCenter() {
        return dial.fieldCenter();
    }

    public int[] themeCenter() {
        return new int[]{themeX() + 5, themeY() + 5};
    }

    /** A point on the interference line, screen-absolute. */
    public int[] interferenceCenter() {
        // A point 20px into the interference line, vertically centred.
        return new int[]{leftPos + CoreScreenLayout.INTERFERENCE.x() + 20,
                topPos + CoreScreenLayout.INTERFERENCE.y() + CoreScreenLayout.INTERFERENCE.h() / 2};
    }

    /** The Eco Core slot's centre, screen-absolute. */
    public int[] ecoSlotCenter() {
        return eco.slotCenter();
    }

    /** A Tier Core slot's centre, screen-absolute. */
    public int[] coreSlotCenter(int index) {
        return crystals.slotCenter(index);
    }
}
