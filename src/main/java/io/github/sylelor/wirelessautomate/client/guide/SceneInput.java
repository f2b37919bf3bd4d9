package io.github.sylelor.wirelessautomate.client.guide;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Drag and hover of the {@code <Scene>}s on the open page.
 * <p>
 * A new page means nothing can still be dragged or hovered.
 */
public final class SceneInput {

    private BookScale scale;
    private List<GuideInk.Ink> left = List.of();
    private List<GuideInk.Ink> right = List.of();
    @Nullable private GuideInk.Scene dragging;
    private double lastTexX;
    private double lastTexY;
    /** Where the current press landed, to see how far a click moved. */
    private double pressTexX;
    private double pressTexY;
    @Nullable private GuideInk.Scene lastClicked;
    private long lastClickAt;
    /** The page-unit spot of the last hit test. */
    private double atX;
    private double atY;
    @Nullable private GuideInk.Scene hovering;

    /**
     * Takes the ink of the new pages.
     * <p>
     * A change of page drops any drag or hover left from the previous one.
     */
    void show(BookScale scale, List<GuideInk.Ink> left, List<GuideInk.Ink> right) {
        this.scale = scale;
        this.left = left;
        this.right = right;
        // A grab from the previous pages would point at a scene no longer shown.
        this.dragging = null;
        leave();
    }

    /**
     * Keeps the hovered scene up to date: clears the hover of the one left,
     * and passes the cursor to the one under it.
     */
    void hover(double mouseX, double mouseY) {
        GuideInk.Scene s = at(mouseX, mouseY);

        // Compares by identity. The old scene's note hover is cleared before the new one takes
        // over.
        if (s != hovering) {
            leave();
            hovering = s;
        }

        if (s != null) {
            // atX and atY were just set by at() in page units.
            GuideScenes.hover(s, atX, atY);
        }
    }

    private void leave() {
        if (hovering != null) {
            hovering.notes().clearHover();
            hovering = null;
        }
    }

    /**
     * The tooltip of the note under the cursor, when not dragging.
     *
     * @return whether a tooltip was drawn
     */
    boolean tooltip(GuiGraphics g, Font font, int mouseX, int mouseY) {
        // No tooltip is drawn while any scene is being dragged.
        Component text = hovering == null || dragging != null ? null : hovering.notes().hoveredText();

        if (text == null) {
            return false;
        }
        g.renderTooltip(font, text, mouseX, mouseY);
        return true;
    }

    /**
     * Grabs the scene under the cursor, if there is one; a double-click
     * resets its view.
     * {@code false} leaves the press to whatever else is under it.
     */
    boolean press(double mouseX, double mouseY) {
        // Any earlier grab is dropped first, so a press away from every scene leaves nothing
        // dragged.
        dragging = null;
        GuideInk.Scene s = at(mouseX, mouseY);

        if (s == null) {
            return false;
        }
        long now = Util.getMillis();

        // A second press within DOUBLE_CLICK_MS resets the view instead of starting a drag.
        // Clearing lastClicked makes a third press start a new pair.
        if (s == lastClicked && now - lastClickAt <= DOUBLE_CLICK_MS) {
            s.view().reset();
            lastClicked = null;
            return true;
        }
        lastClicked = s;
        lastClickAt = now;
        dragging = s;
        // The press point is kept apart from the last point so that the slop can be measured from
        // where the press began.
        lastTexX = pressTexX = scale.texX(mouseX);
        lastTexY = pressTexY = scale.texY(mouseY);
        return true;
    }

    /**
     * Drags the grabbed scene's view by whatever this motion covered.
     */
    boolean drag(double mouseX, double mouseY) {
        if (dragging == null) {
            return false;
        }
        double tx = scale.texX(mouseX);
        double ty = scale.texY(mouseY);
        // Moves by the distance since the last motion event, not since the press, because lastTexX
        // and lastTexY advance each time.
        dragging.view().drag((tx - lastTexX) * scale.k(), (ty - lastTexY) * scale.k());
        lastTexX = tx;
        lastTexY = ty;

        /* A scene dragged around is no longer a double-click */
        if (Math.hypot(tx - pressTexX, ty - pressTexY) * scale.k() > DRAG_SLOP_PX) {
            lastClicked = null;
        }
        return true;
    }

