/*
 * Lays out library and screen images as thumbnail cells in four sections, then draws and hit-tests
 * them inside a scrolling viewport. rebuild flattens the sections into parallel arrays (items,
 * onScreen, cellX, cellY, tips) that hold content coordinates. refresh, render, centerOf and
 * onScreenOnly all call rebuild, but it returns early unless the library version or one of the
 * four list references changed. Drawing and hit testing turn content coordinates into screen ones
 * by adding the viewport origin plus one border pixel and subtracting scroll. A click on any cell
 * other than the one cached in current goes to the choose callback.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.render.TvArtThumbs;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Scrollable grid of pixel arts and pictures in the props panel - scrolls
 * when the content outgrows its fixed height. The cells are inset on each
 * side within the viewport. A click selects an image for the active image
 * layer; faint section labels split the stored library from the screen's
 * own images, so both are reachable.
 */
final class TvArtGrid extends TvControl {

    static final int CELL = 18;
    static final int COLUMNS = 6;
    static final int ROWS = 3;
    /**
     * Thumbnails are drawn one pixel inside the cell origin, which leaves a 1px margin within each
     * 18px cell.
     */
    private static final int THUMB = 16;
    private static final int HEAD_H = 11;
    /**
     * Three rows plus a 1px border at top and bottom: 3*18+2 = 56.
     */
    private static final int VIEW_H = ROWS * CELL + 2;
    static final int HEIGHT = VIEW_H;

    /**
     * Entry k matches group k from groups. The first group has no caption, so its key is blank and
     * heads[0] is never filled or drawn.
     */
    private static final String[] HEADS = {
            "", "image.arts.screen", "image.pictures", "image.pictures.screen"};

    private final Font font;
    private final TvEditorDoc doc;
    private final Supplier<UUID> selected;
    private final Consumer<TvImageSource> choose;
    private final int inset;

    private TvImageSource[] items = new TvImageSource[0];
    private boolean[] onScreen = new boolean[0];
    private int[] cellX = new int[0];
    private int[] cellY = new int[0];
    private Component[] tips = new Component[0];
    /**
     * Content y of each section's caption. It is -1 when the section is empty and always -1 for
     * the uncaptioned first section.
     */
    private final int[] headY = {-1, -1, -1, -1};
    private final GuiText.Fitted[] heads = new GuiText.Fitted[HEADS.length];
    private int contentH;

    /**
     * Snapshot of the inputs from the last rebuild. The starting value -1 forces the first
     * rebuild.
     */
    private int builtLibrary = -1;
    @Nullable private List<TvPixelArt> builtDraft;
    @Nullable private List<TvPixelArt> builtSaved;
    @Nullable private List<TvPicture> builtDraftPictures;
    @Nullable private List<TvPicture> builtSavedPictures;

    private final Component empty = TvPropsCtx.key("image.arts.empty");

    @Nullable private UUID current;
    private int scroll;

    TvArtGrid(net.minecraft.client.gui.Font font, String id, int x, int y,
            TvEditorDoc doc, Supplier<UUID> selected, Consumer<TvImageSource> choose) {
        super(id, x, y, 120, VIEW_H);
        this.font = font;
        this.doc = doc;
        this.selected = selected;
        this.choose = choose;
        // 120 wide minus 2 border pixels minus 6*18 = 108 leaves 10, so the inset is 5 on each
        // side.
        this.inset = (w - 2 - COLUMNS * CELL) / 2;
        for (int i = 1; i < HEADS.length; i++) {
            // Captions are fitted to the cell area minus a 4px margin: 120 - 10 - 4 = 106.
            heads[i] = GuiText.fit(font, TvPropsCtx.key(HEADS[i]), w - 2 * inset - 4);
        }
        refresh();
    }

    @Override
    void refresh() {
        this.current = selected.get();
        rebuild();
    }

