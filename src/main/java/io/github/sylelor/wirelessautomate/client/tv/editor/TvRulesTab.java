/*
 * Builds the Rules tab of a piece's property form: an add button, then one block of rows per rule
 * for reordering and removal, an optional binding picker, an operator and threshold, and an effect
 * with its colour chip and blink toggle. Controls capture a rule index, read the live rule through
 * rule(c, i) and write through edit or c.change, which always replace the piece's rule list with a
 * modified copy. effect and withEffect convert between a rule's colour, background, blink and hide
 * fields and a single menu choice. structure reduces the list to a fingerprint of the parts that
 * decide which rows exist.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvRule;
import io.github.sylelor.wirelessautomate.tv.TvRuleOp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The Rules tab: a list of conditional overrides. Each rule has a condition (op + a value,
 *  optionally on another reading) and one effect: a colour, a background, a blink or hiding. */
final class TvRulesTab {

    /**
     * All operators in enum declaration order, offered as the operator dropdown's choices.
     */
    private static final List<TvRuleOp> OPS = List.of(TvRuleOp.values());
    /**
     * Side of the icon buttons; at x 76, 91 and 106 each 14 px button leaves a 1 px gap before the
     * next.
     */
    private static final int SMALL = 14;

    private TvRulesTab() {}

    static void build(TvForm f, TvPropsCtx c) {
        // A value piece's rules watch its own reading, so it gets different hint texts and no
        // binding picker.
        boolean ownHint = c.piece().type() == TvPieceType.VALUE;
        f.hint("rules.hint", TvPropsCtx.key(ownHint ? "rules.hint.value" : "rules.hint.own"));
        // A new rule tests "less than 0", has no binding and colours with a theme colour; the
        // enable check reads the live piece, so the button greys out once 8 rules exist.
        f.add(new TvControls.Button(f.font, "rules.add", 0, f.y(), 120, TvPropsCtx.key("rules.add"),
                () -> c.change("rules.add", p -> p.withRules(with(p.rules(),
                        new TvRule(TvRuleOp.LT, 0, Optional.empty(),
                                Optional.of(TvColor.theme(6)), Optional.empty(), false, false)))))
                .enabledWhen(() -> c.piece().rules().size() < 8));
        f.endRow(11);
        // Rows are laid out only for the rules present at build time.
        int n = c.piece().rules().size();
        for (int i = 0; i < n; i++) {
            buildRule(f, c, i, ownHint);
        }
    }

