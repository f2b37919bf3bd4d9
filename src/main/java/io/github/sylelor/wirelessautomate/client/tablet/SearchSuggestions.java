/*
 * Keeps and draws the suggestion dropdown for a tablet search field. update recomputes the
 * suggestions from the text and candidate lists, reopen and close control visibility, and place
 * sets the box position. The suggestions are laid out as lines, with a title line inserted
 * wherever the group changes, and height, hit testing and rendering all walk that same layout. The
 * highlight moved by move, or a click, chooses the row that pick passes to the Picker according to
 * its group.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

final class SearchSuggestions {
    /**
     * Pixel heights of a suggestion row, a group title line and the footer.
     */
    private static final int ROW = 12;
    private static final int TITLE = 10;
    private static final int FOOT = 11;

    interface Picker {
        void machine(ResourceLocation id);

        void network(UUID id);

        void name(String value);
    }

    /**
     * A title line has a non-null title and index -1; a row line has a null title and an index
     * into list.
     */
    private record Line(@Nullable TabletSearch.Group title, int index) {
    }

    private List<TabletSearch.Suggestion<?>> list = List.of();
    private String text = "";
    private boolean open;
    /**
     * -1 means no row is highlighted.
     */
    private int highlight = -1;
    private int x;
    private int y;
    private int w;

    /**
     * Leaves open unchanged; the highlight is cleared only when it falls outside the new list, so
     * otherwise it stays on the same index.
     */
    void update(
            String text,
            List<TabletSearch.Candidate<ResourceLocation>> machines,
            List<TabletSearch.Candidate<UUID>> networks,
            List<TabletSearch.Candidate<String>> names
    ) {
        this.text = text;
        list = TabletSearch.suggest(text, machines, networks, names);
        if (highlight >= list.size()) {
            highlight = -1;
        }
    }

    void reopen() {
        open = !list.isEmpty();
        highlight = -1;
    }

    void close() {
        open = false;
        highlight = -1;
    }

    boolean shown() {
        return open && !list.isEmpty();
    }

    void place(int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
    }

    /**
     * Groups are compared by reference, and a title is added at each change. Example: MACHINES,
     * MACHINES, NETWORKS gives title, row 0, row 1, title, row 2.
     */
    private List<Line> lines() {
        List<Line> lines = new ArrayList<>();
        TabletSearch.Group last = null;
        for (int i = 0; i < list.size(); i++) {
            TabletSearch.Group group = list.get(i).group();
            if (group != last) {
                lines.add(new Line(group, -1));
                last = group;
            }
            lines.add(new Line(null, i));
        }
        return lines;
    }

    private int height() {
        int h = 0;
        for (Line line : lines()) {
            h += line.title() != null ? TITLE : ROW;
        }
        // Example: two titles and three rows give 2*10 + 3*12 = 56, then the footer and 2 border
        // pixels make 69.
        return h + FOOT + 2;
    }

    boolean contains(double mx, double my) {
        return shown() && mx >= x && mx < x + w && my >= y && my < y + height();
    }

    private int rowY(int index) {
        // Starts one pixel below y, matching render; returns -1 when index has no row.
        int sy = y + 1;
        for (Line line : lines()) {
            if (line.title() != null) {
                sy += TITLE;
                continue;
            }
            if (line.index() == index) {
                return sy;
            }
            sy += ROW;
        }
        return -1;
    }

    /**
     * Title lines and the footer match no row, so points over them return -1.
     */
    private int indexAt(double mx, double my) {
        if (!contains(mx, my)) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            int top = rowY(i);
            if (my >= top && my < top + ROW) {
                return i;
            }
        }
        return -1;
    }

    void move(int direction) {
        // Clamped to -1 through size-1; moving up from row 0 clears the highlight, and on an empty
        // list it stays -1.
        highlight = Math.max(-1, Math.min(list.size() - 1, highlight + direction));
    }

    boolean hasHighlight() {
        return shown() && highlight >= 0;
    }

    void pickHighlighted(Picker picker) {
        if (hasHighlight()) {
            pick(highlight, picker);
        }
    }

    void click(double mx, double my, Picker picker) {
        int index = indexAt(mx, my);
        if (index >= 0) {
            pick(index, picker);
        }
    }

    /**
     * close runs before the picker is called. The id is cast according to the group; NAMES passes
     * the label instead of the id.
     */
    private void pick(int index, Picker picker) {
        TabletSearch.Suggestion<?> suggestion = list.get(index);
        close();
        switch (suggestion.group()) {
            case MACHINES -> picker.machine((ResourceLocation) suggestion.id());
            case NETWORKS -> picker.network((UUID) suggestion.id());
            case NAMES -> picker.name(suggestion.label());
            default -> {
            }
        }
    }

    /**
     * Screen center of the first row whose id equals id, or null when hidden or not found.
     */
    int @Nullable [] center(Object id) {
        if (!shown()) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().equals(id)) {
                return new int[]{x + w / 2, rowY(i) + ROW / 2};
            }
        }
        return null;
    }

    void render(
            GuiGraphics g,
            Font font,
            int mouseX,
            int mouseY,
            Function<TabletSearch.Suggestion<?>, Component> right
    ) {
        if (!shown()) {
            return;
        }
        int hovered = indexAt(mouseX, mouseY);
        g.pose().pushPose();
        // Draws at a z offset of 400 so the dropdown appears above content drawn earlier; popPose
        // restores the transform.
        g.pose().translate(0.0F, 0.0F, 400.0F);
        GuiPaint.box(g, x, y, w, height(), GuiPaint.PANEL, GuiPaint.BUTTON_BORDER);
        int sy = y + 1;
        for (Line line : lines()) {
            if (line.title() != null) {
                GuiText.draw(g, font, TabletText.tr("list.suggest." + line.title().name().toLowerCase(Locale.ROOT)),
                        x + 5, sy + 1, w - 10, GuiPaint.MUTED);
                sy += TITLE;
                continue;
            }
            TabletSearch.Suggestion<?> s = list.get(line.index());
            if (line.index() == highlight || line.index() == hovered) {
                g.fill(x + 1, sy, x + w - 1, sy + ROW, GuiPaint.ROW_SELECTED);
                g.fill(x + 1, sy, x + 3, sy + ROW, GuiPaint.ACCENT);
            }
            Component side = right.apply(s);
            // The right-hand text is capped at a third of the width, and the label gets what
            // remains after margins.
            int sideW = Math.min(font.width(side), w / 3);
            GuiText.draw(g, font, side, x + w - 5 - sideW, sy + 2, sideW, GuiPaint.MUTED);
            GuiText.draw(g, font, highlighted(s), x + 8, sy + 2, w - 18 - sideW, GuiPaint.FG);
            sy += ROW;
        }
        g.fill(x + 3, sy, x + w - 3, sy + 1, GuiPaint.LINE);
        GuiText.draw(g, font, TabletText.tr("list.suggest.footer", text.strip()), x + 5, sy + 2, w - 10,
                GuiPaint.DISABLED);
        g.pose().popPose();
    }

    /**
     * Splits the label at start and end and underlines the matched span in the accent color;
     * substring throws unless 0 ≤ start ≤ end ≤ length.
     */
    private static Component highlighted(TabletSearch.Suggestion<?> s) {
        String label = s.label();
        return Component.literal(label.substring(0, s.start()))
                .append(Component.literal(label.substring(s.start(), s.end()))
                        .withStyle(Style.EMPTY.withColor(GuiPaint.ACCENT).withUnderlined(true)))
                .append(Component.literal(label.substring(s.end())));
    }
}
