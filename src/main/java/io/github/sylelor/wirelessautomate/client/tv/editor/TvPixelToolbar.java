/*
 * Builds and draws the pixel editor's tool rail and turns clicks on it into calls on the shared
 * TvPixelSession. layout puts every button in a two-wide grid and stores its rectangle and
 * tooltip. render reads the session each frame to decide which buttons are lit and which icon to
 * show. A click maps to the first rectangle hit and goes through press, which either picks a tool
 * or toggles a helper or transforms the art. layout must run before render, mouseClicked, tooltip
 * or center, because those read rectangle slots that stay null until then.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelSession;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelTool;
import io.github.sylelor.wirelessautomate.client.tv.pixel.TvPixelTransform;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Tool rail: one button per {@link TvPixelTool}, the mirror / perfect helpers,
 * and the whole art transforms. All actions go through the session.
 */
final class TvPixelToolbar {
    /**
     * Declaration order sets both the grid position and the lookups by ordinal, here and in ICONS.
     */
    enum Button {
        PEN, ERASE, FILL, PICK, LINE, RECT, ELLIPSE, SHADE, DITHER, SELECT,
        MIRROR_H, MIRROR_V, PERFECT,
        FLIP_H, FLIP_V, ROTATE;

        static final Button[] ALL = values();
        static final TvPixelTool[] TOOLS = TvPixelTool.values();

        /**
         * Maps by position, so the first buttons must list TvPixelTool's constants in the same
         * order. Any button whose ordinal is at or past that constant count yields null and is
         * handled in press and on instead.
         */
        @Nullable TvPixelTool tool() {
            return ordinal() < TOOLS.length ? TOOLS[ordinal()] : null;
        }
    }

    /**
     * Ordinals where a new group starts; layout moves these to a fresh row and adds GROUP_GAP
     * above them.
     */
    private static final int HELPERS = Button.MIRROR_H.ordinal();
    private static final int WHOLE = Button.FLIP_H.ordinal();
    private static final int GROUP_GAP = 6;

    private final TvPixelSession session;
    /**
     * Indexed by Button ordinal, and null until layout runs.
     */
    private final TvRect[] rects = new TvRect[Button.ALL.length];
    private final Component[] tips = new Component[Button.ALL.length];

    TvPixelToolbar(TvPixelSession session) {
        this.session = session;
    }

    /*Two-wide grid; helpers and whole transforms start on fresh rows so
      the groups read as separate clusters.*/
    void layout(TvRect column) {
        int y = column.y();
        int col = 0;
        for (Button button : Button.ALL) {
            int i = button.ordinal();
            // Only an odd-length group ends on a half-filled row. With the current order, PERFECT
            // sits alone, so FLIP_H moves down 20 px and then 6 more. The ten tool buttons fill
            // five full rows, so MIRROR_H gets only the 6 px gap.
            if ((i == HELPERS || i == WHOLE) && col != 0) {
                col = 0;
                y += 20;
            }
            if (i == HELPERS || i == WHOLE) {
                y += GROUP_GAP;
            }
            // Each button is 18 px square on a 20 px pitch, which leaves a 2 px gap. For example,
            // MIRROR_V ends up at column.x()+20 and column.y()+106.
            rects[i] = new TvRect(column.x() + col * 20, y, 18, 18);
            tips[i] = TvEditorText.key("pixel.button." + button.name().toLowerCase(Locale.ROOT));
            if (++col == 2) {
                col = 0;
                y += 20;
            }
        }
    }

    /*Lit state: the active tool, and the mirror and perfect toggles.*/
    private boolean on(Button button) {
        TvPixelTool tool = button.tool();
        if (tool != null) {
            return session.tool() == tool;
        }
        return switch (button) {
            case MIRROR_H -> session.mirrorH();
            case MIRROR_V -> session.mirrorV();
            case PERFECT -> session.perfect();
            default -> false;
        };
    }

