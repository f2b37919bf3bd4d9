/*
 * Shows a scrollable list of options above the screen for a dropdown and reports the chosen index
 * through a callback. The constructor measures each label and optional detail and asks
 * TvDropdownPlace for the popup's position, size and visible row count. It then fits the texts
 * into the resulting width and opens scrolled so the selected row sits near the middle. Rendering,
 * wheel, key and click handlers share two values: the first visible row (top) and the highlighted
 * row (active). The clampTop and reveal methods keep these values in range.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The open menu of a {@link TvDropdown}, drawn above the rest of the screen.
 *
 * <p>It owns no widget; {@code mouseClicked}, {@code mouseScrolled} and the dropdown key bindings forward
 * here.
 */
final class TvDropdownPopup implements TvPopup {

    static final int ROW_H = 11;
    static final int MAX_ROWS = 12;

    private static final int BAR_W = 4;
    private static final int TEXT_X = 5;
    private static final int DETAIL_GAP = 8;
    private static final int SHADOW = 0x50000000;

    private final TvDropdown<?> owner;
    private final Font font;

    private final GuiText.Fitted[] names;
    private final GuiText.Fitted @Nullable [] details;
    private final int[] detailWidths;
    private final int selected;
    private final IntConsumer choose;

    private final TvDropdownPlace place;

    /**
     * top is the index of the first visible option; active is the highlighted option, moved by
     * hover and keys, while selected stays fixed.
     */
    private int top;
    private int active;

    /**
     * NaN compares unequal to every mouse position, so the first render always applies hover.
     */
    private double lastMouseX = Double.NaN;
    private double lastMouseY = Double.NaN;

    TvDropdownPopup(TvDropdown<?> owner, Font font, TvRect anchor, TvRect bounds,
                    Component[] labels, Component @Nullable [] details, int selected, IntConsumer choose) {
        this.owner = owner;
        this.font = font;
        this.selected = selected;
        this.choose = choose;

        int count = labels.length;
        int[] nameWidths = new int[count];
        this.detailWidths = new int[count];
        int contentWidth = 0;
        for (int i = 0; i < count; i++) {
            nameWidths[i] = font.width(labels[i]);
            // When details is non-null it is indexed like labels, so it needs at least as many
            // entries.
            detailWidths[i] = details == null ? 0 : font.width(details[i]);
            contentWidth = Math.max(contentWidth,
                    nameWidths[i] + (details == null ? 0 : DETAIL_GAP + detailWidths[i]));
        }

        // Scrollbar width is reserved from MAX_ROWS alone, before the placement decides how many
        // rows actually fit.
        boolean scrolls = count > MAX_ROWS;
        this.place = TvDropdownPlace.of(anchor, bounds, count, ROW_H, MAX_ROWS,
                contentWidth + TEXT_X * 2 + (scrolls ? BAR_W : 0));

        // Placement can yield fewer than MAX_ROWS rows, so truncation is judged against the real
        // row count.
        boolean truncates = count > place.rows();
        int textW = place.w() - TEXT_X * 2 - (truncates ? BAR_W : 0);
        this.names = new GuiText.Fitted[count];
        this.details = details == null ? null : new GuiText.Fitted[count];
        for (int i = 0; i < count; i++) {
            // A detail gets at most half the text width, and the name takes the rest minus the
            // gap: textW 100 with a detail 70 wide gives detailW 50 and a name fitted to 42.
            int detailW = details == null ? 0 : Math.min(detailWidths[i], textW / 2);
            names[i] = GuiText.fit(font, labels[i], textW - (details == null ? 0 : detailW + DETAIL_GAP));
            if (details != null) {
                this.details[i] = GuiText.fit(font, details[i], detailW);
                // Store the fitted width so render can right-align the detail by what is actually
                // drawn.
                detailWidths[i] = font.width(this.details[i].shown());
            }
        }

        // A negative selected value starts the highlight on the first option.
        this.active = Math.max(0, selected);
        // This centres the selection, for example selected 20, 12 rows and 30 options gives wanted
        // 14, clamped to 18 so rows 18 to 29 show.
        this.top = clampTop(active - place.rows() / 2);
    }

    TvDropdown<?> owner() {
        return owner;
    }

    private int count() {
        return names.length;
    }

    private int clampTop(int wanted) {
        // With fewer options than rows the upper bound is negative, and the max keeps top at 0.
        return Math.max(0, Math.min(wanted, count() - place.rows()));
    }

    /**
     * This scrolls the minimum amount needed to bring index into view, and leaves top unchanged if
     * it is already visible.
     */
    private void reveal(int index) {
        if (index < top) {
            top = index;
        } else if (index >= top + place.rows()) {
            top = clampTop(index - place.rows() + 1);
        }
    }

    private int rowAt(double mouseX, double mouseY) {
        if (!contains(mouseX, mouseY)) {
            return -1;
        }
        // Rows start 2 pixels below the popup's top edge, so mouseY = y + 25 falls in row 2.
        int row = (int) Math.floor((mouseY - place.y() - 2.0D) / ROW_H);
        // The border strips and the empty space below the last option both yield -1.
        return row < 0 || row >= place.rows() || top + row >= count() ? -1 : top + row;
    }

