/*
 * Filters the menu's recipe rows by a search string and draws them as a scrollable list with hover
 * and selection highlights, a scrollbar and a pending-changes line. The search box's responder
 * stores the text and resets the scroll offset. visibleRows rebuilds the filtered list only when
 * the snapshot object or the search text changes, and scroll clamping, hit testing, scroll-to-row
 * and render all read through it. createSearchBox must run before render, because render reads the
 * box's focus state.
 */
package io.github.sylelor.wirelessautomate.client.recipe;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorMenu;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** The left recipe list: search box, filtered recipe rows, pending count. Owns its search text and scroll offset. */
final class RecipeList {

    private final RecipeEditorMenu menu;
    /**
     * Index of the first drawn row within the filtered list, kept in 0..maxScroll() by every
     * method that changes it.
     */
    private int scroll;
    private String search = "";
    private EditBox searchBox;
    private List<RecipeEditorSnapshot.Row> visible = List.of();
    /**
     * The snapshot the cache was built from. It is compared by reference, so a new snapshot object
     * forces a rebuild even if its rows are equal.
     */
    private @Nullable RecipeEditorSnapshot visibleFor;
    private String visibleSearch = "";

    RecipeList(RecipeEditorMenu menu) {
        this.menu = menu;
    }

    EditBox searchBox() {
        return searchBox;
    }

    EditBox createSearchBox(int x, int y) {
        Font font = Minecraft.getInstance().font;
        searchBox = new EditBox(font, x + RecipeLayout.LIST_X + 4, y + RecipeLayout.SEARCH_Y + 3,
                126, 9, RecipeEditorScreen.tr("search"));
        searchBox.setBordered(false); // the GuiPaint box behind it is the frame
        searchBox.setMaxLength(64);
        searchBox.setTextShadow(false);
        // Copies the kept search text into the new box, so the filter survives when the box is
        // created again.
        searchBox.setValue(search);
        searchBox.setResponder(value -> {
            search = value;
            // Jumps back to the top because the filtered list changes, and an old offset could
            // point past its new end.
            scroll = 0;
        });
        return searchBox;
    }

    /** Recipes matching the search; cached per snapshot and search text. */
    List<RecipeEditorSnapshot.Row> visibleRows() {
        RecipeEditorSnapshot snap = menu.snapshot();
        // Cache hit: the same snapshot instance and the same search text give the same rows.
        if (snap == visibleFor && search.equals(visibleSearch)) return visible;
        // For example, a query of "  Iron " becomes "iron" and matches any row whose lowercased
        // display name or id path contains it. A blank query keeps every row.
        String q = search.trim().toLowerCase(Locale.ROOT);
        List<RecipeEditorSnapshot.Row> out = new ArrayList<>();
        for (RecipeEditorSnapshot.Row row : snap.rows()) {
            if (q.isEmpty() || RecipeItems.resultStack(row).getHoverName().getString().toLowerCase(Locale.ROOT).contains(q)
                    || row.id().getPath().contains(q)) out.add(row);
        }
        visible = out;
        visibleFor = snap;
        visibleSearch = search;
        return visible;
    }

    private int maxScroll() {
        // Number of rows hidden below a full viewport, never negative. For example, 12 matches
        // with a viewport of 5 rows allows offsets 0..7.
        return Math.max(0, visibleRows().size() - RecipeLayout.ROWS);
    }