    /** Rebuilds only when the library or the screen's image lists changed. */
    private void rebuild() {
        List<TvPixelArt> draft = doc.draft().images();
        List<TvPixelArt> saved = doc.model().saved().images();
        List<TvPicture> draftPictures = doc.draft().pictures();
        List<TvPicture> savedPictures = doc.model().saved().pictures();
        // The lists are compared by reference. A change counts only when the doc returns a
        // different list object, not when an existing one changes in place.
        if (builtLibrary == TvLibraryClient.version() && draft == builtDraft && saved == builtSaved
                && draftPictures == builtDraftPictures && savedPictures == builtSavedPictures) {
            return;
        }
        builtLibrary = TvLibraryClient.version();
        builtDraft = draft;
        builtSaved = saved;
        builtDraftPictures = draftPictures;
        builtSavedPictures = savedPictures;

        List<List<TvImageSource>> groups = groups(draft, saved, draftPictures, savedPictures);
        List<TvImageSource> all = new ArrayList<>();
        List<Component> tipList = new ArrayList<>();
        List<Boolean> screenList = new ArrayList<>();
        List<int[]> cells = new ArrayList<>();
        int y = 0;
        // Sections stack vertically. Each non-empty section after the first adds an 11px caption,
        // then ceil(size/6) rows of 18px. Example: with 7 library arts and 2 screen arts, the arts
        // fill y 0-36, the caption sits at 36, the screen arts start at 47, and contentH ends at
        // 65.
        for (int g = 0; g < groups.size(); g++) {
            List<TvImageSource> group = groups.get(g);
            headY[g] = -1;
            if (group.isEmpty()) {
                continue;
            }
            if (g > 0) {
                headY[g] = y;
                y += HEAD_H;
            }
            for (int k = 0; k < group.size(); k++) {
                TvImageSource item = group.get(k);
                all.add(item);
                // Groups 1 and 3 are the screen-only sections, and this flag is what onScreenOnly
                // reports.
                screenList.add(g == 1 || g == 3);
                cells.add(new int[]{inset + (k % COLUMNS) * CELL, y + (k / COLUMNS) * CELL});
                tipList.add(tip(item, g));
            }
            y += ((group.size() + COLUMNS - 1) / COLUMNS) * CELL;
        }
        this.items = all.toArray(new TvImageSource[0]);
        this.onScreen = new boolean[items.length];
        this.cellX = new int[items.length];
        this.cellY = new int[items.length];
        this.tips = tipList.toArray(new Component[0]);
        for (int i = 0; i < items.length; i++) {
            this.onScreen[i] = screenList.get(i);
            this.cellX[i] = cells.get(i)[0];
            this.cellY[i] = cells.get(i)[1];
        }
        this.contentH = y;
        // Re-clamped because the content may now be shorter than the old scroll offset allows.
        this.scroll = Mth.clamp(scroll, 0, maxScroll());
    }

    /**
     * Image sources split into the four browser sections: reusable arts,
     * screen-only arts (including draft-only arts), reusable pictures, and
     * screen-only pictures (including draft-only pictures).
     */
    private static List<List<TvImageSource>> groups(
            List<TvPixelArt> draft,
            List<TvPixelArt> saved,
            List<TvPicture> draftPictures,
            List<TvPicture> savedPictures) {

        List<TvImageSource> arts = new ArrayList<>();
        List<TvImageSource> screenArts = new ArrayList<>();
        List<TvImageSource> pictures = new ArrayList<>();
        List<TvImageSource> screenPictures = new ArrayList<>();
        // One set is shared across all four sections, and the library entries are recorded first.
        // A draft or saved image whose id is already in the library is therefore left out of the
        // screen sections, and an id found in both draft and saved is listed once.
        Set<UUID> seen = new HashSet<>();
        for (TvPixelArt art : TvLibraryClient.arts()) {
            seen.add(art.id());
            arts.add(TvImageSource.of(art));
        }
        for (List<TvPixelArt> list : List.of(draft, saved)) {
            for (TvPixelArt art : list) {
                if (seen.add(art.id())) {
                    screenArts.add(TvImageSource.of(art));
                }
            }
        }
        for (TvLibraryPicture entry : TvLibraryClient.pictures()) {
            seen.add(entry.picture().id());
            pictures.add(TvImageSource.of(entry.picture()));
        }
        for (List<TvPicture> list : List.of(draftPictures, savedPictures)) {
            for (TvPicture picture : list) {
                if (seen.add(picture.id())) {
                    screenPictures.add(TvImageSource.of(picture));
                }
            }
        }
        return List.of(arts, screenArts, pictures, screenPictures);
    }

