/*
 * Keeps an editable copy of the TV area's size and anchor, starting from the menu's current area,
 * and checks it against the world after each change. Clicks go through mouseClicked to resize or
 * setGrow. Both end in changed, which recomputes the problem, the preview, the value labels and
 * the message, so render only draws cached results. changed builds labels with the font stored by
 * layout, so layout has to run before any click or render. Apply sends the requested area through
 * actions only while the check passes.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvIcons.Icon;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvAreaCheck;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvLoaded;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The Size tab: width and height steppers, the grow anchor, the live preview and Apply. */
final class TvSizeTab {
    /**
     * Step used for shift-clicks. A plain click steps by 1.
     */
    private static final int SHIFT_STEP = 4;
    private static final TvArea.Grow[] GROWS = TvArea.Grow.values();
    /**
     * GROW_ICONS and TvScreenLayout.GROW_BUTTONS are matched to GROWS by index, so entry i of each
     * belongs to the i-th declared TvArea.Grow.
     */
    private static final Icon[] GROW_ICONS = {Icon.GROW_UP_RIGHT, Icon.GROW_UP_LEFT, Icon.GROW_CENTER};

    private final TvMenu menu;
    private final TvScreenActions actions;
    private final TvAreaPreview preview = new TvAreaPreview();

    private int width, height, anchorCol, anchorRow;
    /**
     * Null means no anchor is picked, so resizing keeps the current anchor and only clamps it into
     * bounds.
     */
    private @Nullable TvArea.Grow grow;
    private TvAreaCheck.Problem problem = TvAreaCheck.Problem.NONE;

    private Font font;
    private GuiText.Fitted widthLabel, heightLabel, unitText;
    private TvScreenText.Wrapped growLabel;
    private final TvButtons.Label[] growNames = new TvButtons.Label[GROWS.length];
    private TvButtons.Label apply;
    private TvButtons.@Nullable Label widthValue, heightValue;
    private GuiText.@Nullable Fitted message;

    TvSizeTab(TvMenu menu, TvScreenActions actions) {
        this.menu = menu;
        this.actions = actions;
        TvArea area = menu.area();
        width = area.width();
        height = area.height();
        anchorCol = area.anchorCol();
        anchorRow = area.anchorRow();
        // The menu's area may carry no grow pick, leaving this null.
        grow = area.grow();
    }

    void layout(Font font) {
        this.font = font;
        widthLabel = GuiText.fit(font, TvScreenText.key("width"), TvScreenLayout.WIDTH_LABEL.w());
        heightLabel = GuiText.fit(font, TvScreenText.key("height"), TvScreenLayout.HEIGHT_LABEL.w());
        unitText = GuiText.fit(font, TvScreenText.key("blocks"), TvScreenLayout.UNIT_W);
        growLabel = TvScreenText.wrap(font, TvScreenText.key("grow"), TvScreenLayout.GROW_LABEL.w(), 2);
        for (int i = 0; i < GROWS.length; i++) growNames[i] = TvButtons.label(font, TvScreenText.growName(GROWS[i]), 115);
        apply = TvButtons.label(font, TvScreenText.key("apply"), TvScreenLayout.APPLY.w() - 6);
        // Runs the first check, so the value labels, message and preview exist before the first
        // render.
        changed();
    }

    TvArea requested() {
        return new TvArea(width, height, anchorCol, anchorRow);
    }

    TvAreaCheck.Problem problem() {
        return problem;
    }

    private void changed() {
        TvArea area = requested();
        // Without a client level, or a block state with FACING at the menu position, the check is
        // skipped: problem becomes NONE and the preview faces NORTH.
        var level = Minecraft.getInstance().level;
        var state = level == null ? null : level.getBlockState(menu.pos());
        var facing = state != null && state.hasProperty(TvBlock.FACING)
            ? state.getValue(TvBlock.FACING) : Direction.NORTH;
        problem = level != null && state != null && state.hasProperty(TvBlock.FACING)
            ? TvAreaCheck.check(level, menu.pos(), facing, area, menu.maxWidth(), menu.maxHeight(), TvLoaded.of(level))
            : TvAreaCheck.Problem.NONE;
        preview.update(area, problem, menu.pos(), facing);
        // The number labels are rebuilt on every change and fitted to 26 pixels.
        widthValue = TvButtons.label(font, Component.literal(Integer.toString(width)), 26);
        heightValue = TvButtons.label(font, Component.literal(Integer.toString(height)), 26);
        message = GuiText.fit(font, TvScreenText.areaLine(area, problem, menu.maxWidth(), menu.maxHeight()), TvScreenLayout.MESSAGE.w());
    }

