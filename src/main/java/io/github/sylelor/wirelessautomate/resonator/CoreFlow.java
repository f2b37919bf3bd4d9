package io.github.sylelor.wirelessautomate.resonator;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Per-port flow tally: amounts moved through each port are summed over a
 * batch, then folded into a flow band when the batch closes.
 */
final class CoreFlow {
    private List<BlockPos> ports = List.of();
    private long[] sums = new long[0];
    private byte[] bands = new byte[0];
    private boolean full;

    /** Aligns to a sorted port list; any change resets all sums and bands. */
    boolean setPorts(List<BlockPos> sorted) {
        // The same list keeps the running sums; the result says whether anything was reset.
        if (ports.equals(sorted)) return false;
        // Copied so later changes to the caller's list cannot shift the indices.
        ports = List.copyOf(sorted);
        sums = new long[ports.size()];
        bands = new byte[ports.size()];
        return true;
    }

    int indexOf(BlockPos port) {
        return ports.indexOf(port);
    }

    void add(int index, long moved) {
        // An unknown port (index -1) or a stale index is ignored.
        if (index < 0 || index >= sums.length) return;
        // Saturating instead of wrapping.
        sums[index] = moved > Long.MAX_VALUE - sums[index] ? Long.MAX_VALUE : sums[index] + moved;
    }

    void closeBatch(int ticks, long maxOutput, boolean saturated) {
        for (int i = 0; i < sums.length; i++) {
            // Every batch starts from zero sums.
            bands[i] = (byte) CoreMath.flowBand(sums[i], ticks, maxOutput);
            sums[i] = 0;
        }
        full = saturated;
    }

    byte[] bands() {
        // The internal array itself; ChamberView clones it on construction.
        return bands;
    }

    boolean full() {
        return full;
    }
}
