package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.render.TvArtThumbs;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The editor's middle column: the personal library of art, listed with its
 * dimensions and driven from the buttons below it. A single click on a row
 * selects it and arms a drag, a double click opens it in the pixel editor, and
 * remove prompts on a second press rather than asking behind a modal. Pixel
 * editing is not done here; the buttons open the sub-editor and the panel only
 * manages what is in the library.
 */
final class TvArtsPanel {

    /** The buttons, laid out in this order into two columns. */
    enum Button { NEW, EDIT, DUPLICATE, REMOVE, EXPORT, IMPORT, TEXT }

    private static final int ROW_H = 18;
    private static final int THUMB = 16;
    private static final int BUTTON_H = 14;
    private static final int BUTTON_ROWS = 4;
    private static final int HEAD_H = 12;
    private static final long DOUBLE_CLICK_MS = 400L;

    private final TvEditorActions actions;
    private final TvPixelEditor pixel;
    private final TvArtDrag drag;

    /**
     * A library row with everything pre-shaped: the elided name and the size
     * text are made once per library change instead of every frame.
     */
    private record Row(TvPixelArt art, GuiText.Fitted name, Component size) {}

    private TvRect box = TvRect.NONE;
    private TvRect list = TvRect.NONE;
    private final TvRect[] buttons = new TvRect[Button.values().length];
    private final TvEditorPaint.Label[] labels = new TvEditorPaint.Label[Button.values().length];

    private final Component empty = TvEditorText.key("arts.empty");
    private final Component exportTip = TvEditorText.key("arts.export.tip");
    private final Component importTip = TvEditorText.key("arts.import.tip");
    private final Component textTip = TvEditorText.key("arts.text.tip");

    /** When the last press on a row landed, for telling a double click. */
    private long lastClickAt;

    private Font font;
    /** The library version the rows were built for; only rebuild on change. */
    private int builtLibrary = -1;
    private GuiText.Fitted title;
    private List<Row> rows = List.of();
    private Component count = Component.empty();
    private int countWidth;
    private int scroll;
    /**
     * Guards remove behind a second press: the first press only arms it, and
     * the art is removed once the click is confirmed.
     */
    private final ArmedClick removeClick = new ArmedClick();
    private TvEditorPaint.Label removeConfirm;

    @Nullable
    private UUID chosen;

    /**
     * @param pixel opens the editor once a click is read as a double, so the
     *              press path stays shared with the drags out
     */
    TvArtsPanel(TvEditorActions actions, TvPixelEditor pixel, TvArtDrag drag) {
        this.actions = actions;
        this.pixel = pixel;
        this.drag = drag;
    }

    /**
     * Size the two columns; the button strip takes the bottom four rows and the
     * list fills whatever stands above it.
     */
    void layout(Font font, TvRect box) {
        this.font = font;
        this.box = box;
        // Two columns split the width with a 2px gap between them: a width of 100 gives halves of
        // 49, one at the left edge and one ending at the right edge.
        int half = (box.w() - 2) / 2;
        int bottom = box.bottom();
        // Four rows of 14 with a 2px gap between them, and no gap after the last: a bottom of 200
        // puts the rows at 138, 154, 170 and 186, and the last one ends at 200.
        int buttonsTop = bottom - (BUTTON_H + 2) * BUTTON_ROWS + 2;
        for (Button b : Button.values()) {
            int row = b.ordinal() / 2;
            // TEXT is the seventh button, so it is alone on the fourth row and takes the full
            // width.
            int w = b == Button.TEXT ? box.w() : half;
            int x = (b.ordinal() % 2 == 0) ? box.x() : box.right() - half;
            buttons[b.ordinal()] = new TvRect(x, buttonsTop + row * (BUTTON_H + 2), w, BUTTON_H);
            labels[b.ordinal()] = TvEditorPaint.label(font,
                    TvEditorText.key("arts." + b.name().toLowerCase(Locale.ROOT)), w - 4);
        }
        // The confirm face replaces REMOVE in its half column, so it is fitted to the half width.
        removeConfirm = TvEditorPaint.label(font, TvEditorText.key("arts.remove.confirm"), half - 4);
        // The list stops 3px above the buttons and is held at a height of zero when the box is too
        // short for both.
        list = new TvRect(box.x(), box.y() + HEAD_H, box.w(), Math.max(0, buttonsTop - 3 - (box.y() + HEAD_H)));
        // Names were fitted to the old width, so the next rebuild must run even if the library is
        // unchanged.
        builtLibrary = -1;
    }

