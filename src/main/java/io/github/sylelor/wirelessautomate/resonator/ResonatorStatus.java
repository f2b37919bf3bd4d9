/*
 * Builds the one-line status text shown for a resonance core. A formed core yields an aqua line
 * with its tier, filled chambers out of total, efficiency as a percent, grouped generation per
 * tick and mode. An unformed core yields a red line: the problem the core last stored, or else one
 * found by evaluating the layout on the server, or else a pending message.
 */
package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.item.TierCoreItem;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A frase de status do núcleo: formado mostra os números; desfeito mostra o problema, o último
 * guardado ou, sem ele, o de uma avaliação na hora.
 */
public final class ResonatorStatus {

    private static final String KEY = "block.wirelessautomate.resonance_core.";

    private ResonatorStatus() {
    }

    public static Component line(ResonanceCoreBlockEntity core) {
        if (core.formed()) {
            // Efficiency is a fraction scaled to a rounded percent, so 0.874 becomes 87.
            return Component.translatable(KEY + "status",
                            Component.translatable(core.tier().translationKey()),
                            crystals(core), core.chambers(),
                            Math.round(core.efficiency() * 100), TierCoreItem.grouped(core.generationPerTick()),
                            mode(core))
                    .withStyle(ChatFormatting.AQUA);
        }

        ResonatorLayout.Broken problem = problem(core);
        if (problem == null) {
            // Nenhum problema conhecido ainda.
            return Component.translatable(KEY + "problem.pending").withStyle(ChatFormatting.RED);
        }

        // The lowercased problem enum name picks the translation key suffix, and the coordinates
        // go in as a single space-separated string, for example "10 64 -3".
        return Component.translatable(KEY + "problem." + problem.problem().name().toLowerCase(Locale.ROOT),
                        problem.x() + " " + problem.y() + " " + problem.z())
                .withStyle(ChatFormatting.RED);
    }

    public static Component mode(ResonanceCoreBlockEntity core) {
        return Component.translatable(KEY + (core.auto() ? "mode.auto" : "mode.manual"));
    }

    public static int crystals(ResonanceCoreBlockEntity core) {
        int count = 0;
        // Only chamber slots 0 to chambers-1 are counted, so the catalyst slot at index chambers
        // is left out.
        for (int i = 0; i < core.chambers(); i++) {
            if (!core.crystals().get(i).isEmpty()) {
                count++;
            }
        }

        return count;
    }

    private static @Nullable ResonatorLayout.Broken problem(ResonanceCoreBlockEntity core) {
        ResonatorLayout.Broken last = core.lastProblem();
        // A stored problem wins. A fresh evaluation runs only when none is stored and the level is
        // a ServerLevel. On the client, or when evaluation does not return a Broken, this returns
        // the null stored value.
        if (last == null && core.getLevel() instanceof ServerLevel level
                && ResonatorFormation.evaluate(level, core.getBlockPos()) instanceof ResonatorLayout.Broken broken) {
            return broken;
        }

        return last;
    }
}
