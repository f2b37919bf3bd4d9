package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.client.tv.TvClientValues;
import io.github.sylelor.wirelessautomate.client.tv.TvPreviewValues;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvLayout;

import net.minecraft.client.Minecraft;

/** The paint-time reads of a binding: a clock over the world's day time, a preview's stand-in numbers, and the streamed
 *  client values. A value that cannot be read comes back as {@code NaN}. */
final class TvPaintNumbers {
    /** Whether a clock was read since the last reset. Reset at the top of {@link TvPainter#paint}. */
    static boolean clockRead;

    private TvPaintNumbers() {}

    static double of(TvBinding binding, TvLayout values, long pos, int revision, boolean preview) {
        if (binding.clock() != null) {
            return clock(binding);
        }
        if (preview) {
            // A preview's stand-in wins; NaN falls through to the streamed value below.
            double seeded = TvPreviewValues.value(binding);
            if (!Double.isNaN(seeded)) {
                return seeded;
            }
        }
        // Streamed values are keyed by TV position, revision and the binding's index within the
        // values layout.
        return TvClientValues.value(pos, revision, values.bindingIndex(binding));
    }

    /** The clock's reading over the world's day time, or {@code NaN} with no world. */
    private static double clock(TvBinding binding) {
        // This is set even with no world loaded, so the frame still reports FLAG_CLOCK and keeps
        // repainting until a world appears.
        clockRead = true;
        Minecraft client = Minecraft.getInstance();
        return client.level == null ? Double.NaN : binding.clock().read(client.level.getDayTime());
    }

    /** Whether a storage binding's streamed value is stale. Previews never are. */
    static boolean stale(TvBinding binding, TvLayout values, long pos, int revision, boolean preview) {
        // Only storage bindings can go stale.
        return !preview && binding.storage() != null
            && TvClientValues.stale(pos, revision, values.bindingIndex(binding));
    }
}
