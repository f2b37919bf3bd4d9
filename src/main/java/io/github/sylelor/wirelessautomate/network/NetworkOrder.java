package io.github.sylelor.wirelessautomate.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Networks as a {@code long} bitmask against a machine's own network order.
 *
 * <p>Each network gets the bit of its position in the machine's order. Positions from 63 on all
 * share {@link #OTHERS}, which passes any filter, keeping the filter permissive rather than
 * dropping a match.
 */
public final class NetworkOrder {

    /** The bit that stands for any network that did not get a position of its own. */
    public static final long OTHERS = 1L << 63;

    private NetworkOrder() {}

    /** The flat network order of a scanned machine, following the order of the loaded types. */
    static List<UUID> of(NodeIndex.Entry entry) {
        var order = new ArrayList<UUID>();
        for (var type : LoadedTypes.LIST) {
            // A network listed under several types keeps the position of the first type that lists
            // it.
            for (var id : entry.networks(type)) if (!order.contains(id)) order.add(id);
        }
        return List.copyOf(order);
    }

    /** The bit a network occupies in {@code order}. Anything past 63 shares {@link #OTHERS}. */
    static long bit(List<UUID> order, @Nullable UUID network) {
        if (network == null) return 0;
        var k = order.indexOf(network);
        // An unknown or null network gets 0, which fails passes against any mask.
        if (k < 0) return 0;
        // Java masks a long shift to 6 bits, so 1L << 70 would be 1L << 6 and collide with
        // position 6. Clamping to OTHERS avoids that.
        return k >= 63 ? OTHERS : 1L << k;
    }

    /** The mask of the {@link NodeIndex.Entry#networkOrder()} slots whose network is in {@code wanted}. */
    public static long bits(NodeIndex.Entry entry, Set<UUID> wanted) {
        var order = entry.networkOrder();
        long bits = 0;
        for (var k = 0; k < order.size(); k++) {
            // Same clamp as bit, so masks built here and there agree.
            if (wanted.contains(order.get(k))) bits |= k >= 63 ? OTHERS : 1L << k;
        }
        return bits;
    }

    /** Whether a tagged mask passes a receiver's approved mask. {@link #OTHERS} passes either way. */
    public static boolean passes(long nets, long wanted) {
        // A tag carrying OTHERS passes even an empty approved mask.
        return (nets & wanted) != 0 || (nets & OTHERS) != 0;
    }
}
