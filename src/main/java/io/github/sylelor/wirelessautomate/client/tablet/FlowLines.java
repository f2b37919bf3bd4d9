package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.RateFormat;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a Flows snapshot into the screen's rows and readings, with nothing on screen.
 *
 * The Flows tab shows its averages per resource kind with the networks behind it, per
 * network with what it moves, and the networks that are paused. It is decided here and
 * the screen is left to paint.
 */
final class FlowLines {
    /** Below this, a rate counts as zero. */
    static final double EPSILON = 1 / 20.0;

    /** One bucket. */
    static final double BUCKET = 1000;

    private FlowLines() {}

    /** One network with its meters, one per kind of resource. */
    record Net(UUID id, String name, int color, boolean paused, long nanos, List<FlowStats> types) {
        @Nullable FlowStats type(ResourceType type) {
            for (FlowStats stats : types) {
                if (stats.type() == type) {
                    return stats;
                }
            }
            return null;
        }
    }

    /** The totals the way the rows want them. */
    record Totals(double produced, double consumed, double stored, double released, int seconds, FlowStats.States states) {
        /**
         * Seconds start at 5 so that the Math.min in plus leaves a sum capped at five; an empty
         * sum reads as filled rather than measuring.
         */
        static final Totals NONE = new Totals(0, 0, 0, 0, 5, FlowStats.States.NONE);

        /** Takes the rates of one meter. */
        static Totals of(FlowStats stats) {
            return new Totals(
                stats.producedPerSecond(), stats.consumedPerSecond(),
                stats.storedPerSecond(), stats.releasedPerSecond(),
                stats.seconds(), stats.states()
            );
        }

        /** The totals of all the given meters added together. */
        static Totals sum(List<FlowStats> parts) {
            // An empty list gives NONE: all rates zero, no states, five seconds.
            Totals total = NONE;
            for (FlowStats part : parts) {
                total = total.plus(of(part));
            }
            return total;
        }

        Totals plus(Totals other) {
            FlowStats.States a = states;
            FlowStats.States b = other.states;
            return new Totals(
                produced + other.produced, consumed + other.consumed,
                stored + other.stored, released + other.released,
                Math.min(seconds, other.seconds),
                new FlowStats.States(
                    a.sourcesMoving() + b.sourcesMoving(), a.sourcesEmpty() + b.sourcesEmpty(),
                    a.sourcesWaiting() + b.sourcesWaiting(), a.destinationsMoving() + b.destinationsMoving(),
                    a.destinationsFull() + b.destinationsFull(), a.redstoneStopped() + b.redstoneStopped()
                )
            );
        }

        /** What went into storage minus what came out of it. */
        double balance() {
            return stored - released;
        }

        /** No full second has been measured yet. */
        boolean measuring() {
            return seconds == 0;
        }

        /** Five seconds or more have been measured. */
        boolean filled() {
            return seconds >= 5;
        }
    }

    /** One kind of resource on one network, which is what a per-network row lists. */
    record Part(Net net, ResourceType type, Totals totals) {}

    /** A resource kind and everything moving it. */
    record TypeLine(ResourceType type, Totals totals, int withoutNetwork, List<Part> networks) {}

    /** A network and everything it moves. */
    record NetLine(Net net, Totals totals, List<Part> types) {}

    /**
     * The resource layout: one line per kind that some network moves or that has machines
     * without a network, with a Part per network behind it, biggest first. Paused networks
     * are left out.
     */
    static List<TypeLine> byType(List<Net> nets, List<ResourceType> types, List<Integer> withoutNetwork) {
        List<TypeLine> lines = new ArrayList<>();
        for (ResourceType type : types) {
            List<Part> parts = new ArrayList<>();
            Totals total = Totals.NONE;
            for (Net net : nets) {
                if (net.paused()) {
                    continue;
                }
                FlowStats stats = net.type(type);
                if (stats == null) {
                    continue;
                }
                Totals totals = Totals.of(stats);
                parts.add(new Part(net, type, totals));
                total = total.plus(totals);
            }
            // withoutNetwork is indexed by the type's ordinal; a list shorter than the enum counts
            // the missing kinds as zero.
            int without = type.ordinal() < withoutNetwork.size() ? withoutNetwork.get(type.ordinal()) : 0;
            // A kind gets a line if a running network moves it or machines without a network move
            // it; otherwise it is dropped.
            if (parts.isEmpty() && without == 0) {
                continue;
            }
            // Rates are negated, so the biggest mover comes first: a part at 30 produced plus 10
            // consumed (40) sorts above one at 25. Ties fall back to the network name, ignoring
            // case.
            parts.sort(Comparator.<Part>comparingDouble(p -> -(p.totals.produced() + p.totals.consumed()))
                .thenComparing(p -> p.net.name(), String.CASE_INSENSITIVE_ORDER));
            // The total counts running networks only, since paused ones were skipped above.
            lines.add(new TypeLine(type, total, without, List.copyOf(parts)));
        }
        return lines;
    }

