/*
 * Lays out and draws the editor's command bar. Undo and redo sit as two icon buttons at the left
 * edge, save sits as a text button at the right edge, and the five tools are packed leftward from
 * save. layout must run before render, clicked, contains, tooltip or center, because those read
 * the rects, labels and font it fills. Each button's enabled state is read from the document at
 * the moment of each render and click, so a greyed button never reports a click.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Command bar: undo/redo, grouping, save component, duplicate, remove, save. */
final class TvEditorBar
{
    /**
     * The declaration order matters: ordinals index KEYS, ICONS and the per-action arrays, and the
     * first two constants are addressed by raw index 0 and 1 as the history pair.
     */
    enum Action { UNDO, REDO, GROUP, UNGROUP, SAVE_COMPONENT, DUPLICATE, REMOVE, SAVE }

    /**
     * Left-to-right order of the tool buttons; layout places them from the right, starting with
     * the last.
     */
    private static final List<Action> TOOLS = List.of(
            Action.GROUP, Action.UNGROUP, Action.SAVE_COMPONENT, Action.DUPLICATE, Action.REMOVE);

    /**
     * Parallel to Action ordinals. ICONS stops before SAVE because save is always drawn as a text
     * button.
     */
    private static final String[] KEYS = {"undo", "redo", "group_selection", "ungroup", "save_component", "duplicate", "remove", "save"};
    private static final TvIcons.Icon[] ICONS = {
            TvIcons.Icon.UNDO, TvIcons.Icon.REDO, TvIcons.Icon.GROUP, TvIcons.Icon.UNGROUP,
            TvIcons.Icon.SAVE_COMPONENT, TvIcons.Icon.DUPLICATE, TvIcons.Icon.REMOVE};

    private static final int RESERVED = 34; // room for the undo/redo icon pair
    private static final int HISTORY_W = 16;
    private static final int GAP = 2;
    private static final int SYMBOL_W = 16;

    private final TvEditorDoc doc;
    private final TvRect[] rects = new TvRect[Action.values().length];
    private final TvEditorPaint.Label[] labels = new TvEditorPaint.Label[Action.values().length];
    private final Component[] names = new Component[Action.values().length];
    private Font font;
    private boolean symbols;

    TvEditorBar(TvEditorDoc doc) {
        this.doc = doc;
    }

    /** Switches the tools to symbols when their labels don't fit the bar. */
    void layout(Font font, TvRect bar) {
        this.font = font;
        for (Action action : Action.values()) names[action.ordinal()] = TvEditorText.key(KEYS[action.ordinal()]);
        // Save gets its text width plus 12 of padding, and each tool gets its text width plus 10
        // plus a GAP. For example, on a 200-wide bar with textW 150 and saveW 30, 150 + 30 + 34 =
        // 214 exceeds 200, so the tools switch to symbols.
        int saveW = font.width(names[Action.SAVE.ordinal()]) + 12;
        int textW = 0;
        for (Action tool : TOOLS) textW += font.width(names[tool.ordinal()]) + 10 + GAP;
        symbols = textW + saveW + RESERVED > bar.w();
        for (int k = 0; k < 2; k++) {
            Action history = Action.values()[k];
            // k = 0 lands at bar.x and k = 1 at bar.x + 18, together filling the RESERVED width.
            rects[history.ordinal()] = new TvRect(bar.x() + k * (HISTORY_W + GAP), bar.y(), HISTORY_W, bar.h());
        }
        int right = bar.right();
        rects[Action.SAVE.ordinal()] = new TvRect(right - saveW, bar.y(), saveW, bar.h());
        labels[Action.SAVE.ordinal()] = TvEditorPaint.label(font, names[Action.SAVE.ordinal()], saveW - 4);
        // A double gap separates save from the nearest tool.
        right -= saveW + GAP * 2;
        // Walks right to left so the last tool sits against save; in symbol mode each tool takes
        // 16 plus a 2 gap, 90 for all five.
        for (int k = TOOLS.size() - 1; k >= 0; k--) {
            Action tool = TOOLS.get(k);
            int w = symbols ? SYMBOL_W : font.width(names[tool.ordinal()]) + 10;
            rects[tool.ordinal()] = new TvRect(right - w, bar.y(), w, bar.h());
            // Labels are built even in symbol mode, where render ignores them.
            labels[tool.ordinal()] = TvEditorPaint.label(font, names[tool.ordinal()], w - 4);
            right -= w + GAP;
        }
    }

    private boolean enabled(Action action) {
        return switch (action) {
            case UNDO -> doc.model().history().canUndo();
            case REDO -> doc.model().history().canRedo();
            case GROUP -> doc.canGroup();
            case UNGROUP -> doc.canUngroup();
            case SAVE_COMPONENT, DUPLICATE, REMOVE -> doc.hasSelection();
            case SAVE -> doc.model().dirty();
        };
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        for (int k = 0; k < 2; k++) {
            Action history = Action.values()[k];
            TvRect r = rects[history.ordinal()];
            TvEditorPaint.iconButton(g, r, ICONS[history.ordinal()], r.contains(mouseX, mouseY), enabled(history));
        }
        for (int k = 0; k < TOOLS.size(); k++) {
            Action action = TOOLS.get(k);
            TvRect r = rects[action.ordinal()];
            if (symbols) {
                TvEditorPaint.iconButton(g, r, ICONS[action.ordinal()], r.contains(mouseX, mouseY), enabled(action));
            } else {
                TvEditorPaint.button(g, font, r, labels[action.ordinal()], r.contains(mouseX, mouseY), enabled(action));
            }
        }
        TvRect save = rects[Action.SAVE.ordinal()];
        TvEditorPaint.primary(g, font, save, labels[Action.SAVE.ordinal()], save.contains(mouseX, mouseY), enabled(Action.SAVE), GuiPaint.ACCENT);
    }

    @Nullable
    Action clicked(double mouseX, double mouseY) {
        for (Action action : Action.values()) {
            // The first rect under the point decides; a disabled button yields null at once
            // instead of letting another rect match.
            if (rects[action.ordinal()].contains(mouseX, mouseY)) return enabled(action) ? action : null;
        }
        return null;
    }

    boolean contains(double mouseX, double mouseY) {
        // Disabled buttons count too, so a press on a greyed button still lands on the bar.
        for (TvRect r : rects) if (r.contains(mouseX, mouseY)) return true;
        return false;
    }

    /** Name of the hovered icon-only button, or null. */
    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        for (int k = 0; k < 2; k++) {
            // Indices 0 and 1 are the UNDO and REDO ordinals, which always show icons and so
            // always get a tooltip.
            if (rects[k].contains(mouseX, mouseY)) return names[k];
        }
        // Text-labelled tools already show their name, so they get no tooltip.
        if (!symbols) return null;
        for (int k = 0; k < TOOLS.size(); k++) {
            Action tool = TOOLS.get(k);
            if (rects[tool.ordinal()].contains(mouseX, mouseY)) return names[tool.ordinal()];
        }
        return null;
    }

    int[] center(Action action) {
        return rects[action.ordinal()].center();
    }
}
