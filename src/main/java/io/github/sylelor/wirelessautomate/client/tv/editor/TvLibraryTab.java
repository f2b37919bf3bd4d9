/*
 * Hosts two library panels behind a two-segment switch drawn above them. layout splits the box
 * into the segment row and one body rectangle that both panels receive. Both panels are laid out
 * each time, but only the selected one is rendered and receives clicks, scrolls, keys, typing and
 * tooltip queries. Drag motion and release always go to the single shared drag, whichever panel is
 * showing. renderGhost is kept apart from render so the caller decides when the ghost is painted.
 * layout must run before render, since the font and fitted names stay null until then.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The library tab: owns the arts and pictures panels, a segmented control
 * choosing which one is on screen, and the single drag shared by both.
 */
final class TvLibraryTab {
    private static final int SEGMENT_H = 13;
    private static final int GAP = 3;

    enum Part { ARTS, PICTURES }

    private final TvArtsPanel arts;
    private final TvPicturesPanel pictures;
    private final TvArtDrag drag;
    private final TvRect[] segments = {TvRect.NONE, TvRect.NONE};
    private final GuiText.Fitted[] names = new GuiText.Fitted[2];
    private Font font;
    private Part part = Part.ARTS;

    TvLibraryTab(TvArtsPanel arts, TvPicturesPanel pictures, TvArtDrag drag) {
        this.arts = arts;
        this.pictures = pictures;
        this.drag = drag;
    }

    void layout(Font font, TvRect box) {
        this.font = font;
        // Each segment takes half of the width less one pixel, and the right one is aligned to the
        // box's right edge, so the spare pixels fall between the two segments.
        int half = (box.w() - 1) / 2;
        segments[0] = new TvRect(box.x(), box.y(), half, SEGMENT_H);
        segments[1] = new TvRect(box.right() - half, box.y(), half, SEGMENT_H);
        // Names are fitted to the segment width less 4, which leaves 2 pixels of padding on each
        // side.
        names[0] = GuiText.fit(font, TvEditorText.key("arts.part.arts"), half - 4);
        names[1] = GuiText.fit(font, TvEditorText.key("arts.part.pictures"), half - 4);
        // The body starts below the segment row plus GAP and takes the remaining height; both
        // panels share this one rectangle.
        TvRect body = new TvRect(box.x(), box.y() + SEGMENT_H + GAP, box.w(), box.h() - SEGMENT_H - GAP);
        arts.layout(font, body);
        pictures.layout(font, body);
    }

    Part part() {
        return part;
    }

    /**
     * Switches which panel is shown without touching either panel's own choice.
     */
    void select(Part chosen) {
        part = chosen;
    }

    /** The image chosen in whichever panel is on screen, or null. */
    @Nullable
    TvImageSource chosen() {
        // Only the visible panel counts, so a choice still held by the hidden panel is ignored
        // here.
        if (part == Part.PICTURES) {
            TvLibraryPicture entry = pictures.chosen();
            return entry == null ? null : TvImageSource.of(entry.picture());
        }
        TvPixelArt art = arts.chosenArt();
        return art == null ? null : TvImageSource.of(art);
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        // Segments and names are indexed by Part ordinal, so Part order must match the two array
        // slots.
        for (Part each : Part.values()) {
            TvRect r = segments[each.ordinal()];
            boolean active = each == part;
            boolean hovered = r.contains(mouseX, mouseY);
            GuiPaint.tab(g, r.x(), r.y(), r.w(), r.h(), active, hovered);
            GuiText.Fitted name = names[each.ordinal()];
            GuiText.draw(
                g, font, name,
                r.x() + (r.w() - name.width()) / 2,
                r.y() + (r.h() - 8) / 2,
                GuiPaint.tabText(active, hovered)
            );
        }
        if (part == Part.ARTS) {
            arts.render(g, mouseX, mouseY);
        } else {
            pictures.render(g, mouseX, mouseY);
        }
    }

    void renderGhost(GuiGraphics g, int mouseX, int mouseY) {
        drag.renderGhost(g, mouseX, mouseY);
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        // A click on a segment switches panels and is consumed before either panel sees it.
        for (Part each : Part.values()) {
            if (segments[each.ordinal()].contains(mouseX, mouseY)) {
                part = each;
                return true;
            }
        }
        return part == Part.ARTS
            ? arts.mouseClicked(mouseX, mouseY)
            : pictures.mouseClicked(mouseX, mouseY);
    }

    // Drags go to the one shared drag rather than to the panel behind the
    // pointer.
    boolean mouseDragged(double mouseX, double mouseY) {
        return drag.mouseDragged(mouseX, mouseY);
    }

    boolean mouseReleased(double mouseX, double mouseY) {
        return drag.mouseReleased(mouseX, mouseY);
    }

    boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        return part == Part.ARTS
            ? arts.mouseScrolled(mouseX, mouseY, delta)
            : pictures.mouseScrolled(mouseX, mouseY, delta);
    }

    /**
     * Only the pictures panel takes keys and typed characters; while arts is shown these are never
     * consumed here.
     */
    boolean keyPressed(int keyCode) {
        return part == Part.PICTURES && pictures.keyPressed(keyCode);
    }

    boolean charTyped(char c, int modifiers) {
        return part == Part.PICTURES && pictures.charTyped(c, modifiers);
    }

    /**
     * Reports false while arts is shown, even if the pictures panel still holds text focus.
     */
    boolean textFocused() {
        return part == Part.PICTURES && pictures.textFocused();
    }

    @Nullable
    Component tooltip(double mouseX, double mouseY) {
        return part == Part.ARTS ? arts.tooltip(mouseX, mouseY) : pictures.tooltip(mouseX, mouseY);
    }

    TvArtsPanel arts() {
        return arts;
    }

    TvPicturesPanel pictures() {
        return pictures;
    }

    /** Center of a segment's rectangle. */
    int[] segmentCenter(Part wanted) {
        return segments[wanted.ordinal()].center();
    }
}