    /**
     * Arts get name, width and height under a key that depends on whether they are screen-only.
     * Pictures get their long size, and the name is added only outside group 3.
     */
    private static Component tip(TvImageSource item, int group) {
        if (item.art() != null) {
            TvPixelArt art = item.art();
            return TvPropsCtx.key(group == 1 ? "image.arts.tip.screen" : "image.art.line",
                    art.name(), art.width(), art.height());
        }
        TvPicture picture = item.picture();
        Component size = TvEditorText.pictureSizeLong(picture);
        return group == 3 ? TvPropsCtx.key("image.pictures.tip.screen", size)
                : TvPropsCtx.key("image.picture.line", TvEditorText.pictureName(picture), size);
    }

    private int maxScroll() {
        // The scrollable range is content height minus the 54px inner viewport. With contentH 65
        // the maximum is 11.
        return Math.max(0, contentH - (h - 2));
    }

    /**
     * Excludes the 1px border, unlike contains.
     */
    private boolean inView(double mouseX, double mouseY) {
        return mouseX >= ax + 1 && mouseX < ax + w - 1
                && mouseY >= ay + 1 && mouseY < ay + h - 1;
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        rebuild();
        GuiPaint.inset(g, ax, ay, w, h);
        if (items.length == 0) {
            GuiText.wrapCentered(g, font, empty, ax + w / 2, ay + 8, w - 8, 4, GuiPaint.MUTED);
            return;
        }

        // top is the screen y of content row 0. The scissor clips captions and cells to the inner
        // viewport.
        int top = ay + 1 - scroll;
        g.enableScissor(ax + 1, ay + 1, ax + w - 1, ay + h - 1);
        for (int k = 1; k < HEADS.length; k++) {
            if (headY[k] >= 0) {
                head(g, heads[k], top + headY[k]);
            }
        }
        boolean hoverable = inView(mouseX, mouseY);
        TvArtThumbs.begin(g);
        for (int i = 0; i < items.length; i++) {
            int cy = top + cellY[i];
            // Skips cells lying wholly above or below the viewport. Partly visible cells are drawn
            // and clipped by the scissor.
            if (cy + CELL <= ay + 1 || cy >= ay + h - 1) {
                continue;
            }
            int cx = ax + 1 + cellX[i];
            // The selection highlight takes precedence over the hover highlight.
            if (items[i].id().equals(current)) {
                g.fill(cx, cy, cx + CELL, cy + CELL, GuiPaint.ROW_SELECTED);
                GuiPaint.outline(g, cx, cy, CELL, CELL, GuiPaint.ACCENT);
            } else if (hoverable && mouseX >= cx && mouseX < cx + CELL
                    && mouseY >= cy && mouseY < cy + CELL) {
                g.fill(cx, cy, cx + CELL, cy + CELL, GuiPaint.ROW_HOVER);
            }
            items[i].drawFitted(g, cx + 1, cy + 1, THUMB);
            if ((items[i].picture() != null && items[i].picture().animated())
                    || (items[i].art() != null && items[i].art().animated())) {
                // Flush the thumbnails before the play mark is drawn over them.
                TvArtThumbs.end(g);
                TvEditorPaint.playMark(g, cx + CELL - 5, cy + CELL - 6);
            }
        }
        // Final flush for thumbnails drawn since the last end inside the loop.
        TvArtThumbs.end(g);
        g.disableScissor();

        if (maxScroll() > 0) {
            int track = h - 2;
            // The thumb length is track*track/contentH, but at least 6px. With a 54px track and
            // contentH 108 it is 27. Its top moves linearly from the track top at scroll 0 to the
            // track bottom at maxScroll.
            int thumb = Math.max(6, track * track / contentH);
            int thumbY = ay + 1 + (track - thumb) * scroll / maxScroll();
            g.fill(ax + w - 2, thumbY, ax + w - 1, thumbY + thumb, GuiPaint.BUTTON_BORDER);
        }
    }

