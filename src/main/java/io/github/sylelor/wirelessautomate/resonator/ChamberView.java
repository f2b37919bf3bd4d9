/*
 * Snapshots a resonance core into an immutable value for the client renderer, and carries that
 * value through NBT. The of method reads the core's crystals, tuning, recharge and flow state. The
 * matches method recomputes the same readings against an existing view, so a caller can rebuild
 * only on a change. The save and load methods round-trip every component through a CompoundTag.
 * Arrays are copied on construction and by each array accessor, and equality, hashing and printing
 * are written out so arrays count by content.
 */
package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.Config;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * What the client renderer draws a core from: every chamber's kind and tuned
 * tier, the tuning band, the recharge timing and the per-port flow bands.
 * Rebuilt server-side only when {@link #matches} says something changed.
 */
public record ChamberView(byte[] chambers, byte[] tiers, int band, boolean tuned, long rechargeStart, int rechargeTicks,
        int rechargers, long formedAt, int[] origin, byte[] flows, boolean full) {
    // Clamped so an oversized config value cannot wrap negative.
    private static final int DEFAULT_RECHARGE_TICKS =
            (int) Math.min(Config.RECHARGE_TICKS.getDefault(), Integer.MAX_VALUE);

    /**
     * Stands for a core with no chambers. Recharge start and formation time of -1 mark them unset,
     * the origin is (0,0,0) and the recharge length is the config default.
     */
    public static final ChamberView EMPTY = new ChamberView(
            new byte[0],
            new byte[0],
            0,
            false,
            -1L,
            DEFAULT_RECHARGE_TICKS,
            0,
            -1L,
            new int[3],
            new byte[0],
            false);

    // Chamber codes: the crystal kind plus a state offset.
    private static final byte EMPTY_CHAMBER = 0;
    /**
     * Each offset adds to a kind, giving 0 empty, 1 signal, 2 cut, 3 dull signal, 4 dull cut, 5
     * cracked signal and 6 cracked cut, so no two states share a code.
     */
    private static final byte SIGNAL = 1;
    private static final byte CUT = 2;
    private static final byte DULL_OFFSET = 2;
    private static final byte CRACKED_OFFSET = 4;

    /** Never shared: a view must not be editable through its accessor. */
    public ChamberView {
        chambers = chambers.clone();
        // An all-zero tier array is kept as empty. A view with no tuned chamber then equals one
        // loaded from a tag that has no tiers key.
        tiers = anyTier(tiers) ? tiers.clone() : new byte[0];
        origin = origin.clone();
        flows = flows.clone();
        // Recharge length is at least 1 and rechargers is never negative, whatever the source. The
        // matches method applies the same floor of 1 to the config value, so a clamped view still
        // compares equal.
        rechargeTicks = Math.max(1, rechargeTicks);
        rechargers = Math.max(0, rechargers);
    }

    public byte[] chambers() {
        return chambers.clone();
    }

    /** Never shared: a view must not be editable through its accessor. */
    public byte[] tiers() {
        return tiers.clone();
    }

    /** The tuned tier of chamber {@code i} (1-based), or 0. */
    public int tierAt(int i) {
        // Tiers may be stored empty, so any index past their length reads as 0.
        return i < tiers.length ? tiers[i] : 0;
    }

    private static boolean anyTier(byte[] t) {
        for (byte v : t) if (v != 0) return true;
        return false;
    }

    /** The minimum corner of the bounding box. */
    public int[] origin() {
        return origin.clone();
    }

    /** Per-port flow bands. */
    public byte[] flows() {
        return flows.clone();
    }

    /**
     * Reads the first chambers() stacks of the core's crystal list, so that list must hold at
     * least that many. The config recharge length is capped at Integer.MAX_VALUE before the int
     * cast, and the constructor then floors it at 1.
     */
    public static ChamberView of(ResonanceCoreBlockEntity core, long rechargeStart) {
        int n = core.chambers();
        byte[] chambers = new byte[n];
        byte[] tiers = new byte[n];
        for (int i = 0; i < n; i++) {
            ItemStack stack = core.crystals().get(i);
            chambers[i] = chamber(stack);
            tiers[i] = tier(stack);
        }
        return new ChamberView(
                chambers,
                tiers,
                TuneSignal.band(core.efficiency()),
                TuneSignal.tuned(core.station(), core.dial()),
                rechargeStart,
                (int) Math.min(Config.rechargeTicks(), Integer.MAX_VALUE),
                rechargers(core),
                core.formedAt(),
                core.origin(),
                core.flow().bands(),
                core.flow().full());
    }

    /** Whether {@code core} now shows exactly what this view shows. */
    boolean matches(ResonanceCoreBlockEntity core, long rechargeStart) {
        int n = core.chambers();
        // Scalars and arrays are compared first, and the first difference returns false. Only then
        // is each chamber walked, recomputing its code and tier exactly as of does.
        if (chambers.length != n
                || this.rechargeStart != rechargeStart
                || formedAt != core.formedAt()
                || band != TuneSignal.band(core.efficiency())
                || tuned != TuneSignal.tuned(core.station(), core.dial())
                || rechargeTicks != Math.max(1, (int)
                        Math.min(Config.rechargeTicks(), Integer.MAX_VALUE))
                || rechargers != rechargers(core)
                || !Arrays.equals(origin, core.origin())
                || full != core.flow().full()
                || !Arrays.equals(flows, core.flow().bands())) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            ItemStack stack = core.crystals().get(i);
            // tierAt covers a view whose tiers were stored empty: every live chamber must then
            // read tier 0.
            if (chambers[i] != chamber(stack) || tierAt(i) != tier(stack)) return false;
        }
        return true;
    }

    private static byte chamber(ItemStack stack) {
        if (!(stack.getItem() instanceof SignalCrystalItem crystal)) {
            return EMPTY_CHAMBER;
        }
        // Cracked wins over dull.
        int state = SignalCrystalItem.isCracked(stack)
                ? CRACKED_OFFSET
                : (SignalCrystalItem.isDull(stack) ? DULL_OFFSET : 0);
        // Example: a cut crystal that is dull but not cracked gives CUT 2 plus DULL_OFFSET 2,
        // which is code 4.
        return (byte) ((crystal.isCut() ? CUT : SIGNAL) + state);
    }

    // The tuned tier's ordinal plus one, or 0 when untuned or not a crystal.
    private static byte tier(ItemStack stack) {
        if (stack.getItem() instanceof SignalCrystalItem crystal && crystal.tunedTier() != null) {
            return (byte) (crystal.tunedTier().ordinal() + 1);
        }
        return 0;
    }

    /**
     * Counts the rechargeable crystals in the chambers, and RechargeRank.size combines that count
     * with the core's redstone. Both of and matches call this, so the stored value and the
     * comparison agree.
     */
    static int rechargers(ResonanceCoreBlockEntity core) {
        int signals = 0;
        for (int i = 0; i < core.chambers(); i++) {
            if (SignalCrystalItem.isRechargeable(core.crystals().get(i))) signals++;
        }
        return RechargeRank.size(signals, core.redstone());
    }

    /**
     * True whenever that combined count is positive.
     */
    static boolean recharging(ResonanceCoreBlockEntity core) {
        return rechargers(core) > 0;
    }

    /** The minimum corner of the members' bounding box, or the core itself when there are none. */
    static int[] origin(List<BlockPos> members, BlockPos core) {
        if (members.isEmpty()) return new int[]{core.getX(), core.getY(), core.getZ()};
        // The result is the minimum on each axis, which need not be any one member. For example,
        // members at (1,5,2) and (3,0,4) give an origin of (1,0,2).
        int x = Integer.MAX_VALUE, y = Integer.MAX_VALUE, z = Integer.MAX_VALUE;
        for (BlockPos p : members) {
            x = Math.min(x, p.getX());
            y = Math.min(y, p.getY());
            z = Math.min(z, p.getZ());
        }
        return new int[]{x, y, z};
    }

    public void save(CompoundTag tag) {
        tag.putByteArray("chambers", chambers);
        // Tiers are written only when some chamber is tuned.
        if (tiers.length > 0) tag.putByteArray("tiers", tiers);
        // Band and rechargers are stored as single bytes, so they round-trip only within the byte
        // range.
        tag.putByte("band", (byte) band);
        tag.putBoolean("tuned", tuned);
        tag.putLong("recharge_start", rechargeStart);
        tag.putInt("recharge_ticks", rechargeTicks);
        tag.putByte("rechargers", (byte) rechargers);
        tag.putLong("formed_at", formedAt);
        tag.putIntArray("origin", origin);
        tag.putByteArray("flows", flows);
        tag.putBoolean("full", full);
    }

    /** A tag without a chamber list reads as {@link #EMPTY}. */
    public static ChamberView load(CompoundTag tag) {
        if (!tag.contains("chambers")) return EMPTY;
        // An origin array of any length other than 3 becomes (0,0,0). Every field then passes
        // through the constructor, which reapplies the recharge floor, the recharger floor and the
        // all-zero tier rule.
        int[] o = tag.getIntArray("origin");
        return new ChamberView(
                tag.getByteArray("chambers"),
                tag.getByteArray("tiers"),
                tag.getByte("band"),
                tag.getBoolean("tuned"),
                tag.getLong("recharge_start"),
                tag.getInt("recharge_ticks"),
                tag.getByte("rechargers"),
                tag.getLong("formed_at"),
                o.length == 3 ? o : new int[3],
                tag.getByteArray("flows"),
                tag.getBoolean("full"));
    }

    // Arrays are components: the record's generated equality won't see it.
    @Override
    public boolean equals(Object other) {
        // Compares every component, with arrays by content. Two views built from the same core
        // state are therefore equal even though each holds its own copies.
        return other instanceof ChamberView v
                && Arrays.equals(chambers, v.chambers)
                && Arrays.equals(tiers, v.tiers)
                && band == v.band
                && tuned == v.tuned
                && rechargeStart == v.rechargeStart
                && rechargeTicks == v.rechargeTicks
                && rechargers == v.rechargers
                && formedAt == v.formedAt
                && Arrays.equals(origin, v.origin)
                && full == v.full
                && Arrays.equals(flows, v.flows);
    }

    @Override
    public int hashCode() {
        // Folds the same components as equals with the usual 31 multiplier, with arrays hashed by
        // content, so equal views hash alike.
        int h = Arrays.hashCode(chambers);
        h = 31 * h + Arrays.hashCode(tiers);
        h = 31 * h + band;
        h = 31 * h + Boolean.hashCode(tuned);
        h = 31 * h + Long.hashCode(rechargeStart);
        h = 31 * h + rechargeTicks;
        h = 31 * h + rechargers;
        h = 31 * h + Long.hashCode(formedAt);
        h = 31 * h + Arrays.hashCode(origin);
        h = 31 * h + Arrays.hashCode(flows);
        h = 31 * h + Boolean.hashCode(full);
        return h;
    }

    @Override
    public String toString() {
        // Prints arrays by their contents rather than by identity.
        return "ChamberView[chambers=" + Arrays.toString(chambers) + ", tiers=" + Arrays.toString(tiers)
                + ", band=" + band + ", tuned=" + tuned + ", rechargeStart=" + rechargeStart
                + ", rechargeTicks=" + rechargeTicks + ", rechargers=" + rechargers
                + ", formedAt=" + formedAt + ", origin=" + Arrays.toString(origin)
                + ", flows=" + Arrays.toString(flows) + ", full=" + full + "]";
    }
}
