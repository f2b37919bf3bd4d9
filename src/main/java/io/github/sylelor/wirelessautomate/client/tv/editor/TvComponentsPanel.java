package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvTemplates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The component library: the templates that ship with the mod and the ones you made. Each own row
 * can be renamed or removed, and removing only happens on a second click while the row is armed.
 */
final class TvComponentsPanel {

    /**
     * Every row is this tall, and hit testing, wheel scrolling and the scrollbar all assume this
     * single height.
     */
    private static final int ROW_H = 16;

    /**
     * BTN is the width of each rename and remove button at the right end of an own row. EDIT_H is
     * the height the open name field takes above the rows.
     */
    private static final int BTN = 16, EDIT_H = 14;

    /**
     * The name is fitted once per rebuild, so render never refits it. Only rows with mine set get
     * buttons.
     */
    private record Row(TvComponent component, boolean mine, GuiText.Fitted name) {}

    private final TvEditorDoc doc;
    private final TvEditorActions actions;
    private final List<TvComponent> ready = TvTemplates.components();
    /**
     * One arm timer is shared by the whole list, and armedName says which row it belongs to.
     */
    private final ArmedClick armed = new ArmedClick();

    private TvRect box = TvRect.NONE;
    private Font font;
    private List<Row> rows = List.of();
    /**
     * layout sets builtLibrary to -1 so the rows are refitted to the new width.
     */
    private int builtLibrary = -1, scroll;
    @Nullable private String armedName;
    /** The open name field, which doubles as the naming prompt and the rename box. */
    @Nullable private TvTextField edit;
    /** What is being renamed, or {@code null} when the field is naming a new component. */
    @Nullable private String editFrom;
    /**
     * The field reads and writes its text through this. It is empty whenever the field is closed.
     */
    private String pending = "";
    private GuiText.Fitted confirm;
    private final Component renameTip = TvEditorText.key("component.rename");
    private final Component removeTip = TvEditorText.key("component.remove");

    TvComponentsPanel(TvEditorDoc doc, TvEditorActions actions) {
        this.doc = doc;
        this.actions = actions;
    }

    void layout(Font font, TvEditorLayout layout) {
        this.font = font;
        box = layout.components();
        // An open field is dropped because it was placed inside the old box.
        cancel();
        // The warning replaces a row's name, so it leaves room for 4 px of padding on each side
        // and the two buttons.
        confirm = GuiText.fit(font, TvEditorText.key("component.remove_confirm"), box.w() - 8 - BTN * 2);
        builtLibrary = -1;
    }

    boolean contains(double mx, double my) { return box.contains(mx, my); }

    /** Where the rows start, below the name field when it is open. */
    private int top() { return box.y() + 2 + (edit != null ? EDIT_H : 0); }

    private int viewHeight() { return box.h() - 4 - (edit != null ? EDIT_H : 0); }

    /**
     * For example, 10 rows are 160 px, and with a 100 px view this gives 60. It is never negative.
     */
    private int maxScroll() { return Math.max(0, rows.size() * ROW_H - viewHeight()); }

    /** Rows leave room for the scrollbar when the list scrolls. */
    private int rowWidth() { return box.w() - 2 - (maxScroll() > 0 ? 3 : 0); }

    private void rebuild() {
        // Empty rows always rebuild, even when the library version has not changed.
        if (builtLibrary == TvLibraryClient.version() && !rows.isEmpty()) return;
        builtLibrary = TvLibraryClient.version();
        List<TvComponent> mine = TvLibraryClient.components();
        List<Row> out = new ArrayList<>(ready.size() + mine.size());
        // Rows are fitted to the width without a scrollbar. Own names also give up both buttons
        // and a 2 px gap.
        int w = box.w() - 2;
        for (TvComponent component : ready)
            out.add(new Row(component, false, GuiText.fit(font, TvEditorText.readyName(component.name()), w - 8)));
        for (TvComponent component : mine)
            out.add(new Row(component, true, GuiText.fit(font, Component.literal(component.name()), w - 8 - BTN * 2 - 2)));
        rows = out;
        // The list may have shrunk, so the scroll is clamped back into range.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        // The arm is dropped when its component is no longer listed.
        if (armedName != null && out.stream().noneMatch(r -> r.mine && r.component.name().equals(armedName)))
            armedName = null;
    }

    /** Opens the naming field for saving the current selection, when there is one. */
    void beginSave() {
        // A null source marks the field as naming a new component rather than renaming one.
        if (doc.hasSelection()) openField("", null);
    }