    /** Keeps the scroll offset within the current filtered list. */
    void clampScroll() {
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    /** The row under the mouse, or -1 for any miss (outside the list, padding, or a viewport past the last row). */
    int rowAt(double mx, double my, int left, int top) {
        // The hit area is the list interior, 1 px in from the left and 2 px down from the top, and
        // exactly ROWS rows tall.
        int lx = left + RecipeLayout.LIST_X + 1;
        int ly = top + RecipeLayout.LIST_Y + 2;
        if (mx < lx || mx >= lx + RecipeLayout.LIST_W - 2 || my < ly
                || my >= ly + RecipeLayout.ROWS * RecipeLayout.ROW_H) return -1;
        // Example: a cursor 30 px below ly with a row height of 20 and scroll 3 gives 3 + 1 = 4.
        // Truncation is safe here because my >= ly.
        int index = scroll + (int) ((my - ly) / RecipeLayout.ROW_H);
        return index < visibleRows().size() ? index : -1;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollY, int left, int top) {
        if (mouseX < left + RecipeLayout.LIST_X || mouseX >= left + RecipeLayout.LIST_X + RecipeLayout.LIST_W
                || mouseY < top + RecipeLayout.LIST_Y || mouseY >= top + RecipeLayout.LIST_Y + RecipeLayout.LIST_H) {
            return false;
        }
        // Signum moves exactly one row per wheel event, whatever the delta size. Positive scrollY
        // moves toward the top, and the result is clamped to 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(scrollY)));
        return true;
    }

    /** Scrolls the recipe into view and returns its row center, or null when it is not in the filtered list. */
    int @Nullable [] rowCenter(ResourceLocation id, int left, int top) {
        List<RecipeEditorSnapshot.Row> rows = visibleRows();
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).id().equals(id)) continue;
            // The offset only changes when the row is outside the viewport. The row then becomes
            // the top row, unless the clamp near the end of the list leaves it lower down.
            if (i < scroll || i >= scroll + RecipeLayout.ROWS) {
                scroll = Math.max(0, Math.min(maxScroll(), i));
            }
            // Returns {x, y}: a fixed x inside the list, and the row's top plus 10 relative to the
            // current scroll.
            return new int[]{left + RecipeLayout.LIST_X + 67,
                    top + RecipeLayout.LIST_Y + 2 + (i - scroll) * RecipeLayout.ROW_H + 10};
        }
        return null;
    }

    void render(GuiGraphics g, int x, int y, int mouseX, int mouseY, @Nullable ResourceLocation selectedId) {
        Font font = Minecraft.getInstance().font;
        // The search frame's outline switches to the accent colour while the box has focus.
        GuiPaint.box(g, x + RecipeLayout.LIST_X, y + RecipeLayout.SEARCH_Y,
                RecipeLayout.LIST_W, 13,
                GuiPaint.BEVEL_LIGHT, searchBox.isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE);
        GuiPaint.inset(g, x + RecipeLayout.LIST_X, y + RecipeLayout.LIST_Y,
                RecipeLayout.LIST_W, RecipeLayout.LIST_H);

        List<RecipeEditorSnapshot.Row> rows = visibleRows();
        if (rows.isEmpty()) {
            GuiText.draw(g, font, RecipeEditorScreen.tr("none"),
                    x + RecipeLayout.LIST_X + 5, y + RecipeLayout.LIST_Y + 6, 124, GuiPaint.MUTED);
        }
        int hover = rowAt(mouseX, mouseY, x, y);
        // The scrollbar appears only when rows overflow the viewport. Rows then narrow by 4 px so
        // the thumb does not overlap them.
        boolean scrollbar = rows.size() > RecipeLayout.ROWS;
        int rowX = x + RecipeLayout.LIST_X + 1;
        int rowW = 132 - (scrollbar ? 4 : 0);
        // Draws at most ROWS rows, and stops early when the filtered list ends inside the
        // viewport.
        for (int i = 0; i < RecipeLayout.ROWS && scroll + i < rows.size(); i++) {
            RecipeEditorSnapshot.Row row = rows.get(scroll + i);
            int ry = y + RecipeLayout.LIST_Y + 2 + i * RecipeLayout.ROW_H;
            boolean selected = row.id().equals(selectedId);
            // Selection wins over hover for the fill colour. A selected row also gets the accent
            // bar below.
            if (selected || hover == scroll + i) {
                g.fill(rowX, ry, rowX + rowW, ry + RecipeLayout.ROW_H,
                        selected ? GuiPaint.ROW_SELECTED : GuiPaint.ROW_HOVER);
            }
            if (selected) g.fill(rowX, ry, rowX + 2, ry + RecipeLayout.ROW_H, GuiPaint.ACCENT);
            ItemStack stack = RecipeItems.resultStack(row);
            g.renderItem(stack, rowX + 3, ry + 2);
            int textX = rowX + 22;
            int textW = rowX + rowW - 10 - textX; // right edge before the state dot
            // Names that need more than one line wrap to two; the rest draw on a single centered line.
            Component name = stack.getHoverName();
            if (GuiText.lineCount(font, name, textW, 3) > 1) {
                GuiText.wrap(g, font, name, textX, ry + 1, textW, 2, GuiPaint.FG);
            } else {
                GuiText.draw(g, font, name, textX, ry + 6, textW, GuiPaint.FG);
            }
            GuiPaint.dot(g, rowX + rowW - 8, ry + 8, RecipePaint.stateColor(row.state()));
        }
        if (scrollbar) {
            int trackY = y + RecipeLayout.LIST_Y + 2;
            int trackH = RecipeLayout.ROWS * RecipeLayout.ROW_H;
            // The thumb is proportional to the visible share, with a minimum height of 8. For
            // example, a 100 px track with 5 of 20 rows visible gives a 25 px thumb.
            int thumbH = Math.max(8, trackH * RecipeLayout.ROWS / rows.size());
            // Math.max(1, …) keeps the division valid. At scroll == maxScroll the thumb's bottom
            // meets the track's bottom.
            int thumbY = trackY + (trackH - thumbH) * scroll / Math.max(1, maxScroll());
            g.fill(x + RecipeLayout.LIST_X + RecipeLayout.LIST_W - 4, thumbY,
                    x + RecipeLayout.LIST_X + RecipeLayout.LIST_W - 2, thumbY + thumbH, GuiPaint.BEVEL_DARK);
        }

        // Shows a singular or plural pending message when any change is waiting, otherwise the
        // applied message.
        int pending = menu.snapshot().pending();
        if (pending > 0) {
            Component text = pending == 1 ? RecipeEditorScreen.tr("pending.one")
                    : RecipeEditorScreen.tr("pending", pending);
            GuiText.draw(g, font, text, x + RecipeLayout.LIST_X, y + RecipeLayout.PENDING_Y, RecipeLayout.LIST_W, GuiPaint.WARN);
        } else {
            GuiText.draw(g, font, RecipeEditorScreen.tr("applied"),
                    x + RecipeLayout.LIST_X, y + RecipeLayout.PENDING_Y, RecipeLayout.LIST_W, GuiPaint.MUTED);
        }
    }
}
