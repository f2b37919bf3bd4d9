package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.packet.TabletMachinesPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The capability list's view selector: [ROUTERS][MACHINES][GRID], followed by the type-filter and
 * quick-filter chips. The three tapes show together whenever the snapshot has nodes or the machine
 * view is loaded.
 *
 * <p>Choosing ROUTERS or MACHINES requests that view from the server; every snapshot carries a
 * machine-view flag, and the request stays pending until a snapshot with the requested flag arrives.
 */
final class ViewBar {
    /**
     * The view selector and type/quick-filter chips; a ROUTERS/MACHINES request stays pending
     * until a snapshot carrying the requested flag arrives.
     */
    private final TabletList list;
    private final ListLayout layout;

    /** The requested view flag, until a snapshot with that same flag arrives. */
    private @Nullable Boolean pending;

    ViewBar(TabletList list, ListLayout layout) {
        this.list = list;
        this.layout = layout;
    }

    /** Whether the machine view is showing for clicks — the pending request wins over the loaded one. */
    boolean shown() {
        return pending != null ? pending : list.machineView();
    }

    /** Clears the pending request once a snapshot carries the requested view's flag. */
    void onSnapshot() {
        // A snapshot still carrying the old flag leaves the request pending, so the tapes don't
        // flip back while the reply is on its way.
        if (pending != null && pending == list.machineView()) pending = null;
    }

    /**
     * GRID wins over the routers/machines flag. Otherwise this follows shown(), so a pending
     * request is highlighted before the server answers.
     */
    int selected() {
        return list.gridView() ? 2 : shown() ? 1 : 0;
    }

    /** 0 = ROUTERS, 1 = MACHINES, 2 = GRID. */
    void choose(int view) {
        if (view == 2) {
            if (list.gridView()) return; // already here
            if (list.multi()) list.toggleMulti(); // leave multi-select before switching to the grid
            list.setGrid(true);
            list.scroll = 0;
            list.treeNav.clear();
            list.machineNav.clear();
            // The grid switches the loaded list back to the routers view.
            if (shown()) {
                // Set before the request so shown() reports routers at once; onSnapshot clears it
                // when a routers snapshot comes in.
                pending = false;
                list.actions.machines(TabletMachinesPayload.Action.ROUTERS, Optional.empty());
            }
            return;
        }
        boolean machines = view == 1;
        // Leaving the grid onto the view that is already loaded needs no server request.
        boolean wasGrid = list.gridView();
        list.setGrid(false);
        // Compared after leaving the grid and including any pending request, so choosing the view
        // already requested sends nothing twice.
        if (shown() == machines) {
            if (wasGrid) list.scroll = 0;
            return;
        }
        // A new request replaces any earlier pending one.
        pending = machines;
        list.scroll = 0;
        list.treeNav.clear();
        list.machineNav.clear();
        list.actions.machines(machines ? TabletMachinesPayload.Action.MACHINES : TabletMachinesPayload.Action.ROUTERS,
                Optional.empty());
    }

    /** Resets the scroll position. */
    void showRouters() {
        list.scroll = 0;
    }

    private static Component label(int view) {
        return TabletText.tr(view == 2 ? "view.grid" : view == 1 ? "view.machines" : "view.routers");
    }

    /** Shows whenever the bar would do something: a snapshot with nodes to pick from, or the machine
     *  view is up (so a user there can reach the routers tape). */
    private boolean selectorShown() {
        return list.snapshot().totalNodes() > 0 || list.machineView();
    }

    /**
     * Lays the bar out: the view tapes (when shown) on one row, then the quick/type-filter chips beside
     * them, or on a row of their own when they don't fit. Returns the y below all.
     */
    int arrange(Font font, int y) {
        int x = layout.x0;
        int rowBottom = y;
        if (selectorShown()) {
            int[] widths = new int[3];
            int total = 0;
            for (int i = 0; i < 3; i++) {
                // Each tape is its label plus 8 pixels of padding.
                widths[i] = font.width(label(i)) + 8;
                total += widths[i];
            }
            // Tapes too wide for the list → shave the widest one pixel at a time.
            while (total > layout.listW) {
                // Ties go to the lowest index. Example: widths 40, 50, 30 with listW 118 gives
                // total 120, and the 50 is shaved twice to 48.
                int widest = 0;
                for (int i = 1; i < 3; i++) if (widths[i] > widths[widest]) widest = i;
                widths[widest]--;
                total--;
            }
            for (int i = 0; i < 3; i++) {
                // The hot's last field is the view number later passed to choose(); all three
                // tapes are added together.
                layout.hots.add(new ListLayout.Hot(ListLayout.Kind.VIEW, x, y, widths[i], 11, i));
                x += widths[i];
            }
            // rowBottom moves only when tapes were laid out; arrangeQuick reads rowBottom > y as
            // "the tapes took this row".
            x += QUICK_GAP;
            rowBottom = y + 11;
        }
        return arrangeQuick(font, x, y, rowBottom);
    }

