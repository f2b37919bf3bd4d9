/*
 * Drives a dropdown of completions under an EditBox on the rule tab of the filter screen. The
 * screen forwards typing, focus changes, clicks, keys, scroll, tooltips and rendering here. open()
 * asks the Source for matches to the box's current text, and pick() writes a chosen suggestion
 * back into the box. State shared across these calls is the suggesting flag, the list, the
 * selected index and the first visible row (top). Position and size are recomputed from the frame
 * and the box on every call, so hit-testing and drawing always use the same rectangle.
 */
package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

final class TextSuggest {

    /**
     * Returns matches for the box text. An empty result keeps the list closed, because open() sets
     * suggesting only when the list is non-empty.
     */
    interface Source {
        List<Suggestion> find(String query);
    }

    /**
     * insert replaces the whole box text. label is drawn on the left, and the optional note on the
     * right in the disabled colour; both also appear in the tooltip. reopen makes pick() query the
     * source again for the new text.
     */
    record Suggestion(String insert, String label, @Nullable String note, boolean reopen) {}

    private final FilterScreen screen;
    private final FilterFrame frame;
    private final Supplier<EditBox> boxSupplier;
    private final Source source;

    /**
     * Can stay true while shown() is false (other tab, hidden box), which is why the input
     * handlers test shown().
     */
    private boolean suggesting;
    private List<Suggestion> suggestions = List.of();
    /**
     * Absolute index into suggestions. top is the index of the first visible row.
     */
    private int selected;
    private int top;
    /** set while writing the box programmatically so setValue doesn't re-open the list */
    private boolean quiet;

