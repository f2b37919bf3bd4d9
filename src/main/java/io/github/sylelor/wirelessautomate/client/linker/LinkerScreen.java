/*
 * Draws the resizable linker window for a LinkerMenu and reads everything it shows from the menu's
 * snapshot. init clamps the remembered size to the screen, sets the image size so the superclass
 * can centre the window, and then lays out the mode toggle and the action row. Dragging the grip
 * stores a new size in the static savedW/savedH and calls rebuildWidgets, which runs init again.
 * render calls refresh on every frame. renderBg paints the header, the router panel and the area
 * map. Tooltips are chosen in this order: theme toggle, hovered button, resize grip, clipped text.
 */
package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ResizeGrip;
import io.github.sylelor.wirelessautomate.client.ResizeHandle;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.menu.LinkerMenu;
import io.github.sylelor.wirelessautomate.menu.LinkerSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Resizable linker GUI: router panel on the left, area map and link/clear actions on the right. */
public class LinkerScreen extends AbstractContainerScreen<LinkerMenu> {
    /** Last size the user dragged to, reused if the GUI reopens in the same session. */
    private static int savedW = LinkerLayout.MIN_W;
    /**
     * Static, so every LinkerScreen instance shares one remembered size, and init reads only these
     * two values.
     */
    private static int savedH = LinkerLayout.MIN_H;

    private final ResizeHandle resizeHandle = new ResizeHandle(LinkerLayout.GRIP, LinkerLayout.EDGE);
    /**
     * The current size. init sets it from the clamped saved size, and all the layout helpers below
     * measure from it.
     */
    private int w = LinkerLayout.MIN_W, h = LinkerLayout.MIN_H;
    /** Every widget we added, so {@link #render} can find the hovered one's tooltip. */
    private final List<FlatButton> buttons = new ArrayList<>();
    /**
     * Receives refresh as a callback, so an action can update the buttons at once.
     */
    private final LinkerScreenActions actions;

    private final RouterPanel routerPanel = new RouterPanel();
    private final AreaMap area = new AreaMap(this);

    /**
     * Assigned in init. refresh dereferences both, so refresh must not run before init.
     */
    private FlatButton linkButton, clearButton;

    public LinkerScreen(LinkerMenu menu, Inventory inv, Component title) {
        this(menu, inv, title, false);
    }

    /** Preview variant: the preview flag is handed to the screen actions. */
    public LinkerScreen(LinkerMenu menu, Inventory inv, Component title, boolean preview) {
        super(menu, inv, title);
        actions = new LinkerScreenActions(menu, preview, this::refresh);
        // Placeholder floor size. init replaces it with the clamped saved size.
        imageWidth = LinkerLayout.MIN_W;
        imageHeight = LinkerLayout.MIN_H;
    }

    /**
     * Puts the toggle's left edge 15 px in from the right edge; at w=300 that is leftPos+285.
     */
    public int themeX() {return leftPos + w - 4 - 11;}

    public int themeY() {return topPos + LinkerLayout.HEAD_Y + 1;}

    /**
     * The right content edge, relative to the window, mirroring the left margin X0; w=300 gives
     * 291.
     */
    private int x1() {return w - LinkerLayout.X0;}

    /**
     * The right panel width; at the floor, 291-161 = 130.
     */
    int rw() {return x1() - LinkerLayout.RX;}

    /** Pixels the window grew past the floor — exactly the map's surplus. */
    private int extraH() {return h - LinkerLayout.MIN_H;}

    /**
     * The map takes all extra height; h=250 gives 96+46 = 142.
     */
    int mapH() {return LinkerLayout.MAP_H + extraH();}

    /**
     * The top of the bottom action row: 16 px tall and X0 above the bottom; h=204 gives 179.
     */
    private int actionY() {return h - LinkerLayout.X0 - 16;}

    /**
     * Never below MIN_W, so on a screen narrower than the floor plus the margin the window can be
     * wider than the space left.
     */
    private int maxW() {return Math.max(LinkerLayout.MIN_W, this.width - LinkerLayout.WINDOW_MARGIN);}

    private int maxH() {return Math.max(LinkerLayout.MIN_H, this.height - LinkerLayout.WINDOW_MARGIN);}

    LinkerSnapshot snapshot() {return this.menu.snapshot();}

    /** Wide enough for whichever label is longer, so the toggle never shifts on swap. */
    private int choiceW() {
        // A minimum of 56, otherwise the longer label plus 10 px of padding.
        return Math.max(56, Math.max(this.font.width(LinkerText.tr("action.link")),
                this.font.width(LinkerText.tr("action.unlink"))) + 10);
    }