    private void beginRename(TvComponent component) {
        openField(component.name(), component.name());
    }

    private void openField(String text, @Nullable String from) {
        pending = text;
        editFrom = from;
        // The field is given screen coordinates directly, so it is placed at origin 0, 0.
        edit = new TvTextField(font, "component.name", box.x() + 2, box.y() + 2, box.w() - 4,
                32, null, TvEditorText.key("component.name"),
                () -> pending, value -> pending = value);
        edit.place(0, 0);
        edit.focus();
        // Opening the field moves top() down by EDIT_H, so the list returns to its start.
        scroll = 0;
    }

    /** Saves what was named, or renames what was picked, then closes the field either way. */
    private void commit() {
        // A blank name saves nothing, and renaming to the same name makes no call. The field
        // closes in every case.
        String name = pending.strip();
        if (!name.isEmpty()) {
            if (editFrom == null) actions.saveComponent(doc.selectionAsComponent(name));
            else if (!name.equals(editFrom)) actions.renameComponent(editFrom, name);
        }
        cancel();
    }

    /**
     * The remove arm is left as it is.
     */
    void cancel() {
        edit = null;
        editFrom = null;
        pending = "";
    }

    boolean textFocused() { return edit != null; }

    void render(GuiGraphics g, int mx, int my) {
        // Rows are rebuilt before drawing so library changes show. This happens even when the box
        // has no height.
        rebuild();
        if (box.h() <= 0) return;
        GuiPaint.inset(g, box.x(), box.y(), box.w(), box.h());
        if (edit != null) edit.render(g, mx, my);

        int top = top(), bottom = box.bottom() - 2;
        // The scissor clips rows that are scrolled partly out of view.
        g.enableScissor(box.x() + 1, top, box.right() - 1, bottom);
        int w = rowWidth();
        // The time is read once per frame and only while a row is armed.
        long now = armedName != null ? System.currentTimeMillis() : 0L;
        for (int i = 0; i < rows.size(); i++) {
            int y = top + i * ROW_H - scroll;
            if (y + ROW_H <= top || y >= bottom) continue;
            Row row = rows.get(i);
            int x = box.x() + 1;
            // The pointer must also be inside the clipped band, so a hidden part of a row never
            // highlights.
            boolean hovered = mx >= x && mx < x + w && my >= y && my < y + ROW_H && my >= top && my < bottom;
            if (hovered) g.fill(x, y, x + w, y + ROW_H, GuiPaint.alpha(GuiPaint.ACCENT, 0x30));
            // The armed row shows a warning in place of its name.
            boolean confirming = row.mine && armedName != null && row.component.name().equals(armedName)
                    && armed.armed(now);
            if (confirming) GuiText.draw(g, font, confirm, x + 4, y + 4, GuiPaint.DANGER);
            else GuiText.draw(g, font, row.name, x + 4, y + 4, GuiPaint.FG);

            if (row.mine) {
                TvIcons.draw(g, TvIcons.Icon.RENAME, x + w - BTN * 2, y);
                if (confirming) g.fill(x + w - BTN + 1, y + 1, x + w - 1, y + ROW_H - 1,
                        GuiPaint.alpha(GuiPaint.DANGER, 0x60));
                TvIcons.draw(g, TvIcons.Icon.REMOVE, x + w - BTN, y);
            }
        }
        g.disableScissor();

        if (maxScroll() > 0) {
            int track = viewHeight();
            // The thumb is sized by the visible share, with a minimum of 8. For example, a 100 px
            // track over 200 px of rows gives 50.
            int thumb = Math.max(8, track * track / (rows.size() * ROW_H));
            // For example, a track of 100, a thumb of 50 and a scroll of 30 out of 100 puts the
            // thumb 15 px below top.
            int thumbY = top + (track - thumb) * scroll / maxScroll();
            g.fill(box.right() - 4, thumbY, box.right() - 2, thumbY + thumb, GuiPaint.BUTTON_BORDER);
        }
    }

    /** The row under the pointer, or {@code -1} when it rests on padding or outside the list. */
    private int rowAt(double mx, double my) {
        int top = top();
        if (mx < box.x() + 1 || mx >= box.x() + 1 + rowWidth()
                || my < top || my >= box.bottom() - 2) return -1;
        // For example, with my - top = 40 and scroll = 16, the row is 56 / 16 = 3.
        int i = (int) (my - top + scroll) / ROW_H;
        return i >= 0 && i < rows.size() ? i : -1;
    }

