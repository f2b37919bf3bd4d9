/*
 * Builds compaction chains from pairwise links in which a smaller form turns into a bigger one by
 * a factor. `link` keeps one upward edge per small form. `chains()` inverts those edges so each
 * big form keeps one small form, then walks upward from each starting form. This yields disjoint
 * chains ordered from smallest to largest. The comparator makes the result deterministic, and
 * `kin` breaks ties in favour of related forms.
 */
package io.github.sylelor.wirelessautomate.storage.upgrade;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;

public final class ChainGraph<T> {
    /**
     * `factors[0]` is always 1; `factors[i]` is how many `forms[i-1]` make one `forms[i]`.
     */
    public record Chain<T>(List<T> forms, int[] factors) {
    }

    private record Up<T>(T big, int factor) {
    }

    private final Comparator<T> order;
    private final BiPredicate<T, T> kin;
    private final Map<T, Up<T>> up = new HashMap<>();

    public ChainGraph(Comparator<T> order) {
        this(order, (a, b) -> false);
    }

    public ChainGraph(Comparator<T> order, BiPredicate<T, T> kin) {
        this.order = order;
        this.kin = kin;
    }

    /**
     * Keeps only the best edge per small form: a larger factor replaces the stored one, and an
     * equal factor asks `before`. For example, `link(a,b,9)` then `link(a,c,4)` keeps b;
     * `link(a,c,9)` instead replaces b only if c is kin of a and b is not, or both match on kin
     * and c sorts first.
     */
    public void link(T small, T big, int factor) {
        // Self-links are dropped so a form never climbs to itself.
        if (small.equals(big)) {
            return;
        }
        Up<T> current = up.get(small);
        if (current == null || factor > current.factor()
                || (factor == current.factor() && before(small, big, current.big()))) {
            up.put(small, new Up<>(big, factor));
        }
    }

    /**
     * Decide se {@code a} vem antes de {@code b} como próximo nível de
     * {@code of}: o parente de {@code of} ganha; empate cai na ordem natural.
     */
    private boolean before(T of, T a, T b) {
        boolean kinA = kin.test(of, a);
        if (kinA != kin.test(of, b)) {
            return kinA;
        }
        return order.compare(a, b) < 0;
    }

    public List<Chain<T>> chains() {
        // The inverse of `up`, one small per big, filled in comparator order so the first small to
        // claim a big wins.
        Map<T, T> down = new HashMap<>();
        TreeSet<T> smalls = new TreeSet<>(order);
        smalls.addAll(up.keySet());
        for (T small : smalls) {
            T big = up.get(small).big();
            T current = down.get(big);
            // Dois pratos menores subindo para o mesmo maior: fica o primeiro,
            // a não ser que o novo seja parente do maior e o atual não.
            if (current == null || !kin.test(current, big) && kin.test(small, big)) {
                down.put(big, small);
            }
        }
        List<Chain<T>> out = new ArrayList<>();
        Set<T> used = new HashSet<>();
        for (T start : smalls) {
            // Starts only at forms nobody climbs into, or at the smallest member of a pure cycle,
            // so cycles still yield one chain.
            if (down.containsKey(start) && down.get(start) != null && !isCycleRoot(start, down)) {
                continue;
            }
            if (used.contains(start)) {
                continue;
            }
            List<T> forms = new ArrayList<>();
            List<Integer> factors = new ArrayList<>();
            forms.add(start);
            factors.add(1);
            used.add(start);
            T at = start;
            while (true) {
                Up<T> next = up.get(at);
                // Stops when the big form is already used or `down` picked another small for it,
                // keeping chains disjoint.
                if (next == null || used.contains(next.big()) || !at.equals(down.get(next.big()))) {
                    break;
                }
                forms.add(next.big());
                factors.add(next.factor());
                used.add(next.big());
                at = next.big();
            }
            // A lone form is not a chain.
            if (forms.size() >= 2) {
                int[] f = new int[factors.size()];
                for (int i = 0; i < f.length; i++) {
                    f[i] = factors.get(i);
                }
                out.add(new Chain<>(List.copyOf(forms), f));
            }
        }
        return out;
    }

    /**
     * Follows `down` until it ends (no cycle) or repeats. A repeat leaves `at` inside the cycle,
     * and this returns true only when `start` is that cycle's smallest member.
     */
    private boolean isCycleRoot(T start, Map<T, T> down) {
        Set<T> seen = new HashSet<>();
        T at = start;
        while (at != null && seen.add(at)) {
            at = down.get(at);
        }
        if (at == null) {
            return false;
        }
        T min = at;
        T walk = down.get(at);
        while (walk != null && !walk.equals(at)) {
            if (order.compare(walk, min) < 0) {
                min = walk;
            }
            walk = down.get(walk);
        }
        return min.equals(start);
    }
}