    /**
     * The type-filter chip and the quick-filter chips. Each quick filter shows when it has a count
     * or is active. Returns the y below all.
     */
    private int arrangeQuick(Font font, int x0, int y, int rowBottom) {
        List<Integer> kinds = new ArrayList<>();
        List<Component> texts = new ArrayList<>();
        List<Component> shorts = new ArrayList<>();
        TabletSnapshot s = list.snapshot();
        if (list.search.typeFilter.isPresent()) {
            // -1 marks the type-filter chip; it has no ordinal and becomes TYPE_CHIP below.
            kinds.add(-1);
            texts.add(TabletText.tr("list.type", ResourceStyle.name(list.search.typeFilter.get())));
            // The type chip's short text is its full text, so it is not shortened when the short
            // texts are used.
            shorts.add(TabletText.tr("list.type", ResourceStyle.name(list.search.typeFilter.get())));
        }
        for (TabletSnapshot.QuickFilter f : TabletSnapshot.QuickFilter.values()) {
            int n = s.quickCounts().count(f);
            // An active filter stays visible even with a zero count, so it can still be switched
            // off.
            if (n <= 0 && !list.search.quick.contains(f)) continue;
            String key = f.name().toLowerCase(Locale.ROOT);
            kinds.add(f.ordinal());
            texts.add(TabletText.tr("list.quick." + key, n));
            shorts.add(TabletText.tr("list.quick." + key + ".short", n));
        }
        layout.quickLabels.clear();
        if (kinds.isEmpty()) return rowBottom;
        int right = layout.x0 + layout.listW;
        // When the full texts don't fit beside the tapes, the chips start a row of their own.
        int x = x0;
        if (width(font, texts) > right - x0) {
            x = layout.x0;
            // Without tapes the chips keep row y; with tapes they drop below them with a 3-pixel
            // gap.
            if (rowBottom > y) y = rowBottom + 3;
        }
        List<Component> shown = quickTexts(font, kinds, texts, shorts, right - x);
        boolean tapesRight = y == layout.y0 + 14 + 3; // the row the tapes occupy, if any
        for (int i = 0; i < kinds.size(); i++) {
            boolean problem = kinds.get(i) == TabletSnapshot.QuickFilter.PROBLEM.ordinal();
            // Per-chip padding: 12 for the type chip, 0 plus 6 more for PROBLEM, 8 for the rest.
            int pad = kinds.get(i) < 0 ? 12 : problem ? 0 : 8;
            // Clipped to what is left of the row.
            int w = Math.min(font.width(shown.get(i)) + 4 + pad + (problem ? 6 : 0), right - x);
            // Stops all later chips too, so quickLabels and the hots stay in the same order.
            if (w <= pad + 6) break; // no room left for any text
            layout.quickLabels.add(shown.get(i));
            // On the tapes' row the problem chip is right-aligned.
            int hx = problem && tapesRight ? right - w : x;
            layout.hots.add(new ListLayout.Hot(kinds.get(i) < 0 ? ListLayout.Kind.TYPE_CHIP : ListLayout.Kind.QUICK,
                    hx, y, w, 11, kinds.get(i) < 0 ? 0 : kinds.get(i)));
            // A right-aligned problem chip leaves x alone, so the next chips continue from the
            // left.
            if (!problem || !tapesRight) x += w + 3;
        }
        return y + 11;
    }

    private static int width(Font font, List<Component> texts) {
        // One 3-pixel gap between chips and 12 pixels per chip. Example: texts 20 and 30 wide give
        // 3 + 32 + 42 = 77. Only called with at least one text.
        int total = 3 * (texts.size() - 1);
        for (Component t : texts) total += font.width(t) + 12;
        return total;
    }

    /**
     * Picks the chip texts that fit: the full texts, else the short ones, else just the counts (the
     * type-filter chip keeps its short text).
     */
    private List<Component> quickTexts(Font font, List<Integer> kinds, List<Component> texts,
                                       List<Component> shorts, int room) {
        if (width(font, texts) <= room) return texts;
        if (width(font, shorts) <= room) return shorts;
        List<Component> counts = new ArrayList<>();
        for (int i = 0; i < kinds.size(); i++) {
            counts.add(kinds.get(i) < 0 ? shorts.get(i)
                    : Component.literal(Integer.toString(
                    list.snapshot().quickCounts().count(TabletSnapshot.QuickFilter.values()[kinds.get(i)]))));
        }
        return counts;
    }

    void render(GuiGraphics g, Font font, int mx, int my) {
        int on = selected();
        for (int i = 0; i < 3; i++) {
            ListLayout.Hot hot = layout.hot(ListLayout.Kind.VIEW, i);
            // The three VIEW hots are added together, so a missing one means the tapes weren't
            // laid out.
            if (hot == null) return;
            boolean hovered = hot.contains(mx, my);
            GuiPaint.box(g, hot.x(), hot.y(), hot.w(), hot.h(),
                    on == i ? GuiPaint.FG : GuiPaint.BUTTON,
                    on == i ? GuiPaint.FG : hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            int ink = on == i ? GuiPaint.BUTTON : hovered ? GuiPaint.FG : GuiPaint.MUTED;
            // Centered when the label fits, otherwise drawn clipped to the tape.
            if (font.width(label(i)) + 4 <= hot.w()) {
                GuiPaint.textCentered(g, font, label(i), hot.x() + hot.w() / 2 + 1, hot.y() + 2, ink);
            } else {
                GuiText.draw(g, font, label(i), hot.x() + 2, hot.y() + 2, hot.w() - 4, ink);
            }
        }
    }

    private static final int QUICK_GAP = 6; // gap between the tapes and the quick-filter chips
}