    // `i` is a snapshot; `edit`/`rule` re-read the live rules by it.
    private static void buildRule(TvForm f, TvPropsCtx c, int i, boolean ownHint) {
        // The "rule" + i prefix names every control of this block and is also the change key used
        // by edit.
        String id = "rule" + i;
        // This snapshot only decides the layout (binding rows, chip, blink toggle); every getter
        // re-reads the live rule.
        TvRule r = c.piece().rules().get(i);
        int y = f.y();
        // IF [move ▲] [move ▼] [remove] on one line.
        f.add(new TvControls.Label(f.font, id + ".if", 0, y + 4, 72, TvControls.MUTED,
                () -> TvPropsCtx.key(ownHint ? "rules.if.value" : "rules.if.own")));
        // swap returns the list unchanged when i - 1 is negative, so a stray click on the first
        // rule does nothing.
        f.add(new TvIconControls.IconButton(id + ".up", 76, y, SMALL, TvIcons.Icon.MOVE_UP,
                TvPropsCtx.key("rules.up"),
                () -> c.change("rules.move", p -> p.withRules(swap(p.rules(), i, i - 1))))
                .enabledWhen(() -> i > 0));
        // The enable check uses the live rule count, so the last rule's down button stays disabled
        // after additions elsewhere.
        f.add(new TvIconControls.IconButton(id + ".down", 91, y, SMALL, TvIcons.Icon.MOVE_DOWN,
                TvPropsCtx.key("rules.down"),
                () -> c.change("rules.move", p -> p.withRules(swap(p.rules(), i, i + 1))))
                .enabledWhen(() -> i < c.piece().rules().size() - 1));
        // without ignores an index past the end, so removing a rule that is already gone leaves
        // the list as is.
        f.add(new TvIconControls.IconButton(id + ".remove", 106, y, SMALL, TvIcons.Icon.REMOVE,
                TvPropsCtx.key("rules.remove"),
                () -> c.change("rules.remove", p -> p.withRules(without(p.rules(), i)))));
        f.endRow(16);

        // Pieces other than value pieces pick the reading the rule watches.
        if (!ownHint) {
            // Adds the network dropdown, plus type and metric dropdowns when the rule has a
            // binding.
            own(f, c, i, r);
            f.label(id + ".for", TvPropsCtx.key("rules.for"));
        }

        // Condition: operator and threshold.
        y = f.y();
        // Picking an operator rewrites only op; the null arguments to copy keep every other field.
        f.add(new TvDropdown<>(f.font, id + ".op", 0, y, 84, f.popups, () -> OPS,
                op -> TvPropsCtx.key("rules.op." + op.name().toLowerCase(Locale.ROOT)),
                () -> rule(c, i).op(),
                op -> edit(c, i, r2 -> copy(r2, op, null, null, null, null, null, null))));
        // The filter also admits partial input such as "", "-" or "."; parseDouble then throws,
        // the catch drops the edit and the stored value stays.
        f.add(new TvTextField(f.font, id + ".value", 88, y, 32, 12,
                s -> s.matches("-?[0-9]*\\.?[0-9]*"), Component.literal("0"),
                () -> number(rule(c, i).value()),
                s -> {
                    try {
                        edit(c, i, r2 -> copy(r2, null, Double.parseDouble(s), null, null, null, null, null));
                    } catch (NumberFormatException ignored) {}
                }));
        f.endRow(11);

        // One effect per rule; a colour or background also gets a colour chip and a blink toggle.
        Effect effect = effect(r);
        // A colour or background effect needs a chip, so the effect dropdown shrinks from 110 to
        // 80 px, ending at x 90 just before the 28 px chip at x 92.
        boolean tinted = effect == Effect.COLOR || effect == Effect.BACKGROUND;
        y = f.y();
        f.add(new TvControls.Label(f.font, id + ".then", 0, y + 2, 9, TvControls.MUTED,
                () -> TvPropsCtx.key("rules.then")));
        f.add(new TvDropdown<>(f.font, id + ".effect", 10, y, 110 - (tinted ? 30 : 0), f.popups,
                () -> EFFECTS, TvRulesTab::effectName,
                () -> effect(rule(c, i)),
                chosen -> edit(c, i, r2 -> withEffect(r2, chosen))));
        if (effect == Effect.COLOR) {
            // A rule without a colour shows 0 in the chip until a colour is picked.
            TvColorPicker.chip(f, c, id + ".color", 92, y, 28,
                    () -> rule(c, i).color().orElse(0),
                    v -> edit(c, i, r2 -> copy(r2, null, null, null, Optional.of(v), null, null, null)));
        } else if (effect == Effect.BACKGROUND) {
            TvColorPicker.chip(f, c, id + ".background", 92, y, 28,
                    () -> rule(c, i).background().orElse(0),
                    v -> edit(c, i, r2 -> copy(r2, null, null, null, null, Optional.of(v), null, null)));
        }
        f.endRow(11);
        // The blink toggle appears only for tinted effects; BLINK already sets blink and HIDE
        // clears it.
        if (tinted) {
            f.add(new TvControls.Toggle(f.font, id + ".blink", 10, f.y(), 110,
                    TvPropsCtx.key("rules.blink"), () -> rule(c, i).blink(),
                    v -> edit(c, i, r2 -> copy(r2, null, null, null, null, null, v, null))));
            f.endRow(11);
        }
        // 3 px gap separates one rule's block from the next.
        f.skip(3);
    }