    @Override
    protected void init() {
        // Clamps the saved size to [MIN_W, maxW()]. The outer max wins if the screen is smaller
        // than the floor.
        w = Math.max(LinkerLayout.MIN_W, Math.min(savedW, maxW()));
        h = Math.max(LinkerLayout.MIN_H, Math.min(savedH, maxH()));
        // AbstractContainerScreen.init centres the window from imageWidth/imageHeight, so these
        // must be set before super.init.
        imageWidth = w;
        imageHeight = h;
        super.init();
        // rebuildWidgets runs init again, so the old layout's buttons are dropped here to keep
        // them out of the tooltip lookup.
        buttons.clear();
        int x = leftPos, y = topPos, cw = choiceW();
        // The two halves are cw wide and separated by a 2-px gap: link starts at seg+2 and unlink
        // at seg+cw+4, so the pair ends at right+2.
        int right = x + x1() - 10, seg = right - 2 * cw - 2;
        // Segmented link|unlink toggle: both halves share one width, so switching mode
        // can't shift the buttons.
        add(new FlatButton(seg + 2, y + LinkerLayout.HEAD_Y - 1, cw, 15, LinkerText.tr("action.link"),
                        (g, b, hv) -> LinkerPaint.paintChoice(g, b, hv, LinkerText.tr("action.link"), !snapshot().unlink()),
                        () -> actions.setUnlink(false))
                .tooltip(() -> LinkerText.tr("action.link.tooltip")));
        // This half is drawn as selected when the snapshot is in unlink mode, the reverse of the
        // link half.
        add(new FlatButton(seg + cw + 4, y + LinkerLayout.HEAD_Y - 1, cw, 15, LinkerText.tr("action.unlink"),
                        (g, b, hv) -> LinkerPaint.paintChoice(g, b, hv, LinkerText.tr("action.unlink"), snapshot().unlink()),
                        () -> actions.setUnlink(true))
                .tooltip(() -> LinkerText.tr("action.unlink.tooltip")));
        // Right column: the action row.
        linkButton = add(new FlatButton(x + LinkerLayout.RX, y + actionY(), rw() - 48, 16, LinkerText.tr("link.label"),
                (g, b, hv) -> LinkerPaint.paintLink(g, b, hv, snapshot()), actions::link)
                .tooltip(() -> LinkerText.linkTooltip(snapshot())));
        // The link button ends at x1()-48, which leaves a 2-px gap before this 46-px clear button
        // at x1()-46.
        clearButton = add(new FlatButton(x + x1() - 46, y + actionY(), 46, 16, LinkerText.tr("clear"),
                (g, b, hv) -> LinkerPaint.paintText(g, b, hv, LinkerText.tr("clear"), b.active ? GuiPaint.FG : GuiPaint.DISABLED),
                actions::clear).tooltip(() -> LinkerText.tr("clear.tooltip")));
        // Sets the enabled state and label before the first frame is drawn.
        refresh();
    }

    FlatButton add(FlatButton b) {
        this.buttons.add(b);
        // addRenderableWidget returns the widget it was given, so the caller can store the result
        // in a field.
        return this.addRenderableWidget(b);
    }

