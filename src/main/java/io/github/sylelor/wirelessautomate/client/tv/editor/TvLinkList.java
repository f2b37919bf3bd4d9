/*
 * Shows linked storages as a fixed-width, scrollable list of up to three rows, with the kind name
 * and distance on the first line of a row and the coordinates on the second. The constructor fits
 * every label once, so names, coordinates and distances stay as they were until the control is
 * built again. The selection is read through the supplier and cached in current, which is renewed
 * only by refresh. A click hands the row's position to the consumer without changing current, so
 * the highlight moves at the next refresh.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A short list of linked storages to choose from: name and distance on each
 * row, coordinates under them, the selected one marked. Three rows, then it
 * scrolls.
 */
final class TvLinkList extends TvControl {
    static final int ROW_H = 20;
    private static final int MAX_ROWS = 3;

    private final Font font;
    private final List<TvMenu.LinkChoice> links;
    private final Supplier<GlobalPos> selected;
    private final Consumer<GlobalPos> choose;
    private final GuiText.Fitted[] names;
    private final GuiText.Fitted[] places;
    private final GuiText.Fitted[] distances;
    private final int[] distanceWidths;
    private final int rows;
    private int scroll;
    private @Nullable GlobalPos current;

    TvLinkList(
        Font font,
        String id,
        int x,
        int y,
        List<TvMenu.LinkChoice> links,
        TvDataState state,
        Supplier<GlobalPos> selected,
        Consumer<GlobalPos> choose
    ) {
        // The height counts the visible rows, clamped to 1..3, so an empty list still keeps one
        // row of height; 2 more pixels cover the inset border. For example, 5 links give 3 * 20 +
        // 2 = 62.
        super(id, x, y, 120, Math.min(MAX_ROWS, Math.max(1, links.size())) * ROW_H + 2);
        this.font = font;
        this.links = links;
        this.selected = selected;
        this.choose = choose;
        // Unlike the height, rows can be 0 when there are no links; render then draws no rows and
        // maxScroll is 0.
        this.rows = Math.min(MAX_ROWS, links.size());

        this.names = new GuiText.Fitted[links.size()];
        this.places = new GuiText.Fitted[links.size()];
        this.distances = new GuiText.Fitted[links.size()];
        this.distanceWidths = new int[links.size()];
        for (int i = 0; i < names.length; i++) {
            TvMenu.LinkChoice link = links.get(i);
            // Coordinates get 112 pixels, the 120-pixel width less a 4-pixel margin on each side.
            places[i] = GuiText.fit(font, Component.literal(coords(link.pos())), 112);
            distances[i] = GuiText.fit(font, Component.literal(distance(link.pos())), 56);
            // The width is measured on the fitted text, so the name below gets exactly the space
            // the distance leaves.
            distanceWidths[i] = font.width(distances[i].shown());
            // The name gets what remains after the distance and 14 pixels of margin; a 20-pixel
            // distance leaves 120 - 20 - 14 = 86.
            names[i] = GuiText.fit(
                font,
                name(state.kindOf(link.pos())),
                120 - distanceWidths[i] - 14
            );
        }
        this.current = selected.get();
    }

    /** The display name of a storage kind, or the unknown-storage text. */
    static Component name(@Nullable StorageKind kind) {
        return kind == null
            ? TvPropsCtx.key("data.storage.unknown")
            : TvPropsCtx.key("data.storage.kind." + kind.getSerializedName());
    }

    private static String coords(GlobalPos pos) {
        BlockPos p = pos.pos();
        return p.getX() + " " + p.getY() + " " + p.getZ();
    }