    /** A small caption with a rule reaching to the viewport's right padding. */
    private void head(GuiGraphics g, GuiText.Fitted label, int y) {
        GuiText.draw(g, font, label, ax + 1 + inset + 2, y + 2, GuiPaint.MUTED);
        // The rule starts 4px after the caption text and is drawn only when at least 8px remain
        // before the right inset.
        int lineX = ax + 1 + inset + 6 + label.width();
        if (ax + w - 1 - inset - lineX >= 8) {
            g.fill(lineX, y + 5, ax + w - 1 - inset, y + 6, GuiPaint.BUTTON_BORDER);
        }
    }

    private int indexAt(double mouseX, double mouseY) {
        if (!inView(mouseX, mouseY)) {
            return -1;
        }
        // Undoes the viewport offset and scroll to get content coordinates, then scans the cells
        // in order. Points on captions or gaps match no cell and give -1.
        int contentY = (int) mouseY - ay - 1 + scroll;
        for (int i = 0; i < items.length; i++) {
            int cx = ax + 1 + cellX[i];
            if (contentY >= cellY[i] && contentY < cellY[i] + CELL
                    && mouseX >= cx && mouseX < cx + CELL) {
                return i;
            }
        }
        return -1;
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks on the border or on empty space inside the control are still consumed, so they do
        // not fall through.
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        int index = indexAt(mouseX, mouseY);
        if (index >= 0 && !items[index].id().equals(current)) {
            choose.accept(items[index]);
        }
        return true;
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!contains(mouseX, mouseY) || maxScroll() == 0) {
            return false;
        }
        // Each wheel step moves one 18px row whatever the delta's size. A positive delta (wheel
        // up) lowers the offset toward the top.
        scroll = Mth.clamp(scroll - (int) Math.signum(delta) * CELL, 0, maxScroll());
        return true;
    }

    @Override
    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        int index = indexAt(mouseX, mouseY);
        // tips is parallel to items, so the hit index selects the matching tooltip.
        return index < 0 ? null : tips[index];
    }

    /** Viewport centre of an image's cell, scrolled into view, or null if absent. */
    int @Nullable [] centerOf(UUID id) {
        rebuild();
        for (int i = 0; i < items.length; i++) {
            if (items[i].id().equals(id)) {
                // Bring the cell into view first.
                int view = h - 2;
                // When the cell is even partly outside the view, it is scrolled to one caption
                // height below the top, leaving room for a caption above it. The clamp keeps the
                // offset within 0..maxScroll.
                if (cellY[i] < scroll || cellY[i] + CELL > scroll + view) {
                    scroll = Mth.clamp(cellY[i] - HEAD_H, 0, maxScroll());
                }
                return new int[]{ax + 1 + cellX[i] + CELL / 2, ay + 1 + cellY[i] - scroll + CELL / 2};
            }
        }
        return null;
    }

    /**
     * True only for items in the two screen-only sections. Ids not in the grid give false.
     */
    boolean onScreenOnly(UUID id) {
        rebuild();
        for (int i = 0; i < items.length; i++) {
            if (items[i].id().equals(id)) {
                return onScreen[i];
            }
        }
        return false;
    }
}
