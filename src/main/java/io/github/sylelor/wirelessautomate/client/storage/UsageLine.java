package io.github.sylelor.wirelessautomate.client.storage;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.menu.StorageListView;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The header's usage line: stored amount, capacity and type count, plus, when
 * there is a capacity, a percent and a fill bar that turns amber from 60% and
 * red from 90% (green below).
 */
final class UsageLine {
    private UsageLine() {}

    static void render(GuiGraphics g, Font font, StorageListView<?> view, boolean items,
                       int x, int y, int usageY, int barX) {
        StorageListView.Header header = view.header();
        // A capacity of zero or less is shown as unlimited, with no percent and no bar.
        Component usage = header.capacity() <= 0
            ? StorageListScreen.tr("usage.unlimited", abbreviated(header.total(), items),
                TierCoreItem.grouped(view.types()))
            : StorageListScreen.tr("usage", abbreviated(header.total(), items),
                abbreviated(header.capacity(), items), TierCoreItem.grouped(view.types()));
        // With a capacity the percent takes the right end, so the text is
        // ellipsized short of it rather than overlapping; unlimited storages
        // have the whole width.
        int usageMax = barX + 4 - StorageListLayout.GRID_X + 1
            - (header.capacity() > 0 ? 30 : 0);
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, usage, usageMax), x + StorageListLayout.GRID_X - 1, y + usageY, GuiPaint.MUTED);
        if (header.capacity() > 0) {
            // Right-aligned to the scroll bar's right edge.
            Component percent = Component.literal(percent(header.total(), header.capacity()));
            GuiPaint.textRight(g, font, percent, x + barX + 4, y + usageY, GuiPaint.FG);
            int lineX = x + StorageListLayout.GRID_X - 1;
            // The same span as the text width before the reserve: from the grid's left border to
            // the scroll bar's right edge.
            int lineW = barX + 4 - StorageListLayout.GRID_X + 1;
            g.fill(lineX, y + usageY + 10, lineX + lineW, y + usageY + 12, GuiPaint.INSET);
            // Cap at the line: a storage over capacity fills the whole line, not past it.
            int filled = (int) Math.min(lineW, Math.round((double) lineW * header.total() / header.capacity()));
            g.fill(lineX, y + usageY + 10, lineX + filled, y + usageY + 12, usageColor(header.total(), header.capacity()));
        }
    }

    private static String abbreviated(long value, boolean items) {
        return items ? RateFormat.abbreviateAmount(value)
            : RateFormat.abbreviateAmount(value) + " mB";
    }

    private static int usageColor(long total, long capacity) {
        double used = (double) total / capacity;
        // The thresholds are inclusive upward: exactly 60% is already amber and exactly 90% red.
        return used < 0.6 ? GuiPaint.OK : used < 0.9 ? GuiPaint.WARN : GuiPaint.DANGER;
    }

    /** Text percent: small non-zero values read "<1%" instead of a rounded 0%; over capacity caps at 100. */
    private static String percent(long total, long capacity) {
        // For example, 5 of 1000 is 0.5, which reads "<1%". 995 of 1000 is 99.5, which rounds to
        // "100%", and a total of 0 reads "0%".
        double value = 100.0 * total / capacity;
        if (total > 0 && value < 1) {
            return "<1%";
        }
        return Math.min(100, Math.round(value)) + "%";
    }
}
