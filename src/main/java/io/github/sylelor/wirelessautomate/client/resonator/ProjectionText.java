/*
 * Builds the action-bar status line from a projection diff result. Missing counts per part are
 * joined in the fixed ORDER and wrapped in a "missing" message chosen by their total, and a
 * wrong-block count is appended after them. When nothing is missing and nothing is wrong, the line
 * is replaced by the "complete" message.
 */
package io.github.sylelor.wirelessautomate.client.resonator;

import io.github.sylelor.wirelessautomate.resonator.ProjectionDiff;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Composição da linha de status da projeção.
 * <p>
 * A ordem fixa das peças deixa a mensagem estável entre os recálculos.
 */
final class ProjectionText {

    static final String HINT = "block.wirelessautomate.resonance_core.projection.hint";

    private static final String KEY = "block.wirelessautomate.resonance_core.projection.";
    private static final String SEPARATOR = " \u00b7 ";
    private static final ResonatorLayout.Part[] ORDER = {
            ResonatorLayout.Part.CASING, ResonatorLayout.Part.COLUMN, ResonatorLayout.Part.CRADLE,
            ResonatorLayout.Part.ENERGY_PORT, ResonatorLayout.Part.CRYSTAL_PORT, ResonatorLayout.Part.TUNER,
    };

    private ProjectionText() {
    }

    static Component status(ProjectionDiff.Result result) {
        MutableComponent list = Component.empty();
        int total = 0;
        // Parts with a zero or absent count are skipped. A separator is added only when total is
        // already positive, which means an earlier entry was written.
        for (ResonatorLayout.Part part : ORDER) {
            int count = result.missing().getOrDefault(part, 0);
            if (count > 0) {
                if (total > 0) {
                    list.append(SEPARATOR);
                }
                list.append(Component.translatable(
                        KEY + "part." + part.name().toLowerCase(Locale.ROOT) + plural(count), count));
                total += count;
            }
        }
        // Example: missing CASING 2 and TUNER 1 gives total 3, so the key is "missing.many" with
        // the list "casing.many(2) · tuner.one(1)".
        MutableComponent line = total > 0
                ? Component.translatable(KEY + "missing" + plural(total), list)
                : Component.empty();
        // With nothing missing, the line starts empty and the wrong count is appended without a
        // leading separator.
        if (result.wrong() > 0) {
            if (total > 0) {
                line.append(SEPARATOR);
            }
            line.append(Component.translatable(
                    KEY + "wrong" + plural(result.wrong()), result.wrong()));
        } else if (total == 0) {
            // nada faltando e nada errado
            line = Component.translatable(KEY + "complete");
        }
        return line;
    }

    private static String plural(int count) {
        // Callers pass only positive counts, so ".many" covers every count from 2 upward.
        return count == 1 ? ".one" : ".many";
    }
}
