package io.github.sylelor.wirelessautomate.filter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * One component-property query, tested against a component's plain JSON tree.
 *
 * <p>A query is {@code id<op>[value]} or {@code id->path<op>[value]}, where {@code <op>} is one of
 * {@code = != >= <= > < ~}; without an op (or with {@code =} and no value) it is a presence check.
 *
 * <ul>
 *   <li>The path is split on {@code .}; a segment names a key in a map, a numeric segment indexes a
 *       list, and {@code *} enters every element of a list.</li>
 *   <li>The value is lowercased at parse; string leaves are lowercased when compared.</li>
 *   <li>Scalars compare numerically when both sides parse as finite numbers; otherwise {@code =} is
 *       text equality, also matching a {@code namespace:value} leaf by its suffix. {@code >= <= > <}
 *       require numbers on both sides. {@code ~} is substring over the text (or any list element).</li>
 *   <li>{@code !=} holds when the path finds nothing; every other op fails then.</li>
 * </ul>
 */
public record ComponentQuery(
        String id,
        List<String> path,
        Op op,
        @Nullable String value) {

    public enum Op {
        EXISTS("", ""),
        EQ("=", "="),
        NE("!=", "≠"),
        GE(">=", "≥"),
        LE("<=", "≤"),
        GT(">", ">"),
        LT("<", "<"),
        CONTAINS("~", "~");

        private final String token;
        private final String symbol;

        Op(String token, String symbol) {
            this.token = token;
            this.symbol = symbol;
        }

        public String token() {
            return token;
        }

        /** Display glyph for the op. */
        public String symbol() {
            return symbol;
        }
    }

    /** Registry ids: lowercase {@code namespace:path} or a bare path. */
    private static final Pattern ID =
            Pattern.compile("[a-z0-9_.-]+(:[a-z0-9_./-]+)?");

    /** Characters that can start an operator. */
    private static final String OP_CHARS = "=!<>~";

    /** Node budget for a {@link #leafPaths} walk. */
    private static final int MAX_NODES = 4096;

    /**
     * The path is copied to an immutable list, and List.copyOf rejects null segments.
     */
    public ComponentQuery { path = List.copyOf(path); }

    /** Raw text split of a query into id, path, operator token and value. */
    public record Parts(String id, boolean arrow, String path, String op, String value) {}

    /** Splits {@code id->path<op>value} or {@code id<op>value}; a missing op yields an empty op token. */
    public static Parts parts(String text) {
        var t = text.strip();
        // The arrow must be found before scanning for ops, because the '>' in "->" is itself an op
        // character.
        var arrow = t.indexOf("->");
        if (arrow >= 0) {
            var id = t.substring(0, arrow).strip();
            var rest = t.substring(arrow + 2);
            // The op is searched only after the arrow, so the path never contains the '>' of "->".
            var p = firstOp(rest);
            return p < 0
                    ? new Parts(id, true, rest.strip(), "", "") // no comparison: presence
                    : withOp(id, true, rest.substring(0, p).strip(), rest.substring(p));
        }
        var p = firstOp(t);
        if (p < 0) return new Parts(t, false, "", "", "");
        var id = t.substring(0, p).strip();
        var rest = t.substring(p);
        return withOp(id, false, "", rest);
    }

    private static Parts withOp(String id, boolean arrow, String path, String fromOp) {
        // Two-character tokens are tried first, so "a>=3" parses as ">=" with value "3", not ">"
        // with value "=3".
        var len = (fromOp.startsWith(">=") || fromOp.startsWith("<=") || fromOp.startsWith("!="))
                ? 2 : 1;
        return new Parts(id, arrow, path, fromOp.substring(0, len), fromOp.substring(len).strip());
    }

    private static int firstOp(String s) {
        for (var i = 0; i < s.length(); i++) if (OP_CHARS.indexOf(s.charAt(i)) >= 0) return i;
        return -1;
    }

    /**
     * All {@code ;}-separated queries in order; {@code null} if any non-blank piece fails to parse
     * or if there is no query at all.
     */
    @Nullable
    public static List<ComponentQuery> parseAll(String expr) {
        List<ComponentQuery> out = new ArrayList<>();
        // With limit -1, trailing empty pieces are kept, and blank pieces are skipped, so "a;;b;"
        // gives two queries.
        for (var seg : expr.split(";", -1)) {
            if (seg.isBlank()) continue;
            var q = parse(seg);
            if (q == null) return null;
            out.add(q);
        }
        return out.isEmpty() ? null : out;
    }

    @Nullable
    public static ComponentQuery parse(String expr) {
        if (expr.isBlank()) return null;
        var p = parts(expr);
        // The id is the text before the arrow or op. Any leftover spaces or op characters make it
        // fail this pattern.
        if (!ID.matcher(p.id()).matches()) return null; // also rejects ws/;/uppercase/stray op chars
        List<String> path = new ArrayList<>();
        if (!p.path().isEmpty()) {
            // The -1 limit keeps empty segments, so "a." or "a..b" is rejected instead of being
            // read as a shorter path.
            for (var seg : p.path().split("\\.", -1)) {
                if (seg.isBlank()) return null;
                path.add(seg.strip()); // keys kept case-exact
            }
        }
        var op = opOf(p.op());
        if (op == null) return null;
        // Locale.ROOT keeps lowercasing independent of the default locale.
        var value = p.value().isEmpty() ? null : p.value().toLowerCase(Locale.ROOT);
        if (op != Op.EXISTS && value == null) {
            // Any op other than `=` with no value, such as "a>", fails to parse.
            if (op != Op.EQ) return null;
            op = Op.EXISTS; // `=` without a value: a presence check
        }
        return new ComponentQuery(p.id(), path, op, value);
    }

    @Nullable
    private static Op opOf(String s) {
        for (var op : Op.values()) if (op.token.equals(s)) return op;
        return null;
    }

    /** Compact UI label: the id without namespace, then path and {@code op value}. */
    public String summary() {
        // With no colon, indexOf gives -1 and the whole id is kept.
        var out = new StringBuilder(id.substring(id.indexOf(':') + 1));
        if (!path.isEmpty()) out.append(" → ").append(String.join(".", path));
        // parse sets a value for every op except EXISTS.
        if (op != Op.EXISTS) out.append(' ').append(op.symbol).append(' ').append(value);
        return out.toString();
    }

    // --- Evaluation ----------------------------------------------------------------------------

    /** Walk {@code path} from {@code tree}, then test the nodes found. */
    public boolean test(Object tree) {
        var found = new ArrayList<Object>(1);
        found.add(tree);
        // Each segment maps all nodes found so far, and "*" can fan one node out into many.
        for (var seg : path) {
            var next = new ArrayList<Object>(found.size());
            for (var node : found) step(node, seg, next);
            found = next;
            if (found.isEmpty()) break;
        }
        // nothing under the path: only `!=` holds
        if (found.isEmpty()) return op == Op.NE;
        if (op == Op.EXISTS) return true;
        // `!=` is the negation of "any node equals the value"
        var values = op == Op.NE ? Op.EQ : op;
        var hit = false;
        for (var node : found) {
            if (satisfies(node, values)) { hit = true; break; }
        }
        return op == Op.NE ? !hit : hit;
    }

    /** Extend {@code out} with the children {@code node} holds under {@code seg}. */
    private static void step(Object node, String seg, List<Object> out) {
        if (node instanceof Map<?, ?> map) {
            var child = map.get(seg);
            if (child != null) out.add(child);
        } else if (node instanceof List<?> list) {
            if (seg.equals("*")) {
                out.addAll(list);
            } else if (!seg.isEmpty() && seg.chars().allMatch(Character::isDigit) && seg.length() < 6) {
                var idx = Integer.parseInt(seg);
                if (idx < list.size()) out.add(list.get(idx));
            }
        }
    }

    private boolean satisfies(Object node, Op op) {
        if (value == null) return false;
        switch (op) {
            case EQ -> {
                var a = number(node);
                var b = number(value);
                // Numbers compare by value, so "5" matches 5, 5.0 and "5.00".
                if (a != null && b != null) return a.doubleValue() == b.doubleValue();
                // also match a namespaced id by its path part
                var t = text(node);
                // Example: the value "stone" matches the leaf "minecraft:stone".
                return t.equals(value) || t.endsWith(":" + value);
            }
            case GT, GE, LT, LE -> {
                var a = number(node);
                var b = number(value);
                // Ordering compares are false whenever either side is not a finite number.
                if (a == null || b == null) return false;
                return switch (op) {
                    case GT -> a > b;
                    case GE -> a >= b;
                    case LT -> a < b;
                    // Only LE reaches here, since the outer case admits just the four ordering
                    // ops.
                    default -> a <= b;
                };
            }
            case CONTAINS -> {
                // On a list, each element is matched alone, so a match cannot span the boundary
                // between two elements.
                if (node instanceof List<?> list) {
                    for (var el : list) if (text(el).contains(value)) return true;
                    return false;
                }
                return text(node).contains(value);
            }
            // EXISTS and NE never get here: test returns early for EXISTS and maps NE to EQ.
            default -> { return false; }
        }
    }

    @Nullable
    private static Double number(Object node) {
        if (node instanceof Number n) return n.doubleValue();
        if (node instanceof String s) return number(s);
        return null;
    }

    /**
     * The text as a finite number, or {@code null}. Only text starting with a sign, a dot or a digit
     * is tried, so words such as {@code Infinity} and {@code NaN} stay text.
     */
    @Nullable
    private static Double number(String s) {
        if (s.isEmpty()) return null;
        var c = s.charAt(0);
        // Double.parseDouble also accepts forms such as "1f" or "0x1p3", which count as numbers
        // here.
        if (c != '-' && c != '+' && c != '.' && !Character.isDigit(c)) return null;
        try {
            var v = Double.parseDouble(s);
            // "-Infinity" passes the first-character check and is rejected here.
            return Double.isFinite(v) ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A node as the query text sees it: lowercased, integral numbers without a fraction (42 not 42.0). */
    public static String text(Object node) {
        if (node instanceof String s) return s.toLowerCase(Locale.ROOT);
        if (node instanceof Number n) {
            var d = n.doubleValue();
            // Example: 42.0 gives "42", while 1e20 and 2.5 keep Double.toString ("1.0E20", "2.5").
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        if (node instanceof Boolean || node == null) return String.valueOf(node);
        // containers compare as their compact JSON text
        var out = new StringBuilder();
        json(node, out);
        // The whole JSON text is lowercased, keys included, to match the lowercased query value.
        return out.toString().toLowerCase(Locale.ROOT);
    }

    /** Compact JSON over the plain tree. */
    private static void json(Object node, StringBuilder out) {
        if (node instanceof Map<?, ?> map) {
            out.append('{');
            var first = true;
            for (var entry : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                quote(String.valueOf(entry.getKey()), out);
                out.append(':');
                json(entry.getValue(), out);
            }
            out.append('}');
        } else if (node instanceof List<?> list) {
            out.append('[');
            for (var i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                json(list.get(i), out);
            }
            out.append(']');
        } else if (node instanceof String s) quote(s, out);
        else if (node instanceof Number n) out.append(text(n));
        else out.append(node); // boolean / null
    }

    private static void quote(String s, StringBuilder out) {
        out.append('"');
        for (var i = 0; i < s.length(); i++) {
            var c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\');
            out.append(c);
        }
        out.append('"');
    }

    // --- Suggestions ---------------------------------------------------------------------------

    /**
     * Leaf paths under {@code tree}, up to {@code maxDepth} levels, with {@code *} for list levels;
     * at most {@code cap} paths.
     */
    public static Set<String> leafPaths(Object tree, int maxDepth, int cap) {
        Set<String> out = new LinkedHashSet<>();
        // A single-element array lets every recursive call share and spend one node budget.
        walk(tree, "", maxDepth, cap, out, new int[] {MAX_NODES});
        return out;
    }

    private static void walk(
            Object node, String prefix, int depth, int cap, Set<String> out, int[] budget) {
        // Every visited node costs one unit of the budget, leaves included, so a wide tree stops
        // at MAX_NODES visits.
        if (out.size() >= cap || budget[0]-- <= 0) return;
        // When depth runs out, a map or list is recorded as a path itself instead of being
        // entered.
        if (node instanceof Map<?, ?> map && depth > 0) {
            for (var e : map.entrySet()) {
                walk(e.getValue(), prefix.isEmpty() ? String.valueOf(e.getKey()) : prefix + "." + e.getKey(), depth - 1, cap, out, budget);
            }
        } else if (node instanceof List<?> list && depth > 0) {
            // only the first three elements are sampled
            var last = Math.min(3, list.size());
            // "*" paths from several sampled elements collapse into one entry in the set.
            for (var i = 0; i < last; i++)
                walk(list.get(i), prefix.isEmpty() ? "*" : prefix + ".*", depth - 1, cap, out, budget);
        } else if (!prefix.isEmpty()) {
            // A scalar at the root has no path, so it adds nothing.
            out.add(prefix);
        }
    }

    /**
     * Leaf value texts found under {@code path}: scalars as is and the scalar elements of lists;
     * at most {@code cap} values.
     */
    public static Set<String> leafValues(Object tree, List<String> path, int cap) {
        var found = new ArrayList<Object>();
        found.add(tree);
        // Unlike test, this does not stop early; an empty level simply stays empty.
        for (var seg : path) {
            var next = new ArrayList<Object>();
            for (var n : found) step(n, seg, next);
            found = next;
        }
        Set<String> out = new LinkedHashSet<>();
        for (var n : found) {
            if (out.size() >= cap) break;
            if (n instanceof List<?> list) {
                for (var el : list) {
                    if (el instanceof Map || el instanceof List) continue;
                    // The cap is checked per element, so a long list cannot overshoot it.
                    if (out.size() < cap) out.add(text(el));
                }
            } else if (!(n instanceof Map)) {
                out.add(text(n));
            }
        }
        return out;
    }

    @Nullable
    public String value() { return value; }
}
