/*
 * Holds at most one pixel drawing session and routes layout, rendering, tooltips and input among
 * the header, toolbar, board, strip, footer, side panel, popups and keymap built for it. open
 * creates a canvas and session and fresh parts bound to it; layout records window and font, and
 * the parts get rectangles only once a session and font exist and the window is large enough. An
 * open popup receives mouse events first. Saving sends the art through the actions, then tick
 * watches the library version until the sent art appears, or reports a failure when the pending
 * save gives up. The inspection methods expose screen positions of buttons, cells and rows.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelCanvas;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The pixel editor: composes the header, toolbar, board, strip, footer, the side panel, the
 * floating popups and the keymap, and owns the drawing session.
 */
public final class TvPixelEditor {

    private final TvEditorActions actions;
    private final TvArtsPanel arts;
    private final TvPixelTexture texture = new TvPixelTexture();
    private final TvPopups popups = new TvPopups();
    /** A one-cell holder shared with the header's name field. */
    private final String[] name = {""};
    private final TvTooSmall tooSmall = new TvTooSmall();

    private @Nullable TvPixelSession session;
    /**
     * Replaced on every open, by the drawing's id or a random one for a blank drawing.
     */
    private UUID artId = new UUID(0, 0);
    private TvPixelHeader header;
    private TvPixelToolbar toolbar;
    private TvPixelBoard board;
    private TvPixelStrip strip;
    private TvPixelFooter footer;
    private TvPixelSide side;
    private TvPixelKeys keys;
    private @Nullable Font font;
    private TvRect window = TvRect.NONE;
    /**
     * Whether the window is large enough; when false only the too-small notice renders and most
     * input is ignored.
     */
    private boolean fits;
    /**
     * True from a left or right press on the board until release, so drags go to session.drag and
     * the release calls session.release.
     */
    private boolean painting;
    private final TvPendingSave<TvPixelArt> saving = new TvPendingSave<>();
    /**
     * Library version seen last, so tick rechecks the library contents only when the version
     * changes.
     */
    private int savingLibrary;

    TvPixelEditor(TvEditorActions actions, TvArtDrag drag) {
        this.actions = actions;
        this.arts = new TvArtsPanel(actions, this, drag);
    }

    TvArtsPanel arts() {
        return arts;
    }

    public boolean isOpen() {
        return session != null;
    }

    /** Opens a drawing, or a blank one when {@code art} is null. */
    void open(@Nullable TvPixelArt art) {
        // A null art opens a blank 16 by 16 canvas.
        TvPixelCanvas canvas = art == null
                ? TvPixelCanvas.blank(16, 16)
                : new TvPixelCanvas(art.width(), art.height(), art.palette(), art.pixels(),
                        art.frames(), art.fps(), art.mode());
        TvPixelSession opened = new TvPixelSession(canvas);
        // The frame list is bounded by the image pixel limit from the actions.
        opened.frames().maxPixels(actions.maxImagePixels());
        session = opened;
        artId = art == null ? UUID.randomUUID() : art.id();
        name[0] = art == null ? TvEditorText.key("pixel.new_name").getString() : art.name();
        // Every part is rebuilt bound to the new session; the keymap gets save and cancel as
        // callbacks.
        header = new TvPixelHeader(opened, name);
        toolbar = new TvPixelToolbar(opened);
        board = new TvPixelBoard(opened, texture);
        strip = new TvPixelStrip(opened, texture, popups);
        footer = new TvPixelFooter(opened);
        side = new TvPixelSide(opened, texture);
        keys = new TvPixelKeys(opened, board, toolbar, strip, header, popups,
                this::save, this::cancel);
        // Clears any press left over from an earlier session.
        painting = false;
        // Gives the new parts rectangles when a layout already happened; otherwise it returns
        // early and layout does it later.
        layoutParts();
    }

    /** Recomputes every rectangle from the window. */
    void layout(Font font, int x, int y, int w, int h) {
        this.font = font;
        window = new TvRect(x, y, w, h);
        fits = TvEditorLayout.fits(w, h);
        tooSmall.layout(font, window);
        layoutParts();
    }

