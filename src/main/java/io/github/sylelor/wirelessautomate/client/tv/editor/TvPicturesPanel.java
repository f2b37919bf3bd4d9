package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageUploader;
import io.github.sylelor.wirelessautomate.client.tv.render.TvArtThumbs;
import io.github.sylelor.wirelessautomate.client.tv.render.TvPictureThumbs;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;
import io.github.sylelor.wirelessautomate.tv.TvPicture;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The pictures tab of the TV editor: the library of pictures and GIFs as a
 * scrolling list, one row per entry with its name and size beside a
 * thumbnail, and the five buttons that act on it. Clicking an entry selects
 * it and starts a drag of it; a quick second click on the selected entry
 * opens an inline rename. Remove takes two clicks.
 *
 * <p>Whether the server stores images at all and whether uploading is allowed
 * come from {@link TvMenu.ImageRules}; the button states re-derive from
 * {@link TvEditorActions#images()} every frame.
 */
final class TvPicturesPanel {

    /** One list row — name above, size below; thumbnail in the left gutter. */
    private static final int ROW_H = 18;
    /** The thumbnail drawn at the left end of each row. */
    private static final int THUMB = 16;
    /** Button height. */
    private static final int BUTTON_H = 14;
    /** The three rows of the five-button grid (Send alone; then 2 + 2). */
    private static final int BUTTON_ROWS = 3;
    /** The "Pictures" title strip's height. */
    private static final int HEAD_H = 12;
    /** A second click on the one selected entry this quickly is a rename. */
    private static final long DOUBLE_CLICK_MS = 400L;

    /** The five actions, also their order in {@link #buttons}. */
    enum Button {SEND, RENAME, REMOVE, COPY, IMPORT}

    /** One list row: the browsable entry and its fitted labels. */
    private record Row(TvLibraryPicture entry, GuiText.Fitted name, Component size) {
    }

    private final TvEditorActions actions;
    /** The cross-tab drag state. */
    private final TvArtDrag drag;
    /** The two-click-to-remove state of the Remove button. */
    private final ArmedClick removeClick = new ArmedClick();
    private TvEditorPaint.Label removeConfirm;

    private TvRect box = TvRect.NONE;
    private TvRect list = TvRect.NONE;
    private final TvRect[] buttons = new TvRect[Button.values().length];
    private final TvEditorPaint.Label[] labels = new TvEditorPaint.Label[Button.values().length];
    /** Pre-built button tooltips. */
    private final Component[] tips = new Component[Button.values().length];
    private Font font;

    /** The library rows, rebuilt only when {@link TvLibraryClient#version} moves. */
    private GuiText.Fitted title;
    private Component empty = Component.empty();
    private List<Row> rows = List.of();
    private int builtLibrary = -1;
    /** The header's "n/64" count for the built version and its width. */
    private Component count = Component.empty();
    private int countWidth;

    /** The list's vertical scroll, in pixels. */
    private int scroll;
    /** Hash of the selected entry — Rename, Remove and Copy's target. */
    @Nullable
    private String chosen;
    private long lastClickAt;

    /** The inline rename editor. */
    @Nullable
    private TvTextField edit;
    private String pending = "";
    @Nullable
    private String editing;

    TvPicturesPanel(TvEditorActions actions, TvArtDrag drag) {
        this.actions = actions;
        this.drag = drag;
    }

    /** Sizes the panel into {@code box} (the middle column's interior). */
    void layout(Font font, TvRect box) {
        this.font = font;
        this.box = box;
        // The rename field was placed against the old box, so an open rename is dropped here
        // without being committed.
        cancelRename();
        // Two half-width buttons share a row with a 2px gap between them. For example, w = 100
        // gives half = 49, and 49 + 2 + 49 = 100.
        int half = (box.w() - 2) / 2;
        // Three rows of BUTTON_H with a 2px gap between rows and none below the last, so the grid
        // ends exactly at box.bottom(): bottom - 3 * 16 + 2 = bottom - 46.
        int buttonsTop = box.bottom() - BUTTON_ROWS * (BUTTON_H + 2) + 2;
        for (Button button : Button.values()) {
            int i = button.ordinal();
            // This mapping depends on the enum order. SEND fills row 0, RENAME and REMOVE share
            // row 1, and COPY and IMPORT share row 2. The odd ordinals (RENAME, COPY) go on the
            // left.
            int row = button == Button.SEND ? 0 : (i + 1) / 2;
            boolean left = button == Button.SEND || i % 2 == 1;
            int w = button == Button.SEND ? box.w() : half;
            buttons[i] = new TvRect(left ? box.x() : box.right() - half, buttonsTop + row * (BUTTON_H + 2), w, BUTTON_H);
            String key = "pictures." + button.name().toLowerCase(Locale.ROOT);
            labels[i] = TvEditorPaint.label(this.font, TvEditorText.key(key), w - 4);
        }
        TvMenu.ImageRules rules = actions.images();
        tips[Button.SEND.ordinal()] = TvEditorText.key(
                "pictures.send.tip", rules.maxFileBytes() / (1024 * 1024), rules.maxSize(), rules.maxFrames());
        tips[Button.IMPORT.ordinal()] = TvEditorText.key("pictures.import.tip");
        tips[Button.COPY.ordinal()] = TvEditorText.key("pictures.copy.tip");
        tips[Button.RENAME.ordinal()] = TvEditorText.key("pictures.rename.tip");
        removeConfirm = TvEditorPaint.label(this.font, TvEditorText.key("arts.remove.confirm"), half - 4);
        // Everything between the title strip and the button grid.
        this.list = new TvRect(box.x(), box.y() + HEAD_H, box.w(), Math.max(0, buttonsTop - 3 - box.y() - HEAD_H));
        this.empty = TvEditorText.key(!rules.enabled() ? "pictures.off"
                : rules.canUpload() ? "pictures.empty" : "pictures.empty.no_upload");
        // The fitted names and title depend on the new widths, so the rows are rebuilt even if the
        // library version has not changed.
        builtLibrary = -1; // texts out of date -> rebuild next frame
    }

    /** Rebuilds the fitted rows when the library version has moved. */
    private void rebuild() {
        if (builtLibrary == TvLibraryClient.version()) return;
        builtLibrary = TvLibraryClient.version();
        List<TvLibraryPicture> pictures = TvLibraryClient.pictures();
        List<Row> out = new ArrayList<>(pictures.size());
        for (TvLibraryPicture entry : pictures) {
            // The width excludes the thumbnail and its padding on both sides.
            out.add(new Row(entry, GuiText.fit(font, Component.literal(entry.name()), list.w() - THUMB - 14),
                    TvEditorText.pictureSize(entry.picture())));
        }
        rows = out;
        count = TvEditorText.key("arts.count", pictures.size(), 64);
        countWidth = font.width(count);
        title = GuiText.fit(font, TvEditorText.key("pictures.title"), box.w() - countWidth - 6);
        // Clamps the scroll after the library shrinks so the list never scrolls past its last row.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
        // A selection whose entry is gone is cleared.
        if (chosen != null && out.stream().noneMatch(r -> r.entry.picture().hash().equals(chosen))) {
            chosen = null;
        }
    }

    private int maxScroll() {
        // How far the rows overflow the list's inner height. For example, 10 rows in a 104px list
        // give 180 - 100 = 80px of scroll.
        return Math.max(0, rows.size() * ROW_H - (list.h() - 4));
    }

    /** The selected library entry, or null when the selection was swept. */
    @Nullable
    TvLibraryPicture chosen() {
        // rebuild() needs the font and list sizes set by layout(), so it is skipped before the
        // first layout.
        if (box != TvRect.NONE) rebuild();
        for (Row row : rows) {
            if (row.entry.picture().hash().equals(chosen)) return row.entry;
        }
        return null;
    }

    private boolean enabled(Button button) {
        TvMenu.ImageRules rules = actions.images();
        return switch (button) {
            case SEND -> rules.canUpload() && !TvPictureFiles.opening() && !TvImageUploader.busy();
            // These three act on the selection, so they stay disabled until chosen() finds a
            // listed entry.
            case RENAME, REMOVE, COPY -> chosen() != null;
            case IMPORT -> rules.canUpload() && !TvImageUploader.busy();
        };
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        rebuild();

        // The header: the title at rest, the inline name editor while renaming.
        if (edit != null) {
            edit.render(g, mouseX, mouseY);
        } else {
            GuiText.draw(g, font, title, box.x() + 1, box.y() + 1, GuiPaint.MUTED);
            GuiPaint.text(g, font, count, box.right() - countWidth - 1, box.y() + 1, GuiPaint.MUTED);
        }

        // The list: an inset, scissored to itself.
        GuiPaint.inset(g, list.x(), list.y(), list.w(), list.h());
        int top = list.y() + 2;
        int bottom = list.bottom() - 2;
        g.enableScissor(list.x() + 1, top, list.right() - 1, bottom);
        // Reserves 3px on the right when the list can scroll.
        int w = list.w() - 2 - (maxScroll() > 0 ? 3 : 0);
        TvArtThumbs.begin(g); // one pool for every row in the pass
        for (int i = 0; i < rows.size(); i++) {
            int y = top + i * ROW_H - scroll;
            // Skips rows that lie wholly above or below the visible band.
            if (y + ROW_H <= top || y >= bottom) continue;
            Row row = rows.get(i);
            int x = list.x() + 1;
            if (row.entry.picture().hash().equals(chosen)) {
                g.fill(x, y, x + w, y + ROW_H, GuiPaint.alpha(GuiPaint.ACCENT, 64));
                g.fill(x, y, x + 2, y + ROW_H, GuiPaint.ACCENT);
            } else if (mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + ROW_H
                    && mouseY >= top && mouseY < bottom) {
                g.fill(x, y, x + w, y + ROW_H, GuiPaint.alpha(GuiPaint.ACCENT, 32));
            }
            thumb(g, row.entry.picture(), x + 4, y + 1);
            GuiText.draw(g, font, row.name, x + THUMB + 8, y + 1, GuiPaint.FG);
            GuiPaint.text(g, font, row.size, x + THUMB + 8, y + 10, GuiPaint.MUTED);
        }
        TvArtThumbs.end(g);
        g.disableScissor();
        if (rows.isEmpty()) {
            GuiText.wrapCentered(g, font, empty, list.centerX(), list.y() + 8,
                    list.w() - 8, 6, GuiPaint.MUTED);
        }

        // The buttons; Remove keeps the two-click contract.
        for (Button button : Button.values()) {
            TvRect r = buttons[button.ordinal()];
            // The confirmation face shows only while armed and the button is still usable. A swept
            // selection falls back to the plain disabled button.
            if (button == Button.REMOVE && removeClick.armed(System.currentTimeMillis()) && enabled(button)) {
                TvEditorPaint.danger(g, font, r, removeConfirm);
            } else {
                TvEditorPaint.button(g, font, r, labels[button.ordinal()],
                        r.contains(mouseX, mouseY), enabled(button));
            }
        }
    }

    /**
     * Draws a row's {@value THUMB}-square thumbnail, with a play mark on
     * animated pictures.
     */
    private static void thumb(GuiGraphics g, TvPicture picture, int x, int y) {
        GuiPaint.outline(g, x - 1, y - 1, THUMB + 2, THUMB + 2, GuiPaint.BUTTON_BORDER);
        TvPictureThumbs.drawFitted(g, picture, x, y, THUMB);
        if (picture.animated()) {
            TvArtThumbs.end(g);
            TvEditorPaint.playMark(g, x + THUMB - 4, y + THUMB - 5);
        }
    }

    /** The row under the cursor, or -1 over the gutters and past the ends. */
    private int rowAt(double mouseX, double mouseY) {
        // The 2px inset top and bottom counts as gutter.
        if (!list.contains(mouseX, mouseY) || mouseY < list.y() + 2 || mouseY >= list.bottom() - 2) return -1;
        // Converts to list-content pixels before dividing. For example, 30px below the inset with
        // scroll 20 gives (30 + 20) / 18 = row 2.
        int i = (int) (mouseY - list.y() - 2 + scroll) / ROW_H;
        return (i >= 0 && i < rows.size()) ? i : -1;
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        if (!box.contains(mouseX, mouseY)) {
            // A click elsewhere commits an open rename.
            if (edit != null) commitRename();
            // Returns false so the click still reaches whatever lies outside this panel.
            return false;
        }
        if (edit != null) {
            // A click the field takes stays in the field. Any other click in the panel commits the
            // rename and is then handled normally.
            if (edit.mouseClicked(mouseX, mouseY, 0)) return true;
            commitRename();
        }
        // Makes sure the click is tested against rows that match the current library.
        rebuild();

        int i = rowAt(mouseX, mouseY);
        if (i >= 0) {
            TvLibraryPicture entry = rows.get(i).entry;
            String hash = entry.picture().hash();
            long now = System.currentTimeMillis();
            // One click selects and starts a drag; a quick second click on the
            // selected entry opens the rename.
            boolean twice = hash.equals(chosen) && now - lastClickAt < DOUBLE_CLICK_MS;
            // Changing the selection disarms Remove so a pending confirmation cannot delete the
            // newly chosen entry.
            if (!hash.equals(chosen)) removeClick.disarm(); // a fresh selection: no leftover confirmation
            chosen = hash;
            lastClickAt = now;
            if (twice) {
                beginRename(entry);
            } else {
                drag.press(TvImageSource.of(entry.picture()), mouseX, mouseY);
            }
            return true;
        }
        for (Button button : Button.values()) {
            if (buttons[button.ordinal()].contains(mouseX, mouseY) && enabled(button)) run(button);
        }
        // Every click inside the box is consumed, even on gaps or disabled buttons.
        return true;
    }

    private void run(Button button) {
        // May be null. SEND and IMPORT never use it, and the other three only run while enabled(),
        // which requires a selection.
        TvLibraryPicture entry = chosen();
        // Any other button cancels a pending remove confirmation.
        if (button != Button.REMOVE) removeClick.disarm();
        switch (button) {
            case SEND -> TvPictureFiles.open(actions);
            case RENAME -> beginRename(entry);
            case REMOVE -> {
                // Two clicks: the confirmation lives on this button.
                if (removeClick.click(System.currentTimeMillis())) {
                    actions.removePicture(entry.picture().hash());
                }
            }
            case COPY -> TvPictureSend.copy(actions, entry);
            case IMPORT -> {
                String text = Minecraft.getInstance().keyboardHandler.getClipboard();
                if (!TvPictureSend.pasteIfImage(actions, text)) {
                    TvCodeNotice.show(TvCodeNotice.Kind.INVALID, TvEditorText.key("code.image.not_image"));
                }
            }
        }
    }

    /** Opens the inline rename on {@code entry}'s name. */
    private void beginRename(TvLibraryPicture entry) {
        editing = entry.picture().hash();
        pending = entry.name();
        edit = new TvTextField(font, "pictures.name", box.x(), box.y(), box.w(), 32,
                null, TvEditorText.key("pictures.name"), () -> pending, value -> pending = value);
        edit.place(0, 0);
        edit.focus();
    }

    private void commitRename() {
        // A blank name after stripping keeps the old name.
        String name = pending.strip();
        if (editing != null && !name.isEmpty()) {
            // Only an entry that is still listed may be renamed.
            for (Row row : rows) {
                // No request is sent when the name is unchanged.
                if (row.entry.picture().hash().equals(editing) && !row.entry.name().equals(name)) {
                    actions.renamePicture(editing, name);
                }
            }
        }
        cancelRename();
    }

    private void cancelRename() {
        edit = null;
        editing = null;
        pending = "";
    }

    boolean keyPressed(int keyCode) {
        if (edit == null) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) commitRename();
        else if (keyCode == GLFW.GLFW_KEY_ESCAPE) cancelRename();
        else edit.keyPressed(keyCode, 0, 0);
        // While renaming, every key is consumed so none reach the rest of the editor.
        return true;
    }

    boolean charTyped(char c, int modifiers) {
        return edit != null && edit.charTyped(c, modifiers);
    }

    boolean textFocused() {
        return edit != null;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!list.contains(mouseX, mouseY) || maxScroll() == 0) return false;
        // Each wheel step moves exactly one row whatever its magnitude, clamped to 0..maxScroll().
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta) * ROW_H));
        return true;
    }

    /** The hover tooltip: a row's full name and size, or a button's explanation. */
    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        // Row tooltips are suppressed while the rename field is open.
        int row = edit == null ? rowAt(mouseX, mouseY) : -1;
        if (row >= 0) {
            TvLibraryPicture entry = rows.get(row).entry;
            return TvEditorText.key("image.picture.line", entry.name(), TvEditorText.pictureSizeLong(entry.picture()));
        }
        for (Button button : Button.values()) {
            if (!buttons[button.ordinal()].contains(mouseX, mouseY)) continue;
            // The uploading buttons explain their own refusal instead.
            if ((button == Button.SEND || button == Button.IMPORT) && !actions.images().canUpload()) {
                return TvEditorText.key(actions.images().enabled() ? "pictures.no_upload" : "pictures.off");
            }
            return tips[button.ordinal()];
        }
        return null;
    }

    int[] buttonCenter(Button button) {
        return buttons[button.ordinal()].center();
    }

    /**
     * The center ({@code x, y}) of the row named {@code name}, scrolled into
     * view, or null when no such picture is listed.
     */
    int @Nullable [] rowCenter(String name) {
        rebuild();
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).entry.name().equals(name)) continue;
            // The row's offset within the scrolled content.
            int y = i * ROW_H;
            int view = list.h() - 4;
            if (y < scroll || y + ROW_H > scroll + view) {
                // Scrolls only when the row is not fully visible. It lands the row 2px below the
                // top of the view where possible.
                scroll = Math.max(0, Math.min(maxScroll(), y - 2));
            }
            // Screen coordinates after any scroll change above.
            return new int[]{list.centerX(), list.y() + 2 + y - scroll + ROW_H / 2};
        }
        return null;
    }
}
