/*
 * Draws one machine row, or the attached-block row, of the router range list, and hit-tests and
 * locates the eye icon at the row's right edge. render and renderAttached first call prepare,
 * which rebuilds cached names, state suffixes and their pixel widths only when a different
 * RangeView instance arrives, so widths are not measured again each frame. The attached row keeps
 * a separate cache keyed by its label, and prepare clears it whenever the view changes. Eye colour
 * comes from the lit predicate applied to a packed block position. eyeAt and eyeCenter reuse the
 * EYE_W and EYE_H geometry against the RangeList layout.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.Locale;
import java.util.function.LongPredicate;
import java.util.function.LongSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

final class MachineRow {
    /**
     * LINE1_Y is the vertical offset of the text line from the row top; TEXT_X indents text past
     * the state dot drawn at x + 8.
     */
    static final int LINE1_Y = 2;
    static final int TEXT_X = 16;

    /**
     * EYE_W both places the eye and bounds its hit box; EYE_H is used only for hit height and the
     * eye centre.
     */
    static final int EYE_W = 10;
    private static final int EYE_H = 11;

    /**
     * lit is given a position packed with BlockPos.asLong and picks the highlighted eye colour;
     * attachedPos supplies the packed position of the attached block.
     */
    private final LongPredicate lit;
    private final LongSupplier attachedPos;
    /**
     * View instance the parallel arrays below were built for; names, namesW, suffixes and suffixW
     * are all indexed by machine index.
     */
    private @Nullable RangeView cached;
    private Component[] names = new Component[0];
    private int[] namesW = new int[0];
    private Component[] suffixes = new Component[0];
    private int[] suffixW = new int[0];
    private Component badgeText = Component.empty();
    private int badgeW;
    private Component badgeShort = Component.empty();
    private int badgeShortW;

    /**
     * Label the attached fields were computed for; null forces prepareAttached to rebuild.
     */
    private @Nullable String attachedFor;
    private Component attachedName = Component.empty();
    private int attachedNameW;
    private Component attachedSuffix = Component.empty();
    private int attachedSuffixW;

    MachineRow(LongPredicate lit, LongSupplier attachedPos) {
        this.lit = lit;
        this.attachedPos = attachedPos;
    }

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.router." + key, args);
    }

    static Component coordinates(BlockPos pos) {
        return Component.literal(pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    /**
     * Uses the custom label, otherwise "#" plus the machine's ordinal within its group, e.g. the
     * third machine of its group gives "#3"; an unknown index gives "#0" because number returns 0.
     */
    static Component rowName(RangeView view, int index) {
        RangeView.MachineView machine = view.machine(index);
        if (machine == null || machine.label().isEmpty()) return Component.literal("#" + MachineTexts.number(view, index));
        return Component.literal(machine.label());
    }

    /**
     * An empty label falls back to the generic translated row text.
     */
    static Component attachedRowName(String label) {
        return label.isEmpty() ? tr("range.attached.row") : Component.literal(label);
    }

    /**
     * Builds three lines: the label or a generic heading, then the block name (with the exception
     * or follows note only when inGroup), then a hint; the last two lines are muted.
     */
    static Component attachedTooltip(RangeView view, boolean inGroup, Component blockName, String label) {
        Component head = label.isEmpty() ? tr("range.attached") : Component.literal(label);
        Component detail = !inGroup ? blockName : tr("range.machine.detail", blockName, 
            view.attachedException() ? tr("range.machine.exception") : tr("range.machine.follows"));
        return head.copy()
            .append("\n").append(detail.copy().withColor(GuiPaint.TOOLTIP_MUTED))
            .append("\n").append(tr("range.attached.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    /**
     * Returns empty for an unknown index. Otherwise the lines are: name; coordinates wrapped
     * around a detail holding distance and follow/exception; the coloured state; an update detail
     * only for REPLACED; and a closing hint.
     */
    static Component tooltip(RangeView view, int index) {
        RangeView.MachineView machine = view.machine(index);
        if (machine == null) return Component.empty();
        Component follows = machine.exception() ? tr("range.machine.exception") : tr("range.machine.follows");
        Component detail = tr("range.machine.detail", MachineTexts.distance(machine), follows);
        Component text = MachineTexts.machineName(view, index).copy()
            .append("\n").append(tr("range.machine.detail", coordinates(machine.pos()), detail).copy().withColor(GuiPaint.TOOLTIP_MUTED))
            .append("\n").append(MachineTexts.stateText(machine.state()).copy().withColor(MachineTexts.stateColor(machine.state())));
        if (machine.state() == RangeView.MachineState.REPLACED) {
            text = text.copy().append("\n").append(RowButtonTips.updateDetail(view, EditTarget.machine(index)).copy().withColor(GuiPaint.TOOLTIP_MUTED));
        }
        return text.copy().append("\n").append(tr("range.machine.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    /**
     * LOADED shows a short distance. The four other non-replaced states build their key from the
     * lowercase enum name, e.g. OUT_OF_RANGE gives "range.machine.short.out_of_range".
     */
    static Component suffix(RangeView.MachineView machine) {
        return switch (machine.state()) {
            case LOADED -> tr("range.distance.short", machine.distance());
            case REPLACED -> tr("range.machine.replaced");
            case UNLOADED, MISSING, OUT_OF_RANGE, OVER_LIMIT -> tr("range.machine.short." + machine.state().name().toLowerCase(Locale.ROOT));
        };
    }

    /**
     * Unlike MachineTexts.stateColor, a LOADED suffix is muted rather than OK.
     */
    private static int suffixColor(RangeView.MachineState state) {
        return switch (state) {
            case LOADED, OUT_OF_RANGE, OVER_LIMIT -> GuiPaint.MUTED;
            case UNLOADED -> GuiPaint.WARN;
            case MISSING -> GuiPaint.DANGER;
            case REPLACED -> GuiPaint.BRASS;
        };
    }

    /**
     * Skips the work when the label matches the last one. With an empty label the name is already
     * the generic row text, so the suffix is left empty, and its zero width keeps renderAttached
     * from drawing it.
     */
    private void prepareAttached(Font font, String label) {
        if (label.equals(attachedFor)) return;
        attachedFor = label;
        attachedName = attachedRowName(label);
        attachedNameW = font.width(attachedName);
        
        attachedSuffix = label.isEmpty() ? Component.empty() : tr("range.attached.row");
        attachedSuffixW = font.width(attachedSuffix);
    }

    private void prepare(Font font, RangeView view) {
        // Compared by identity, so a new instance with equal contents still rebuilds, while
        // changes inside the same instance are not picked up.
        if (view == cached) return;
        // Forces the attached cache to rebuild on the next prepareAttached call.
        attachedFor = null;
        cached = view;
        int n = view.machines().size();
        names = new Component[n];
        namesW = new int[n];
        suffixes = new Component[n];
        suffixW = new int[n];
        
        // Both badge widths are measured here because badge() only compares cached widths against
        // the room left.
        badgeText = tr("range.exception.badge");
        badgeW = font.width(badgeText);
        badgeShort = tr("range.exception.badge.short");
        badgeShortW = font.width(badgeShort);

        for (int i = 0; i < n; i++) {
            RangeView.MachineView machine = view.machines().get(i);
            names[i] = rowName(view, i);
            namesW[i] = font.width(names[i]);
            suffixes[i] = suffix(machine);
            suffixW[i] = font.width(suffixes[i]);
        }
    }

    /**
     * nameRight bounds the text and right is the edge the eye is aligned to. prepare must run
     * before the arrays are read, and index must lie within view.machines().
     */
    void render(GuiGraphics g, Font font, RangeView view, int index, int x, int ry, int nameRight, int right, boolean badge, boolean eye) {
        RangeView.MachineView machine = view.machine(index);
        if (machine == null) return;
        this.prepare(font, view);

        GuiPaint.dot(g, x + 8, ry + 3, MachineTexts.stateColor(machine.state()));
        if (eye) {
            int eyeColor = lit.test(machine.pos().asLong()) ? 0xFF3FC9BE : GuiPaint.MUTED;
            GuiPaint.eye(g, right - EYE_W + 2, ry + LINE1_Y + 1, eyeColor);
        }
        
        int textX = x + TEXT_X;
        int end = nameRight - 2;
        if (badge) {
            // Example with x = 0, nameRight = 120 and namesW = 40: end = 118 and suffixRoom = 118
            // - 16 - 40 - 6 = 56. A 30-wide suffix fits, end drops to 85, the suffix is drawn at
            // 88, and the name gets 69 px.
            int suffixRoom = end - textX - namesW[index] - 6;
            if (suffixW[index] <= suffixRoom) {
                end -= suffixW[index] + 3;
                GuiPaint.text(g, font, suffixes[index], end + 3, ry + LINE1_Y, suffixColor(machine.state()));
            }
        }

        // OUT_OF_RANGE and OVER_LIMIT machines get a muted name.
        boolean counts = machine.state() != RangeView.MachineState.OUT_OF_RANGE && machine.state() != RangeView.MachineState.OVER_LIMIT;
        int nameRoom = end - textX;
        GuiText.draw(g, font, names[index], textX, ry + LINE1_Y, nameRoom, counts ? GuiPaint.FG : GuiPaint.MUTED);

        // The badge starts after the full measured name width; badge() picks the long form, the
        // short form or nothing from the room that remains.
        if (badge && machine.exception()) {
            badge(g, font, textX + namesW[index] + 3, ry, nameRoom - namesW[index] - 3);
        }
    }

    /**
     * Unlike render, the eye is always drawn here, and the dot colour comes from present rather
     * than a machine state.
     */
    void renderAttached(GuiGraphics g, Font font, RangeView view, String label, boolean present, int x, int ry, int nameRight, int right, boolean badge) {
        this.prepare(font, view);
        this.prepareAttached(font, label);

        GuiPaint.dot(g, x + 8, ry + 3, present ? GuiPaint.OK : GuiPaint.DANGER);
        int eyeColor = lit.test(attachedPos.getAsLong()) ? 0xFF3FC9BE : GuiPaint.MUTED;
        GuiPaint.eye(g, right - EYE_W + 2, ry + LINE1_Y + 1, eyeColor);
        
        int textX = x + TEXT_X;
        int end = nameRight - 2;
        if (badge && attachedSuffixW > 0 && attachedSuffixW <= end - textX - attachedNameW - 6) {
            end -= attachedSuffixW + 3;
            GuiPaint.text(g, font, attachedSuffix, end + 3, ry + LINE1_Y, GuiPaint.MUTED);
        }

        int nameRoom = end - textX;
        GuiText.draw(g, font, attachedName, textX, ry + LINE1_Y, nameRoom, GuiPaint.FG);

        if (badge && view.attachedException()) {
            badge(g, font, textX + attachedNameW + 3, ry, nameRoom - attachedNameW - 3);
        }
    }

    /**
     * Room may be zero or negative, in which case neither form fits and nothing is drawn.
     */
    private void badge(GuiGraphics g, Font font, int bx, int ry, int room) {
        if (badgeW <= room) {
            GuiPaint.text(g, font, badgeText, bx, ry + LINE1_Y, GuiPaint.ACCENT);
        } else if (badgeShortW <= room) {
            GuiPaint.text(g, font, badgeShort, bx, ry + LINE1_Y, GuiPaint.ACCENT);
        }
    }

    /**
     * && binds tighter than ||, so the unlink check only hides the eye on the row whose target
     * equals target. The hit box is x in [right - EYE_W, right) and y in [ry, ry + EYE_H).
     */
    @Nullable RangeList.Row eyeAt(RangeList list, RangeView view, EditTarget target, double mouseX, double mouseY) {
        RangeList.Row row = list.rowAt(view, mouseX, mouseY);
        if (row == null || !row.machineLike() || row.target().equals(target) && list.unlinkArmed(target)) return null;
        
        int ry = list.rowTop(row);
        int right = list.textRight(view);
        return mouseX >= right - EYE_W && mouseX < right && mouseY >= ry && mouseY < ry + EYE_H ? row : null;
    }

    /**
     * Returns {x, y}: x = textRight - 5 and y = center[1] - 6 + 5 (integer division), or null when
     * rowCenter finds no row.
     */
    int @Nullable [] eyeCenter(RangeList list, RangeView view, EditTarget target) {
        int[] center = list.rowCenter(view, target);
        if (center == null) return null;
        return new int[]{list.textRight(view) - EYE_W / 2, center[1] - 6 + EYE_H / 2};
    }
}
