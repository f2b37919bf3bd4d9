package io.github.sylelor.wirelessautomate.client.tablet;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.client.router.MachineTexts;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

import org.joml.Matrix4f;

/**
 * The map view's machines: the dashed lines from the router, the machine dots, the target and
 * hover rings picked through {@link MapPick}, and the click that selects a machine as target.
 * The projection cache keys on everything that moves a pixel: payload, center, scale and rect.
 */
final class MapMachines {
    /** The dot half edge: a 4px square centered on the projected machine. */
    private static final int HALF = 2;
    /** The pick radius squared (4px). */
    private static final int PICK = 16;
    /** The projection clamp: a runaway center pins at the rim, never wraps. */
    private static final double FAR = 1e6;
    private final MapLines lines = new MapLines();
    @Nullable private TabletPanelPayload built;
    private long builtCenter;
    private double builtScale;
    private int builtX0, builtY0, builtW, builtH;
    private int litVersion = -1;
    @Nullable private RangeView view;
    private int count;
    private int[] index = new int[0];
    private int[] px = new int[0];
    private int[] py = new int[0];
    private boolean[] lit = new boolean[0];
    // The target machine's slot in the projected set, or -1.
    private int target = -1;
    // The tooltip cache: rebuilt only when the payload, hovered machine or theme changes.
    @Nullable private TabletPanelPayload tipBuilt;
    private int tipIndex = -1;
    private int tipTheme = -1;
    // The target line's cache: rebuilt only when the payload or theme changes.
    @Nullable private TabletPanelPayload infoBuilt;
    private int infoTheme = -1;
    private Component infoState = Component.empty(), infoText = Component.empty();
    private int infoStateW;
    private int infoStateColor;
    @Nullable private Component tip;

    /**
     * Project the payload's machine list into the rect around the center. Rebuilds only when any
     * input moved; the highlight flags are refreshed on every call. dim is the router's node key.
     */
    void prepare(@Nullable TabletPanelPayload p, @Nullable NodeIndex.NodeKey dim, BlockPos center,
                 double scale, int x0, int y0, int w, int h) {
        // With count 0 and no lines, render draws nothing until a payload and key arrive.
        if (p == null || dim == null) {
            built = null;
            view = null;
            count = 0;
            target = -1;
            lines.clear();
            litVersion = -1;
            return;
        }
        // The payload is compared by identity, so an equal but new payload object still rebuilds.
        if (p == built && center.asLong() == builtCenter && scale == builtScale
                && x0 == builtX0 && y0 == builtY0 && w == builtW && h == builtH) {
            refreshLit(dim);
            return;
        }
        built = p;
        builtCenter = center.asLong();
        builtScale = scale;
        builtX0 = x0;
        builtY0 = y0;
        builtW = w;
        builtH = h;
        rebuild(p, dim.pos(), center, scale, x0, y0, w, h);
        // -1 marks the flags stale so refreshLit rewrites them for the new slots.
        litVersion = -1;
        refreshLit(dim);
    }

    /**
     * Re-project machines and lines, drop dots whose ring would leave the inset rect, clip the
     * dashed lines to it, and find the target's slot.
     */
    private void rebuild(TabletPanelPayload p, BlockPos router, BlockPos center, double scale,
                         int x0, int y0, int w, int h) {
        count = 0;
        target = -1;
        lines.clear();
        RouterSnapshot snap = p.snapshot().orElse(null);
        view = snap != null && snap.range().present() ? snap.range() : null;
        if (view == null) return;
        int n = view.machines().size();
        // The arrays only grow and are reused; entries at or past count are stale.
        if (index.length < n) {
            index = new int[n];
            px = new int[n];
            py = new int[n];
            lit = new boolean[n];
        }
        int cx = x0 + w / 2, cy = y0 + h / 2;
        // The inset rect inside the backdrop border.
        int minX = x0 + 1, minY = y0 + 1;
        int maxX = x0 + w - 2, maxY = y0 + h - 2;
        var target = view.target();
        // Projections in the double domain, clamped: a runaway center pins at the rim
        // instead of wrapping int — wrapped lines would fail the edge test and vanish silently.
        int routerX = project(cx, router.getX(), center.getX(), scale);
        int routerY = project(cy, router.getZ(), center.getZ(), scale);
        for (int i = 0; i < n; i++) {
            var m = view.machines().get(i);
            int mx = project(cx, m.pos().getX(), center.getX(), scale);
            int my = project(cy, m.pos().getZ(), center.getZ(), scale);
            // Lines are traced for every machine, including dots dropped below; they are clipped
            // to the inset rect.
            lines.dashed(routerX, routerY, mx, my, minX, minY, maxX, maxY);
            // A dot is kept only if its outer ring (HALF + 2 = 4px) fits. With x0 0 and w 100, mx
            // must lie in 5..94.
            if (mx - HALF - 2 < minX || mx + HALF + 2 > maxX
                    || my - HALF - 2 < minY || my + HALF + 2 > maxY) continue;
            // target holds the slot in the projected set and stays -1 when the target's dot was
            // dropped.
            if (target.kind() == EditTarget.Kind.MACHINE && target.id() == i) {
                this.target = count;
            }
            index[count] = i;
            px[count] = mx;
            py[count] = my;
            count++;
        }
    }

