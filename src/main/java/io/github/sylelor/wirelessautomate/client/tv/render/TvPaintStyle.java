package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvRule;
import io.github.sylelor.wirelessautomate.tv.TvRules;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Function;

/** Part resolution for one paint pass: its live number, first-match rules, blink and skip, color resolution through the
 *  theme, and the stale tint - every input the box and the part treatment share. */
final class TvPaintStyle implements Function<TvBinding, OptionalDouble> {
    /** The piece's color resolved through the theme then opacity - the text color and the part's primary. */
    int color;
    /** The piece's background and border resolved likewise - untinted by stale. */
    int background;
    int border;
    /** Whether the first matching rule hides the piece this frame - by hiding it, or by blinking in the off phase. */
    boolean skip;
    /** Whether the first matching rule blinks. */
    boolean blinks;
    /** Whether a rule owns the color this pass. */
    boolean ruleColor;
    /** The piece's own reading (NaN for an unbound or non-bindable piece). */
    double value;
    /** The pass's context, set up front for {@link #apply}. */
    private TvLayout values;
    private long pos;
    private int revision;
    private boolean preview;

    /** Resolves {@code piece}'s styling into the fields - the caller reads them right after. */
    void resolve(TvPiece piece, TvLayout layout, TvLayout values, long pos, int revision, boolean blinkOff, boolean preview) {
        TvStyle style = piece.style();
        int text = style.color();
        int fill = style.background();
        // The painter reuses one instance for every piece, so each flag must be cleared before the
        // rules run.
        skip = false;
        blinks = false;
        ruleColor = false;
        // The context must be stored before the reading and the rule match below, because apply
        // reads it for other bindings' clauses.
        this.values = values;
        this.pos = pos;
        this.revision = revision;
        this.preview = preview;
        value = piece.type().bindable() && piece.binding().isPresent()
            ? TvPaintNumbers.of(piece.binding().get(), values, pos, revision, preview)
            : Double.NaN;
        if (!piece.rules().isEmpty()) {
            // Rules see this piece's reading as own and resolve every other binding through apply.
            Optional<TvRule> rule = TvRules.first(piece.rules(), own(piece), this);
            if (rule.isPresent()) {
                // ruleColor is true only when the rule sets a color; the arrow then keeps this
                // color instead of its direction colors.
                ruleColor = rule.get().color().isPresent();
                text = rule.get().color().orElse(text);
                fill = rule.get().background().orElse(fill);
                blinks = rule.get().blink();
                // blinks stays true in the on phase too, so the caller keeps requesting redraws
                // while the piece is visible.
                skip = rule.get().hide() || (rule.get().blink() && blinkOff);
            }
        }
        // The stale tint is applied after the rules, so it overrides a rule color; background and
        // border are left untinted.
        if (piece.type().bindable() && piece.binding().isPresent()
            && TvPaintNumbers.stale(piece.binding().get(), values, pos, revision, preview)) {
            // A stale reading paints in theme color 4, over any rule color.
            text = TvColor.theme(4);
        }
        color = TvPaintMath.withOpacity(TvColor.resolve(text, layout.theme()), style.opacity());
        background = TvPaintMath.withOpacity(TvColor.resolve(fill, layout.theme()), style.opacity());
        border = TvPaintMath.withOpacity(TvColor.resolve(style.border(), layout.theme()), style.opacity());
    }

    /** The piece's own reading for the rule clauses - empty when it is NaN. */
    private OptionalDouble own(TvPiece piece) {
        return Double.isNaN(value) ? OptionalDouble.empty() : OptionalDouble.of(value);
    }

    /** Every other binding a rule clause reads, resolved the way its own paint does. */
    @Override
    public OptionalDouble apply(TvBinding binding) {
        return number(binding);
    }

    /** The reading rules compare for another binding - empty when it is NaN; previews included. */
    private OptionalDouble number(TvBinding binding) {
        double read = TvPaintNumbers.of(binding, values, pos, revision, preview);
        return Double.isNaN(read) ? OptionalDouble.empty() : OptionalDouble.of(read);
    }
}