    @Override
    public boolean contains(double mouseX, double mouseY) {
        return mouseX >= place.x() && mouseX < place.x() + place.w()
                && mouseY >= place.y() && mouseY < place.y() + place.h();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY) {
        // Hover only overrides active when the mouse has moved, so keyboard navigation is not
        // reset every frame by a resting cursor.
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            lastMouseX = mouseX;
            lastMouseY = mouseY;
            int hovered = rowAt(mouseX, mouseY);
            if (hovered >= 0) {
                active = hovered;
            }
        }

        int x = place.x();
        int y = place.y();
        int w = place.w();
        int h = place.h();
        boolean scrolls = count() > place.rows();

        g.pose().pushPose();
        // This lifts the popup in depth so it draws over other widgets.
        g.pose().translate(0.0F, 0.0F, 400.0F);

        // When the popup opens above its anchor, the bottom shadow is skipped and the right shadow
        // stops at the box edge.
        g.fill(x + w, y + 1, x + w + 1, y + h + (place.above() ? 0 : 1), SHADOW);
        if (!place.above()) {
            g.fill(x + 1, y + h, x + w, y + h + 1, SHADOW);
        }
        GuiPaint.box(g, x, y, w, h, GuiPaint.BUTTON, GuiPaint.BUTTON_HOVER_BORDER);

        // Row highlights stop short of the scrollbar column.
        int rowRight = x + w - 1 - (scrolls ? BAR_W - 1 : 0);
        for (int r = 0; r < place.rows() && top + r < count(); r++) {
            int i = top + r;
            int ry = y + 2 + r * ROW_H;
            if (i == active) {
                g.fill(x + 1, ry, rowRight, ry + ROW_H, GuiPaint.ROW_HOVER);
            }
            // The selected tint is drawn after the hover fill, so it overlays it, with an accent
            // bar at the left.
            if (i == selected) {
                g.fill(x + 1, ry, rowRight, ry + ROW_H, GuiPaint.alpha(GuiPaint.ACCENT, 56));
                g.fill(x + 1, ry, x + 1 + (BAR_W - 1), ry + ROW_H, GuiPaint.ACCENT);
            }

            GuiText.draw(g, font, names[i], x + TEXT_X, ry + 2, GuiPaint.FG);
            if (details != null) {
                GuiText.draw(g, font, details[i], rowRight - TEXT_X + 1 - detailWidths[i], ry + 2, GuiPaint.MUTED);
            }
        }

        if (scrolls) {
            int track = h - 4;
            // The thumb is proportional with a 6-pixel minimum, for example a track of 132, 12
            // rows and 30 options gives 52, and top 18 puts it 80 pixels down, at the bottom.
            int thumb = Math.max(6, track * place.rows() / count());
            int thumbY = y + 2 + (track - thumb) * top / (count() - place.rows());
            g.fill(x + w - (BAR_W - 1), thumbY, x + w - 1, thumbY + thumb, GuiPaint.MUTED);
        }

        g.pose().popPose();
    }

    @Override
    public void mouseClicked(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        if (button == 0 && row >= 0) {
            choose.accept(row);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // A wheel over the list scrolls the list; the page underneath stays still.
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        // Each wheel event moves exactly one row, whatever the delta's size.
        top = clampTop(top - (int) Math.signum(delta));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        int next = switch (keyCode) {
            case InputConstants.KEY_UP -> active - 1;
            case InputConstants.KEY_DOWN -> active + 1;
            case InputConstants.KEY_PAGEUP -> active - place.rows();
            case InputConstants.KEY_PAGEDOWN -> active + place.rows();
            case InputConstants.KEY_HOME -> 0;
            case InputConstants.KEY_END -> count() - 1;
            // MIN_VALUE marks confirm and MAX_VALUE marks an unhandled key, and neither can be a
            // real target near the option range.
            case InputConstants.KEY_RETURN, InputConstants.KEY_NUMPADENTER -> Integer.MIN_VALUE;
            default -> Integer.MAX_VALUE;
        };
        if (next == Integer.MAX_VALUE) {
            return false;
        }
        if (next == Integer.MIN_VALUE) {
            choose.accept(active);
            return true;
        }
        // Movement keys clamp to the list rather than wrapping, then scroll the target into view.
        active = Math.max(0, Math.min(count() - 1, next));
        reveal(active);
        return true;
    }

    /** Centre of an option row in absolute space, for placing a cursor on it. */
    int[] rowCenter(int index) {
        // This scrolls the row into view first, so the returned point always lies inside the
        // popup, which can change top.
        reveal(index);
        return new int[]{place.x() + place.w() / 2, place.y() + 2 + (index - top) * ROW_H + ROW_H / 2};
    }

    /** Index of the row whose full label is {@code text}, or {@code -1}. */
    int indexOf(String text) {
        for (int i = 0; i < names.length; i++) {
            // This compares the full label, not the fitted text, so truncation does not affect the
            // lookup.
            if (names[i].full().getString().equals(text)) {
                return i;
            }
        }
        return -1;
    }

    int selected() {
        return selected;
    }

    int active() {
        return active;
    }

    int size() {
        return count();
    }

    TvDropdownPlace place() {
        return place;
    }
}
