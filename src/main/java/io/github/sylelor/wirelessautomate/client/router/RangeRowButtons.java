package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The action buttons on the right edge of a Linked Machines row. It lays the row's
 * applicable actions out, draws them, and maps a click to an {@link Action}; it sends
 * nothing itself.
 *
 * <p>Which buttons appear depends on the row's {@link EditTarget.Kind} and state.
 * UNLINK and REVERT_GROUP are two-step: the first click arms, a second click confirms.
 */
public final class RangeRowButtons {

    /** Actions a row's buttons can trigger. */
    public enum Action {
        UPDATE, REVERT, REVERT_GROUP, UNLINK, CLEAR_NETWORKS, RENAME, COPY, PASTE
    }

    record Button(Action action, int x, int y, int w, int h) {
        boolean contains(double mx, double my) {
            // Half-open bounds: the right and bottom edges belong outside, so two buttons GAP
            // apart never both claim a pixel.
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }

        int[] center() {
            // Integer division rounds down; x=100, w=10, y=20, h=10 gives {105, 25}.
            return new int[]{x + w / 2, y + h / 2};
        }
    }

    public static boolean e2eShift;

    /**
     * A 6x6 glyph drawn 2 px in from the tile corner leaves 2 px on each side: 2 + 6 + 2 = 10.
     */
    static final int SIZE = 10;
    private static final int GAP = 2;
    private static final int PAD = 3;

    // 6x6 glyphs; '#' cells are drawn as 1-px fills.
    private static final String[] ARROW = {".###.#", "#...##", "#..###", "#.....", "#....#", ".####."};
    // Diagonal pencil, point at the bottom-left.
    private static final String[] PENCIL = {"....##", "...#.#", "..#.#.", ".#.#..", "#.#...", "##...."};
    // Back card (top-left) behind a front card (bottom-right).
    private static final String[] COPY = {"####..", "#..#..", "#.####", "####.#", "..#..#", "..####"};
    // Clipboard with its clip at the top edge.
    private static final String[] PASTE = {".####.", "#.##.#", "#....#", "#.##.#", "#....#", "######"};

    // Two-step confirmation for UNLINK, tied to the row it was armed on.
    private final ArmedClick unlinkArm = new ArmedClick();
    /**
     * Row the unlink arm belongs to; null when no row has been armed or the hovered row moved
     * away.
     */
    @Nullable private EditTarget armedFor;
    // Same two-step confirmation for REVERT_GROUP (separate slot).
    private final ArmedClick revertGroupArm = new ArmedClick();
    @Nullable private EditTarget revertGroupFor;
    // Whether rows offer CLEAR_NETWORKS.
    private boolean idleNetworks;
    // Current clipboard summary; gates PASTE and feeds the COPY/PASTE tooltips.
    private Component clipboard = Component.empty();

    // Measurement cache, keyed by the inputs it depends on.
    @Nullable private RangeView textView;
    @Nullable private EditTarget textTarget;
    @Nullable private String textLabel;
    private int nameW;
    private Component unlinkText = Component.empty();
    private int unlinkTextW;
    private Component revertGroupText = Component.empty();
    private int revertGroupTextW;

