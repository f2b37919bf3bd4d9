/*
 * Keeps a client-side copy of the compacting state and lets the player change it: sync() takes a
 * payload and rebuild() turns its rows into CompactingRow objects, layout() places the mode
 * buttons and fits the labels, and the mouse and key handlers edit the local rows and report each
 * change through Actions. Input goes first to an open picker, then to the mode buttons, the scroll
 * bar and the rows; picker and pickerRow are set and cleared together. layout() must run before
 * render or input, since until then the labels are blank and the region sits at (0, 0). The
 * accessors at the end give the state and the screen centres of rows, buttons and picker cells.
 */
package io.github.sylelor.wirelessautomate.client.storage.upgrade;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.packet.CompactingStatePayload;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * The Compacting panel: the global mode buttons above one row per compacting
 * chain, each row with a target level of its own or following the global mode.
 */
final class CompactingPanelView {
    /**
     * Used for the panel fill, the inner width of WIDTH - 8 = 209 for labels and buttons, and the
     * picker's right bound.
     */
    static final int WIDTH = 217;
    /**
     * Offset of the first row below the panel top; the chains label is drawn 11 pixels above it.
     */
    private static final int LIST_TOP = 58;
    /** The scroll bar's offset from the panel's left edge. */
    private static final int BAR_X = 211;
    /**
     * The bar's hit zone in onBar() is one pixel wider on each side than this drawn width.
     */
    private static final int BAR_W = 3;
    private static final int MODES_Y = 29;

    /**
     * The panel updates its own rows before calling these, so the display changes at once and is
     * replaced by the next payload that sync() receives.
     */
    interface Actions {
        void mode(CompactingMode mode);

        /**
         * Receives the item at the chosen level of the row's forms.
         */
        void target(Item enter);

        /**
         * Receives the chain's first form, forms[0].
         */
        void clear(Item form);

        /** Prefers the given variant of a form. */
        void prefer(Item form);
    }

    private final Font font;
    private final Actions actions;
    /**
     * These three arrays are indexed by CompactingMode ordinal.
     */
    private final FlatButton[] modeButtons = new FlatButton[CompactingMode.ALL.length];
    private final GuiText.Fitted[] modeLabels = new GuiText.Fitted[CompactingMode.ALL.length];
    private final int[] modeLabelX = new int[CompactingMode.ALL.length];
    private final List<CompactingRow> rows = new ArrayList<>();

    private int x;
    private int y;
    private int height;
    private int visibleRows;
    /**
     * Index of the first drawn row; layout(), rebuild() and every scroll path clamp it to
     * 0..maxScroll().
     */
    private int scroll;
    private boolean draggingBar;

    /**
     * Taken from the payload in rebuild() and changed at once by chooseMode().
     */
    private CompactingMode mode = CompactingMode.OFF;
    @Nullable
    private CompactingStatePayload shown;

    private GuiText.Fitted title;
    private GuiText.Fitted globalLabel;
    private GuiText.Fitted chainsLabel;
    private GuiText.Fitted emptyLabel;
    private CompactingRow.Labels labels;

    @Nullable
    private ChainPicker picker;
    /**
     * -1 whenever picker is null; closePicker() resets both.
     */
    private int pickerRow = -1;

    CompactingPanelView(Font font, Actions actions) {
        this.font = font;
        this.actions = actions;
        // Blank placeholders until the first layout() fits the real labels.
        GuiText.Fitted blank = GuiText.fit(font, Component.empty(), 0);
        this.emptyLabel = blank;
        this.chainsLabel = blank;
        this.globalLabel = blank;
        this.title = blank;
        this.labels = new CompactingRow.Labels(blank, blank, 0, blank, 0);
        for (CompactingMode each : CompactingMode.ALL) {
            int index = each.ordinal();
            modeLabels[index] = blank;
            // The width 10 is a placeholder that layoutModes() replaces; the height of 13 stays.
            modeButtons[index] = new FlatButton(0, 0, 10, 13,
                UpgradePanels.tr("compacting.mode." + each.getSerializedName()),
                (graphics, button, hovered) -> paintMode(graphics, button, hovered, each),
                () -> chooseMode(each));
        }
    }

