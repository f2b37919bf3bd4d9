package io.github.sylelor.wirelessautomate.client.repairer;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.packet.RepairerStatePayload;
import io.github.sylelor.wirelessautomate.repairer.RepairerSlots;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.Slot;

import org.jetbrains.annotations.Nullable;

/** Paints the slot blocks, the three field labels and the feed counter. */
final class RepairerSlotsPaint {

    /** Width of the progress bar painted over a working slot. */
    private static final int BAR_W = 16;

    private final RepairerMenu menu;

    private int left, top;
    private @Nullable GuiText.Fitted cracked;
    private @Nullable GuiText.Fitted feed;
    private @Nullable GuiText.Fitted repaired;
    private @Nullable GuiText.Fitted per;

    /// Feed demand the current {@link #per} line was fitted for.
    private int shownNeeded = -1;

    RepairerSlotsPaint(RepairerMenu menu) {
        this.menu = menu;
    }

    /**
     * Stores the origin that every painted coordinate is offset by and fits the three fixed labels
     * to their layout widths; render draws these labels, so this runs first.
     */
    void layout(int x, int y, Font font) {
        left = x;
        top = y;
        cracked = GuiText.fit(font, RepairerText.key("cracked"), RepairerLayout.CRACKED_LABEL.w());
        feed = GuiText.fit(font, RepairerText.key("feed"), RepairerLayout.FEED_LABEL.w());
        repaired = GuiText.fit(font, RepairerText.key("repaired"), RepairerLayout.REPAIRED_LABEL.w());
    }

    void render(GuiGraphics g, Font font) {
        GuiText.draw(g, font, cracked, left + RepairerLayout.CRACKED_LABEL.x(), top + RepairerLayout.CRACKED_LABEL.y(),
                GuiPaint.MUTED);
        GuiText.draw(g, font, feed, left + RepairerLayout.FEED_LABEL.x(), top + RepairerLayout.FEED_LABEL.y(),
                GuiPaint.MUTED);
        GuiText.draw(g, font, repaired, left + RepairerLayout.REPAIRED_LABEL.x(),
                top + RepairerLayout.REPAIRED_LABEL.y(), GuiPaint.MUTED);

        // Outline a working input slot: accent while powered, muted while not.
        RepairerStatePayload state = menu.state();
        boolean powerless = RepairerText.powerless(menu);
        // The first 17 menu slots are the machine's own. Each frame is 18×18 and starts one pixel
        // before the slot's item origin.
        for (int i = 0; i < 17; i++) {
            Slot sl = menu.getSlot(i);
            int x = left + sl.x - 1;
            int y = top + sl.y - 1;
            GuiPaint.slot(g, x, y);

            // Only input slots with a running, unblocked repair get the ring.
            if (RepairerSlots.isInput(i)
                    && state != null && state.ends()[i] > 0 && !state.blocked()[i]) {
                GuiPaint.outline(g, x, y, 18, 18, powerless ? GuiPaint.MUTED : GuiPaint.ACCENT);
            }
        }

        // The feed rule quotes the demand from the server state; it is
        // re-fitted only when that demand changes.
        int needed = state == null ? 0 : state.needed();
        // The null check forces the first fit. After that, only a changed demand re-fits the line.
        if (per == null || needed != shownNeeded) {
            shownNeeded = needed;
            per = GuiText.fit(font, RepairerText.key("feed.per", needed), RepairerLayout.FEED_PER.w());
        }
        // Painted WARN while the feed slot holds fewer crystals than one repair needs.
        boolean missing = state != null && menu.getSlot(8).getItem().getCount() < needed;
        // With no state yet, or a demand of 0, the rule stays muted.
        GuiText.draw(g, font, per, left + RepairerLayout.FEED_PER.x(), top + RepairerLayout.FEED_PER.y(),
                missing ? GuiPaint.WARN : GuiPaint.MUTED);

        GuiPaint.arrowDown(g, left + 312, top + 95, GuiPaint.MUTED);
    }

    /**
     * Progress bar along the bottom of a working input slot.
     *
     * Coloured WARN when the input is blocked, muted while the machine is
     * powerless, accent otherwise.
     *
     * @param sl the slot being drawn.
     */
    void renderBar(GuiGraphics g, Slot sl, long gameTime) {
        RepairerStatePayload state = menu.state();
        // Only slots of the machine's own container qualify. A player-inventory slot can carry the
        // same index as an input and would otherwise get a bar.
        if (state == null || sl.container != menu.getSlot(0).container) {
            return;
        }
        // An ends value of 0 means the input has not started, so there is no bar.
        if (!RepairerSlots.isInput(sl.index) || state.ends()[sl.index] <= 0) {
            return;
        }

        // Progress runs 0..1000; rounded to whole pixels.
        int filled = Math.round(BAR_W * menu.progress(sl.index, gameTime) / 1000.0F);
        // Example: progress 500 fills round(16 × 500 / 1000) = 8 of the 16 pixels. Blocked takes
        // precedence over powerless for the colour.
        int fill = state.blocked()[sl.index]
                ? GuiPaint.WARN
                : RepairerText.powerless(menu) ? GuiPaint.MUTED : GuiPaint.ACCENT;

        // Translated forward so the bar draws over the slot's item.
        g.pose().pushPose();
        g.pose().translate(0.0F, 0.0F, 300.0F);
        // Coordinates are sl.x and sl.y without left and top, so unlike render this is drawn with
        // the pose already at the menu origin. The RING track spans the full width on the slot's
        // bottom two pixel rows, and the fill covers its left part.
        g.fill(sl.x, sl.y + 14, sl.x + BAR_W, sl.y + 16, GuiPaint.RING);
        g.fill(sl.x, sl.y + 14, sl.x + filled, sl.y + 16, fill);
        g.pose().popPose();
    }

    /**
     * Which of the first 17 menu slots lies under the cursor, or `-1`.
     *
     * Screen coordinates to menu slot index. {@link #slotCenter} goes the other way.
     */
    int slotAt(double mouseX, double mouseY) {
        for (int i = 0; i < 17; i++) {
            Slot sl = menu.getSlot(i);
            int x = left + sl.x - 1;
            int y = top + sl.y - 1;
            // Half-open bounds, so a point on a shared edge belongs to only one slot. This is the
            // same 18-pixel frame that render paints.
            if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) {
                return i;
            }
        }
        return -1;
    }

    /** Screen position of a slot's item centre, for FX coming out of it. */
    int[] slotCenter(int index) {
        Slot sl = menu.getSlot(index);
        // 8 is the middle of the 16-pixel item, not of the 18-pixel frame.
        return new int[] {left + sl.x + 8, top + sl.y + 8};
    }
}