    boolean mouseClicked(double mx, double my) {
        if (!box.contains(mx, my)) return false;
        rebuild();
        if (edit != null && edit.contains(mx, my)) { edit.mouseClicked(mx, my, 0); return true; }
        // The row is found before the field closes, since closing it moves the rows up by EDIT_H.
        int i = rowAt(mx, my);
        int right = box.x() + 1 + rowWidth();
        // A click anywhere else in the box closes the field without committing.
        if (edit != null) cancel();

        if (i < 0) return true;
        Row row = rows.get(i);
        // The rightmost BTN strip removes and the one before it renames. Renaming and inserting
        // both disarm.
        if (row.mine && mx >= right - BTN) removeClicked(row.component.name());
        else if (row.mine && mx >= right - BTN * 2) { armedName = null; beginRename(row.component); }
        else {
            armedName = null;
            // Shipped templates are inserted as a localized copy, and own components are inserted
            // as saved.
            doc.insertComponent(row.mine ? row.component : localized(row.component));
        }
        // Every click in the box is consumed, including clicks on padding.
        return true;
    }

    /** First click arms the row, a second click while it is still armed removes it. */
    private void removeClicked(String name) {
        long now = System.currentTimeMillis();
        if (name.equals(armedName) && armed.armed(now)) {
            armed.disarm();
            armedName = null;
            actions.removeComponent(name);
        } else {
            armedName = name;
            armed.arm(now);
        }
    }

    boolean mouseScrolled(double mx, double my, double delta) {
        // Returning false when there is nothing to scroll lets the wheel go elsewhere.
        if (!box.contains(mx, my) || maxScroll() == 0) return false;
        // Each notch moves one row whatever the size of delta, and the result is clamped.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta) * ROW_H));
        return true;
    }

    boolean keyPressed(int key) {
        if (edit == null) return false;
        // While the field is open every key is consumed.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) commit();
        else if (key == GLFW.GLFW_KEY_ESCAPE) cancel();
        else edit.keyPressed(key, 0, 0);
        return true;
    }

    boolean charTyped(char c, int modifiers) { return edit != null && edit.charTyped(c, modifiers); }

    @Nullable
    Component tooltip(double mx, double my) {
        int i = rowAt(mx, my);
        if (i < 0 || !rows.get(i).mine) return null;
        int right = box.x() + 1 + rowWidth();
        return mx >= right - BTN ? removeTip : mx >= right - BTN * 2 ? renameTip : null;
    }

    /**
     * A copy whose Portuguese placeholder labels from the templates are replaced by translated text.
     */
    static TvComponent localized(TvComponent component) {
        // Only TEXT pieces whose text matches exactly are replaced. Other pieces and the name are
        // kept.
        List<TvPiece> out = new ArrayList<>(component.pieces().size());
        for (TvPiece piece : component.pieces()) {
            String text = piece.style().text();
            if (piece.type() == TvPieceType.TEXT && text.equals("Rótulo"))
                piece = piece.withStyle(piece.style().withText(
                        Component.translatable("gui.wirelessautomate.tv.component.number_card.label").getString()));
            else if (piece.type() == TvPieceType.TEXT && text.equals("Título"))
                piece = piece.withStyle(piece.style().withText(
                        Component.translatable("gui.wirelessautomate.tv.component.title.text").getString()));
            out.add(piece);
        }
        return new TvComponent(component.name(), out);
    }

    /** The centre of the named row's text area, scrolled into view first, or {@code null} when it is not listed. */
    int @Nullable [] rowCenter(String name) {
        // This can change the scroll.
        rebuild();
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).component.name().equals(name)) continue;
            // Scroll the row into view when it is outside the visible part of the list.
            int y = i * ROW_H;
            if (y < scroll || y + ROW_H > scroll + viewHeight())
                scroll = Math.max(0, Math.min(maxScroll(), y - 2));
            // The x is the middle of the text area to the left of the buttons.
            return new int[] { box.x() + 1 + (rowWidth() - BTN * 2) / 2, top() + y - scroll + ROW_H / 2 };
        }
        return null;
    }

    int @Nullable [] buttonCenter(String name, boolean remove) {
        int[] at = rowCenter(name);
        if (at == null) return null;
        int right = box.x() + 1 + rowWidth();
        // With BTN = 16, the remove button is 8 px and rename is 24 px left of the row's right
        // edge.
        return new int[] { right - (remove ? BTN / 2 : BTN + BTN / 2), at[1] };
    }
}