    /** (x, y, height) of the panel's region. */
    void layout(int x, int y, int height) {
        this.x = x;
        this.y = y;
        this.height = height;
        // Rows are 20 pixels tall with a 4 pixel bottom margin; a height of 200 gives (200 - 58 -
        // 4) / 20 = 6 rows, and at least one row is always counted.
        this.visibleRows = Math.max(1, (height - LIST_TOP - 4) / 20);

        int inner = WIDTH - 8;
        this.title = GuiText.fit(font, UpgradePanels.tr("compacting.title"), inner);
        this.globalLabel = GuiText.fit(font, UpgradePanels.tr("compacting.global"), inner);
        this.chainsLabel = GuiText.fit(font, UpgradePanels.tr("compacting.chains"), inner);
        this.emptyLabel = GuiText.fit(font, UpgradePanels.tr("compacting.empty"), inner);
        this.labels = CompactingRow.Labels.measure(font);

        layoutModes(inner);
        // A new height changes visibleRows and so maxScroll(), so the old scroll is clamped again.
        this.scroll = Math.max(0, Math.min(scroll, maxScroll()));
        // A picker is drawn over a row; the geometry it was opened on may be gone now.
        reopenPicker(pickerRow);
    }

    /**
     * The mode buttons share one row with overlapping borders; the spare width is
     * split among them and the last one fills what is left.
     */
    private void layoutModes(int inner) {
        int count = modeButtons.length;
        int textTotal = 0;
        for (FlatButton button : modeButtons) {
            textTotal += font.width(button.getMessage());
        }
        // With n buttons sharing n - 1 border pixels, the row holds inner + n - 1 pixels; four
        // buttons with 120 pixels of text get (209 + 3 - 120) / 4 = 23 spare pixels each.
        int spare = Math.max(0, inner + count - 1 - textTotal) / count;
        int bx = x + 4;
        for (int i = 0; i < count; i++) {
            FlatButton button = modeButtons[i];
            // The last button ends exactly at x + 4 + inner, taking in the remainder lost by the
            // division above.
            int width = i == count - 1 ? x + 4 + inner - bx : font.width(button.getMessage()) + spare;
            button.setWidth(width);
            button.setPosition(bx, y + MODES_Y);
            modeLabels[i] = GuiText.fit(font, button.getMessage(), width - 4);
            modeLabelX[i] = (width - font.width(modeLabels[i].shown())) / 2;
            // Each next button starts one pixel early so adjacent borders overlap.
            bx += width - 1;
        }
    }

    void sync(@Nullable CompactingStatePayload state) {
        // Compared by reference: handing the same payload object again keeps the local rows and
        // their edited targets.
        if (state != shown) {
            shown = state;
            rebuild();
        }
    }

    private void rebuild() {
        // Taken before rows.clear(), since pickerRow indexes the old list.
        Item[] held = pickerRow >= 0 ? rows.get(pickerRow).forms : null;
        rows.clear();
        if (shown != null) {
            mode = shown.mode();
            for (CompactingStatePayload.Row row : shown.rows()) {
                CompactingRow built = CompactingRow.of(row, font);
                // CompactingRow.of can return null; those payload rows are left out.
                if (built != null) {
                    rows.add(built);
                }
            }
        }
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        // Reopens the picker on the same chain at its new index, or closes it when that chain is
        // gone; nothing happens when no picker was open.
        reopenPicker(held == null ? -1 : rowWithForms(held));
    }

    /** Finds a row again by its forms, since rows may appear or leave between states. */
    private int rowWithForms(Item[] forms) {
        for (int i = 0; i < rows.size(); i++) {
            // Rows match when their forms arrays hold equal items in the same order.
            if (Arrays.equals(rows.get(i).forms, forms)) {
                return i;
            }
        }
        return -1;
    }

    private void reopenPicker(int row) {
        if (picker == null) {
            return;
        }
        // The picker is placed from rowY(), so a row outside the visible window cannot keep one
        // open.
        if (row < 0 || row < scroll || row >= scroll + visibleRows) {
            closePicker();
        } else {
            openPicker(row);
        }
    }

    private int maxScroll() {
        return Math.max(0, rows.size() - visibleRows);
    }

