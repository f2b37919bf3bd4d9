/*
 * Groups chains whose factor arrays are equal and whose tag sets share at least one specific tag
 * at every level. Each group of two or more is returned as an array of chain indices. Candidates
 * are first bucketed by factors plus a specific first-level tag, so only chains that could match
 * are compared pairwise. Matching pairs are merged in a union-find over the indices, which makes
 * grouping transitive: A and C end up together when each matches B, even if A and C share nothing.
 */
package io.github.sylelor.wirelessautomate.storage.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VariantGroups {

    /** Fatores e tags de cada nível de uma chain. */
    public record Shape(int[] factors, List<Set<String>> tags) {}

    private VariantGroups() {}

    /**
     * A tag is specific when it has the "c:" prefix and a slash after it: "c:ingots/iron" passes,
     * while "c:ingots" and "c:/iron" do not.
     */
    public static boolean specific(String tag) {
        return tag.startsWith("c:") && tag.indexOf('/', 2) > 2;
    }

    /** Grupos (com mais de um membro) de chains com os mesmos fatores e uma tag específica comum em cada nível. */
    public static List<int[]> of(List<Shape> chains) {
        // Union-find parent array; each index starts as its own root.
        int[] parent = new int[chains.size()];
        for (int i = 0; i < parent.length; ++i) {
            parent[i] = i;
        }
        var buckets = new HashMap<String, List<Integer>>();
        for (int i = 0; i < chains.size(); ++i) {
            var shape = chains.get(i);
            // Chain sem um conjunto de tags por fator fica fora da consolidação.
            if (shape.tags().size() != shape.factors().length) {
                continue;
            }
            // The bucket key joins the printed factors with the tag, e.g. "[2, 4]c:ingots/iron",
            // so equal keys imply equal factor arrays. A chain with several specific first-level
            // tags joins several buckets, so a pair can come up more than once; the find
            // comparison skips pairs already joined.
            var factors = Arrays.toString(shape.factors());
            // Candidatos particionados por fatores + tag específica do primeiro nível.
            for (var id : shape.tags().get(0)) {
                if (specific(id)) {
                    buckets.computeIfAbsent(factors + id, k -> new ArrayList<>(2)).add(i);
                }
            }
        }
        for (var bucket : buckets.values()) {
            for (int a = 0; a < bucket.size(); ++a) {
                for (int b = a + 1; b < bucket.size(); ++b) {
                    int x = bucket.get(a);
                    int y = bucket.get(b);
                    if (find(parent, x) != find(parent, y)
                            && allLevelsShare(chains.get(x), chains.get(y))) {
                        union(parent, x, y);
                    }
                }
            }
        }
        // Roots are recorded in order of first appearance while indices are scanned in ascending
        // order. Groups therefore come out ordered by their smallest member, each with ascending
        // indices, and singletons are dropped afterwards.
        var byRoot = new HashMap<Integer, List<Integer>>();
        var roots = new ArrayList<Integer>();
        for (int i = 0; i < parent.length; ++i) {
            int root = find(parent, i);
            var members = byRoot.get(root);
            if (members == null) {
                byRoot.put(root, members = new ArrayList<>(2));
                roots.add(root);
            }
            members.add(i);
        }
        var groups = new ArrayList<int[]>();
        for (int root : roots) {
            var members = byRoot.get(root);
            if (members.size() > 1) {
                groups.add(members.stream().mapToInt(Integer::intValue).toArray());
            }
        }
        return groups;
    }

    private static boolean allLevelsShare(Shape a, Shape b) {
        if (!Arrays.equals(a.factors(), b.factors())) {
            return false;
        }
        // Indexing b by a's level count works because only chains that passed the size check reach
        // here, and equal factors then give both chains the same number of levels.
        for (int level = 0; level < a.tags().size(); ++level) {
            boolean shared = false;
            for (var tag : a.tags().get(level)) {
                // Cada nível precisa de pelo menos uma tag específica em comum.
                if (specific(tag) && b.tags().get(level).contains(tag)) {
                    shared = true;
                    break;
                }
            }
            if (!shared) {
                return false;
            }
        }
        return true;
    }

    // Raiz determinística (menor índice vence).
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    private static void union(int[] parent, int a, int b) {
        int ra = find(parent, a);
        int rb = find(parent, b);
        if (ra == rb) {
            return;
        }
        // Attaching the larger root under the smaller keeps each set's root equal to its smallest
        // index.
        if (ra < rb) {
            parent[rb] = ra;
        } else {
            parent[ra] = rb;
        }
    }
}