    private void resize(int newWidth, int newHeight) {
        // Both sizes are clamped to the range 1 to the menu's limit. For example, width 3 with a
        // shift-minus step of 4 gives -1, which clamps to 1, and with a limit of 16, width 14 plus
        // 4 clamps to 16.
        newWidth = Math.max(1, Math.min(menu.maxWidth(), newWidth));
        newHeight = Math.max(1, Math.min(menu.maxHeight(), newHeight));
        // Skips the recheck when clamping leaves the size as it was, such as pressing minus at
        // width 1.
        if (newWidth == width && newHeight == height) return;
        width = newWidth;
        height = newHeight;
        if (grow != null) {
            // Growing follows the pick instead of sliding from the old anchor.
            TvArea grown = TvArea.grown(width, height, grow);
            anchorCol = grown.anchorCol();
            anchorRow = grown.anchorRow();
        } else {
            // Without a grow pick, the anchor only moves if it would fall outside. For example,
            // anchor column 5 with the width cut to 4 becomes column 3.
            anchorCol = Math.min(anchorCol, width - 1);
            anchorRow = Math.min(anchorRow, height - 1);
        }
        changed();
    }

    private void setGrow(TvArea.Grow chosen) {
        // The pick is stored even when it leaves the anchor where it was, and changed is skipped
        // in that case because the requested area is unchanged.
        TvArea grown = TvArea.grown(width, height, chosen);
        grow = chosen;
        if (grown.anchorCol() != anchorCol || grown.anchorRow() != anchorRow) {
            anchorCol = grown.anchorCol();
            anchorRow = grown.anchorRow();
            changed();
        }
    }

    void render(GuiGraphics g, int left, int top, int mouseX, int mouseY) {
        GuiText.draw(g, font, widthLabel, left + TvScreenLayout.WIDTH_LABEL.x(), top + TvScreenLayout.WIDTH_LABEL.y(), GuiPaint.MUTED);
        // Rows WIDTH_ROW and HEIGHT_ROW must match the hit boxes in mouseClicked and the centres in
        // minusCenter and plusCenter.
        stepper(g, left, top, TvScreenLayout.WIDTH_ROW, widthValue, mouseX, mouseY);
        GuiText.draw(g, font, heightLabel, left + TvScreenLayout.HEIGHT_LABEL.x(), top + TvScreenLayout.HEIGHT_LABEL.y(), GuiPaint.MUTED);
        stepper(g, left, top, TvScreenLayout.HEIGHT_ROW, heightValue, mouseX, mouseY);

        growLabel.draw(g, font, left + TvScreenLayout.GROW_LABEL.x(), top + TvScreenLayout.GROW_LABEL.y(), GuiPaint.MUTED);
        for (int i = 0; i < GROWS.length; i++) {
            TvScreenLayout.Rect r = TvScreenLayout.GROW_BUTTONS[i];
            TvButtons.choice(g, font, r, left, top, r.contains(left, top, mouseX, mouseY), grow == GROWS[i], GROW_ICONS[i], growNames[i]);
        }

        // Apply is only enabled while the requested area passes the check.
        TvButtons.primary(g, font, TvScreenLayout.APPLY, left, top, TvScreenLayout.APPLY.contains(left, top, mouseX, mouseY),
            problem.ok(), GuiPaint.ACCENT, apply);
        GuiText.draw(g, font, message, left + TvScreenLayout.MESSAGE.x(), top + TvScreenLayout.MESSAGE.y(),
            problem.ok() ? GuiPaint.MUTED : GuiPaint.DANGER);

        preview.render(g, left, top);
    }