    private void chooseMode(CompactingMode next) {
        // Clicking the active mode sends no action.
        if (next == mode) {
            return;
        }
        mode = next;
        // Rows without a target of their own follow the global mode.
        actions.mode(next);
        for (CompactingRow row : rows) {
            if (!row.own) {
                // Rows with their own target keep it across a mode change.
                row.target = row.globalLevel(mode);
            }
        }
    }

    private void setTarget(CompactingRow row, int target) {
        row.target = target;
        row.own = true;
        actions.target(row.forms[target]);
    }

    private void step(CompactingRow row, int direction) {
        // A negative result means there is no level in that direction, and nothing is sent.
        int to = row.stepped(direction);
        if (to >= 0) {
            setTarget(row, to);
        }
    }

    private void clear(CompactingRow row) {
        row.own = false;
        row.target = row.globalLevel(mode);
        actions.clear(row.forms[0]);
    }

    void closePicker() {
        picker = null;
        pickerRow = -1;
    }

    private void openPicker(int row) {
        CompactingRow chain = rows.get(row);
        int rowTop = rowY(row);
        // The picker's left edge is three pixels left of the target slot at x + 97, lining its
        // first cell up with the slot; it opens at the row's bottom (rowTop + 20) or ends at its
        // top, within two pixels of the panel's right and bottom edges.
        pickerRow = row;
        // Opens under the row's target slot, or above the row when there is no room below.
        picker = new ChainPicker(chain.stacks, chain.corners, chain.target,
            x + 97 - 3,
            rowTop + 20, rowTop,
            x + WIDTH - 2,
            y + height - 2);
    }

    private int listTop() {
        return y + LIST_TOP;
    }

    private int rowY(int row) {
        // With the panel at y = 10 and scroll 2, row 5 starts at 10 + 58 + 3 * 20 = 128.
        return listTop() + (row - scroll) * 20;
    }

    private int rowAt(double mouseX, double mouseY) {
        // The bar column from x + BAR_X rightwards is kept out so bar clicks never hit a row.
        if (mouseX < x || mouseX >= x + BAR_X || mouseY < listTop()) {
            return -1;
        }
        // A cursor 45 pixels below the list top gives scroll + 2; the check below drops rows past
        // the list or past the visible window.
        int row = scroll + (int) (mouseY - listTop()) / 20;
        return row < rows.size() && row < scroll + visibleRows ? row : -1;
    }

    private boolean onBar(double mouseX, double mouseY) {
        return CompactingRow.within(mouseX, x + BAR_X - 1, BAR_W + 2)
            && CompactingRow.within(mouseY, listTop(), visibleRows * 20);
    }

