/*
 * Draws and handles the tab strip beside the storage frame for the two upgrade slots, read from
 * menu slots 36 and 37. Each slot holding an upgrade item gets a tab, and the open kind records
 * which upgrade's panel is shown. sync reconciles that kind with the slots' current contents,
 * mouseClicked toggles it, and render and tooltip use the same slot geometry. The static hidden
 * flag survives across instances, so a panel the player hid stays hidden until a tab is clicked.
 */
package io.github.sylelor.wirelessautomate.client.storage.upgrade;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/** The tab column glued to the frame's left edge: one tab per upgrade slot that holds an upgrade. */
final class UpgradeColumn {

    static final int WIDTH = 30;
    static final int HEIGHT = 48;
    /**
     * Vertical offset of the strip below the frame's top.
     */
    static final int TOP = 20;

    private static final int TAB_X = 2;
    private static final int TAB_W = 6;
    private static final int SLOT_X = 9;
    private static final int PAD_Y = 5;
    private static final int SHADOW = 2;             // 2px shadow under the strip

    /** Set when the player hid the open panel; shared by every column. */
    private static boolean hidden;

    private final StorageListMenu<?> menu;
    private int x;
    private int y;
    private ChestUpgradeItem.@Nullable Kind open;

    UpgradeColumn(StorageListMenu<?> menu) {
        this.menu = menu;
    }

    void layout(int leftPos, int topPos) {
        // The strip sits directly left of the frame, its right edge at leftPos.
        this.x = leftPos - WIDTH;
        this.y = topPos + TOP;
    }

    /** Item position of the first upgrade slot, relative to the frame's corner. */
    static int slotItemX() {
        // -30 + 9 + 1 = -20: the item's x position left of the frame corner.
        return -WIDTH + SLOT_X + 1;
    }

    static int slotItemY() {
        // 20 + 5 + 1 = 26 below the frame's top.
        return TOP + PAD_Y + 1;
    }

    ChestUpgradeItem.@Nullable Kind open() {
        return open;
    }

    private ChestUpgradeItem.@Nullable Kind kindAt(int slot) {
        // Upgrade slot 0 and 1 map to menu slots 36 and 37; an empty slot or any item that is not
        // an upgrade gives null.
        return menu.slots.get(36 + slot).getItem().getItem()
                instanceof ChestUpgradeItem item ? item.kind() : null;
    }

    /** Rebinds the open panel to the tray's contents; a removed upgrade's panel gives way to the other one. */
    boolean sync() {
        ChestUpgradeItem.Kind first = kindAt(0);
        ChestUpgradeItem.Kind second = kindAt(1);
        ChestUpgradeItem.Kind next = open;
        // hidden forces the panel closed. Otherwise the open kind is kept while a slot still holds
        // it, and falls back to the first slot's kind, then the second's, e.g. removing open
        // crafting from slot 0 while slot 1 holds compacting switches to compacting. The return
        // value is true only on a change.
        if (hidden) next = null;
        else if (next == null || (next != first && next != second)) next = first != null ? first : second;
        if (next == open) return false;
        open = next;
        return true;
    }

    private int slotY(int slot) {
        // Slot 0 starts at y + 5 and slot 1 at y + 25.
        return y + PAD_Y + slot * 20; // 20px: the slot's bleed reaches 1px each side
    }

    private boolean onTab(int slot, double mouseX, double mouseY) {
        int ty = slotY(slot);
        // The clickable tab is the 6px rail from x + 2 to x + 8, 18px tall.
        return mouseX >= x + TAB_X && mouseX < x + TAB_X + TAB_W && mouseY >= ty && mouseY < ty + 18;
    }

    private boolean onSlot(int slot, double mouseX, double mouseY) {
        int sy = slotY(slot);
        return mouseX >= x + SLOT_X && mouseX < x + SLOT_X + 18
                && mouseY >= sy && mouseY < sy + 18;
    }

    /** Whole-strip bounds, shadow included — the tab's click target is the 6px rail. */
    boolean isInside(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT + SHADOW;
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (int i = 0; i < 2; i++) {
            ChestUpgradeItem.Kind kind = kindAt(i);
            if (kind == null || !onTab(i, mouseX, mouseY)) continue;
            // Only a left click changes state: clicking the open tab hides it, and clicking the
            // other tab opens it and clears hidden. Other buttons on a tab are still consumed.
            if (button == 0) {
                hidden = kind == open;
                open = hidden ? null : kind;
            }
            return true;
        }
        return false;
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        // The shadow is offset 2px right, under the strip.
        g.fill(x + SHADOW, y + HEIGHT, x + WIDTH, y + HEIGHT + SHADOW, GuiPaint.BEVEL_DARK);
        g.fill(x, y, x + WIDTH, y + HEIGHT, GuiPaint.PANEL);
        // Top, bottom and left borders only; no right border is drawn where the strip meets the
        // frame.
        g.fill(x, y, x + WIDTH, y + 1, GuiPaint.BUTTON_BORDER);
        g.fill(x, y + HEIGHT - 1, x + WIDTH, y + HEIGHT, GuiPaint.BUTTON_BORDER);
        g.fill(x, y, x + 1, y + HEIGHT, GuiPaint.BUTTON_BORDER);

        for (int i = 0; i < 2; i++) {
            int sy = slotY(i);
            GuiPaint.slot(g, x + SLOT_X, sy);

            ChestUpgradeItem.Kind kind = kindAt(i);
            if (kind == null) continue;
            boolean on = kind == open;
            boolean hovered = onTab(i, mouseX, mouseY);
            GuiPaint.box(g, x + TAB_X, sy, TAB_W, 18,
                    on ? GuiPaint.ACCENT : GuiPaint.BUTTON,
                    on ? GuiPaint.ACCENT : (hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER));
            GuiPaint.arrowRight(g, x + TAB_X + 2, sy + 6, on ? GuiPaint.SELECTED_TEXT : GuiPaint.MUTED);
            // The open slot gets a 20×20 outline starting 1px outside the 18px slot.
            if (on) GuiPaint.outline(g, x + SLOT_X - 1, sy - 1, 20, 20, GuiPaint.ACCENT);
        }
    }

    @Nullable Component tooltip(double mouseX, double mouseY) {
        for (int i = 0; i < 2; i++) {
            ChestUpgradeItem.Kind kind = kindAt(i);
            if (kind != null && onTab(i, mouseX, mouseY)) {
                return kind == open
                        ? UpgradePanels.tr("tab.hide")
                        : UpgradePanels.tr(kind == ChestUpgradeItem.Kind.CRAFTING ? "tab.crafting" : "tab.compacting");
            }
            // An empty slot shows its hint only while the cursor carries nothing.
            if (kind == null && onSlot(i, mouseX, mouseY) && menu.getCarried().isEmpty()) {
                return UpgradePanels.tr("slot");
            }
        }
        return null;
    }

    /** Centre point of a slot's tab. */
    int[] tabCenter(int slot) {
        // Returns the tab's middle, x + 5 and 9px below the slot top.
        return new int[]{x + TAB_X + TAB_W / 2, slotY(slot) + 9};
    }
}