    /**
     * The rows are rebuilt only when the library has actually changed, since
     * measuring and eliding a name every frame is not free.
     */
    private void rebuild() {
        if (builtLibrary == TvLibraryClient.version()) {
            return;
        }
        builtLibrary = TvLibraryClient.version();
        List<TvPixelArt> all = TvLibraryClient.arts();
        List<Row> shaped = new ArrayList<>(all.size());
        // This is the room left beside the thumbnail for the name and size text.
        int room = list.w() - THUMB - 14;
        for (TvPixelArt art : all) {
            Component size = TvEditorText.key("arts.size", art.width(), art.height());
            if (art.animated()) {
                size = TvEditorText.key("arts.size.frames", art.width(), art.height(), art.frames());
                // Only animated entries carry a frame count, so only they can need the short form.
                if (font.width(size) > room) {
                    size = TvEditorText.key("arts.size.frames.short", art.width(), art.height(), art.frames());
                }
            }
            shaped.add(new Row(art, GuiText.fit(font, Component.literal(art.name()), room), size));
        }
        rows = shaped;
        count = TvEditorText.key("arts.count", all.size(), actions.maxArts());
        countWidth = font.width(count);
        title = GuiText.fit(font, TvEditorText.key("arts.title"), box.w() - countWidth - 6);
        // A shorter library can leave the old scroll past the end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        // The selection is dropped once its art has left the library, so no button acts on a
        // removed entry.
        if (chosen != null && all.stream().noneMatch(a -> a.id().equals(chosen))) {
            chosen = null;
        }
    }

    private int maxScroll() {
        // The 4 is the 2px padding above and below: 10 rows of 18 in a list 100 high give a
        // maximum of 180 - 96 = 84.
        return Math.max(0, rows.size() * ROW_H - (list.h() - 4));
    }

    @Nullable
    TvPixelArt chosenArt() {
        // Before the first layout there is no font to measure with, so the rows from the last
        // build are searched as they are.
        if (box != TvRect.NONE) {
            rebuild();
        }
        for (var row : rows) {
            if (row.art.id().equals(chosen)) {
                return row.art;
            }
        }
        return null;
    }

    private boolean enabled(Button b) {
        return switch (b) {
            case NEW -> rows.size() < actions.maxArts();
            case EDIT, REMOVE, EXPORT, TEXT -> chosenArt() != null;
            case DUPLICATE -> chosenArt() != null && rows.size() < actions.maxArts();
            case IMPORT -> true;
        };
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        rebuild();
        GuiText.draw(g, font, title, box.x() + 1, box.y() + 1, GuiPaint.MUTED);
        GuiPaint.text(g, font, count, box.right() - countWidth - 1, box.y() + 1, GuiPaint.MUTED);

        GuiPaint.inset(g, list.x(), list.y(), list.w(), list.h());
        int top = list.y() + 2;
        int bottom = list.bottom() - 2;
        g.enableScissor(list.x() + 1, top, list.right() - 1, bottom);
        // When the list scrolls, 3px are kept free on the right of each row.
        int w = list.w() - 2 - (maxScroll() > 0 ? 3 : 0);
        TvArtThumbs.begin(g);
        for (int i = 0; i < rows.size(); i++) {
            int y = top + i * ROW_H - scroll;
            // Rows that lie wholly outside the clipped view are skipped.
            if (y + ROW_H <= top || y >= bottom) {
                continue;
            }
            Row row = rows.get(i);
            int x = list.x() + 1;
            boolean selected = row.art.id().equals(chosen);
            if (selected) {
                g.fill(x, y, x + w, y + ROW_H, GuiPaint.alpha(GuiPaint.ACCENT, 64));
                g.fill(x, y, x + 2, y + ROW_H, GuiPaint.ACCENT);
            } else if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_H && mouseY >= top && mouseY < bottom) {
                g.fill(x, y, x + w, y + ROW_H, GuiPaint.alpha(GuiPaint.ACCENT, 32));
            }
            thumb(g, row.art, x + 4, y + 1);
            GuiText.draw(g, font, row.name, x + THUMB + 8, y + 1, GuiPaint.FG);
            GuiPaint.text(g, font, row.size, x + THUMB + 8, y + 10, GuiPaint.MUTED);
        }
        TvArtThumbs.end(g);
        g.disableScissor();