    private static String distance(GlobalPos pos) {
        Minecraft minecraft = Minecraft.getInstance();
        // With no level or player there is nothing to measure from, so the distance shows empty.
        if (minecraft.level == null || minecraft.player == null) {
            return "";
        }
        // For a storage in another dimension, the dimension's path is shown in place of a
        // distance.
        if (!minecraft.level.dimension().equals(pos.dimension())) {
            return pos.dimension().location().getPath();
        }
        // The straight-line distance is rounded to whole blocks; a squared distance of 50 gives
        // 7.07, shown as "7 m".
        return (int) Math.round(Math.sqrt(minecraft.player.blockPosition().distSqr(pos.pos()))) + " m";
    }

    /**
     * The furthest first row; 5 links with 3 visible rows allow scroll values of 0, 1 and 2.
     */
    private int maxScroll() {
        return Math.max(0, links.size() - rows);
    }

    @Override
    void refresh() {
        this.current = selected.get();
    }

    @Override
    void render(GuiGraphics g, int mouseX, int mouseY) {
        GuiPaint.inset(g, ax, ay, w, h);
        int end = Math.min(links.size(), scroll + rows);
        for (int i = scroll; i < end; i++) {
            int rowY = ay + 1 + (i - scroll) * ROW_H;
            // The selected row's fill wins over the hover fill.
            if (links.get(i).pos().equals(current)) {
                g.fill(ax + 1, rowY, ax + w - 1, rowY + ROW_H, GuiPaint.ROW_SELECTED);
            } else if (mouseX >= ax && mouseX < ax + w && mouseY >= rowY && mouseY < rowY + ROW_H) {
                g.fill(ax + 1, rowY, ax + w - 1, rowY + ROW_H, GuiPaint.ROW_HOVER);
            }
            GuiText.draw(g, font, names[i], ax + 4, rowY + 2, GuiPaint.FG);
            GuiText.draw(g, font, distances[i], ax + w - 4 - distanceWidths[i], rowY + 2, GuiPaint.MUTED);
            GuiText.draw(g, font, places[i], ax + 4, rowY + 11, GuiPaint.MUTED);
        }
        if (maxScroll() > 0) {
            int track = h - 2;
            // The thumb is proportional to the visible share, with at least 6 pixels. With a
            // 60-pixel track and 5 links the thumb is 36, and scroll 0, 1, 2 places it at offsets
            // 0, 12, 24.
            int thumb = Math.max(6, track * rows / links.size());
            int thumbY = ay + 1 + (track - thumb) * scroll / maxScroll();
            g.fill(ax + w - 3, thumbY, ax + w - 1, thumbY + thumb, GuiPaint.BUTTON_BORDER);
        }
    }

    @Override
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!contains(mouseX, mouseY)) {
            return false;
        }
        // The offset below the top border is cast to int and then divided by the row height; with
        // ay 100 and mouseY 145 that is 44 / 20 = 2, i.e. the third visible row.
        int row = scroll + (int) (mouseY - ay - 1) / ROW_H;
        // A click on the bottom border or on empty space below the last link maps past the visible
        // rows and is ignored, but it is still consumed.
        if (row >= scroll && row < Math.min(links.size(), scroll + rows)) {
            choose.accept(links.get(row).pos());
        }
        return true;
    }

    @Override
    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Returns false when there is nothing to scroll, so the wheel event can go to another
        // control.
        if (!contains(mouseX, mouseY) || maxScroll() == 0) {
            return false;
        }
        // Each wheel event moves exactly one row whatever its size; a positive delta moves up the
        // list.
        scroll = Mth.clamp(scroll - (int) Math.signum(delta), 0, maxScroll());
        return true;
    }

    /** Center of the visible row for a position, or null when it is not shown. */
    int @Nullable [] centerOf(GlobalPos pos) {
        // Only the visible window is searched, so a linked position that has been scrolled out of
        // view gives null.
        for (int i = scroll; i < Math.min(links.size(), scroll + rows); i++) {
            if (links.get(i).pos().equals(pos)) {
                return new int[]{ax + w / 2, ay + 1 + (i - scroll) * ROW_H + ROW_H / 2};
            }
        }
        return null;
    }
}
