package io.github.sylelor.wirelessautomate.network;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * One pair's bounded item knowledge: what it recently refused and what it has
 * taken. Eight slots each, the oldest overwritten first.
 */
final class ItemHints {
    static final int SIZE = 8;

    /** Items recently refused. */
    private final ItemStack[] refused = new ItemStack[SIZE];
    private int refusedSize, refusedNext;
    /** When the first of the current refusals was recorded. */
    private long refusedSince;

    /** Items known accepted. */
    private final ItemStack[] learned = new ItemStack[SIZE];
    private int learnedSize, learnedNext;

    private boolean roomForOthers;

    /** The visit {@link #streak} counts for. */
    private long streakVisit = -1L;
    /** Refusals counted within {@link #streakVisit}. */
    private int streak;

    /** Whether {@code stack} is refused; the whole list is dropped once it is
     *  older than {@code maxTicks}. */
    boolean refused(ItemStack stack, long now, int maxTicks) {
        // Expiry runs from the first refusal, not the latest. With maxTicks 100 and the first
        // refusal at tick 0, a check at tick 101 clears everything, even an item refused at tick
        // 90.
        if (refusedSize > 0 && now - refusedSince > maxTicks) {
            clearRefused();
            return false;
        }
        return refused(stack);
    }

    private boolean refused(ItemStack stack) {
        for (int i = 0; i < refusedSize; i++) {
            if (ItemStack.isSameItemSameComponents(refused[i], stack)) return true;
        }
        return false;
    }

    void refuse(ItemStack stack, long now) {
        // A repeat refusal is not stored again and does not restart refusedSince.
        if (refused(stack)) return;
        if (refusedSize == 0) refusedSince = now;
        // Stores a one-count copy; matching compares item and components, not count.
        refused[refusedNext] = stack.copyWithCount(1);
        // Ring buffer: the ninth distinct refusal overwrites the oldest slot.
        refusedNext = (refusedNext + 1) % SIZE;
        if (refusedSize < SIZE) refusedSize++;
    }

    /** Counts one more refusal in {@code visit}, restarting the count on a new visit. */
    int refusedInRow(long visit) {
        // A different visit id restarts the streak at 1.
        if (streakVisit != visit) {
            streakVisit = visit;
            streak = 0;
        }
        return ++streak;
    }

    boolean roomForOthers() { return roomForOthers; }

    void sawRoomForOthers() { roomForOthers = true; }

    /** Forgets the refusals, the room flag and the streak. */
    void clearRefused() {
        roomForOthers = false;
        streak = 0;
        if (refusedSize > 0) {
            Arrays.fill(refused, null);
            // refusedSince is left as is; the next refuse sets it again because the size is 0.
            refusedSize = refusedNext = 0;
        }
    }

    void learn(ItemStack stack) {
        // An accepted item resets the room flag and the streak; refusals stay.
        roomForOthers = false;
        streak = 0;
        // Items already learned are not stored twice, but the flag and streak are still reset
        // above.
        for (int i = 0; i < learnedSize; i++) {
            if (ItemStack.isSameItemSameComponents(learned[i], stack)) return;
        }
        learned[learnedNext] = stack.copyWithCount(1);
        learnedNext = (learnedNext + 1) % SIZE;
        if (learnedSize < SIZE) learnedSize++;
    }

    int learnedSize() { return learnedSize; }

    ItemStack learned(int i) { return learned[i]; }
}