        if (rows.isEmpty()) {
            GuiText.wrapCentered(g, font, empty, list.centerX(), list.y() + 8, list.w() - 8, 4, GuiPaint.MUTED);
        }

        for (Button b : Button.values()) {
            TvRect r = buttons[b.ordinal()];
            // The confirm face shows only while the button is still enabled, so losing the
            // selection brings back the plain button.
            if (b == Button.REMOVE && removeClick.armed(System.currentTimeMillis()) && enabled(b)) {
                TvEditorPaint.danger(g, font, r, removeConfirm);
            } else {
                TvEditorPaint.button(g, font, r, labels[b.ordinal()], r.contains(mouseX, mouseY), enabled(b));
            }
        }
    }

    private static void thumb(GuiGraphics g, TvPixelArt art, int x, int y) {
        GuiPaint.outline(g, x - 1, y - 1, THUMB + 2, THUMB + 2, GuiPaint.BUTTON_BORDER);
        TvArtThumbs.drawFitted(g, art, x, y, THUMB);
        if (art.animated()) {
            TvArtThumbs.end(g);
            TvEditorPaint.playMark(g, x + THUMB - 4, y + THUMB - 5);
        }
    }

    private int rowAt(double mouseX, double mouseY) {
        // Presses on the 2px padding fall on no row.
        if (!list.contains(mouseX, mouseY) || mouseY < list.y() + 2 || mouseY >= list.bottom() - 2) {
            return -1;
        }
        // Scroll is added before dividing: a press 40px below the padding with a scroll of 18
        // gives (40 + 18) / 18 = row 3.
        int i = (int) (mouseY - list.y() - 2 + scroll) / ROW_H;
        return i >= 0 && i < rows.size() ? i : -1;
    }

    /**
     * A press selects a row and arms a drag out. Editing must not be a single
     * press, so a second press on the same row within the double-click window
     * opens the editor instead.
     */
    boolean mouseClicked(double mouseX, double mouseY) {
        if (!box.contains(mouseX, mouseY)) {
            return false;
        }
        rebuild();
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            TvPixelArt art = rows.get(row).art;
            long now = System.currentTimeMillis();
            // A double click needs the row to be already chosen before this press, and less than
            // 400 ms since the last press.
            boolean twice = art.id().equals(chosen) && now - lastClickAt < DOUBLE_CLICK_MS;
            // Moving to another art disarms remove, so a confirming press can never delete an art
            // other than the one it was armed on.
            if (!art.id().equals(chosen)) {
                removeClick.disarm();
            }
            chosen = art.id();
            // The time is taken on every press, so a third quick press opens the editor again.
            lastClickAt = now;
            if (twice) {
                pixel.open(art);
            } else {
                drag.press(TvImageSource.of(art), mouseX, mouseY);
            }
            return true;
        }
        for (Button b : Button.values()) {
            // Disabled buttons ignore the press, but any press inside the box is still taken.
            if (buttons[b.ordinal()].contains(mouseX, mouseY) && enabled(b)) {
                run(b);
            }
        }
        return true;
    }

    /** Any button but remove disarms a pending removal. */
    private void run(Button b) {
        // Read before the switch. NEW and IMPORT run even with nothing chosen; every other button
        // is enabled only when this is non-null.
        TvPixelArt chosenArt = chosenArt();
        if (b != Button.REMOVE) {
            removeClick.disarm();
        }
        switch (b) {
            case NEW -> pixel.open(null);
            case EDIT -> pixel.open(chosenArt);
            case DUPLICATE -> actions.saveArt(
                    chosenArt.copy(UUID.randomUUID(), copyName(chosenArt.name())));
            case REMOVE -> {
                // The row stays until the second press lands on it.
                if (removeClick.click(System.currentTimeMillis())) {
                    actions.removeArt(chosenArt.id());
                }
            }
            case EXPORT -> TvArtCode.copy(chosenArt, false);
            // The current entry count is passed along with the paste.
            case IMPORT -> TvArtCode.paste(actions, rows.size());
            case TEXT -> TvArtCode.copy(chosenArt, true);
            default -> {
            }
        }
    }

    /** Tooltips for the export, import and text buttons, or null elsewhere. */
    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        if (buttons[Button.EXPORT.ordinal()].contains(mouseX, mouseY)) {
            return exportTip;
        }
        if (buttons[Button.IMPORT.ordinal()].contains(mouseX, mouseY)) {
            return importTip;
        }
        if (buttons[Button.TEXT.ordinal()].contains(mouseX, mouseY)) {
            return textTip;
        }
        return null;
    }

    /**
     * A copy's name is kept within 32 code points: where the source name does
     * not leave room for the copy marker, it is clipped rather than refused.
     */
    private static String copyName(String name) {
        // The marker's length depends on the language, so it is measured.
        String mark = TvEditorText.key("arts.copy_name", "").getString();
        // At least one code point of the name is kept. A 7-code-point marker leaves 25, so a
        // 30-code-point name is cut to 25 and stripped.
        int keep = Math.max(1, 32 - mark.codePointCount(0, mark.length()));
        String head = name.codePointCount(0, name.length()) <= keep
                ? name : name.substring(0, name.offsetByCodePoints(0, keep)).strip();
        return TvEditorText.key("arts.copy_name", head).getString();
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Returning false when there is nothing to scroll lets the wheel event go on to other
        // handlers.
        if (!list.contains(mouseX, mouseY) || maxScroll() == 0) {
            return false;
        }
        // Each notch moves one row whatever the delta's size; a positive delta scrolls up.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta) * ROW_H));
        return true;
    }

    /** The middle of a button. */
    int[] buttonCenter(Button b) {
        return buttons[b.ordinal()].center();
    }

    /**
     * The middle of the row a library entry sits on, scrolled into view, or
     * null when no entry has that name.
     */
    int @Nullable [] rowCenter(String name) {
        rebuild();
        for (int i = 0; i < rows.size(); i++) {
            // With duplicate names, the first row that matches wins.
            if (rows.get(i).art.name().equals(name)) {
                return rowCenter(i);
            }
        }
        return null;
    }

    /** Identifies a row by id, since a library can hold several of one name. */
    int @Nullable [] rowCenter(UUID id) {
        rebuild();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).art.id().equals(id)) {
                return rowCenter(i);
            }
        }
        return null;
    }

    private int[] rowCenter(int i) {
        int rowTop = i * ROW_H;
        int view = list.h() - 4;
        // The list scrolls only when the row is not wholly in view, and then puts it 2px below the
        // top, held within range.
        if (rowTop < scroll || rowTop + ROW_H > scroll + view) {
            scroll = Math.max(0, Math.min(maxScroll(), rowTop - 2));
        }
        // The y is read after the scroll may have changed, so it points at where the row is now
        // drawn.
        return new int[] { list.centerX(), list.y() + 2 + rowTop - scroll + ROW_H / 2 };
    }
}
