package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvGraphHistory;
import io.github.sylelor.wirelessautomate.tv.TvLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Shared sample store behind the graph painter and the fill scaling.
 * Histories are keyed by block position, preview flag and binding, and each
 * one is sampled once per call to {@link #sample}.
 *
 * <p>A series lives only while something wants it: pieces register the
 * binding they want as they paint, and a series left unwanted for {@link #IDLE_TICKS}
 * is dropped, its buffer with it.
 */
final class TvHistories {
    /** Unwanted for this long before a series is forgotten. */
    private static final long IDLE_TICKS = 1200L;

    /**
     * One series per position, preview flag and binding, shared by every piece that asks for the
     * same key; static state, so callers reach it from a single thread only.
     */
    private static final Map<Key, Series> SERIES = new HashMap<>();

    private record Key(long pos, boolean preview, TvBinding binding) {}

    private static final class Series {
        final TvGraphHistory history = new TvGraphHistory();
        /** The layout + revision the series samples through. */
        TvLayout values;
        int revision;
        /** The latest game tick this series was wanted. */
        long lastWanted;
    }

    private TvHistories() {}

    /**
     * Returns the series a graph should read, creating it (seeded with the first
     * sample) on first use.
     */
    static TvGraphHistory wanted(long pos, boolean preview, TvBinding binding,
                                 TvLayout values, int revision, long gameTime) {
        Key key = new Key(pos, preview, binding);
        Series series = SERIES.get(key);
        if (series == null) {
            series = new Series();
            SERIES.put(key, series);
            // Seeded on creation so a brand-new graph has one point to read before the next
            // sample() pass.
            series.history.push(TvPaintNumbers.of(binding, values, pos, revision, preview));
        }
        // Refreshed on every call, so the next sample() reads through the newest layout and
        // revision, not those seen at creation.
        series.values = values;
        series.revision = revision;
        series.lastWanted = gameTime;
        return series.history;
    }

    /** Samples every live series and removes the idle ones. */
    static void sample(long gameTime) {
        if (SERIES.isEmpty()) return;
        for (Iterator<Map.Entry<Key, Series>> it = SERIES.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Key, Series> entry = it.next();
            Series series = entry.getValue();
            // Dropped once unwanted for more than IDLE_TICKS, or when the game time runs backwards
            // and the idle age can no longer be measured.
            if (gameTime - series.lastWanted > IDLE_TICKS || gameTime < series.lastWanted) {
                it.remove();
                continue;
            }
            Key key = entry.getKey();
            series.history.push(TvPaintNumbers.of(key.binding(), series.values,
                key.pos(), series.revision, key.preview()));
        }
    }

    /** Drops every preview series outright. */
    static void dropPreview() {
        // Removing through the key view removes the map entries, buffers included.
        SERIES.keySet().removeIf(Key::preview);
    }

    static void clear() {
        SERIES.clear();
    }

    static int sizeForTests() {
        return SERIES.size();
    }
}