    /**
     * Indexed by Button ordinal, so it needs one entry per button in the same order.
     */
    private static final TvIcons.Icon[] ICONS = {
            TvIcons.Icon.PIXEL_PEN, TvIcons.Icon.PIXEL_ERASE, TvIcons.Icon.PIXEL_FILL,
            TvIcons.Icon.PIXEL_PICK, TvIcons.Icon.PIXEL_LINE, TvIcons.Icon.PIXEL_RECT,
            TvIcons.Icon.PIXEL_ELLIPSE, TvIcons.Icon.PIXEL_SHADE, TvIcons.Icon.PIXEL_DITHER,
            TvIcons.Icon.PIXEL_SELECT, TvIcons.Icon.PIXEL_MIRROR_H, TvIcons.Icon.PIXEL_MIRROR_V,
            TvIcons.Icon.PIXEL_PERFECT, TvIcons.Icon.PIXEL_FLIP_H, TvIcons.Icon.PIXEL_FLIP_V,
            TvIcons.Icon.PIXEL_ROTATE};

    /**
     * The rect and ellipse buttons show a filled variant while the session draws those shapes
     * filled.
     */
    private TvIcons.Icon icon(Button button) {
        if (button == Button.RECT && session.rectFilled()) {
            return TvIcons.Icon.PIXEL_RECT_FILLED;
        }
        if (button == Button.ELLIPSE && session.ellipseFilled()) {
            return TvIcons.Icon.PIXEL_ELLIPSE_FILLED;
        }
        return ICONS[button.ordinal()];
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        for (Button button : Button.ALL) {
            TvRect r = rects[button.ordinal()];
            boolean hovered = r.contains(mouseX, mouseY);
            boolean lit = on(button);
            // Lit buttons get an accent border whether or not they are hovered, and a 64-alpha
            // accent wash inside.
            GuiPaint.box(g, r.x(), r.y(), r.w(), r.h(), GuiPaint.BUTTON, lit ? GuiPaint.ACCENT : hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            if (lit) {
                g.fill(r.x() + 1, r.y() + 1, r.right() - 1, r.bottom() - 1, GuiPaint.alpha(GuiPaint.ACCENT, 64));
            }
            // PERFECT is drawn as disabled unless the brush size is 1, but press still toggles it.
            boolean enabled = button != Button.PERFECT || session.brush() == 1;
            TvIcons.draw(g, icon(button), r.x() + 1, r.y() + 1, enabled);
        }
    }

    /**
     * Returns true on the first hit, which consumes the click. Misses return false so other
     * widgets can handle them.
     */
    boolean mouseClicked(double mouseX, double mouseY) {
        for (Button button : Button.ALL) {
            if (rects[button.ordinal()].contains(mouseX, mouseY)) {
                press(button);
                return true;
            }
        }
        return false;
    }

    void press(Button button) {
        TvPixelTool tool = button.tool();
        if (tool != null) {
            session.pickTool(tool);
            return;
        }
        switch (button) {
            case MIRROR_H -> session.toggleMirrorH();
            case MIRROR_V -> session.toggleMirrorV();
            case PERFECT -> session.togglePerfect();
            case FLIP_H -> session.transform(TvPixelTransform.FLIP_H);
            case FLIP_V -> session.transform(TvPixelTransform.FLIP_V);
            case ROTATE -> session.transform(TvPixelTransform.ROTATE);
            // Buttons that map to a tool have already returned above.
            default -> {
            }
        }
    }

    @Nullable Component tooltip(double mouseX, double mouseY) {
        for (Button button : Button.ALL) {
            if (rects[button.ordinal()].contains(mouseX, mouseY)) {
                return tips[button.ordinal()];
            }
        }
        return null;
    }

    /**
     * The center of the button as placed by the last layout.
     */
    int[] center(Button button) {
        return rects[button.ordinal()].center();
    }
}
