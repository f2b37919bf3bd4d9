/*
 * Builds the translated lines that JEI shows in the info pane of one tier's Resonance Core.
 * `lines` adds them in a fixed order: a heading, the tier's chamber count, energy per crystal and
 * ceiling, the crystal that gives full output with its life, and whether the heart is crafted or
 * upgraded. It then adds integrity and recast counts, the interference settings and, for the
 * ultimate tier only, an eco bonus line. Every value is read at call time from Config, CoreMath
 * and Tuning. `fullYield` and `lifeMinutes` supply the two arguments of the crystal line.
 */
package io.github.sylelor.wirelessautomate.compat.jei;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.TierCoreItem;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.resonator.Tuning;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Info-pane lines for each tier's Resonance Core. Every number is read from {@link Config}.
 */
final class ResonatorInfo {

    private static final String KEY = "jei.wirelessautomate.resonator.info";

    private ResonatorInfo() {
    }

    /**
     * Builds the info lines for one tier.
     */
    static Component[] lines(RouterTier tier) {
        List<Component> info = new ArrayList<>();

        info.add(Component.translatable(KEY));
        Component tierName = Component.translatable(tier.translationKey());
        // The chamber count picks the "one" or "many" key, so the translation can word singular
        // and plural apart. The ceiling fraction is turned into a whole percentage, for example
        // 0.75 becomes 75.
        int chambers = CoreMath.chambers(tier.ordinal());
        info.add(Component.translatable(
                KEY + ".tier." + (chambers == 1 ? "one" : "many"),
                tierName,
                TierCoreItem.grouped(chambers),
                TierCoreItem.grouped(Config.resonatorFePerCrystal(tier)),
                Math.round(Tuning.ceiling(tier.ordinal()) * 100.0)));
        info.add(Component.translatable(KEY + ".crystal",
                fullYield(tier),
                JeiText.decimal(lifeMinutes(tier))));
        // A tier with no previous tier crafts its heart and every later tier upgrades it.
        info.add(Component.translatable(
                KEY + (tier.previous() == null ? ".heart.craft" : ".heart.upgrade"),
                ModItems.RESONATOR_HEARTS.get(tier).get().getDescription()));

        info.add(Component.translatable(KEY + ".integrity",
                Config.crystalIntegrity(), Config.recastCrystals()));

        int interference = Config.interferenceRadius();
        // A radius of zero or below selects the "off" line with no arguments. Any positive radius
        // passes the radius, penalty and maximum.
        info.add(interference <= 0
                ? Component.translatable(KEY + ".interference.off")
                : Component.translatable(KEY + ".interference",
                interference,
                // Config is a raw fraction; the reader wants a percentage.
                JeiText.decimal(Config.interferencePenalty() * 100.0),
                JeiText.decimal(Config.interferenceMax() * 100.0)));

        if (tier == RouterTier.ULTIMATE) {
            String ecoBonus = JeiText.decimal(Config.ecoBonus() * 100.0);
            // A cap above zero adds it to the line as a grouped number. Zero or below uses the
            // uncapped key with the bonus alone.
            long ecoMax = Config.ecoMax();
            info.add(ecoMax > 0
                    ? Component.translatable(KEY + ".eco.max", ecoBonus, TierCoreItem.grouped(ecoMax))
                    : Component.translatable(KEY + ".eco", ecoBonus));
        }
        // The list order is the order the lines appear in the pane.
        return info.toArray(Component[]::new);
    }

    /**
     * Name of the crystal that yields this tier's full output.
     */
    private static Component fullYield(RouterTier tier) {
        // A null map entry means the tier has no tuned crystal, so the cut signal crystal is named
        // instead. The last tier, which has no next tier, shows the tuned crystal's bare name.
        // Every other tier wraps the name in the ".tuned" translation.
        DeferredItem<SignalCrystalItem> tuned = ModItems.TUNED_CRYSTALS.get(tier);
        if (tuned == null) {
            return ModItems.CUT_SIGNAL_CRYSTAL.get().getDescription();
        }
        if (tier.next() == null) {
            return tuned.get().getDescription();
        }
        return Component.translatable(KEY + ".tuned", tuned.get().getDescription());
    }

    /** Crystal life in minutes, rounded to one decimal. */
    private static double lifeMinutes(RouterTier tier) {
        // Ticks become minutes by dividing by 1200, which is 20 ticks times 60 seconds, after
        // scaling by ten so rounding keeps one decimal. For example 18000 ticks gives 150 tenths,
        // which is 15.0 minutes. 1000 ticks gives 8.33, which rounds to 8 and yields 0.8.
        long ticks = CoreMath.crystalLife(
                Config.crystalLifeTicks(true),
                Config.crystalLifeTicks(tier.ordinal()));
        return Math.round(ticks * 10.0 / (20 * 60)) / 10.0;
    }
}