    // Memo for place(), keyed by its inputs and the arm/idle flags.
    private List<Button> placed = List.of();
    @Nullable private RangeView placedView;
    @Nullable private EditTarget placedTarget;
    @Nullable private Component placedClipboard;
    @Nullable private String placedLabel;
    /**
     * Memo key slots in order: ry, rowH, xRight, x, flags.
     */
    private final int[] placedAt = new int[5];

    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.router." + key, args);
    }

    /** Number of machines in {@code group} whose state is REPLACED. */
    static int replaced(RangeView view, int group) {
        int n = 0;
        for (RangeView.MachineView m : view.machines()) if (m.group() == group
                && m.state() == RangeView.MachineState.REPLACED) n++;
        return n;
    }

    /** Button under the cursor, if any. */
    @Nullable
    static Button at(List<Button> buttons, double mouseX, double mouseY) {
        for (Button b : buttons) if (b.contains(mouseX, mouseY)) return b;
        return null;
    }

    /** Center of {@code action}'s button, if present. */
    static int @Nullable [] center(List<Button> buttons, Action action) {
        for (Button b : buttons) if (b.action() == action) return b.center();
        return null;
    }

    /**
     * Refreshes the name and armed-text widths for one row, skipped while the inputs
     * match the previous call.
     */
    private void measure(Font font, RangeView view, EditTarget target, String attachedLabel) {
        // The view is compared by identity, so a fresh RangeView remeasures even when its contents
        // are equal; target and label are compared by value and must be non-null.
        if (view == textView && target.equals(textTarget) && attachedLabel.equals(textLabel)) return;
        textView = view;
        textTarget = target;
        textLabel = attachedLabel;
        // A group id with no GroupView gives an empty name of width 0.
        RangeView.GroupView g = target.kind() == EditTarget.Kind.GROUP ? view.group(target.id()) : null;
        Component name = switch (target.kind()) {
            case GROUP -> g == null ? Component.empty()
                    : tr("range.group.count", MachineTexts.groupName(g), g.count());
            case MACHINE -> MachineRow.rowName(view, target.id());
            case ATTACHED -> view.attachedGroup() >= 0 ? MachineRow.attachedRowName(attachedLabel)
                    : (attachedLabel.isEmpty() ? tr("range.attached") : Component.literal(attachedLabel));
        };
        nameW = font.width(name);
        unlinkText = RowButtonTips.unlinkArmedText(view, target);
        unlinkTextW = font.width(unlinkText);
        // Only group rows have a bulk revert; other rows measure empty.
        revertGroupText = target.kind() == EditTarget.Kind.GROUP
                ? revertGroupArmedText(view, target) : Component.empty();
        revertGroupTextW = font.width(revertGroupText);
    }

    /** Sets whether rows offer CLEAR_NETWORKS. */
    void idleNetworks(boolean adoptable) {
        idleNetworks = adoptable;
    }

    /** Sets the clipboard summary used by PASTE and the COPY/PASTE tooltips. */
    void clipboard(Component summary) {
        clipboard = summary;
    }

    /** Whether {@code target}'s row is currently armed for unlink. */
    boolean unlinkArmed(EditTarget target) {
        // Both conditions are needed: the row must match and the shared ArmedClick must still
        // report armed now.
        return target.equals(armedFor) && unlinkArm.armed(System.currentTimeMillis());
    }

    /** Whether {@code target}'s row is currently armed for group revert. */
    boolean revertGroupArmed(EditTarget target) {
        return target.equals(revertGroupFor) && revertGroupArm.armed(System.currentTimeMillis());
    }

    /** Exception count of {@code target}'s group; 0 for non-group rows or missing groups. */
    static int exceptions(RangeView view, EditTarget target) {
        RangeView.GroupView g = target.kind() == EditTarget.Kind.GROUP ? view.group(target.id()) : null;
        return g == null ? 0 : g.exceptions();
    }

    /** Text shown on the armed REVERT_GROUP button. */
    private static Component revertGroupArmedText(RangeView view, EditTarget target) {
        return tr("range.revert_group.armed", exceptions(view, target));
    }

    /**
     * The row's action buttons, laid out right to left from {@code xRight} and vertically
     * centred in [ry, ry+rowH). PASTE, COPY and RENAME are only added while they leave the
     * row name clear. Memoized; callers must not mutate the returned list.
     */
    List<Button> place(Font font, RangeView view, EditTarget target, String attachedLabel,
                       int ry, int rowH, int xRight, int x) {
        // Fold the arm states and the idle flag into the memo key.
        boolean unl = unlinkArmed(target);
        // Arm state is read at call time, so the layout can change between two calls with the same
        // arguments.
        boolean rev = revertGroupArmed(target);
        // Bit layout: 4 = unlink armed, 2 = revert armed, 1 = idle networks offered.
        int flags = (unl ? 4 : 0) | (rev ? 2 : 0) | (idleNetworks ? 1 : 0);
        // The clipboard is compared by identity: setting an equal but new Component still forces a
        // relayout.
        if (view == placedView && target.equals(placedTarget) && clipboard == placedClipboard
                && attachedLabel.equals(placedLabel) && placedAt[0] == ry && placedAt[1] == rowH
                && placedAt[2] == xRight && placedAt[3] == x && placedAt[4] == flags) return placed;
        measure(font, view, target, attachedLabel);
        List<Action> actions = actions(view, target, unl, rev);
        int nameRight = x + nameW;
        // g is null for non-group rows and missing groups, so only a present, non-blank group gets
        // UNLINK from here; prepending puts it rightmost.
        RangeView.GroupView g = target.kind() == EditTarget.Kind.GROUP ? view.group(target.id()) : null;
        // Non-blank groups lead with UNLINK.
        if (g != null && !g.blank()) actions.addFirst(Action.UNLINK);
        // While either arm is set, PASTE, COPY and RENAME stay out so the widened confirmation
        // button has room.
        if (!unl && !rev) {
            // fits() is asked for one more button than is already listed, i.e. including the one
            // being added.
            if (!clipboard.getString().isEmpty() && fits(actions.size() + 1, nameRight, xRight))
                actions.add(Action.PASTE);
            if (fits(actions.size() + 1, nameRight, xRight))
                actions.add(Action.COPY);
            // Group rows keep RENAME when they would otherwise have no button.
            if (target.kind() == EditTarget.Kind.GROUP
                    && (actions.isEmpty() || fits(actions.size() + 1, nameRight, xRight)))
                actions.add(Action.RENAME);
        }
        List<Button> buttons = new ArrayList<>(actions.size());
        int bx = xRight - PAD;
        // Centred vertically: rowH=14 gives by = ry + 2; a rowH below SIZE puts the button above
        // ry.
        int by = ry + (rowH - SIZE) / 2;
        for (Action action : actions) {
            // Width is capped at bx - x so an armed button never reaches past the row's left edge,
            // but is never narrower than SIZE; unlinkTextW=40 gives 46 when there is room.
            int bw = SIZE;
            // Armed buttons widen to fit their confirmation text.
            if (action == Action.UNLINK && unl)
                bw = Math.max(SIZE, Math.min(unlinkTextW + 6, bx - x));
            else if (action == Action.REVERT_GROUP && rev)
                bw = Math.max(SIZE, Math.min(revertGroupTextW + 6, bx - x));
            // Buttons grow leftward, so the first action is rightmost and the last is leftmost.
            bx -= bw;
            buttons.add(new Button(action, bx, by, bw, SIZE));
            bx -= GAP;
        }
        // An unmodifiable copy, so callers cannot alter the memo.
        placed = List.copyOf(buttons);
        placedView = view;
        placedTarget = target;
        placedClipboard = clipboard;
        placedLabel = attachedLabel;
        placedAt[0] = ry;
        placedAt[1] = rowH;
        placedAt[2] = xRight;
        placedAt[3] = x;
        placedAt[4] = flags;
        return placed;
    }

    /** Whether {@code count} buttons (plus PAD) still clear the name's end. */
    private static boolean fits(int count, int nameRight, int xRight) {
        // One button costs SIZE + GAP = 12 px, with PAD at both ends: xRight=300, count=3 gives
        // 300 - 3 - 36 - 3 = 258, so the name must end at or before x=258.
        return nameRight <= xRight - PAD - count * (SIZE + GAP) - PAD;
    }

    /**
     * The row's actions in order; layout grows right to left, so the last element lands
     * leftmost.
     */
    private List<Action> actions(RangeView view, EditTarget target, boolean unlinkArmed,
                                 boolean revertArmed) {
        List<Action> list = new ArrayList<>(8);
        switch (target.kind()) {
            case GROUP -> {
                // REVERT_GROUP stays while it is armed so the confirming click has a target; an
                // unlink arm hides it.
                if (!unlinkArmed && exceptions(view, target) > 0) list.add(Action.REVERT_GROUP);
                if (!unlinkArmed && !revertArmed) {
                    if (replaced(view, target.id()) > 0) list.add(Action.UPDATE);
                    if (idleNetworks) list.add(Action.CLEAR_NETWORKS);
                }
            }
            case MACHINE -> {
                // A machine id with no MachineView gives the row no buttons at all, not even
                // UNLINK.
                RangeView.MachineView m = view.machine(target.id());
                if (m != null) {
                    list.add(Action.UNLINK);
                    // While UNLINK is armed, the other actions are hidden.
                    if (!unlinkArmed && m.exception()) list.add(Action.REVERT);
                    if (!unlinkArmed && m.state() == RangeView.MachineState.REPLACED) list.add(Action.UPDATE);
                    if (!unlinkArmed && idleNetworks) list.add(Action.CLEAR_NETWORKS);
                    if (!unlinkArmed) list.add(Action.RENAME);
                }
            }
            case ATTACHED -> {
                // Only an attached machine that belongs to a group gets buttons.
                if (view.attachedGroup() >= 0) {
                    if (view.attachedException()) list.add(Action.REVERT);
                    if (idleNetworks) list.add(Action.CLEAR_NETWORKS);
                    list.add(Action.RENAME);
                }
            }
        }
        return list;
    }

    /**
     * Drops the arms when the hovered row changes, or when the cursor leaves the armed
     * button on the same row.
     */
    void track(EditTarget target, List<Button> buttons, int mouseX, int mouseY) {
        // On the same row the revert arm drops once the cursor is off REVERT_GROUP, but
        // revertGroupFor is kept.
        if (target.equals(revertGroupFor)) {
            Button hit = null;
            for (Button b : buttons) if (b.action() == Action.REVERT_GROUP) hit = b;
            if (hit == null || !hit.contains(mouseX, mouseY)) revertGroupArm.disarm();
        } else {
            revertGroupArm.disarm();
            revertGroupFor = null;
        }
        // Any other row drops the unlink arm and forgets its row.
        if (!target.equals(armedFor)) {
            unlinkArm.disarm();
            armedFor = null;
            return;
        }
        // The arm survives only while the cursor stays on this row's UNLINK button.
        for (Button b : buttons) if (b.action() == Action.UNLINK && b.contains(mouseX, mouseY)) return;
        unlinkArm.disarm();
    }

    /**
     * Resolves a click on {@code button}: UNLINK and REVERT_GROUP arm on the first press
     * and report {@code null} until the confirming re-press; every other action passes
     * straight through.
     */
    @Nullable
    Action press(Button button, EditTarget target) {
        if (button.action() == Action.REVERT_GROUP) {
            // A first press on a different row starts from a disarmed state, so it can never
            // confirm an arm left on another row.
            if (!target.equals(revertGroupFor)) {
                revertGroupArm.disarm();
                revertGroupFor = target;
            }
            return revertGroupArm.click(System.currentTimeMillis()) ? Action.REVERT_GROUP : null;
        }
        // Only UNLINK reaches the arm below; every other non-REVERT_GROUP action is reported at
        // once.
        if (button.action() != Action.UNLINK) return button.action();
        if (!target.equals(armedFor)) {
            unlinkArm.disarm();
            armedFor = target;
        }
        return unlinkArm.click(System.currentTimeMillis()) ? Action.UNLINK : null;
    }

    void render(GuiGraphics g, Font font, RangeView view, EditTarget target, List<Button> buttons,
                int mouseX, int mouseY) {
        for (Button b : buttons) {
            boolean hot = b.contains(mouseX, mouseY);
            // Armed bulk revert: red tile with its confirmation text.
            if (b.action() == Action.REVERT_GROUP && revertGroupArmed(target)) {
                GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(), GuiPaint.DANGER, GuiPaint.DANGER);
                // Text is clipped to the tile width minus PAD on the left and 2 px on the right.
                GuiText.draw(g, font, revertGroupText, b.x() + PAD, b.y() + 1,
                        b.w() - PAD - 2, GuiPaint.SELECTED_TEXT);
                continue;
            }
            // Armed unlink: same red tile.
            if (b.action() == Action.UNLINK && unlinkArmed(target)) {
                GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(), GuiPaint.DANGER, GuiPaint.DANGER);
                GuiText.draw(g, font, unlinkText, b.x() + PAD, b.y() + 1,
                        b.w() - PAD - 2, GuiPaint.SELECTED_TEXT);
                continue;
            }
            // The switch covers every Action, so a new constant needs a case here.
            int color = switch (b.action()) {
                case UPDATE -> GuiPaint.OK;
                case REVERT, REVERT_GROUP -> GuiPaint.ACCENT;
                case UNLINK, CLEAR_NETWORKS, RENAME, COPY, PASTE -> GuiPaint.FG;
            };
            // UPDATE and the revert buttons show their colour as the idle border; others a plain one.
            boolean accent = b.action() == Action.REVERT || b.action() == Action.REVERT_GROUP;
            int hoverOutline = accent ? GuiPaint.FG : GuiPaint.BUTTON_HOVER_BORDER;
            boolean silentIdle = b.action() != Action.UPDATE && !accent;
            // Hover outline first; otherwise UPDATE and the revert buttons keep their colour as
            // the border and the rest use the plain border.
            int border = hot ? hoverOutline : silentIdle ? GuiPaint.BUTTON_BORDER : color;
            GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(), GuiPaint.BUTTON, border);
            // The +2 offset centres the 6x6 glyph in the 10 px tile; UPDATE and both reverts fall
            // through to the arrow, mirrored for the reverts.
            if (b.action() == Action.UNLINK) cross(g, b.x() + 2, b.y() + 2, color);
            else if (b.action() == Action.CLEAR_NETWORKS) IdleNetworks.icon(g, b.x() + 2, b.y() + 2, color);
            else if (b.action() == Action.RENAME) pencil(g, b.x() + 2, b.y() + 2, color);
            else if (b.action() == Action.COPY || b.action() == Action.PASTE)
                pixels(g, b.action() == Action.COPY ? COPY : PASTE, b.x() + 2, b.y() + 2, false, color);
            else arrow(g, b.x() + 2, b.y() + 2, accent, color);
        }
    }

    static void cross(GuiGraphics g, int x, int y, int color) {
        for (int i = 0; i < 6; i++) {
            // Two 6 px diagonals: the first from top-left to bottom-right, the second from
            // top-right to bottom-left.
            g.fill(x + i, y + i, x + i + 1, y + i + 1, color);
            g.fill(x + 5 - i, y + i, x + 6 - i, y + i + 1, color);
        }
    }

    static void arrow(GuiGraphics g, int x, int y, boolean mirror, int color) {
        pixels(g, ARROW, x, y, mirror, color);
    }

    /** A diagonal pencil with its point at the bottom-left. */
    public static void pencil(GuiGraphics g, int x, int y, int color) {
        pixels(g, PENCIL, x, y, false, color);
    }

    /** The COPY glyph: two overlapping cards, back top-left, front bottom-right. */
    static void copyIcon(GuiGraphics g, int x, int y, int color) {
        pixels(g, COPY, x, y, false, color);
    }

    /**
     * flip reads each row right to left, mirroring the glyph horizontally.
     */
    private static void pixels(GuiGraphics g, String[] glyph, int x, int y, boolean flip, int color) {
        for (int row = 0; row < glyph.length; row++)
            for (int col = 0; col < glyph[row].length(); col++)
                if (glyph[row].charAt(flip ? glyph[row].length() - 1 - col : col) == '#')
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
    }

    Component tooltip(RangeView view, EditTarget target, Action action) {
        boolean armed = (action == Action.UNLINK && unlinkArmed(target))
                || (action == Action.REVERT_GROUP && revertGroupArmed(target));
        // COPY and PASTE tooltips depend on the clipboard only; the others take the arm state.
        return action == Action.COPY || action == Action.PASTE
                ? RowButtonTips.copy(target, action, clipboard)
                : RowButtonTips.tooltip(view, target, action, armed);
    }

}
