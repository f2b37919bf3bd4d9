package io.github.sylelor.wirelessautomate.menu;

import java.util.function.IntPredicate;

/**
 * Pure planner for a grouped tree list. It only decides *order* and
 * *limits*; how a row is drawn is the caller's business. The group header is
 * emitted before the collapse check, so a collapsed group can be expanded.
 *
 * <p>No client classes and no minecraft types: emit rows instead of drawing
 * them, and the screen stays a thin caller.</p>
 */
public final class TreeOrder {
    /** A group shows at most this many machines until asked otherwise. */
    public static final int FEW = 8;

    public interface Machines {
        int size();

        int machineGroup(int index); //groupId of that machine

        int groupCount();

        int groupId(int slot); //positional, not the id

        int groupTotal(int slot);
    }

    public interface Rows {
        void group(int slot);

        void machine(int index);
        // index into Machines

        void more(int slot, int hidden); //that many are not shown

        void attached(); //row for the current machine's attachment
    }

    private TreeOrder() {
    }

    /**
     * @return rows actually emitted, {@code <= budget}
     */
    public static int plan(boolean filtered, int filterGroup, Machines m,
                           IntPredicate collapsed, IntPredicate expanded,
                           int budget, Rows out) {
        int emitted = 0;
        int groups = m.groupCount();

        // The current machine's group, so it can sit right under its header
        // instead of wherever the loop happens to reach it.
        int filteredSlot = -1;
        if (filtered && filterGroup >= 0) {
            for (int slot = 0; slot < groups; slot++) {
                if (m.groupId(slot) == filterGroup) {
                    filteredSlot = slot;
                    break;
                }
            }
        }
        // If the filter group was not found, or filterGroup is negative, the attached row has no
        // header to sit under, so it goes first, ahead of every group.
        if (filtered && filteredSlot < 0) {
            if (emitted >= budget) {
                return emitted;
            }
            out.attached();
            emitted++;
        }

        int n = m.size();
        for (int slot = 0; slot < groups; slot++) {
            if (emitted >= budget) {
                return emitted;
            }
            int id = m.groupId(slot);
            // the header is emitted for every group, collapsed or not
            out.group(slot);
            emitted++;
            if (collapsed.test(id)) {
                continue;
            }
            // The attached row belongs to its group's body, so it is hidden while that group is
            // collapsed.
            if (slot == filteredSlot) {
                if (emitted >= budget) {
                    return emitted;
                }
                out.attached();
                emitted++;
            }
            int limit = expanded.test(id) ? Integer.MAX_VALUE : FEW;
            int rows = 0;
            // Machines are scanned in index order for every group, so each group costs a full pass
            // over all machines. A machine counts for a group when its machineGroup equals the
            // group's id, not its slot.
            for (int i = 0; i < n && rows < limit; i++) {
                if (m.machineGroup(i) != id) {
                    continue;
                }
                if (emitted >= budget) {
                    return emitted;
                }
                out.machine(i);
                emitted++;
                rows++;
            }
            // Every row is checked against the budget before it is emitted, so the return value
            // never exceeds the budget, and a budget of zero or less emits nothing. For example, a
            // group total of 11 with the default limit shows 8 machines and a "more" row of 3.
            int hidden = m.groupTotal(slot) - rows;
            if (hidden > 0) {
                if (emitted >= budget) {
                    return emitted;
                }
                out.more(slot, hidden);
                emitted++;
            }
        }
        return emitted;
    }
}