    /** Paused networks, sorted by name. */
    static List<Net> paused(List<Net> nets) {
        List<Net> paused = new ArrayList<>();
        for (Net net : nets) {
            if (net.paused()) {
                paused.add(net);
            }
        }
        // Names are compared ignoring case, so "alpha" and "Beta" sort as a and b.
        paused.sort(java.util.Comparator.comparing(Net::name, String.CASE_INSENSITIVE_ORDER));
        return paused;
    }

    /**
     * The network layout: one line per network, running first, paused networks last,
     * each by name, with a Part per resource kind in the order of the given types.
     */
    static List<NetLine> byNetwork(List<Net> nets, List<ResourceType> types) {
        List<NetLine> lines = new ArrayList<>();
        for (Net net : nets) {
            List<Part> parts = new ArrayList<>();
            Totals total = Totals.NONE;
            // Unlike byType, paused networks get their parts here too. Kinds appear in the order
            // of types, and kinds not in types are skipped.
            for (ResourceType type : types) {
                FlowStats stats = net.type(type);
                if (stats == null) {
                    continue;
                }
                Totals totals = Totals.of(stats);
                parts.add(new Part(net, type, totals));
                total = total.plus(totals);
            }
            lines.add(new NetLine(net, total, List.copyOf(parts)));
        }
        // Boolean false sorts before true, so running networks come before paused ones.
        lines.sort(Comparator.<NetLine, Boolean>comparing(l -> l.net.paused())
            .thenComparing(l -> l.net.name(), String.CASE_INSENSITIVE_ORDER));
        return lines;
    }

    /** What holds machines back, in the order the short reading lists it. */
    enum StateKind { WAITING, FULL, REDSTONE, NO_NETWORK }

    /** One part of a short state reading: how many machines, and why they stand. */
    record StatePart(StateKind kind, int count) {}

    /**
     * The short state reading: waiting sources, full destinations, redstone stops and
     * machines without a network, each only if there are any.
     */
    static List<StatePart> shortStates(FlowStats.States states, int withoutNetwork) {
        List<StatePart> parts = new ArrayList<>(4);
        add(parts, StateKind.WAITING, states.sourcesWaiting());
        add(parts, StateKind.FULL, states.destinationsFull());
        add(parts, StateKind.REDSTONE, states.redstoneStopped());
        add(parts, StateKind.NO_NETWORK, withoutNetwork);
        return parts;
    }

    private static void add(List<StatePart> parts, StateKind kind, int count) {
        if (count > 0) {
            parts.add(new StatePart(kind, count));
        }
    }

    /** A per-second rate in the unit the type is shown in: per tick where the type counts that way. */
    static double screenUnit(ResourceType type, double perSecond) {
        // Per-tick kinds divide by 20 ticks a second: 100 per second shows as 5.
        return type.ratePerTick() ? perSecond / 20 : perSecond;
    }

    /** Whether a fluid or chemical rate reaches a bucket, so it is shown in buckets. */
    static boolean inBuckets(ResourceType type, double... perSecond) {
        // Only fluids and chemicals ever switch to buckets.
        if (type != ResourceType.FLUID && type != ResourceType.CHEMICAL) {
            return false;
        }
        for (double value : perSecond) {
            // The absolute value is used, so a balance of -1500 reaches a bucket as well.
            if (Math.abs(value) >= BUCKET) {
                return true;
            }
        }
        return false;
    }

    /** Whether any of the produced, consumed or balance rates of the totals reaches a bucket. */
    static boolean inBuckets(ResourceType type, Totals totals) {
        return inBuckets(type, totals.produced(), totals.consumed(), totals.balance());
    }

    static boolean zero(double value) {
        return Math.abs(value) < EPSILON;
    }

    /**
     * A short form of a rate: zero below {@link #EPSILON}, one decimal for values under ten
     * that are not whole, otherwise rounded and abbreviated.
     */
    static String amount(double value) {
        double abs = Math.abs(value);
        // A negative value under EPSILON gets no sign; -0.03 prints "0", never "-0".
        String sign = value < 0 && !zero(value) ? "-" : "";
        if (abs < EPSILON) {
            return "0";
        }
        // Values within EPSILON of a whole number take the rounded path: 2.5 gives "2.5", 3.02
        // gives "3", and 12.7 is rounded to 13 before abbreviating.
        if (abs < 10 && Math.abs(abs - Math.rint(abs)) >= EPSILON) {
            return sign + String.format(Locale.ROOT, "%.1f", abs);
        }

        return sign + RateFormat.abbreviate(Math.round(abs));
    }

    /** The amount with a '+' in front of positive values. */
    static String signed(double value) {
        // The plus sign needs the value to clear EPSILON; 0.02 prints "0", not "+0".
        return (value > 0 && !zero(value) ? "+" : "") + amount(value);
    }
}
