/*
 * Builds eight screenshot steps for the resonance core screen. show turns a Sample into menu
 * contents plus a ResonatorStatePayload whose numbers come from CoreMath, Tuning and TuneSignal,
 * then builds and inits a ResonatorScreen kept in resonatorScreen. The first step saves the
 * current theme into DevScreenshot.themeBefore and the last shows under it, so order matters. Some
 * steps point the mouse at a slot or widget after show has reset it to -1.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import com.mojang.blaze3d.platform.Window;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.resonator.screen.ResonatorScreen;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.resonator.TuneSignal;
import io.github.sylelor.wirelessautomate.resonator.Tuning;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

final class ScreenshotResonator {
    /**
     * Replaced by every show call; step code reads it right after show to find widget centres.
     */
    static ResonatorScreen resonatorScreen;

    private ScreenshotResonator() {}

    // crystals: "kind.fraction" where kind is c (signal), l (cut) or o (dull, recharging)
    private record Sample(RouterTier tier, double deviation, boolean auto, boolean tuner, List<String> crystals,
                          int redstone, double energy, int energyPorts, int crystalPorts) {}

    static List<DevScreenshot.Step> resonatorSteps() {
        Sample sintonia = new Sample(RouterTier.ELITE, 0.0, false, true,
                List.of("c.62", "l.9", "c.3"), 14, 0.35, 1, 1);
        Sample fora = new Sample(RouterTier.ELITE, 1.3, false, true,
                List.of("c.62", "l.9", "c.3"), 14, 0.12, 1, 1);
        Sample zero = new Sample(RouterTier.ELITE, 3.6, false, true,
                List.of("c.62", "l.9", "c.3"), 14, 0.04, 1, 1);
        Sample teto = new Sample(RouterTier.ULTIMATE, 0.0, true, true,
                List.of("l.95", "l.8", "l.72", "l.61", "l.5", "l.33", "l.2", "l.1"), 64, 1.0, 1, 1);
        Sample semTuner = new Sample(RouterTier.BASIC, 0.4, false, false,
                List.of("c.5"), 0, 0.5, 1, 1);
        Sample opaco = new Sample(RouterTier.EMERALD, 0.0, true, true,
                List.of("c.4", "o.35", "l.7", "c.9"), 7, 0.6, 1, 1);
        return List.of(
                new DevScreenshot.Step(() -> {
                    DevScreenshot.themeBefore = GuiThemes.current();
                    show(sintonia, GuiTheme.LIGHT);
                }, "nucleo-1-sintonia"),
                new DevScreenshot.Step(() -> show(fora, GuiTheme.DARK), "nucleo-2-fora"),
                new DevScreenshot.Step(() -> show(zero, GuiTheme.LIGHT), "nucleo-3-sem-sinal"),
                new DevScreenshot.Step(() -> show(teto, GuiTheme.DARK), "nucleo-4-teto"),
                new DevScreenshot.Step(() -> {
                    show(semTuner, GuiTheme.LIGHT);
                    // Hovers the auto-mode control on the sample whose tuner flag is false.
                    int[] center = resonatorScreen.modeAutoCenter();
                    DevScreenshot.mouseX = center[0];
                    DevScreenshot.mouseY = center[1];
                }, "nucleo-5-sem-sintonizador"),
                new DevScreenshot.Step(() -> {
                    show(opaco, GuiTheme.DARK);
                    // Slot 1 holds the "o.35" crystal, which is dull and 35 percent through its
                    // recharge.
                    int[] center = resonatorScreen.coreSlotCenter(1);
                    DevScreenshot.mouseX = center[0];
                    DevScreenshot.mouseY = center[1];
                }, "nucleo-6-opaco"),
                new DevScreenshot.Step(() -> {
                    // Repeats the first sample under the dark theme, with the mouse over core slot
                    // 0.
                    show(sintonia, GuiTheme.DARK);
                    int[] center = resonatorScreen.coreSlotCenter(0);
                    DevScreenshot.mouseX = center[0];
                    DevScreenshot.mouseY = center[1];
                }, "nucleo-7-escuro-dica"),
                new DevScreenshot.Step(() -> {
                    GuiThemes.preview(DevScreenshot.themeBefore);
                    show(sintonia, DevScreenshot.themeBefore);
                }, "nucleo-8-tema-de-antes"));
    }

    private static void show(Sample sample, GuiTheme theme) {
        DevScreenshot.mouseY = -1;
        DevScreenshot.mouseX = -1;
        GuiThemes.preview(theme);
        // The enum ordinal is the int tier passed to CoreMath and Tuning, so reordering RouterTier
        // changes every derived number.
        int tier = sample.tier().ordinal();
        int chambers = CoreMath.chambers(tier);
        Inventory inventory = new Inventory(null);
        // The player inventory holds a cut crystal charged to 1_000_000 in slot 0 and 32 redstone
        // in slot 1.
        ItemStack held = new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get());
        SignalCrystalItem.setCharge(held, 1_000_000);
        inventory.setItem(0, held);
        inventory.setItem(1, new ItemStack(Items.REDSTONE, 32));
        ResonatorMenu menu = new ResonatorMenu(0, inventory, BlockPos.ZERO, sample.tier(), chambers);
        int activeYield = 0, allYield = 0, rechargePercent = 0;
        for (int i = 0; i < sample.crystals().size(); i++) {
            // The dot is escaped because split takes a regex; "c.62" splits into "c" and "62".
            String[] spec = sample.crystals().get(i).split("\\.");
            // The digits are read as a decimal fraction, so "62" gives 0.62, "9" gives 0.9 (not
            // 0.09) and "95" gives 0.95.
            double fraction = Double.parseDouble("0." + spec[1]);
            // Only "l" makes a cut crystal, so a dull "o" crystal is a plain signal crystal item.
            boolean cut = spec[0].equals("l");
            ItemStack stack = new ItemStack(cut ? ModItems.CUT_SIGNAL_CRYSTAL.get() : ModItems.SIGNAL_CRYSTAL.get());
            boolean dull = spec[0].equals("o");
            // A dull crystal gets charge 0; any other gets the rounded fraction of 1_000_000, e.g.
            // 0.62 gives 620000.
            SignalCrystalItem.setCharge(stack, dull ? 0 : (int) Math.round(fraction * 1_000_000.0));
            // Every crystal's yield counts toward allYield, but only non-dull crystals count
            // toward activeYield.
            int yield = ((SignalCrystalItem) stack.getItem()).yieldQuarters(sample.tier());
            allYield += yield;
            // If several crystals were dull, the last one's fraction would set the percent, e.g.
            // 0.35 gives 35.
            if (dull) rechargePercent = (int) Math.round(fraction * 100);
            else activeYield += yield;
            // The i-th crystal string goes to menu slot i.
            menu.getSlot(i).set(stack);
        }
        // Redstone goes in the menu's redstone slot only when the sample asks for more than zero.
        if (sample.redstone() > 0) menu.getSlot(menu.redstoneSlot()).set(new ItemStack(Items.REDSTONE, sample.redstone()));
        long fe = CoreMath.defaultFePerCrystal(tier);
        // Efficiency comes from the sample's deviation and is then capped by the auto flag and
        // tier.
        double efficiency = Tuning.capped(Tuning.efficiency(sample.deviation()), sample.auto(), tier);
        long capacity = CoreMath.buffer(chambers, fe);
        int rechargeTicks = 600;
        // The dial sits at a fixed point, and the reading passed to TuneSignal is the dial plus
        // the deviation, so a deviation of 0.0 compares the dial with itself.
        double dial = sample.auto() ? 98.15 : 94.0;
        // Stored energy is the capacity times the sample's fraction, rounded. The active rate uses
        // the computed efficiency, while the full rate uses 1.0. Efficiency and ceiling go out
        // ×1000, so 0.5 would be 500. The remaining recharge is 600 × 35 / 100 = 210 ticks for the
        // dull sample and 0 when no crystal is dull.
        menu.apply(new ResonatorStatePayload(
                0,
                Math.round(capacity * sample.energy()),
                capacity,
                CoreMath.perTick(fe, activeYield, efficiency),
                CoreMath.perTick(fe, allYield, 1.0),
                dial,
                (int) Math.round(efficiency * 1000),
                (int) Math.round(Tuning.ceiling(tier) * 1000),
                sample.auto(),
                sample.tuner(),
                TuneSignal.steps(dial + sample.deviation(), dial),
                TuneSignal.tuned(dial + sample.deviation(), dial),
                rechargeTicks * rechargePercent / 100,
                rechargeTicks,
                sample.energyPorts(),
                sample.crystalPorts(),
                0, -1, 0L, 0L));
        resonatorScreen = new ResonatorScreen(menu, inventory, Component.translatable("block.wirelessautomate.resonance_core"));
        Window window = Minecraft.getInstance().getWindow();
        resonatorScreen.init(Minecraft.getInstance(), window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
}
