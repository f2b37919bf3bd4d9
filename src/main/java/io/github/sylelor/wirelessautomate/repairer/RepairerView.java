/*
 * Snapshot of a Repairer's per-line display state, built with "of" from the first RepairMath.LINES
 * item slots and line data. For each line it records a kind byte and an end time, plus a bitmask
 * of blocked lines and the configured repair duration. matches compares against a live Repairer
 * without building a new snapshot. save and load carry the data through a CompoundTag, and load
 * returns null when the arrays have the wrong length.
 */
package io.github.sylelor.wirelessautomate.repairer;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The display state of a Repairer's eight lines: what each line holds, when it ends, which
 * lines are blocked, and the repair duration.
 */
public final class RepairerView {
    /**
     * NONE also marks an empty slot or any item that is not a cracked crystal.
     */
    public static final byte NONE = 0;
    public static final byte SIGNAL = 1;
    public static final byte CUT = 2;

    public static final byte TUNED = 3; // 3 + tier ordinal

    /**
     * Every line NONE with end 0, nothing blocked and duration 0. This is what a client shows
     * before any update arrives.
     */
    public static final RepairerView EMPTY = new RepairerView(new byte[RepairMath.LINES], new long[RepairMath.LINES], 0, 0);

    private final byte[] kinds;
    private final long[] ends;
    /**
     * Bit i is set when line i is blocked.
     */
    private final int blocked;
    private final int duration;

    private RepairerView(byte[] kinds, long[] ends, int blocked, int duration) {
        this.kinds = kinds;
        this.ends = ends;
        this.blocked = blocked;
        this.duration = duration;
    }

    /** The display kind of a slot's contents; anything that is not a cracked crystal is NONE. */
    public static byte kindOf(ItemStack stack) {
        if (!RepairerSlots.acceptsCracked(stack)) {
            return NONE;
        }
        SignalCrystalItem item = (SignalCrystalItem) stack.getItem();
        if (item.tunedTier() != null) {
            // The tier's ordinal is added to TUNED. For example, ordinal 2 gives kind 5.
            return (byte) (TUNED + item.tunedTier().ordinal());
        }
        // Untuned cracked crystals split into cut and plain signal kinds.
        return item.isCut() ? CUT : SIGNAL;
    }

    private static int durationNow() {
        // Clamps the configured value into int range before it is stored or compared.
        return (int) Math.min(Integer.MAX_VALUE, Config.repairTicks());
    }

    public static RepairerView of(RepairerBlockEntity repairer) {
        byte[] kinds = new byte[RepairMath.LINES];
        long[] ends = new long[RepairMath.LINES];
        int blocked = 0;
        for (int i = 0; i < RepairMath.LINES; i++) {
            kinds[i] = kindOf(repairer.items().get(i));
            ends[i] = repairer.lineEnd(i);
            if (repairer.lineBlocked(i)) {
                blocked |= 1 << i;
            }
        }
        return new RepairerView(kinds, ends, blocked, durationNow());
    }

    public boolean matches(RepairerBlockEntity repairer) {
        // A changed repair duration alone also counts as a difference.
        if (this.duration != durationNow()) {
            return false;
        }
        // Checks the same three fields that "of" records, so a true result means "of" would build
        // an equal view.
        for (int i = 0; i < RepairMath.LINES; i++) {
            if (this.kinds[i] != kindOf(repairer.items().get(i))
                    || this.ends[i] != repairer.lineEnd(i)
                    || blocked(i) != repairer.lineBlocked(i)) {
                return false;
            }
        }
        return true;
    }

    public void save(CompoundTag tag) {
        tag.putByteArray("kinds", this.kinds);
        tag.putLongArray("ends", this.ends);
        // Only the low eight bits survive, which covers eight lines.
        tag.putByte("blocked", (byte) this.blocked);
        tag.putInt("duration", this.duration);
    }

    @Nullable
    public static RepairerView load(CompoundTag tag) {
        byte[] kinds = tag.getByteArray("kinds");
        long[] ends = tag.getLongArray("ends");
        if (kinds.length != RepairMath.LINES || ends.length != RepairMath.LINES) {
            return null;
        }
        return new RepairerView(kinds, ends, tag.getByte("blocked") & 0xFF, tag.getInt("duration"));
    }

    public byte kind(int line) {
        return this.kinds[line];
    }

    public long end(int line) {
        return this.ends[line];
    }

    public boolean blocked(int line) {
        return (this.blocked >> line & 1) != 0;
    }

    public int duration() {
        return this.duration;
    }

    public boolean running(int line) {
        // A line runs only when its end is positive and it is not blocked. An end of 0 or less
        // means not running.
        return this.ends[line] > 0 && !blocked(line);
    }

    public boolean empty() {
        for (byte kind : this.kinds) {
            if (kind != NONE) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RepairerView view)) {
            return false;
        }
        return this.blocked == view.blocked
                && this.duration == view.duration
                && Arrays.equals(this.kinds, view.kinds)
                && Arrays.equals(this.ends, view.ends);
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields that equals compares, so equal views hash alike.
        return 31 * (31 * Arrays.hashCode(this.kinds) + Arrays.hashCode(this.ends))
                + this.blocked * 7 + this.duration;
    }
}
