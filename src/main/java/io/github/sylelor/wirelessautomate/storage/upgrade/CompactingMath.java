package io.github.sylelor.wirelessautomate.storage.upgrade;

/**
 * A aritmética da compactação sobre contagens por forma ({@code long[]}), com
 * saturação em {@link Long#MAX_VALUE}.
 */
public final class CompactingMath {

    /**
     * Reescreve as contagens por forma rumo ao nível {@code target}: as formas abaixo
     * sobem em cascata até ele, e as acima descem para ele até onde a folga
     * {@code room} deixar.
     */
    public static long[] convert(long[] counts, int[] factors, int target, long room) {
        // Works on a copy; the caller's array is never changed.
        long[] out = counts.clone();
        long free = room;
        // passe ascendente em cascata; cada compactação libera folga
        for (int i = 0; i < target; i++) {
            // factors[i + 1] of form i make one of form i + 1. Example: factors {1, 9}, counts
            // {20, 0}, target 1 gives carry 2, leaving {2, 2} and 16 more room.
            long carry = out[i] / factors[i + 1];
            if (carry > 0) {
                out[i] -= carry * factors[i + 1];
                out[i + 1] += carry;
                free = saturatedAdd(free, carry * (factors[i + 1] - 1));
            }
        }
        // as formas acima descem para o alvo, limitadas pela folga e pelo teto do long
        long ratio = 1L;
        // ratio is how many target items one item at level i is worth; once it saturates, no
        // higher form can move.
        for (int i = target + 1; i < out.length && ratio != Long.MAX_VALUE; i++) {
            ratio = saturatedMul(ratio, factors[i]);
            if (out[i] == 0 || ratio == Long.MAX_VALUE) continue;
            // Each item moved down becomes ratio items, growing the stock by ratio - 1.
            long perItem = ratio - 1;
            // A room of Long.MAX_VALUE means unlimited.
            long byRoom = free == Long.MAX_VALUE ? Long.MAX_VALUE : free / perItem;
            // Keeps out[target] + moved * ratio within a long.
            long byLong = (Long.MAX_VALUE - out[target]) / ratio;
            long moved = Math.min(out[i], Math.min(byRoom, byLong));
            if (moved > 0) {
                out[i] -= moved;
                out[target] += moved * ratio;
                if (free != Long.MAX_VALUE) free -= moved * perItem;
            }
        }
        return out;
    }

    /**
     * O equivalente do estoque no nível {@code level}, saturando em
     * {@link Long#MAX_VALUE}: as formas abaixo entram pelo que dá para compactar, as
     * acima multiplicadas pelos fatores.
     */
    public static long equivalent(long[] counts, int[] factors, int level) {
        long carry = 0;
        for (int i = 0; i < level; i++) {
            // Remainders below a full factor are dropped: counts {20, 1}, factors {1, 9}, level 1
            // gives carry 2 and total 3.
            carry = (counts[i] + carry) / factors[i + 1];
        }
        long total = saturatedAdd(counts[level], carry);
        long ratio = 1L;
        for (int i = level + 1; i < counts.length && total != Long.MAX_VALUE; i++) {
            ratio = saturatedMul(ratio, factors[i]);
            total = saturatedAdd(total, saturatedMul(counts[i], ratio));
        }
        return total;
    }

    private static long saturatedAdd(long left, long right) {
        long sum = left + right;
        // An overflowing sum has a sign different from both operands.
        return ((left ^ sum) & (right ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    private static long saturatedMul(long left, long right) {
        long high = Math.multiplyHigh(left, right);
        long low = left * right;
        // The product fits only when the high word is zero and the low word is non-negative;
        // anything else reports Long.MAX_VALUE.
        return (high == 0 && low >= 0) ? low : Long.MAX_VALUE;
    }

    private CompactingMath() {}
}