    /**
     * Choosing a network builds the binding with TvDataTab.withNetwork from the current binding,
     * or from null when there is none; the empty choice maps to Optional.empty and clears the
     * binding.
     */
    private static void own(TvForm f, TvPropsCtx c, int i, TvRule r) {
        String id = "rule" + i;
        // An empty network choice leaves the rule without a binding.
        f.wideDropdown(id + ".network", () -> networks(c), o -> networkName(c, o),
                () -> rule(c, i).bind().map(TvBinding::network),
                o -> edit(c, i, r2 -> copy(r2, null, null,
                        o.map(n -> TvDataTab.withNetwork(r2.bind().orElse(null), n)),
                        null, null, null, null))).none(Component.literal("?"));
        // Type and metric edits map over r2.bind(), so on a rule without a binding they leave it
        // unbound.
        if (r.bind().isEmpty()) return;
        f.wideDropdown(id + ".type", () -> LoadedTypes.LIST, ResourceStyle::name,
                () -> rule(c, i).bind().map(TvBinding::type).orElse(null),
                t -> edit(c, i, r2 -> copy(r2, null, null,
                        r2.bind().map(b -> new TvBinding(b.network(), t, b.metric())), null, null, null, null)));
        f.wideDropdown(id + ".metric", () -> TvDataTab.METRICS, TvDataTab::metricName,
                () -> rule(c, i).bind().map(TvBinding::metric).orElse(null),
                m -> edit(c, i, r2 -> copy(r2, null, null,
                        r2.bind().map(b -> new TvBinding(b.network(), b.type(), m)), null, null, null, null)));
    }

    /**
     * Effect choices in enum order, which is also the dropdown order.
     */
    private static final List<Effect> EFFECTS = List.of(Effect.values());

    /** The menu entry for a rule: hide wins, then colour, then background, then blink; a rule
     *  with none of these reads as colour. */
    static Effect effect(TvRule r) {
        // Example: a rule with a colour and blink reads as COLOR; one with only blink reads as
        // BLINK.
        if (r.hide()) return Effect.HIDE;
        if (r.color().isPresent()) return Effect.COLOR;
        if (r.background().isPresent()) return Effect.BACKGROUND;
        return r.blink() ? Effect.BLINK : Effect.COLOR;
    }

    /** Writes the menu choice back, clearing what the other effects set. Colour and background
     *  keep an existing colour or fall back to the theme colour. */
    static TvRule withEffect(TvRule r, Effect effect) {
        // Example: switching a COLOR rule to BACKGROUND clears the colour, takes the theme colour
        // as background when none was set, and keeps blink; every case clears hide except HIDE.
        return switch (effect) {
            case COLOR -> new TvRule(r.op(), r.value(), r.bind(),
                    Optional.of(r.color().orElse(TvColor.theme(6))), Optional.empty(), r.blink(), false);
            case BACKGROUND -> new TvRule(r.op(), r.value(), r.bind(), Optional.empty(),
                    Optional.of(r.background().orElse(TvColor.theme(6))), r.blink(), false);
            case BLINK -> new TvRule(r.op(), r.value(), r.bind(), Optional.empty(), Optional.empty(), true, false);
            case HIDE -> new TvRule(r.op(), r.value(), r.bind(), Optional.empty(), Optional.empty(), false, true);
        };
    }

    /**
     * Each effect maps to a key such as "rules.effect.background".
     */
    static Component effectName(Effect effect) {
        return TvPropsCtx.key("rules.effect." + effect.name().toLowerCase(Locale.ROOT));
    }

    /** What a rule does when its condition holds. */
    enum Effect {
        /**
         * structure uses the ordinals, so reordering the constants changes every fingerprint.
         */
        COLOR, BACKGROUND, BLINK, HIDE
    }

