/*
 * Builds every text on the flows tab: per-second amounts, the produced/consumed pair, the colored
 * signed balance, short state counts and multi-line tooltips. Amounts go through screen(), which
 * converts to the display unit and divides by 1000 when buckets are chosen. Pair and balance pick
 * buckets from the whole totals, so their numbers share one unit. Every row tooltip ends with the
 * hint to open the list, which click appends.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

// Тексты и подсказки вкладки потоков.
final class FlowsText {
    private FlowsText() {
    }

    static String amount(ResourceType type, double perSecond, boolean buckets) {
        return FlowLines.amount(screen(type, perSecond, buckets));
    }

    /**
     * Example: a display value of 2500 with buckets becomes 2.5.
     */
    private static double screen(ResourceType type, double perSecond, boolean buckets) {
        double value = FlowLines.screenUnit(type, perSecond);
        return buckets ? value / 1000.0 : value;
    }

    private static Component rate(ResourceType type, double perSecond) {
        // The bucket choice here is made from this single value alone, so each rate in a tooltip
        // picks its own unit.
        boolean buckets = FlowLines.inBuckets(type, new double[] {perSecond});
        return ResourceStyle.rateText(type, amount(type, perSecond, buckets), buckets);
    }

    // Прочерк, пока данных нет.
    static final Component NONE_YET = Component.literal("—");

    static Component pair(ResourceType type, FlowLines.Totals totals, boolean unit) {
        // During measuring, only the dash is shown.
        if (totals.measuring()) {
            return NONE_YET;
        }
        // Both numbers use one unit. With unit false the result is a bare number; rowText uses
        // that for network sub-rows.
        boolean buckets = FlowLines.inBuckets(type, totals);
        var number = TabletText.tr("flows.pair", amount(type, totals.produced(), buckets),
                amount(type, totals.consumed(), buckets)).getString();
        return unit ? ResourceStyle.rateText(type, number, buckets) : Component.literal(number);
    }

    // Нулевой баланс или идущий замер – ничего не рисуем.
    @Nullable
    static Component balance(ResourceType type, FlowLines.Totals totals, boolean word) {
        // The zero check runs on the converted display value. A positive balance is green
        // "filling", a negative one is WARN "draining". When word is false, only the signed number
        // is used.
        double value = screen(type, totals.balance(), FlowLines.inBuckets(type, totals));
        if (totals.measuring() || FlowLines.zero(value)) {
            return null;
        }
        String number = FlowLines.signed(value);
        Component text = word
                ? TabletText.tr(value > 0 ? "flows.filling" : "flows.draining", number)
                : Component.literal(number);
        return text.copy().withColor(value > 0 ? GuiPaint.OK : GuiPaint.WARN);
    }

    static MutableComponent states(FlowStats.States states, int withoutNetwork) {
        var line = Component.empty();
        // Each part becomes a plural translation under the key flows.short.<kind in lower case>,
        // colored WARN and joined with appendPart.
        for (var part : FlowLines.shortStates(states, withoutNetwork)) {
            TabletText.appendPart(line, TabletText.plural("flows.short." + part.kind().name()
                    .toLowerCase(Locale.ROOT), part.count()).copy().withColor(GuiPaint.WARN));
        }
        return line;
    }

    static Component right(@Nullable ResourceType type, FlowLines.Totals totals, int withoutNetwork, boolean word) {
        var line = Component.empty();
        // Rows without a type (network rows) never show a balance.
        var balance = type == null ? null : balance(type, totals, word);
        if (balance != null) {
            line.append(balance);
        }
        var states = states(totals.states(), withoutNetwork);
        // The states are added only if they produced at least one part.
        if (!states.getSiblings().isEmpty()) {
            TabletText.appendPart(line, states);
        }
        return line;
    }

    /**
     * Tip order: name, body, count of blocks without a network, expand hint (only if expandable),
     * then the list hint.
     */
    static Component typeTip(ResourceType type, FlowLines.Totals totals, int withoutNetwork, boolean expandable) {
        MutableComponent tip = ResourceStyle.name(type).copy();
        body(tip, type, totals);
        tip.append("\n").append(muted(TabletText.tr("flows.tip.no_network",
                withoutNetwork)));
        if (expandable) {
            tip.append("\n").append(muted(TabletText.tr("flows.tip.open")));
        }
        return click(tip);
    }

    static Component partTip(FlowLines.Net net, ResourceType type, FlowLines.Totals totals) {
        // Header "network · type", then the network's own time in ms.
        MutableComponent tip = Component.literal(net.name()).append(muted(Component.literal(" · ")))
                .append(ResourceStyle.name(type));
        tip.append("\n").append(muted(TabletText.tr("flows.tip.time", TabletText.ms(net.nanos()))));
        body(tip, type, totals);
        return click(tip);
    }

    static Component netTip(FlowLines.Net net, FlowLines.Totals totals) {
        MutableComponent tip = Component.literal(net.name()).copy();
        // A paused network shows only the paused note before the list hint.
        if (net.paused()) {
            // У приостановленной сети время и состояния не показываем.
            tip.append("\n").append(TabletText.tr("flows.tip.paused").copy().withColor(GuiPaint.PAUSED));
        } else {
            tip.append("\n").append(muted(TabletText.tr("flows.tip.time", TabletText.ms(net.nanos()))));
            states(tip, totals.states());
        }
        return click(tip);
    }

    static Component pausedTip(FlowLines.Net net) {
        MutableComponent tip = Component.literal(net.name()).copy();
        tip.append("\n").append(TabletText.tr("flows.tip.paused").copy().withColor(GuiPaint.PAUSED));
        return click(tip);
    }

    private static void body(MutableComponent tip, ResourceType type, FlowLines.Totals totals) {
        // Окно ещё не заполнено – показываем, сколько секунд собрано.
        if (!totals.filled() && !totals.measuring()) {
            tip.append("\n").append(muted(TabletText.tr("flows.tip.short_window",
                    totals.seconds())));
        }
        // The storage line appears only when something was stored or released.
        if (!FlowLines.zero(totals.stored()) || !FlowLines.zero(totals.released())) {
            tip.append("\n").append(muted(TabletText.tr("flows.tip.storage",
                    rate(type, totals.stored()), rate(type, totals.released()))));
        }
        states(tip, totals.states());
    }

    /**
     * Always adds three lines: sources, destinations, redstone-stopped. Zero counts are included.
     */
    private static void states(MutableComponent tip, FlowStats.States s) {
        tip.append("\n").append(muted(TabletText.tr("flows.tip.sources", s.sourcesMoving(),
                s.sourcesEmpty(), s.sourcesWaiting())));
        tip.append("\n").append(muted(TabletText.tr("flows.tip.destinations", s.destinationsMoving(),
                s.destinationsFull())));
        tip.append("\n").append(muted(TabletText.tr("flows.tip.redstone", s.redstoneStopped())));
    }

    // Последняя строка подсказки – приглашение открыть список.
    private static Component click(MutableComponent tip) {
        // Appends in place and returns the same component.
        return tip.append("\n").append(muted(TabletText.tr("flows.tip.list")));
    }

    private static Component muted(Component text) {
        return text.copy().withColor(GuiPaint.TOOLTIP_MUTED);
    }

    static Component time(long modNanos, long budgetNanos) {
        // Nanoseconds to milliseconds. Example: 2,500,000 ns gives 2.5.
        return TabletText.tr("flows.time.value", TabletText.decimal(modNanos / 1e6),
                TabletText.decimal(budgetNanos / 1e6));
    }

    static Component empty(boolean noNetworks, boolean waiting) {
        // Having no networks takes priority over waiting for data.
        return noNetworks ? TabletText.tr("networks.empty")
                : waiting ? NONE_YET : TabletText.tr("flows.none");
    }

    static List<Component> modeLabels() {
        // Order matters: FlowsTab treats index 1 as the by-network button.
        return List.of(TabletText.tr("flows.by_type"), TabletText.tr("flows.by_network"));
    }
}