    private void layoutParts() {
        // Any popup is closed on every relayout, even when the parts are not laid out.
        popups.close();
        if (session == null || font == null || !fits) {
            return;
        }
        TvPixelLayout layout = TvPixelLayout.of(window.x(), window.y(), window.w(), window.h());
        popups.bounds(window);
        header.layout(font, layout.header());
        toolbar.layout(layout.tools());
        board.layout(layout.board());
        strip.layout(font, layout.strip());
        footer.layout(font, layout.footer(), layout.status());
        side.layout(font, layout.side(), layout.clear());
    }

    void close() {
        popups.close();
        // Drops the pending save and the session, which makes isOpen false, and frees the texture.
        saving.release();
        session = null;
        texture.release();
    }

    void tick() {
        TvPixelArt sent = saving.sent();
        if (sent == null) {
            return;
        }
        // When the version moves and the sent art now appears, the wait ends; the editor closes
        // only if nothing was edited since the save marked it clean.
        if (TvLibraryClient.version() != savingLibrary) {
            savingLibrary = TvLibraryClient.version();
            if (TvLibraryClient.arts().contains(sent)) {
                saving.release();
                if (session != null && !session.dirty()) {
                    close();
                }
                return;
            }
        }
        // Otherwise the pending save's own tick reports failure, shown to the player above the
        // hotbar.
        if (saving.tick()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(TvEditorText.key("pixel.save_failed"), true);
            }
        }
    }

    public boolean saving() {
        return saving.pending();
    }

    private void save() {
        TvPixelSession current = session;
        if (current == null) {
            return;
        }
        // The name field is left before name[0] is read.
        header.blur();
        current.prepareSave();
        TvPixelCanvas canvas = current.canvas();
        // A blank or whitespace-only name falls back to the localized default name.
        String chosen = name[0].strip();
        if (chosen.isEmpty()) {
            chosen = TvEditorText.key("pixel.new_name").getString();
        }
        // Reuses the id fixed at open, so repeated saves of this drawing carry the same id.
        TvPixelArt art = new TvPixelArt(artId, chosen, canvas.width(), canvas.height(),
                canvas.palette(), canvas.allFrames(), canvas.frames(), canvas.fps(), canvas.mode());
        actions.saveArt(art);
        // In preview mode the editor closes at once and no pending save is tracked.
        if (actions.preview()) {
            close();
            return;
        }
        // Marked clean before waiting, so tick can tell whether the user edited again during the
        // wait.
        current.markClean();
        savingLibrary = TvLibraryClient.version();
        saving.begin(art);
    }

    private void cancel() {
        // The side panel decides whether cancelling goes through; the editor closes only on true.
        if (side.cancel()) {
            close();
        }
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        if (session == null || font == null) {
            return;
        }
        if (!fits) {
            tooSmall.render(g);
            return;
        }
        header.render(g, mouseX, mouseY);
        toolbar.render(g, mouseX, mouseY);
        board.render(g, mouseX, mouseY);
        strip.render(g, mouseX, mouseY);
        // The footer gets the hovered cell, or -1 for both when the mouse is off the board.
        boolean over = board.box().contains(mouseX, mouseY);
        footer.render(g, mouseX, mouseY, over ? board.cellX(mouseX) : -1, over ? board.cellY(mouseY) : -1);
        side.render(g, mouseX, mouseY);
        // The popup renders last so it lies over every part.
        TvPopup popup = popups.current();
        if (popup != null) {
            popup.render(g, mouseX, mouseY);
        }
    }

    public @Nullable Component tooltip(double mouseX, double mouseY) {
        if (session == null || !fits) {
            return null;
        }
        // An open popup owns the tips; the parts beneath it show none.
        TvPopup popup = popups.current();
        if (popup != null) {
            return popup.tooltip(mouseX, mouseY);
        }
        Component tip = toolbar.tooltip(mouseX, mouseY);
        if (tip == null) {
            tip = strip.tooltip(mouseX, mouseY);
        }
        if (tip == null) {
            tip = footer.tooltip(mouseX, mouseY);
        }
        return tip != null ? tip : side.tooltip(mouseX, mouseY);
    }

    /** Shift has two sources: the key, and the E2E override. */
    private static boolean shift() {
        return Screen.hasShiftDown() || TvEditorTab.e2eShift;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // An open editor in a too-small window swallows clicks without acting on them.
        if (session == null || !fits) {
            return session != null;
        }
        TvPopup popup = popups.current();
        if (popup != null) {
            return popupClicked(popup, mouseX, mouseY, button);
        }
        // Only the left button reaches the header.
        if (button == 0 && header.mouseClicked(mouseX, mouseY)) {
            return true;
        }
        // Clicking anywhere else leaves the name field.
        header.blur();
        if (strip.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (board.box().contains(mouseX, mouseY)) {
            // The middle button, Alt or a held space starts a pan; otherwise left paints and right
            // passes true as the first flag; any other button is consumed and does nothing.
            if (button == 2 || Screen.hasAltDown() || keys.spaceDown()) {
                board.beginPan(mouseX, mouseY);
            } else if (button == 0 || button == 1) {
                session.press(board.cellX(mouseX), board.cellY(mouseY), button == 1, shift(),
                        Screen.hasControlDown() || TvEditorTab.e2eCtrl);
                painting = true;
            }
            return true;
        }
        // Toolbar, footer and side panel are tried in that order, and only for the left button;
        // the click is consumed either way.
        if (button == 0 && !toolbar.mouseClicked(mouseX, mouseY)) {
            TvPixelFooter.Button pressed = footer.clicked(mouseX, mouseY);
            if (pressed != null) {
                run(pressed);
            } else {
                sideClicked(mouseX, mouseY);
            }
        }
        return true;
    }

    private boolean popupClicked(TvPopup popup, double mouseX, double mouseY, int button) {
        if (popup.contains(mouseX, mouseY)) {
            popup.mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // Cells are computed before the box check but used only after it passes.
        int cx = board.cellX(mouseX);
        int cy = board.cellY(mouseY);
        TvPixelCanvas canvas = session.canvas();
        // Only while the picker is sampling, over the board, on a cell inside the canvas that does
        // not hold index 0; any other click outside the popup closes it.
        if (popup instanceof TvColorPopup color && color.picking() && board.box().contains(mouseX, mouseY)
                && canvas.inside(cx, cy) && canvas.get(cx, cy) != 0) {
            // Eyedropper: sample the underlying pixel and do not close the picker.
            color.picked(canvas.color(canvas.get(cx, cy)));
            return true;
        }
        popups.close();
        return true;
    }

    private void run(TvPixelFooter.Button button) {
        // Each footer button maps to one call; FIT refits the whole canvas into the board.
        switch (button) {
            case UNDO -> session.undo();
            case REDO -> session.redo();
            case SMALLER -> session.brushBy(-1);
            case LARGER -> session.brushBy(1);
            case SHAPE -> session.toggleRound();
            case GRID -> session.toggleGrid();
            case FIT -> board.fit();
        }
    }

    private void sideClicked(double mouseX, double mouseY) {
        TvPixelSide.Button pressed = side.mouseClicked(mouseX, mouseY, board);
        if (pressed == null) {
            return;
        }
        switch (pressed) {
            case EDIT_COLOR -> openColor();
            case RAMP -> session.makeRamp();
            case CLEAR -> {
                // Clearing also needs the side panel's own approval.
                if (side.clear()) {
                    session.clearAll();
                }
            }
            case CANCEL -> cancel();
            case SAVE -> save();
        }
    }

    private void openColor() {
        int index = session.current();
        // Palette entry 0 opens no editor.
        if (index == 0) {
            return;
        }
        // Held in a local so the callback keeps writing to the session that was current when the
        // popup opened.
        TvPixelSession editing = session;
        editing.beginColorEdit();
        popups.open(new TvColorPopup(font, side.paletteBox(), popups.bounds(),
                editing.canvas().color(index), false, true, null, argb -> editing.setColor(index, argb)));
    }

    public boolean mouseDragged(double mouseX, double mouseY) {
        if (session == null || !fits) {
            return false;
        }
        TvPopup popup = popups.current();
        if (popup != null) {
            return popup.mouseDragged(mouseX, mouseY);
        }
        // Header, strip and panning take the drag first; painting sees it only when none used it.
        if (header.mouseDragged(mouseX, mouseY) || strip.mouseDragged(mouseX, mouseY)
                || board.dragPan(mouseX, mouseY)) {
            return true;
        }
        if (painting) {
            session.drag(board.cellX(mouseX), board.cellY(mouseY), shift());
        }
        return painting;
    }

    public boolean mouseReleased(double mouseX, double mouseY) {
        // Unlike the other handlers this skips the fits check, so a release after the window
        // shrinks still ends painting and panning.
        if (session == null) {
            return false;
        }
        TvPopup popup = popups.current();
        if (popup != null) {
            return popup.mouseReleased(mouseX, mouseY);
        }
        // Non-short-circuit | makes every part receive the release even when an earlier one used
        // it.
        boolean used = header.mouseReleased(mouseX, mouseY) | strip.mouseReleased(mouseX, mouseY)
                | board.endPan() | painting;
        if (painting) {
            painting = false;
            session.release();
        }
        return used;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (session == null || !fits) {
            return false;
        }
        TvPopup popup = popups.current();
        if (popup != null) {
            return popup.mouseScrolled(mouseX, mouseY, delta);
        }
        // The strip scrolls first, else the board zooms at the cursor.
        return strip.mouseScrolled(mouseX, mouseY, delta) || board.scrolled(mouseX, mouseY, delta);
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The keymap gets fits and decides itself what works in a too-small window.
        return session != null && keys.key(keyCode, scanCode, modifiers, fits);
    }

    public boolean keyReleased(int keyCode) {
        return session != null && keys.released(keyCode);
    }

    public boolean charTyped(char c, int modifiers) {
        return session != null && keys.typed(c, modifiers, fits);
    }

    // --- Inspection -------------------------------------------------------------------------

    public @Nullable TvPixelSession session() {
        return session;
    }

    public String name() {
        return name[0];
    }

    /** Screen center of a toolbar, footer, strip or side button by its name. */
    public int[] buttonCenter(String button) {
        // Names match case-insensitively; toolbar, then footer, then FRAME_-prefixed strip
        // buttons, else the side panel, whose valueOf throws IllegalArgumentException for an
        // unknown name.
        String upper = button.toUpperCase(Locale.ROOT);
        for (TvPixelToolbar.Button each : TvPixelToolbar.Button.ALL) {
            if (each.name().equals(upper)) {
                return toolbar.center(each);
            }
        }
        for (TvPixelFooter.Button each : TvPixelFooter.Button.values()) {
            if (each.name().equals(upper)) {
                return footer.center(each);
            }
        }
        if (upper.startsWith("FRAME_")) {
            return strip.center(TvPixelStrip.Button.valueOf(upper.substring("FRAME_".length())));
        }
        return side.center(TvPixelSide.Button.valueOf(upper));
    }

    /** The screen center of a canvas cell. */
    public int[] cellCenter(int x, int y) {
        return board.cellCenter(x, y);
    }

    /** The center of a frame tile. */
    public int[] frameCenter(int index) {
        return strip.thumbCenter(index);
    }

    public int[] speedArrow(boolean right) {
        return strip.speedArrow(right);
    }

    public int[] modeCenter() {
        return strip.modeCenter();
    }

    /** The center of palette entry {@code index} in the side panel. */
    public int[] swatchCenter(int index) {
        return side.swatchCenter(index);
    }

    /** The center of a preview in the side panel. */
    public int[] previewCenter(int which) {
        return side.previewCenter(which);
    }

    /** The center of the board. */
    public int[] boardCenter() {
        return board.box().center();
    }

    public boolean onBoard(int[] point) {
        return board.box().contains(point[0], point[1]);
    }

    /** Focuses the name box. */
    public void focusName() {
        header.focusName();
    }

    /** Focuses a size box. */
    public void focusSize(boolean width) {
        header.focusSize(width);
    }

    // --- The arts panel ---------------------------------------------------------------------

    public int[] artsButtonCenter(String button) {
        // Unlike buttonCenter, the name must match the constant exactly.
        return arts.buttonCenter(TvArtsPanel.Button.valueOf(button));
    }

    /** The center of the arts row with this name, else null. */
    public int @Nullable [] artRowCenter(String name) {
        return arts.rowCenter(name);
    }

    /** The center of the arts row for this art's id, else null — unique where names are not. */
    public int @Nullable [] artRowCenter(UUID id) {
        return arts.rowCenter(id);
    }

    public boolean colorOpen() {
        return popups.current() instanceof TvColorPopup;
    }
}
