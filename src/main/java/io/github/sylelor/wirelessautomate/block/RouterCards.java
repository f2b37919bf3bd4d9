package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterSet;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Reads the filter cards slotted into a {@link MachineGroup} and turns them into the
 * {@link FilterSet} the router applies.
 *
 * <p>Each resource side has 2 card slots; every accepted filter card slotted there adds its
 * {@link Filter} to that side's {@link FilterSet}, together with the embedded per-face filter.</p>
 */
final class RouterCards {

    /** Card slots per resource side. */
    private static final int CARD_SLOTS = 2;

    /** Bitmask of every resource type that can have cards. */
    static final int CARD_TYPES_MASK = cardTypesMask();

    private RouterCards() {
    }

    /**
     * Computed once at class initialisation by ORing the bit of each type whose cards() is true.
     */
    private static int cardTypesMask() {
        int mask = 0;
        for (ResourceType type : Arrays.stream(ResourceType.values()).filter(ResourceType::cards).toList()) {
            mask |= NetworkManager.typeBit(type);
        }
        return mask;
    }

    /** Filter set for a (machine, resource, side): the machine's group cards plus its per-face filter. */
    static FilterSet remoteFilterSet(RemoteMachines remotes, RemoteMachine machine, ResourceType type, RemoteSide side) {
        // The per-face filter comes from the machine's effective configuration, and the cards from
        // its group.
        return groupFilterSet(remotes.groupOf(machine), remotes.effective(machine).face(type, side).filter(), type, side);
    }

    /**
     * Filter set for a (group, resource, side): FilterSet of `embedded` + the card filters
     * slotted in that group for that resource side. Types without cards get only `embedded`.
     */
    static FilterSet groupFilterSet(MachineGroup group, Filter embedded, ResourceType type, RemoteSide side) {
        // A negative card index means this resource type has no card slots, so the group is never
        // asked for cards of that type.
        if (MachineGroup.cardIndex(type) < 0) {
            return embedded.asSet();
        }
        // Allocated only when a slot holds an accepted card, so null means "no cards" and line 67
        // can return the embedded filter alone instead of building a combined set.
        List<Filter> fromCards = null;
        for (int slot = 0; slot < CARD_SLOTS; slot++) {
            ItemStack stack = group.card(type, side, slot);
            // Empty or rejected slots are skipped, so a side contributes at most CARD_SLOTS card
            // filters.
            if (RouterBlockEntity.acceptsCard(type, stack)) {
                (fromCards == null ? fromCards = new ArrayList<>(CARD_SLOTS) : fromCards)
                        .add(FilterCardItem.contents(stack).filter());
            }
        }
        return fromCards == null ? embedded.asSet() : FilterSet.of(embedded, fromCards);
    }

}
