package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The lit-marker controls under the machines list: the eye column the rows share and the
 * "<count> lit · clear all" footer. It owns the highlight strings, and draws, hit-tests and gives
 * tooltips for both.
 */
final class LitFooter {

    static final int H = 12;

    private static final Component SEPARATOR = Component.literal(" · ");

    static final Component SHOW = tr("show");

    static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.highlight." + key, args);
    }

    /**
     * The tooltip the eyes share: what a click does now, then a muted explanation.
     */
    static Component eyeTooltip(boolean lit) {
        return tr(lit ? "eye.off" : "eye.on").copy().append("\n")
                .append(tr(lit ? "eye.off.tooltip" : "eye.on.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    private final Supplier<RouterSnapshot> snapshot;
    private final MachineRow machineRow;

    private int x, y, w;
    /**
     * The version starts at MIN_VALUE and the prepared width at -1, so the first prepare always
     * builds the strings.
     */
    private int version = Integer.MIN_VALUE;
    private int preparedW = -1;

    private Component count = Component.empty();
    private Component clear = Component.empty();
    private int clearW, countW, separatorW;

    @Nullable private RouterSnapshot attachedFor;
    /**
     * Cached per snapshot object and rebuilt only when the supplier returns a different instance.
     */
    private long attachedPos;

    LitFooter(Supplier<RouterSnapshot> snapshot) {
        this.snapshot = snapshot;
        this.machineRow = new MachineRow(this::lit, this::attachedPos);
    }

    MachineRow machineRow() {
        return machineRow;
    }

    private boolean lit(long pos) {
        return HighlightRenderer.isLit(snapshot.get().dimension(), pos);
    }

    private long attachedPos() {
        RouterSnapshot s = snapshot.get();
        // This is an identity check, so an equal but new snapshot still recomputes the position.
        if (s != attachedFor) {
            attachedFor = s;
            attachedPos = attachedBlock(s).asLong();
        }
        return attachedPos;
    }

    private static BlockPos attachedBlock(RouterSnapshot s) {
        return s.pos().relative(s.facing().getOpposite());
    }

    /** The block {@code row} names, or null when there is no row or its machine is not in range. */
    @Nullable private static BlockPos rowPos(RouterSnapshot s, RangeList.@Nullable Row row) {
        if (row == null) {
            return null;
        }
        if (row.kind() == RangeList.Kind.ATTACHED) {
            return attachedBlock(s);
        }
        RangeView.MachineView machine = s.range().machine(row.machine());
        return machine == null ? null : machine.pos();
    }

    static boolean shown(boolean listShown) {
        return listShown && HighlightRenderer.count() > 0;
    }

    void place(Font font, int x, int y, int w) {
        this.x = x;
        this.y = y;
        this.w = w;
        prepare(font);
    }

    private void prepare(Font font) {
        // The strings are rebuilt only when the highlight set or the footer width changed, not
        // every frame.
        if (version == HighlightRenderer.version() && preparedW == w) {
            return;
        }
        version = HighlightRenderer.version();
        preparedW = w;
        int n = HighlightRenderer.count();
        clear = tr("clear_all");
        clearW = font.width(clear);
        separatorW = font.width(SEPARATOR);
        Component full = n == 1 ? tr("lit.one") : tr("lit", n);
        Component brief = n == 1 ? tr("lit.short.one") : tr("lit.short", n);
        // The long count is used only if it fits beside the separator and the clear link with 4px
        // of padding. For example, with w=120, clearW=40 and separatorW=8, the long text must be
        // at most 68px wide.
        count = font.width(full) <= w - clearW - separatorW - 4 ? full : brief;
        countW = font.width(count);
    }

    private int clearX() {
        // Right after the count, but pulled left so it never runs past the footer's right edge.
        return Math.min(x + 2 + countW + separatorW, x + w - clearW - 2);
    }

    private boolean overClear(double mx, double my) {
        // The hit box reaches 1px past the link on each side and spans the footer's full height.
        return mx >= clearX() - 1 && mx < clearX() + clearW + 1 && my >= y && my < y + H;
    }

    void render(GuiGraphics g, Font font, boolean listShown, int mx, int my) {
        if (!shown(listShown)) {
            return;
        }
        int cx = clearX();
        // The count is clipped to end where the separator begins, which matters when clearX has
        // been pulled left.
        GuiText.draw(g, font, count, x + 2, y + 2, cx - separatorW - x - 2, GuiPaint.MUTED);
        GuiPaint.text(g, font, SEPARATOR, cx - separatorW, y + 2, GuiPaint.MUTED);
        boolean over = overClear(mx, my);
        GuiPaint.text(g, font, clear, cx, y + 2, over ? GuiPaint.ACCENT : GuiPaint.FG);
        // This draws a one-pixel underline on the footer's bottom row, as wide as the link.
        g.fill(cx, y + H - 1, cx + clearW, y + H, GuiPaint.ACCENT);
    }

    /** True when the press hit the clear link or a row's eye and was acted on. */
    boolean click(RangeList list, double mx, double my) {
        // shown(true) is used because callers only route clicks here while the list is shown.
        if (shown(true) && overClear(mx, my)) {
            HighlightRenderer.clear();
            return true;
        }
        RouterSnapshot s = snapshot.get();
        BlockPos pos = rowPos(s, machineRow.eyeAt(list, s.range(), s.target(), mx, my));
        if (pos == null) {
            return false;
        }
        // The marker is toggled on behalf of this router's position.
        HighlightRenderer.toggle(s.dimension(), pos, s.pos());
        return true;
    }

    @Nullable Component tooltip(RangeList list, double mx, double my) {
        if (shown(true) && overClear(mx, my)) {
            return tr("clear_all.tooltip");
        }
        RouterSnapshot s = snapshot.get();
        BlockPos pos = rowPos(s, machineRow.eyeAt(list, s.range(), s.target(), mx, my));
        // The tooltip describes what a click would do, so it depends on whether that block is lit
        // now.
        return pos == null ? null : eyeTooltip(lit(pos.asLong()));
    }

    /** The eye shown for {@code target}'s row this frame, or null. */
    int @Nullable [] eyeCenter(RangeList list, EditTarget target) {
        return machineRow.eyeCenter(list, snapshot.get().range(), target);
    }

    int[] clearCenter() {
        return new int[] {clearX() + clearW / 2, y + H / 2};
    }
}
