package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvGraphHistory;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;

/** The signal-to-fill converter the fill painters share. */
final class TvPaintFill {
    private TvPaintFill() {}

    /**
     * The signal as a 0–1 fraction of its full scale. The piece's own
     * {@code Max} wins; an unset {@code Max} falls back to 1 for a fraction
     * binding, then to the binding's recent window.
     */
    static double fraction(TvPiece piece, TvPartStyle part, double value, TvLayout values,
                           long pos, int revision, boolean preview, long gameTime) {
        // A missing reading paints empty.
        if (Double.isNaN(value)) return 0.0;
        double max = part.max();
        // Max at or below Min counts as unset.
        if (max <= part.min()) {
            TvBinding binding = piece.binding().orElse(null);
            if (binding != null && binding.fraction()) {
                max = 1.0;
            } else if (binding != null) {
                // Unbounded signal with no Max: scale to the recent window so a
                // growing value paints as motion instead of sitting pinned full.
                TvGraphHistory history = TvHistories.wanted(pos, preview, binding,
                    values, revision, gameTime);
                // The current value is included so the result never exceeds 1: value 50 with a
                // window maximum of 40 scales to 50 and reads full. This call also keeps the
                // series alive.
                max = Math.max(value, history.max(TvGraphHistory.seconds(1)));
            }
        }
        // There is still no span: no binding, or the value sits at or below Min. Return empty
        // rather than divide by zero.
        if (max <= part.min()) return 0.0;
        return Math.max(0.0, Math.min(1.0, (value - part.min()) / (max - part.min())));
    }
}
