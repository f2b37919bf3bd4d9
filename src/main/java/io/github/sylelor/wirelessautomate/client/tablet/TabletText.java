package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The tablet's translated-text plumbing: the fixed {@code gui.wirelessautomate.tablet.*} root,
 * status/type words, number formats, and the detail-line joiner.
 */
final class TabletText {
    private TabletText() {
    }

    /** A translated string under the tablet root, e.g. {@code tr("tab.list")}. */
    static Component tr(String key, Object... args) {
        // Every tablet key sits under this root; args are passed through as translation arguments.
        return Component.translatable("gui.wirelessautomate.tablet." + key, args);
    }

    /** A counted phrase: {@code key.one} for one, {@code key} for the rest. */
    static Component plural(String key, long count) {
        // Only exactly 1 picks ".one"; 0 and 2 both use the bare key. The count is passed as the
        // first argument.
        return tr(count == 1 ? key + ".one" : key, count);
    }

    /**
     * An exhaustive switch expression with no default, so adding a NodeStatus fails to compile
     * until it has a colour here.
     */
    static int statusColor(TabletSnapshot.NodeStatus status) {
        return switch (status) {
            case ACTIVE -> GuiPaint.OK;
            case IDLE -> GuiPaint.MUTED;
            case FULL -> GuiPaint.WARN;
            case UNLOADED -> GuiPaint.DANGER;
            case PAUSED -> GuiPaint.PAUSED;
            case NO_NETWORK -> GuiPaint.DISABLED;
        };
    }

    static Component statusName(TabletSnapshot.NodeStatus status) {
        return tr("status." + status.name().toLowerCase(Locale.ROOT));
    }

    static Component typeWord(ResourceType type) {
        return tr("type." + type.key());
    }

    /** The resource type's player-visible name. */
    static Component typeName(ResourceType type) {
        return ResourceStyle.name(type);
    }

    /**
     * A decimal formatted per the loaded language — {@code %.2f} under a fixed locale, with the
     * decimal mark swapped for the translation of {@code "decimal"}.
     */
    static String decimal(double value) {
        // Locale.ROOT always yields "." as the decimal mark, which is then replaced. 1.5 becomes
        // "1.50", and with a translated mark of "," that becomes "1,50".
        return String.format(Locale.ROOT, "%.2f", value).replace(".", tr("decimal").getString());
    }

    /** Nanoseconds as milliseconds. */
    static Component ms(long nanos) {
        // 2_500_000 ns gives 2.5 ms, shown with two decimals.
        return tr("ms", decimal(nanos / 1_000_000.0));
    }

    /** Appends {@code part} to {@code line}, separated from any earlier parts by a muted dot. */
    static void appendPart(MutableComponent line, Component part) {
        // The separator depends on existing siblings only, so text set on the line itself without
        // appended parts gets no leading dot.
        if (!line.getSiblings().isEmpty()) line.append(Component.literal(" · ").withColor(GuiPaint.MUTED));
        line.append(part);
    }
}