    /**
     * Draws a minus square, an inset box holding the centred number (shifted 1 pixel right), a
     * plus square and the unit text. All of them sit at the row offset from top.
     */
    private void stepper(GuiGraphics g, int left, int top, int row, TvButtons.Label value, int mouseX, int mouseY) {
        int y = top + row;
        TvButtons.symbol(g, left + TvScreenLayout.MINUS_X, y, TvScreenLayout.STEP, inside(left + TvScreenLayout.MINUS_X, y, mouseX, mouseY), Icon.STEP_LEFT);
        GuiPaint.box(g, left + TvScreenLayout.VALUE_X, y, TvScreenLayout.VALUE_W, TvScreenLayout.STEP, GuiPaint.INSET, GuiPaint.LINE);
        GuiText.draw(g, font, value.text(), left + TvScreenLayout.VALUE_X + (TvScreenLayout.VALUE_W - value.width()) / 2 + 1, y + 3, GuiPaint.FG);
        TvButtons.symbol(g, left + TvScreenLayout.PLUS_X, y, TvScreenLayout.STEP, inside(left + TvScreenLayout.PLUS_X, y, mouseX, mouseY), Icon.STEP_RIGHT);
        GuiText.draw(g, font, unitText, left + TvScreenLayout.UNIT_X, y + 3, GuiPaint.MUTED);
    }

    /**
     * The test is half-open, so a square covers exactly STEP pixels on each axis.
     */
    private static boolean inside(int x, int y, double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + TvScreenLayout.STEP && mouseY >= y && mouseY < y + TvScreenLayout.STEP;
    }

    boolean mouseClicked(int left, int top, double mouseX, double mouseY) {
        int step = Screen.hasShiftDown() ? SHIFT_STEP : 1;
        if (inside(left + TvScreenLayout.MINUS_X, top + TvScreenLayout.WIDTH_ROW, mouseX, mouseY)) resize(width - step, height);
        else if (inside(left + TvScreenLayout.PLUS_X, top + TvScreenLayout.WIDTH_ROW, mouseX, mouseY)) resize(width + step, height);
        else if (inside(left + TvScreenLayout.MINUS_X, top + TvScreenLayout.HEIGHT_ROW, mouseX, mouseY)) resize(width, height - step);
        else if (inside(left + TvScreenLayout.PLUS_X, top + TvScreenLayout.HEIGHT_ROW, mouseX, mouseY)) resize(width, height + step);
        else if (TvScreenLayout.APPLY.contains(left, top, mouseX, mouseY)) {
            // A click on a disabled Apply is still consumed, since the method returns true, but
            // nothing is sent.
            if (problem.ok()) actions.size(requested());
        } else {
            // Grow buttons are only tested after the steppers and Apply miss. Returning false
            // tells the caller that no control of this tab was hit.
            for (int i = 0; i < GROWS.length; i++) {
                if (TvScreenLayout.GROW_BUTTONS[i].contains(left, top, mouseX, mouseY)) {
                    setGrow(GROWS[i]);
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the minus square's point as {x, y}, 7 pixels in from its top-left corner on the
     * chosen row.
     */
    int[] minusCenter(int left, int top, boolean widthRow) {
        return new int[]{left + TvScreenLayout.MINUS_X + 7, top + (widthRow ? TvScreenLayout.WIDTH_ROW : TvScreenLayout.HEIGHT_ROW) + 7};
    }

    int[] plusCenter(int left, int top, boolean widthRow) {
        return new int[]{left + TvScreenLayout.PLUS_X + 7, top + (widthRow ? TvScreenLayout.WIDTH_ROW : TvScreenLayout.HEIGHT_ROW) + 7};
    }

    /** Runs a request through the same clamping and checks as the steppers. */
    void requestForTests(int newWidth, int newHeight) {
        // Goes through resize, so values equal to the current size after clamping cause no
        // recheck.
        resize(newWidth, newHeight);
    }

    void recheckForTests() {
        // Reruns the world check without any size change.
        changed();
    }

    @Nullable TvArea.Grow grow() {
        return grow;
    }
}