    /** State-gated and state-labelled buttons, re-evaluated every frame so feedback is direct. */
    void refresh() {
        LinkerSnapshot s = snapshot();
        linkButton.active = LinkerText.canLink(s);
        linkButton.setMessage(LinkerText.linkLabel(s));
        // Clear is only enabled when there is a first corner or the snapshot reports another
        // dimension.
        clearButton.active = s.first().isPresent() || s.otherDimension();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Checked first, so a click on the theme toggle never starts a resize or reaches a widget.
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mx, my, btn)) {
            return true;
        }
        // Only the left button can start a resize, and only when begin accepts the press position
        // as the grip.
        if (btn == 0 && resizeHandle.begin(mx, my, leftPos, topPos, w, h)) return true;
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // While a resize is in progress, drags resize the window and are not passed to the
        // widgets.
        if (resizeHandle.dragging()) {
            dragResize(mx, my);
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        if (resizeHandle.dragging()) {
            // Any button release ends the resize.
            resizeHandle.end();
            return true;
        }
        return super.mouseReleased(mx, my, btn);
    }

    /** Snaps the dragged size to even pixels, clamps it, and rebuilds the widgets when it changed. */
    private void dragResize(double mx, double my) {
        int nw = w, nh = h;
        if (resizeHandle.changesWidth()) {
            // Rounds to the nearest even pixel and then clamps: a wanted width of 301 gives
            // round(150.5)=151, so 302.
            nw = Math.max(LinkerLayout.MIN_W, Math.min(maxW(),
                    (int) Math.round(resizeHandle.wantedWidth(mx) / 2.0) * 2));
        }
        if (resizeHandle.changesHeight()) {
            nh = Math.max(LinkerLayout.MIN_H, Math.min(maxH(),
                    (int) Math.round(resizeHandle.wantedHeight(my) / 2.0) * 2));
        }
        // An unchanged size skips the rebuild, so small mouse moves do not recreate the widgets.
        if (nw == w && nh == h) return;
        // The new size goes through the saved fields because init reads only those; it also
        // persists if the screen is reopened.
        savedW = nw;
        savedH = nh;
        this.rebuildWidgets();
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // Ends any drag before the superclass re-initialises at the new screen size, and init then
        // clamps the saved size again.
        resizeHandle.end();
        super.resize(minecraft, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Runs on every frame, so button state follows snapshot changes without any event.
        refresh();
        // Runs before super.render, whose renderBg paints text through GuiText; clipAt is queried
        // only after that.
        GuiText.beginFrame();
        super.render(g, mouseX, mouseY, partial);
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(this.font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        // Only the first visible hovered button counts. If it has no tooltip, the loop breaks and
        // the grip and clipped-text checks still run.
        for (FlatButton b : buttons) {
            if (b.visible && b.isHovered()) {
                var tip = b.currentTooltip();
                if (tip != null) {
                    this.setTooltipForNextRenderPass(tip);
                    return;
                }
                break;
            }
        }
        if (resizeHandle.hover(mouseX, mouseY, leftPos, topPos, w, h) != null) {
            this.setTooltipForNextRenderPass(Component.translatable("gui.wirelessautomate.resize.tooltip"));
            return;
        }
        // Truncated text shows its full value on hover.
        var clipped = GuiText.clipAt(mouseX, mouseY);
        if (clipped != null) this.setTooltipForNextRenderPass(clipped);
    }

    /**
     * Overriding this stops the superclass drawing its default title and inventory labels.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Deliberately empty: labels are painted in renderBg instead.
    }

    @Override
    protected void renderBg(GuiGraphics g, float partial, int mouseX, int mouseY) {
        LinkerSnapshot s = snapshot();
        int x = leftPos, y = topPos;
        GuiPaint.panel(g, x, y, w, h, GuiPaint.ACCENT);
        // Header: title, theme toggle and separator.
        int tw = this.font.width(this.title);
        // The title's own width is passed as the limit, so the title is not clipped.
        GuiText.draw(g, this.font, this.title, x + LinkerLayout.X0,
                y + LinkerLayout.HEAD_Y + 3, tw, GuiPaint.FG);
        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);
        g.fill(x + LinkerLayout.X0, y + LinkerLayout.SEP_Y, x + x1(), y + LinkerLayout.SEP_Y + 1, GuiPaint.LINE);

        routerPanel.render(g, s, x, y);
        // Column divider between the router panel and the map.
        g.fill(x + LinkerLayout.RX - 5, y + LinkerLayout.BODY_Y, x + LinkerLayout.RX - 4, y + h - LinkerLayout.X0, GuiPaint.LINE);
        // The map's origin is the right panel's top-left; its height comes from mapH().
        area.render(g, s, x + LinkerLayout.RX, y + LinkerLayout.BODY_Y);

        // The grip's hover state is passed in so it can be drawn differently while hovered.
        ResizeGrip.renderDotted(g, x, y, w, h, resizeHandle.hover(mouseX, mouseY, x, y, w, h), GuiPaint.ACCENT);
    }

    /** Mouse-free resize for previews. */
    public void previewResize(int width, int height) {
        // The size goes through init like a drag would, so sizes out of range are still clamped.
        savedW = width;
        savedH = height;
        this.rebuildWidgets();
    }

    /**
     * Returns a new array on each call.
     */
    public int[] size() {return new int[]{w, h};}

    /** Screen position of the link button's center. */
    public int[] previewLinkCenter() {
        // X0 - 1 equals 8, half the 16-px button height, so this is the vertical centre.
        return new int[]{linkButton.getX() + linkButton.getWidth() / 2, linkButton.getY() + LinkerLayout.X0 - 1};
    }
}
