package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One line of the Flows list, decided once for the widget to place: the name and the two
 * readings as text, together with the type and totals behind them.
 */
record FlowRow(
    Kind kind,
    /** The resource this line shows; null where there is no single one. */
    @Nullable ResourceType type,
    /** The network this line shows; null where it is a resource kind. */
    @Nullable FlowLines.Net net,
    FlowLines.Totals totals,
    /** Machines moving this resource with no network to put it on. */
    int withoutNetwork,
    boolean expandable,
    Component name,
    Component mid,
    Component right
) {
    enum Kind { TYPE, TYPE_NET, PAUSED, NET, NET_TYPE }

    /** Decides the name and both readings of a line from its kind. */
    static FlowRow of(
        Kind kind,
        @Nullable ResourceType type,
        @Nullable FlowLines.Net net,
        FlowLines.Totals totals,
        int withoutNetwork,
        boolean expandable
    ) {
        // TYPE and NET_TYPE rows need a type; all other kinds need a net, since its name is read
        // here.
        Component name = kind == Kind.TYPE || kind == Kind.NET_TYPE
            ? ResourceStyle.name(type)
            : Component.literal(net.name());
        Component mid;
        Component right;
        switch (kind) {
            case TYPE -> {
                mid = FlowsText.pair(type, totals, true);
                // Only the resource-kind line carries its machines without a network into the
                // reading; the other kinds pass 0.
                right = FlowsText.right(type, totals, withoutNetwork, true);
            }
            case TYPE_NET -> {
                mid = FlowsText.pair(type, totals, false);
                right = FlowsText.right(type, totals, 0, false);
            }
            case PAUSED -> {
                // Paused networks are left out of the totals.
                mid = TabletText.tr("flows.paused.out").copy().withColor(GuiPaint.DISABLED);
                right = Component.empty();
            }
            case NET_TYPE -> {
                mid = FlowsText.pair(type, totals, true);
                right = FlowsText.right(type, totals, 0, true);
            }
            // This branch covers NET: it has no middle reading, and its right side has no single
            // type, so it gets null.
            default -> {
                mid = Component.empty();
                right = net.paused()
                    ? TabletText.tr("flows.paused").copy().withColor(GuiPaint.PAUSED)
                    : FlowsText.right(null, totals, 0, false);
            }
        }
        return new FlowRow(kind, type, net, totals, withoutNetwork, expandable, name, mid, right);
    }
}