    void release() {
        dragging = null;
    }

    /**
     * Over a scene, the wheel belongs to it; away from one, {@code false} is
     * handed back.
     */
    boolean scroll(double mouseX, double mouseY, double delta) {
        GuideInk.Scene s = at(mouseX, mouseY);

        if (s == null) {
            return false;
        }
        s.view().scroll(delta);
        return true;
    }

    private GuideInk.@Nullable Scene at(double mouseX, double mouseY) {
        /* The half of the book under the cursor picks the ink list and the page origin */
        double tx = scale.texX(mouseX);
        // The x split at 157 picks the page. The left page's origin is x 23 and the right page's
        // is x 161, both at y 24.
        boolean onLeft = tx < 157.0;
        atX = BookScale.unit(tx, onLeft ? BookScale.LEFT_X : BookScale.RIGHT_X);
        atY = BookScale.unit(scale.texY(mouseY), BookScale.CONTENT_Y);
        return find(onLeft ? left : right, atX, atY);
    }

    private static GuideInk.@Nullable Scene find(List<GuideInk.Ink> inks, double ux, double uy) {
        for (int i = 0; i < inks.size(); i++) {
            // Where scenes overlap, the first in list order wins.
            if (inks.get(i) instanceof GuideInk.Scene s && GuidePainter.inside(ux, uy, s.x(), s.y(), s.w(), s.h())) {
                return s;
            }
        }
        return null;
    }

    /**
     * The first scene's view, if the pages have a scene.
     */
    @org.jetbrains.annotations.Nullable
    public SceneView firstView() {
        GuideInk.Scene s = first();
        return s == null ? null : s.view();
    }

    /** The centre of the first scene, in GUI units, if the pages have one. */
    public double @org.jetbrains.annotations.Nullable [] firstCenter() {
        for (int side = 0; side < 2; side++) {
            // The left page is searched before the right.
            for (GuideInk.Ink ink : side == 0 ? left : right) {
                if (ink instanceof GuideInk.Scene s) {
                    /* Page units are half a texture pixel, offset by the page's origin */
                    int originX = side == 0 ? BookScale.LEFT_X : BookScale.RIGHT_X;
                    // A left-page scene at x 40 with w 80 centres at 23 + (40 + 40) / 2 = 63
                    // texture pixels.
                    return new double[]{
                            scale.guiX(originX + (s.x() + s.w() / 2.0) / 2.0),
                            scale.guiY(BookScale.CONTENT_Y + (s.y() + s.h() / 2.0) / 2.0)
                    };
                }
            }
        }
        return null;
    }

    /**
     * The text of the note being hovered right now.
     *
     * @return its text, when hovering one
     */
    public @org.jetbrains.annotations.Nullable String hoveredNote() {
        Component text = hovering == null ? null : hovering.notes().hoveredText();
        return text == null ? null : text.getString();
    }

    /**
     * Where a labelled note box sits in the first scene, in GUI units.
     */
    public double @org.jetbrains.annotations.Nullable [] noteCenter(String label) {
        for (int side = 0; side < 2; side++) {
            for (GuideInk.Ink ink : side == 0 ? left : right) {
                if (ink instanceof GuideInk.Scene s) {
                    float[] c = s.notes().boxCenter(label);
                    int originX = side == 0 ? BookScale.LEFT_X : BookScale.RIGHT_X;
                    // Only the first scene is asked. A label missing there gives null even if a
                    // later scene holds it.
                    return c == null ? null : new double[]{
                            scale.guiX(originX + c[0] / 2.0f),
                            scale.guiY(BookScale.CONTENT_Y + c[1] / 2.0f)
                    };
                }
            }
        }
        return null;
    }

    private GuideInk.@Nullable Scene first() {
        // Same order as firstCenter: left page first, then right.
        for (List<GuideInk.Ink> inks : List.of(left, right)) {
            for (GuideInk.Ink ink : inks) {
                if (ink instanceof GuideInk.Scene s) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Past this many pixels a click was a drag and must not count as the first
     * click of a double.
     */
    static final double DRAG_SLOP_PX = 2.0;

    /** A second press on the same scene within this time is a double-click. */
    static final long DOUBLE_CLICK_MS = 300L;
}