    private static int project(int middle, int coord, int centerCoord, double scale) {
        // Example: middle 100, coord 110, center 100, scale 2 gives 105.
        return (int) Math.round(Math.clamp(
                middle + (coord - centerCoord) / scale, -FAR, FAR));
    }

    /** The cheap per-frame highlight read: flags are rewritten only when the version moves. */
    private void refreshLit(NodeIndex.NodeKey dim) {
        int v = HighlightRenderer.version();
        if (v == litVersion) return;
        litVersion = v;
        // Clearing first keeps stale flags past count from surviving.
        Arrays.fill(lit, false);
        for (int k = 0; k < count; k++) {
            lit[k] = HighlightRenderer.isLit(dim.dimension(),
                    view.machines().get(index[k]).pos().asLong());
        }
    }

    /** The nearest machine slot within the pick radius of (mx, my), or -1. */
    int at(double mx, double my) {
        // PICK is the squared radius, so 4px. On exact distance ties the target slot is preferred.
        return MapPick.nearest(px, py, count, mx, my, PICK, target);
    }

    /** Select the hovered machine as the target, one packet. */
    boolean click(double mx, double my, TabletActions act) {
        int k = at(mx, my);
        if (k < 0) return false;
        int machine = index[k];
        // Sends the router-local machine index, not the projected slot.
        act.send(SelectTargetPayload.machine(
                act.containerId(), machine, view.machines().get(machine).pos()));
        return true;
    }

    /** The px center of a router-local machine index, or null when off the rect. */
    int @Nullable [] center(int machine) {
        for (int k = 0; k < count; k++) {
            if (index[k] == machine) return new int[]{px[k], py[k]};
        }
        return null;
    }

    /** Paint the dashed lines, the target and hover rings, then the dots. */
    void render(GuiGraphics g, int mx, int my) {
        if (count == 0 && lines.size() == 0) return;
        int hot = at(mx, my);
        var vc = g.bufferSource().getBuffer(RenderType.gui());
        var pose = g.pose().last().pose();
        // Each line pixel is a 1x1 quad.
        for (int i = 0, s = lines.size(); i < s; i++) {
            quad(vc, pose, lines.x(i), lines.y(i), lines.x(i) + 1, lines.y(i) + 1, GuiPaint.MUTED);
        }
        for (int k = 0; k < count; k++) {
            int x = px[k], y = py[k];
            // The target ring takes priority over the hover ring. Its outer edge is the same 4px
            // bound that rebuild tests.
            if (k == target || k == hot) {
                ring(vc, pose, x - HALF - 2, y - HALF - 2, x + HALF + 2, y + HALF + 2,
                        k == target ? GuiPaint.FG : GuiPaint.MUTED);
            }
            // A highlighted machine gets a one-pixel ring and a fill in the highlight color.
            if (lit[k]) {
                ring(vc, pose, x - HALF - 1, y - HALF - 1, x + HALF + 1, y + HALF + 1, 0xFF3FC9BE);
                quad(vc, pose, x - HALF, y - HALF, x + HALF, y + HALF, 0xFF3FC9BE);
            } else {
                quad(vc, pose, x - HALF, y - HALF, x + HALF, y + HALF, fill(view.machines().get(index[k]).state()));
            }
        }
        // Flushes the buffered quads now so they sit under whatever is painted afterward.
        g.flush();
    }

    /** A machine dot's fill: loaded machines sit quiet at the lines' tone; states keep their color. */
    private static int fill(RangeView.MachineState s) {
        return s == RangeView.MachineState.LOADED ? GuiPaint.MUTED : MachineTexts.stateColor(s);
    }

