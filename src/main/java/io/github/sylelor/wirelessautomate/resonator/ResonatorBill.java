/*
 * Builds a reference parts list for a Resonator from the blueprint's expected parts for a
 * south-facing core, checked against the layout rules. Its formed members are kept sorted by x,
 * then y, then z. The grid and member list are fixed at construction, and at, count and upTo only
 * read them, so callers always see the same order.
 */
package io.github.sylelor.wirelessautomate.resonator;

import java.util.Comparator;
import java.util.List;

/** A formable Resonator as a parts list: the expected part per cell and the sorted members. */
public final class ResonatorBill {
    /** Core offset inside the canonical example. */
    private static final int CORE_X = 2;

    private static final int CORE_Y = 0;
    private static final int CORE_Z = 4;

    private final ResonatorLayout.Part[][][] parts;
    private final List<ResonatorLayout.Member> members;

    private ResonatorBill(ResonatorLayout.Part[][][] parts, List<ResonatorLayout.Member> members) {
        this.parts = parts;
        this.members = members;
    }

    /** The canonical formed example (core on the ground layer, facing {@code SOUTH}). */
    public static ResonatorBill of() {
        var parts = ResonatorBlueprint.expected(ResonatorLayout.Face.SOUTH);
        int size = 5;
        // Cells outside the 5x5x5 box read as AIR, so the layout check never indexes past the
        // array.
        ResonatorLayout.Probe probe = (x, y, z) -> x >= 0
                        && x < size
                        && y >= 0
                        && y < size
                        && z >= 0
                        && z < size
                ? parts[x][y][z]
                : ResonatorLayout.Part.AIR;
        // The blueprint and the layout check must agree; if the example does not form,
        // construction fails at once with IllegalStateException.
        if (!(ResonatorLayout.check(CORE_X, CORE_Y, CORE_Z, ResonatorLayout.Face.SOUTH, probe)
                instanceof ResonatorLayout.Formed formed)) {
            throw new IllegalStateException("A montagem de exemplo não monta");
        }

        var bill = formed.members().stream()
                .sorted(Comparator.comparingInt(ResonatorLayout.Member::x)
                        .thenComparingInt(ResonatorLayout.Member::y)
                        .thenComparingInt(ResonatorLayout.Member::z))
                .toList();
        return new ResonatorBill(parts, bill);
    }

    /**
     * Indexes the grid directly with no bounds check, so any coordinate outside 0..4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public ResonatorLayout.Part at(int x, int y, int z) {
        return parts[x][y][z];
    }

    /**
     * Counts matching entries among the formed members, not among grid cells.
     */
    public int count(ResonatorLayout.Part part) {
        int total = 0;
        for (var member : members) {
            if (member.part() == part) {
                total++;
            }
        }
        return total;
    }

    public List<ResonatorLayout.Member> members() {
        return members;
    }

    /** The members on layers below {@code layer} (exclusive). */
    public List<ResonatorLayout.Member> upTo(int layer) {
        // Filtering keeps the x-y-z order; for example, upTo(1) returns only the ground layer and
        // upTo(0) returns an empty list.
        return members.stream().filter(member -> member.y() < layer).toList();
    }
}