    boolean isInside(double mouseX, double mouseY) {
        // The panel box reaches one pixel left of x and two pixels past its right and bottom for
        // the border and shadow.
        return (mouseX >= x - 1 && mouseX < x + WIDTH + 2 && mouseY >= y && mouseY < y + height + 2)
            || picker != null && picker.isInside(mouseX, mouseY);
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (picker != null) {
            int level = picker.levelAt(mouseX, mouseY);
            boolean onPicker = picker.isInside(mouseX, mouseY);
            // Read before closePicker(), which resets pickerRow.
            CompactingRow chain = rows.get(pickerRow);
            // Any click closes the picker; only a left click on a level also sets the target, and
            // the click is taken only over the picker or the panel.
            closePicker();
            if (level >= 0 && level < chain.forms.length && button == 0) {
                setTarget(chain, level);
            }
            return onPicker || isInside(mouseX, mouseY);
        }
        for (FlatButton each : modeButtons) {
            if (each.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        if (onBar(mouseX, mouseY) && button == 0) {
            // The click on the bar is taken even when there is nothing to scroll, but dragging
            // only starts when maxScroll() > 0.
            draggingBar = maxScroll() > 0;
            dragBar(mouseY);
            return true;
        }
        int row = rowAt(mouseX, mouseY);
        if (row >= 0 && button == 0) {
            CompactingRow chain = rows.get(row);
            int rowY = rowY(row);
            // Hit areas are offsets from the row's left edge: the step-down arrow at 87, the
            // target slot at 97, the step-up arrow at 115 and the tag at 167, 42 wide, which
            // clears only a row with its own target.
            if (chain.onVariant(mouseX, mouseY, x, rowY)) {
                actions.prefer(chain.nextVariant());
            } else if (CompactingRow.on(mouseX, mouseY, x, rowY, 87, 10)) {
                step(chain, -1);
            } else if (CompactingRow.on(mouseX, mouseY, x, rowY, 115, 10)) {
                step(chain, 1);
            } else if (CompactingRow.on(mouseX, mouseY, x, rowY, 97, 18)) {
                openPicker(row);
            } else if (CompactingRow.on(mouseX, mouseY, x, rowY, 167, 42) && chain.own) {
                clear(chain);
            }
            // Any left click on a row is taken, even one that hits none of its parts.
            return true;
        }
        return isInside(mouseX, mouseY);
    }

    boolean mouseDragged(double mouseY) {
        if (!draggingBar) {
            return false;
        }
        dragBar(mouseY);
        return true;
    }

    boolean mouseReleased() {
        boolean was = draggingBar;
        draggingBar = false;
        return was;
    }

    private void dragBar(double mouseY) {
        // The cursor's position along the rail maps to a scroll; with a 120 pixel rail, the cursor
        // 60 pixels down and maxScroll() 4, scroll becomes 0.5 * 4 = 2.
        double fraction = (mouseY - listTop()) / Math.max(1, visibleRows * 20);
        scroll = (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * maxScroll());
        // The picker is pinned to a row that may have just scrolled away.
        closePicker();
    }

    boolean mouseScrolled(double mouseX, double mouseY, double deltaY) {
        if (deltaY == 0.0) {
            return false;
        }
        if (picker != null) {
            // The wheel leaves an open picker alone, but is still taken over the panel.
            return picker.isInside(mouseX, mouseY) || isInside(mouseX, mouseY);
        }
        int row = rowAt(mouseX, mouseY);
        if (row >= 0 && CompactingRow.on(mouseX, mouseY, x, rowY(row), 97, 18)) {
            // Over the target slot the wheel steps the target; elsewhere it scrolls the list.
            step(rows.get(row), deltaY > 0.0 ? 1 : -1);
            return true;
        }
        // Off the rows and the bar the wheel does not scroll, but is still taken over the panel.
        if (row < 0 && !onBar(mouseX, mouseY)) {
            return isInside(mouseX, mouseY);
        }
        // One row per notch; a positive delta moves the list toward its top.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(deltaY)));
        return true;
    }

    /** Closes the picker before anything else gets to see Esc. */
    boolean escape() {
        if (picker == null) {
            return false;
        }
        closePicker();
        return true;
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, int trim) {
        // An open picker takes the hover from the rows under it.
        boolean picking = picker != null && picker.isInside(mouseX, mouseY);
        // Coordinates of -1 sit outside every row and button, so nothing under the picker shows
        // hover.
        int mx = picking ? -1 : mouseX;
        int my = picking ? -1 : mouseY;
        GuiPaint.panel(graphics, x - 1, y, WIDTH + 1, height, trim);
        GuiText.draw(graphics, font, title, x + 4, y + 7, GuiPaint.FG);

        GuiText.draw(graphics, font, globalLabel, x + 4, y + 19, GuiPaint.MUTED);
        for (FlatButton button : modeButtons) {
            button.render(graphics, mx, my, 0.0f);
        }
        GuiText.draw(graphics, font, chainsLabel, x + 4, y + LIST_TOP - 11, GuiPaint.MUTED);
        // The empty label needs a payload with no rows; before any payload nothing is shown.
        if (shown != null && rows.isEmpty()) {
            GuiText.draw(graphics, font, emptyLabel, x + 4, listTop() + 6, GuiPaint.MUTED);
        }
        int end = Math.min(rows.size(), scroll + visibleRows);
        int hovered = rowAt(mx, my);
        for (int row = scroll; row < end; row++) {
            rows.get(row).render(graphics, font, labels, x, rowY(row),
                row == hovered, row == pickerRow, mx, my);
        }
        // The bar gets the real cursor, so it lights up even under the picker.
        renderBar(graphics, mouseX, mouseY);
    }

    private void renderBar(GuiGraphics graphics, int mouseX, int mouseY) {
        int max = maxScroll();
        if (max <= 0) {
            return;
        }
        int top = listTop();
        int rail = visibleRows * 20;
        graphics.fill(x + BAR_X, top, x + BAR_X + BAR_W, top + rail, GuiPaint.INSET);
        // The thumb is sized by the visible share of rows, at least 8 pixels; 6 visible of 12 on a
        // 120 pixel rail gives 60, and scroll 3 of 6 puts it 30 pixels down.
        int thumb = Math.max(8, rail * visibleRows / rows.size());
        int travel = rail - thumb;
        int thumbTop = top + travel * scroll / max;
        graphics.fill(x + BAR_X, thumbTop, x + BAR_X + BAR_W, thumbTop + thumb,
            draggingBar || onBar(mouseX, mouseY) ? GuiPaint.ACCENT : GuiPaint.BEVEL_DARK);
    }

    private void paintMode(GuiGraphics graphics, FlatButton button, boolean hovered, CompactingMode each) {
        boolean on = each == mode;
        GuiPaint.box(graphics, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
            on ? GuiPaint.SELECTED : GuiPaint.BUTTON, hovered && !on ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        GuiText.draw(graphics, font, modeLabels[each.ordinal()],
            button.getX() + modeLabelX[each.ordinal()], button.getY() + 3, on ? GuiPaint.SELECTED_TEXT : GuiPaint.FG);
    }

    /** The open picker, drawn over the rest of the panel. */
    void renderOver(GuiGraphics graphics, int mouseX, int mouseY) {
        if (picker != null) {
            picker.render(graphics, font, mouseX, mouseY);
        }
    }

    @Nullable
    List<Component> tooltip(double mouseX, double mouseY) {
        if (picker != null) {
            // While a picker is open only its cells give tooltips; rows under it give none.
            int level = picker.levelAt(mouseX, mouseY);
            CompactingRow chain = rows.get(pickerRow);
            return level >= 0 && level < chain.stacks.length
                ? List.of(chain.stacks[level].getHoverName()) : null;
        }
        int row = rowAt(mouseX, mouseY);
        return row < 0 ? null : rows.get(row).tooltip(mouseX, mouseY, x, rowY(row));
    }

    // Accessors for the state of the panel and where each thing sits on screen.
    int rowCount() {
        return rows.size();
    }

    /**
     * Matches by identity against every form of every row; the first row that holds the item wins.
     */
    int rowOf(Item form) {
        for (int row = 0; row < rows.size(); row++) {
            for (Item each : rows.get(row).forms) {
                if (each == form) {
                    return row;
                }
            }
        }
        return -1;
    }

    int targetOf(int row) {
        return rows.get(row).target;
    }

    boolean presentOf(int row) {
        return rows.get(row).present;
    }

    int variantCount(int row) {
        CompactingRow chain = rows.get(row);
        return chain.hasVariants() ? chain.variants.length : 0;
    }

    /** Scrolls the row into view first. */
    int[] variantCenter(int row) {
        // Scroll changes as little as needed to bring the row into view: with 6 visible rows,
        // scroll 0 and row 8, it becomes max(3, 0) = 3, showing rows 3 to 8.
        scroll = Math.max(0, Math.min(maxScroll(), Math.max(row - visibleRows + 1, Math.min(scroll, row))));
        return new int[] {x + 23 + 6, rowY(row) + 9 + 5};
    }

    int[] tagCenter(int row) {
        return new int[] {x + 167 + 21, rowY(row) + 10};
    }

    /** The target slot, where a click opens this row's picker. */
    int[] targetCenter(int row) {
        return new int[] {x + 97 + 9, rowY(row) + 10};
    }

    boolean pickerOpen() {
        return picker != null;
    }

    int pickerRow() {
        return pickerRow;
    }

    /** (-1,-1) when no picker is open, so a stale centre cannot pass as a hit. */
    int[] pickerCellCenter(int level) {
        return picker == null ? new int[] {-1, -1} : picker.cellCenter(level);
    }

    int[] modeCenter(CompactingMode each) {
        FlatButton button = modeButtons[each.ordinal()];
        // Six pixels down lands near the middle of the 13 pixel tall button.
        return new int[] {button.getX() + button.getWidth() / 2, button.getY() + 6};
    }
}