    /**
     * The side strips skip the top and bottom rows so no pixel is covered twice.
     */
    private static void ring(VertexConsumer vc, Matrix4f pose, int x0, int y0, int x1, int y1, int c) {
        quad(vc, pose, x0, y0, x1, y0 + 1, c);
        quad(vc, pose, x0, y1 - 1, x1, y1, c);
        quad(vc, pose, x0, y0 + 1, x0 + 1, y1 - 1, c);
        quad(vc, pose, x1 - 1, y0 + 1, x1, y1 - 1, c);
    }

    private static void quad(VertexConsumer vc, Matrix4f pose, int x0, int y0, int x1, int y1, int color) {
        vc.addVertex(pose, x0, y0, 0).setColor(color);
        vc.addVertex(pose, x0, y1, 0).setColor(color);
        vc.addVertex(pose, x1, y1, 0).setColor(color);
        vc.addVertex(pose, x1, y0, 0).setColor(color);
    }

    /**
     * The map's target line: the target machine's state, its name and its coordinates in a box.
     * Returns false when no machine is the target.
     */
    boolean renderInfo(GuiGraphics g, Font font, int x0, int infoY, int w) {
        // This reads view rather than the projected slots, so a target whose dot was dropped off
        // the rect still gets its line.
        int m = view != null && view.target().kind() == EditTarget.Kind.MACHINE
                ? view.target().id() : -1;
        if (m < 0 || view.machine(m) == null) return false;
        // The machine follows from the payload's target, so the payload identity and the theme
        // version are enough as a key.
        if (infoBuilt != built || infoTheme != GuiThemes.version()) buildInfo(font, m);
        GuiPaint.box(g, x0, infoY, w - 50, 16, GuiPaint.BUTTON, GuiPaint.BUTTON_BORDER);
        GuiPaint.text(g, font, infoState, x0 + w - 56 - infoStateW, infoY + 4, infoStateColor);
        // A 5px left pad and a 5px gap before the state, which ends 6px inside the box.
        GuiText.draw(g, font, infoText, x0 + 5, infoY + 4, w - 66 - infoStateW, GuiPaint.FG);
        return true;
    }

    private void buildInfo(Font font, int m) {
        infoBuilt = built;
        infoTheme = GuiThemes.version();
        var state = view.machines().get(m).state();
        // A loaded machine shows no state text, so its width is 0.
        infoState = state == RangeView.MachineState.LOADED ? Component.empty()
                : state == RangeView.MachineState.REPLACED
                ? Component.translatable("gui.wirelessautomate.router.range.machine.replaced")
                : Component.translatable("gui.wirelessautomate.router.range.machine.short."
                        + state.name().toLowerCase(Locale.ROOT));
        infoStateW = font.width(infoState);
        infoStateColor = MachineTexts.stateColor(state);
        infoText = MachineTexts.machineName(view, m).copy()
                .append(Component.literal("  ").append(coords(m)).withColor(GuiPaint.MUTED));
    }

    /** The machine's block coordinates as "x, y, z". */
    private Component coords(int m) {
        var pos = view.machines().get(m).pos();
        return Component.literal(pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    /** The hovered dot's tooltip: name, coordinates, state, one hint line. */
    @Nullable
    Component tooltip(double mx, double my) {
        int k = at(mx, my);
        if (k < 0) return null;
        int m = index[k];
        // Keyed by machine index rather than slot, so a rebuild that shifts slots keeps the cache
        // valid.
        if (tipBuilt == built && tipIndex == m && tipTheme == GuiThemes.version() && tip != null) {
            return tip;
        }
        var machine = view.machines().get(m);
        var t = MachineTexts.machineName(view, m).copy();
        t.append("\n").append(coords(m).copy().withColor(GuiPaint.TOOLTIP_MUTED));
        t.append("\n").append(MachineTexts.stateText(machine.state()).copy()
                .withColor(MachineTexts.stateColor(machine.state())));
        t.append("\n").append(Component.translatable("gui.wirelessautomate.router.range.machine.tooltip")
                .copy().withColor(GuiPaint.TOOLTIP_MUTED));
        tipBuilt = built;
        tipIndex = m;
        tipTheme = GuiThemes.version();
        tip = t;
        return t;
    }

    /** Elements from the last rebuild: the line pixels plus the machine dots. */
    int drawn() {
        return count + lines.size();
    }
}