    /**
     * The frame is captured once, but the box is fetched through the supplier on every use, so it
     * may be null or a different instance.
     */
    TextSuggest(FilterScreen screen, Supplier<EditBox> box, Source source) {
        this.screen = screen;
        this.frame = screen.frame();
        this.boxSupplier = box;
        this.source = source;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    private EditBox box() {
        return boxSupplier.get();
    }

    /** Typing recomputes the list; programmatic writes ignore typing. */
    void typed() {
        if (!quiet) {
            open();
        }
    }

    /**
     * A missing or hidden box only clears the flag and keeps the old list. Each open resets the
     * selection and scroll to the start.
     */
    private void open() {
        EditBox box = box();
        if (box == null || !box.visible) {
            suggesting = false;
            return;
        }
        this.suggestions = source.find(box.getValue());
        this.selected = 0;
        this.top = 0;
        this.suggesting = !suggestions.isEmpty();
    }

    void close() {
        suggesting = false;
    }

    boolean shown() {
        EditBox box = box();
        return suggesting && screen.tab() == FilterScreen.Tab.RULE && box != null && box.visible
                && !suggestions.isEmpty();
    }

    /**
     * quiet covers setValue so that the box's change callback reaching typed() does not reopen the
     * list; finally clears it even if setValue throws.
     */
    private void pick(Suggestion s) {
        quiet = true;
        try {
            box().setValue(s.insert());
        } finally {
            quiet = false;
        }
        suggesting = false;
        if (s.reopen()) {
            open();
        }
    }

    /**
     * Clamps selected to the list, then scrolls the window just enough to keep it visible. For
     * example, with a 5-row window, top 0 and selected moving to 5, top becomes 1.
     */
    private void move(int direction) {
        this.selected = Math.max(0, Math.min(suggestions.size() - 1, selected + direction));
        if (selected < top) {
            top = selected;
        } else if (selected >= top + FilterLayout.SUGGEST_ROWS) {
            top = selected - FilterLayout.SUGGEST_ROWS + 1;
        }
    }

    private int x() {
        return frame.left() + frame.ix();
    }

    private int visible() {
        return Math.min(FilterLayout.SUGGEST_ROWS, suggestions.size());
    }

    /**
     * Row height times visible rows, plus 2 border pixels, plus a strip for the "more" line when
     * the list is longer than the window.
     */
    private int height() {
        return visible() * FilterLayout.SUGGEST_ROW + 2
                + (suggestions.size() > FilterLayout.SUGGEST_ROWS ? FilterLayout.SUGGEST_MORE_H : 0);
    }

    private int y() {
        // drop below the box, but open upward when that would run off the screen
        int below = box().getY() - 2 + 12 - 1;
        // When the dropdown would pass two pixels above the screen bottom, it is placed so that it
        // ends one pixel above the box's top edge.
        return below + height() > screen.height - 2 ? box().getY() - 1 - height() : below;
    }

    private boolean over(double mx, double my) {
        return shown()
                && mx >= x() && mx < x() + FilterLayout.IW
                && my >= y() && my < y() + height();
    }

    /**
     * The row comes from the y offset past the one-pixel top border, so the pointer at
     * y()+1+SUGGEST_ROW maps to top+1. The border and the "more" strip give -1.
     */
    private int at(double mx, double my) {
        if (!over(mx, my)) {
            return -1;
        }
        int row = (int) Math.floor((my - y() - 1.0) / FilterLayout.SUGGEST_ROW);
        return row >= 0 && row < visible() ? top + row : -1;
    }

    /**
     * Leaving the box closes the list. Entering it moves the cursor to the end with the highlight
     * anchor at 0, selecting the whole text, and opens the list.
     */
    void focusChanged(@Nullable GuiEventListener before, @Nullable GuiEventListener listener) {
        if (before != null && before == box()) {
            close();
        }
        if (listener != null && listener == box()) {
            box().moveCursorToEnd(false);
            box().setHighlightPos(0);
            open();
        }
    }

    /** @return true when the click landed on the open list and was consumed there */
    boolean mouseClicked(double mx, double my, int button) {
        // A click anywhere on the list is consumed, even on the border or with another button, but
        // only a left click on a row picks. A click outside both the list and the box closes the
        // list and still returns false, so other widgets receive it.
        if (shown()) {
            if (over(mx, my)) {
                int index = at(mx, my);
                if (index >= 0 && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
                    pick(suggestions.get(index));
                }
                return true;
            }
            if (!box().isMouseOver(mx, my)) {
                close();
            }
        }
        return false;
    }

    /** Brings back a closed list when the focused box is clicked. */
    void reopenOnClick(double mx, double my) {
        // Only when closed, so clicking the box while the list is open keeps the current
        // selection.
        if (screen.getFocused() == box() && box().isMouseOver(mx, my) && !suggesting) {
            open();
        }
    }

    /** @return true when the key was taken by the open list */
    boolean keyPressed(EditBox focused, int keyCode, boolean enter) {
        // Keys meant for other boxes are left alone.
        if (focused != box()) {
            return false;
        }
        boolean arrow = keyCode == GLFW.GLFW_KEY_UP || keyCode == GLFW.GLFW_KEY_DOWN;
        // While the list is open, the arrows move, Enter or Tab picks, and Escape is consumed so
        // it only closes the list. Any other key returns false and goes to the box.
        if (shown()) {
            if (arrow) {
                move(keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1);
                return true;
            }
            if (enter || keyCode == GLFW.GLFW_KEY_TAB) {
                pick(suggestions.get(selected));
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                close();
                return true;
            }
            return false;
        }
        // With the list closed, an arrow key reopens it from the first entry.
        if (arrow) {
            open();
            return true;
        }
        return false;
    }

    boolean scroll(double mx, double my, int step) {
        if (over(mx, my)) {
            // Clamps top to size minus the window height; when the list fits in the window, max
            // gives 0.
            top = Math.max(0, Math.min(suggestions.size() - FilterLayout.SUGGEST_ROWS, top + step));
            return true;
        }
        return false;
    }

    /** @return true when the pointer sat on the list (tooltip gate) */
    boolean tooltip(int mx, int my) {
        // Returns true anywhere over the list, including the border, so callers can suppress their
        // own tooltips there.
        if (!over(mx, my)) {
            return false;
        }
        int index = at(mx, my);
        if (index >= 0) {
            Suggestion s = suggestions.get(index);
            List<FormattedCharSequence> lines = new ArrayList<>();
            lines.add(Component.literal(s.label()).getVisualOrderText());
            if (s.note() != null) {
                lines.add(Component.literal(s.note()).withColor(GuiPaint.DISABLED).getVisualOrderText());
            }
            screen.setTooltipForNextRenderPass(lines);
        }
        return true;
    }

    void render(GuiGraphics g, int mx, int my) {
        if (!shown()) {
            return;
        }
        int x = x();
        int y = y();
        int h = height();
        int w = FilterLayout.IW;
        int hover = at(mx, my);
        // Raise the list above the rest of the screen.
        g.pose().pushPose();
        g.pose().translate(0f, 0f, 400f);
        // drop shadow under the list
        g.fill(x + 1, y + h, x + w + 1, y + h + 2, GuiPaint.BEVEL_DARK);
        GuiPaint.box(g, x, y, w, h, GuiPaint.INSET, GuiPaint.ACCENT);
        Font font = font();
        // top+visible() never exceeds the list size, because move and scroll clamp top and open
        // resets it.
        for (int i = 0; i < visible(); i++) {
            int index = top + i;
            Suggestion s = suggestions.get(index);
            int ry = y + 1 + i * FilterLayout.SUGGEST_ROW;
            // The selected row gets an accent wash.
            if (index == selected) {
                g.fill(x + 1, ry, x + w - 1, ry + FilterLayout.SUGGEST_ROW,
                        GuiPaint.mix(GuiPaint.INSET, GuiPaint.ACCENT, 0.22f));
            } else if (index == hover) {
                g.fill(x + 1, ry, x + w - 1, ry + FilterLayout.SUGGEST_ROW, GuiPaint.ROW_HOVER);
            }
            int left = x + 4;
            int right = x + w - 4;
            boolean hasNote = s.note() != null;
            // The note may use at most half the inner width, with a 6-pixel gap before it. For
            // example, inner width 100 and a note 70 wide give noteW 50 and labelW 44.
            int noteW = hasNote ? Math.min(font.width(s.note()), (right - left) / 2) : 0;
            int labelW = (right - left) - noteW - (noteW > 0 ? 6 : 0);
            GuiText.draw(g, font, Component.literal(s.label()), left, ry + 2, labelW, GuiPaint.FG);
            if (noteW > 0) {
                GuiText.draw(g, font, Component.literal(s.note()), right - noteW, ry + 2, noteW, GuiPaint.DISABLED);
            }
        }
        // Counts the entries not shown in the window, not the entries scrolled past.
        int more = suggestions.size() - visible();
        if (more > 0) {
            GuiText.draw(g, font, FilterText.tr("rule.enchantment.more", more), x + 4,
                    y + 1 + visible() * FilterLayout.SUGGEST_ROW + 1, w - 4 * 2, GuiPaint.DISABLED);
        }
        g.pose().popPose();
    }
}
