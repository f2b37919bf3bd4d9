package io.github.sylelor.wirelessautomate.client.storage;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.packet.StorageActionPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * The item grid: geometry and hit testing, rendering, and the mouse gestures
 * over the cells (take stack / half, Shift to inventory, Shift-drag, Shift+wheel,
 * deposits from the cursor). Owns the scroll position and the Shift-drag and
 * double-click state; every action goes out through {@link StorageListScreen#send}.
 */
final class StorageGrid {
    /**
     * Opaque white in ARGB.
     */
    private static final int COUNT_TEXT = 0xFFFFFFFF;
    private static final long DOUBLE_CLICK_MS = 250;
    private final StorageListScreen screen;
    private final StorageListMenu<?> menu;
    private final ShownList list;
    /**
     * Index of the first visible row, kept within 0..maxScroll() by the clamps and the wheel.
     */
    private int scrollRow;

    /** Dragging the scroll thumb. */
    private boolean draggingBar;
    /**
     * Shift-drag across the grid, like a Shift-drag in an inventory:
     * every key first touched is moved to the inventory ONCE — it does
     * not repeat while the cursor wanders. {@code null} when no drag.
     */
    @Nullable
    private List<ItemStack> shiftDragTaken;
    /** The last Shift-clicked item and when — a second one within {@link #DOUBLE_CLICK_MS} takes all. */
    private ItemStack lastClickKey = ItemStack.EMPTY;
    private long lastClickTime;

    StorageGrid(StorageListScreen screen, StorageListMenu<?> menu, ShownList list) {
        this.screen = screen;
        this.menu = menu;
        this.list = list;
    }

    private int left() {
        return screen.getGuiLeft();
    }

    private int top() {
        return screen.getGuiTop();
    }

    void resetScroll() {
        scrollRow = 0;
    }

    /** Clamp after a search narrowed the list. */
    void clampScroll() {
        scrollRow = Math.min(scrollRow, maxScroll());
    }

    /** The last scrollable row. */
    int maxScroll() {
        int cols = screen.cols();
        // Ceiling division. For example, 40 keys over 9 columns need 5 rows; with 3 rows visible,
        // maxScroll is 2.
        int rowsTotal = (list.size() + cols - 1) / cols;
        return Math.max(0, rowsTotal - screen.rows());
    }

    /** Screen-space center of shown-list {@code index}, ignoring the scroll. */
    int[] cellCenter(int index) {
        int cols = screen.cols();
        // +8 is half of the 16-pixel key square. For example, index 10 with 9 columns is column 1,
        // row 1.
        return new int[]{
            left() + StorageListLayout.GRID_X + (index % cols) * StorageListLayout.CELL + 8,
            top() + StorageListLayout.GRID_Y + (index / cols) * StorageListLayout.CELL + 8
        };
    }

    // ---- geometry and hit testing -----------------------------------------

    @Nullable
    Object keyAt(double mouseX, double mouseY) {
        int cols = screen.cols();
        // The +1 counts the slot border, drawn at GRID_X - 1, as part of the cell. Math.floor
        // rather than an int cast keeps pixels just left of or above the grid at -1 instead of 0.
        int col = (int) Math.floor((mouseX - left() - StorageListLayout.GRID_X + 1) / (double) StorageListLayout.CELL);
        int row = (int) Math.floor((mouseY - top() - StorageListLayout.GRID_Y + 1) / (double) StorageListLayout.CELL);
        if (col < 0 || col >= cols || row < 0 || row >= screen.rows()) {
            return null;
        }
        // The row is offset by the scroll; indices past the list end are empty cells.
        int index = (scrollRow + row) * cols + col;
        return index < list.size() ? list.get(index) : null;
    }

    /**
     * The hovered key as an ingredient — one item, or 1000 mB of a fluid —
     * with its cell's top-left corner; {@code null} over an empty cell.
     */
    StorageListScreen.@Nullable Hovered ingredientAt(double mouseX, double mouseY) {
        Object key = keyAt(mouseX, mouseY);
        Object ingredient = switch (key) {
            case null -> null;
            case ItemStack stack -> stack.copyWithCount(1);
            // One bucket, 1000 mB, stands for the fluid.
            case FluidStack fluid -> fluid.copyWithAmount(1_000);
            case ResourceLocation id -> Chemicals.ingredient(id);
            default -> null;
        };
        if (ingredient == null) {
            return null;
        }
        // This uses the same formula as keyAt. Here keyAt has already found a key, so column and
        // row are in range.
        int col = (int) Math.floor((mouseX - left() - StorageListLayout.GRID_X + 1) / (double) StorageListLayout.CELL);
        int row = (int) Math.floor((mouseY - top() - StorageListLayout.GRID_Y + 1) / (double) StorageListLayout.CELL);
        return new StorageListScreen.Hovered(ingredient, left() + StorageListLayout.GRID_X + col * StorageListLayout.CELL,
            top() + StorageListLayout.GRID_Y + row * StorageListLayout.CELL);
    }

    boolean inGrid(double mouseX, double mouseY) {
        // This spans the same area keyAt accepts, starting one pixel up and left at the slot
        // border.
        return mouseX >= left() + StorageListLayout.GRID_X - 1
            && mouseX < left() + StorageListLayout.GRID_X - 1 + screen.cols() * StorageListLayout.CELL
            && mouseY >= top() + StorageListLayout.GRID_Y - 1
            && mouseY < top() + StorageListLayout.GRID_Y - 1 + screen.rows() * StorageListLayout.CELL;
    }

    private boolean onBar(double mouseX, double mouseY) {
        int barX = screen.barX();
        // The bar is 4 pixels wide and as tall as the grid.
        return mouseX >= left() + barX && mouseX < left() + barX + 4
            && mouseY >= top() + StorageListLayout.GRID_Y - 1
            && mouseY < top() + StorageListLayout.GRID_Y - 1 + screen.rows() * StorageListLayout.CELL;
    }

    // ---- mouse gestures ----------------------------------------------------

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The grid takes precedence over the bar; other buttons fall through.
        if (inGrid(mouseX, mouseY) && (button == 0 || button == 1)) {
            screen.setFocused(null); // clicking the grid leaves any text box
            clickCell(keyAt(mouseX, mouseY), button);
            return true;
        }
        // With everything in view there is no thumb to drag.
        if (button == 0 && onBar(mouseX, mouseY) && maxScroll() > 0) {
            draggingBar = true;
            dragBar(mouseY);
            return true;
        }
        return false;
    }

    private void clickCell(@Nullable Object key, int button) {
        boolean items = screen.items();
        // Shift+click on an item while holding a stack moves it to the
        // inventory; a second one on the same item within DOUBLE_CLICK_MS
        // moves all of it.
        if (items && button == 0 && key instanceof ItemStack stack
                && Screen.hasShiftDown() && !menu.getCarried().isEmpty()) {
            long now = Util.getMillis();
            // A gather needs the same item and components. lastClickKey is reset to EMPTY after a
            // gather, so a third click starts a new pair.
            boolean gather = now - lastClickTime < DOUBLE_CLICK_MS
                && ItemStack.isSameItemSameComponents(lastClickKey, stack);
            lastClickKey = gather ? ItemStack.EMPTY : stack;
            lastClickTime = now;
            screen.send(gather ? StorageActionPayload.Action.TAKE_ALL_TO_INVENTORY
                : StorageActionPayload.Action.TAKE_TO_INVENTORY, stack);
            return;
        }
        if (!menu.getCarried().isEmpty()) {
            // Holding something: in a tank list a left-click on a key takes
            // from it; anything else (empty cell, items, right-click)
            // deposits from the cursor.
            if (!items && button == 0 && key != null) {
                // In a tank list, a left-click with something held on a key takes from that key.
                screen.send(StorageActionPayload.Action.TAKE_STACK, key);
            } else {
                // Left deposits the whole cursor, right deposits one.
                screen.send(button == 0 ? StorageActionPayload.Action.INSERT_CARRIED
                    : StorageActionPayload.Action.INSERT_CARRIED_ONE, null);
            }
            return;
        }
        if (key != null && items) {
            // A right-click takes half, Shift+left sends to the inventory, and a plain left takes
            // a stack onto the cursor.
            StorageActionPayload.Action action = button == 1 ? StorageActionPayload.Action.TAKE_HALF
                : Screen.hasShiftDown() ? StorageActionPayload.Action.TAKE_TO_INVENTORY
                : StorageActionPayload.Action.TAKE_STACK;
            screen.send(action, key);
            if (action == StorageActionPayload.Action.TAKE_TO_INVENTORY) {
                shiftDragTaken = new ArrayList<>(List.of((ItemStack) key)); // Shift+drag continues from this
            }
        } else if (items && button == 0 && Screen.hasShiftDown()) {
            shiftDragTaken = new ArrayList<>(); // open the drag even on the empty cell it starts on
        }
    }

    boolean mouseDragged(double mouseX, double mouseY, int button) {
        if (draggingBar) {
            dragBar(mouseY);
            return true;
        }
        // Shift-drag: each item first touched goes to the inventory once;
        // the drag ends on the release, wherever it happens.
        if (shiftDragTaken != null && button == 0) {
            // A key is added only while Shift is still down and the cursor is empty. Keys compare
            // by item and components, so a fresh instance of an item already taken is not sent
            // again.
            if (Screen.hasShiftDown() && menu.getCarried().isEmpty()
                    && inGrid(mouseX, mouseY)
                    && keyAt(mouseX, mouseY) instanceof ItemStack key
                    && shiftDragTaken.stream().noneMatch(k -> ItemStack.isSameItemSameComponents(k, key))) {
                shiftDragTaken.add(key);
                screen.send(StorageActionPayload.Action.TAKE_TO_INVENTORY, key);
            }
            return true; // swallowed so no slot starts a drag underneath
        }
        return false;
    }

    boolean mouseReleased(int button) {
        if (draggingBar) {
            draggingBar = false;
            return true;
        }
        if (shiftDragTaken != null && button == 0) {
            // Any left release ends the Shift-drag, in or out of the grid.
            shiftDragTaken = null;
            return true;
        }
        return false;
    }

    private void dragBar(double mouseY) {
        // The fraction of the track height under the mouse, clamped to 0..1 and rounded to the
        // nearest row. For example, the top maps to 0 and the bottom to maxScroll.
        double track = (mouseY - top() - StorageListLayout.GRID_Y) / (double) (screen.rows() * StorageListLayout.CELL - 2);
        scrollRow = (int) Math.round(Math.max(0.0, Math.min(1.0, track)) * maxScroll());
    }

    /**
     * Shift+wheel in an item list moves ONE item per notch: over a grid
     * cell, wheel down takes one to the inventory and wheel up inserts one
     * from the inventory; over a filled inventory slot, wheel down inserts
     * one from it and wheel up takes one into it. Otherwise the wheel
     * scrolls the grid. Returns whether the scroll was consumed.
     */
    boolean mouseScrolled(double mouseX, double mouseY, double scrollY, @Nullable Slot hoveredSlot) {
        if (screen.items() && scrollY != 0 && Screen.hasShiftDown()) {
            // Negative scrollY is a wheel-down notch.
            boolean push = scrollY < 0;
            if (inGrid(mouseX, mouseY) && keyAt(mouseX, mouseY) instanceof ItemStack key) {
                screen.send(push ? StorageActionPayload.Action.TAKE_ONE_TO_INVENTORY
                    : StorageActionPayload.Action.INSERT_ONE_FROM_INVENTORY, key);
                return true;
            }
            if (hoveredSlot != null && hoveredSlot.hasItem()) {
                // A slot action carries no key, only the slot index.
                screen.send(push ? StorageActionPayload.Action.INSERT_ONE_FROM_SLOT
                    : StorageActionPayload.Action.TAKE_ONE_TO_SLOT, null, hoveredSlot.index);
                return true;
            }
        }
        // && binds tighter than ||, so this is false outside both grid and bar, or for a zero
        // scroll.
        if (!inGrid(mouseX, mouseY) && !onBar(mouseX, mouseY) || scrollY == 0) {
            return false;
        }
        // One row per notch whatever the magnitude; wheel up (positive) moves toward row 0.
        scrollRow = Math.max(0, Math.min(maxScroll(), scrollRow - (int) Math.signum(scrollY)));
        return true;
    }

    // ---- rendering ----------------------------------------------------------

    /** Cells, keys, counts, hover, empty-list text, and the scroll bar. */
    void render(GuiGraphics g, int x, int y, int mouseX, int mouseY, int trim) {
        Font font = Minecraft.getInstance().font;
        int cols = screen.cols();
        int rows = screen.rows();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Every visible cell gets its slot backdrop, including those past the end of the
                // list.
                GuiPaint.slot(g, x + StorageListLayout.GRID_X - 1 + col * StorageListLayout.CELL, y + StorageListLayout.GRID_Y - 1 + row * StorageListLayout.CELL);
            }
        }
        int first = scrollRow * cols;
        // Stops at the last visible cell or the end of the list, whichever comes first.
        for (int i = 0; i < rows * cols && first + i < list.size(); i++) {
            Object key = list.get(first + i);
            int cx = x + StorageListLayout.GRID_X + (i % cols) * StorageListLayout.CELL;
            int cy = y + StorageListLayout.GRID_Y + (i / cols) * StorageListLayout.CELL;
            StorageKeys.renderKey(g, font, key, cx, cy, trim);
            long count = list.count(key);
            // count() is 0 for a key missing from the counts, which is the case for rows a frozen
            // refresh kept.
            if (count > 0) {
                drawCount(g, font, count, cx, cy);
            } else {
                // Shown with 0 stored: dimmed by an inset-coloured overlay.
                g.fill(RenderType.guiOverlay(), cx, cy, cx + 16, cy + 16, GuiPaint.alpha(GuiPaint.INSET, 192));
            }
        }
        // Hover highlight over the cell a click would hit — empty cells too
        // while holding something, as the deposit target.
        Object hovered = keyAt(mouseX, mouseY);
        if (hovered != null
                || inGrid(mouseX, mouseY) && !menu.getCarried().isEmpty()) {
            // Computed from the x and y passed in. Hovering an empty cell only reaches here while
            // holding something, and inGrid keeps column and row in range.
            int col = (int) Math.floor((mouseX - x - StorageListLayout.GRID_X + 1) / (double) StorageListLayout.CELL);
            int row = (int) Math.floor((mouseY - y - StorageListLayout.GRID_Y + 1) / (double) StorageListLayout.CELL);
            int hx = x + StorageListLayout.GRID_X + col * StorageListLayout.CELL;
            int hy = y + StorageListLayout.GRID_Y + row * StorageListLayout.CELL;
            g.fill(hx, hy, hx + 16, hy + 16, GuiPaint.alpha(GuiPaint.FG, 40));
        }
        if (list.isEmpty()) {
            // With types present but nothing shown, the search filtered everything out; otherwise
            // the storage itself is empty.
            Component empty = menu.view().types() > 0
                ? StorageListScreen.tr("no_match")
                : StorageListScreen.tr(screen.items() ? "empty" : "empty.tank");
            List<FormattedCharSequence> lines = font.split(empty, cols * StorageListLayout.CELL - 8);
            // Lines are 10 pixels apart and centred vertically. For example, two lines in 3 rows
            // of 18 start 17 pixels down.
            int lineY = y + StorageListLayout.GRID_Y + (rows * StorageListLayout.CELL - lines.size() * 10) / 2;
            for (FormattedCharSequence line : lines) {
                GuiPaint.text(g, font, line, x + StorageListLayout.GRID_X + (cols * StorageListLayout.CELL - font.width(line)) / 2, lineY, GuiPaint.MUTED);
                lineY += 10;
            }
        }
        renderBar(g, x, y, mouseX, mouseY);
    }

    private void renderBar(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        int rows = screen.rows();
        int barX = screen.barX();
        int barTop = y + StorageListLayout.GRID_Y - 1;
        int barH = rows * StorageListLayout.CELL;
        g.fill(x + barX, barTop, x + barX + 4, barTop + barH, GuiPaint.INSET);
        int max = maxScroll();
        if (max <= 0) {
            return;
        }
        // This equals the row count computed by maxScroll.
        int total = max + rows; // total rows, of which `rows` are visible
        // The thumb height is proportional with an 8-pixel floor. For example, 3 of 5 rows over a
        // 54-pixel bar gives 32.
        int thumbH = Math.max(8, barH * rows / total);
        // Reaches the bottom exactly when scrollRow equals max; max > 0 here, so there is no
        // division by zero.
        int thumbY = barTop + (barH - thumbH) * scrollRow / max;
        boolean hot = draggingBar || onBar(mouseX, mouseY);
        g.fill(x + barX, thumbY, x + barX + 4, thumbY + thumbH, hot ? GuiPaint.ACCENT : GuiPaint.BEVEL_DARK);
    }

    // The abbreviated count in half-size text at the cell's bottom-right
    // corner; a single item shows no count.
    private void drawCount(GuiGraphics g, Font font, long count, int cx, int cy) {
        // Only items hide a count of 1; fluid amounts always show.
        if (count <= 1 && screen.items()) {
            return; // a single item needs no count
        }
        String text = RateFormat.abbreviateAmount(count);
        g.pose().pushPose();
        g.pose().translate(0, 0, 200); // above the rendered item
        g.pose().scale(0.5f, 0.5f, 1f);
        // Coordinates are in the half-scale space, hence the ×2: (cx + 16) * 2 is the cell's right
        // edge, and the text ends 1 half-pixel short of it.
        int tx = (cx + 16) * 2 - font.width(text) - 1;
        int ty = (cy + 16) * 2 - 8;
        g.drawString(font, text, tx, ty, COUNT_TEXT, true);
        g.pose().popPose();
    }
}