    /** Fingerprint of the rule list's layout: the count, and each rule's effect and binding. */
    static int structure(List<TvRule> rules) {
        // The count seeds the hash; example: one bound BACKGROUND rule gives 1 * 31 + 1 * 2 + 1 =
        // 34. Changing op, value, colour or blink on a COLOR rule leaves it unchanged.
        int h = rules.size();
        for (TvRule r : rules) {
            h = h * 31 + effect(r).ordinal() * 2 + (r.bind().isPresent() ? 1 : 0);
        }
        return h;
    }

    /**
     * An index past the end after a removal is clamped to the last rule, so getters of not yet
     * rebuilt rows still return a rule.
     */
    private static TvRule rule(TvPropsCtx c, int i) {
        List<TvRule> rules = c.piece().rules();
        return rules.get(Math.min(i, rules.size() - 1));
    }

    /**
     * The size check runs on the piece the change is applied to, so an edit queued for a removed
     * rule returns the piece unchanged.
     */
    private static void edit(TvPropsCtx c, int i, UnaryOperator<TvRule> f) {
        c.change("rule" + i, p -> {
            if (i >= p.rules().size()) return p;   // rule no longer there
            List<TvRule> rules = new ArrayList<>(p.rules());
            rules.set(i, f.apply(rules.get(i)));
            return p.withRules(rules);
        });
    }

    /**
     * For each argument null keeps the rule's field; for the Optional ones, Optional.empty clears
     * the field and a present value sets it.
     */
    private static TvRule copy(TvRule r, @Nullable TvRuleOp op, @Nullable Double value,
                               @Nullable Optional<TvBinding> bind, @Nullable Optional<Integer> color,
                               @Nullable Optional<Integer> background, @Nullable Boolean blink,
                               @Nullable Boolean hide) {
        return new TvRule(
                op != null ? op : r.op(),
                value != null ? value : r.value(),
                bind != null ? bind : r.bind(),
                color != null ? color : r.color(),
                background != null ? background : r.background(),
                blink != null ? blink : r.blink(),
                hide != null ? hide : r.hide());
    }

    /**
     * Returns a new list, leaving the piece's list untouched.
     */
    private static List<TvRule> with(List<TvRule> rules, TvRule rule) {
        List<TvRule> out = new ArrayList<>(rules);
        out.add(rule);
        return out;
    }

    private static List<TvRule> without(List<TvRule> rules, int i) {
        List<TvRule> out = new ArrayList<>(rules);
        if (i < out.size()) out.remove(i);
        return out;
    }

    /**
     * Out-of-range indices return the input list itself; otherwise a copy with the two entries
     * exchanged.
     */
    private static List<TvRule> swap(List<TvRule> rules, int a, int b) {
        if (a < 0 || b < 0 || a >= rules.size() || b >= rules.size()) return rules;
        List<TvRule> out = new ArrayList<>(rules);
        out.set(a, rules.get(b));
        out.set(b, rules.get(a));
        return out;
    }

    /** Whole numbers without the trailing ".0". */
    private static String number(double value) {
        // Examples: 3.0 gives "3", 2.5 gives "2.5", 1e10 goes through Double.toString; the 1e9
        // bound keeps the long cast within range.
        return value == Math.rint(value) && Math.abs(value) < 1.0e9
                ? Long.toString((long) value) : Double.toString(value);
    }

    /**
     * The first choice is always "no network", followed by each known network in c.networks()
     * order.
     */
    private static List<Optional<UUID>> networks(TvPropsCtx c) {
        List<Optional<UUID>> out = new ArrayList<>(c.networks().size() + 1);
        out.add(Optional.empty());
        for (TvMenu.NetworkChoice n : c.networks()) out.add(Optional.of(n.id()));
        return out;
    }

    /**
     * An id not among the current networks shows "?".
     */
    private static Component networkName(TvPropsCtx c, Optional<UUID> id) {
        if (id.isEmpty()) return TvPropsCtx.key("rules.nodata");
        for (TvMenu.NetworkChoice n : c.networks()) {
            if (n.id().equals(id.get())) return Component.literal(n.name());
        }
        return Component.literal("?");
    }
}
