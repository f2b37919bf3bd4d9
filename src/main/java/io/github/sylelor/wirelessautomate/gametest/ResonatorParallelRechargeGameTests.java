/*
 * Game tests for the parallel recharge of an Advanced core. Each catalyst unit refills one dull
 * crystal, in chamber order; cracked crystals are skipped, and unused catalyst stays in the core.
 * Every test inserts crystals, adds redstone, then runs one batch as long as a full recharge
 * through recharge, or reads ChamberView's rechargers count. The last test saves and reloads a
 * view to check the count round-trips through a CompoundTag.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBatch;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A recarga PARALELA do núcleo: cada catalisador leva um cristal, na ordem, e os que sobram esperam.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorParallelRechargeGameTests {

    private ResonatorParallelRechargeGameTests() {}

    private static void recharge(GameTestHelper helper, ResonanceCoreBlockEntity core) {
        // Um lote do tamanho de uma recarga inteira.
        ResonatorBatch.run(helper.getLevel(), core, (int) Math.min(Config.rechargeTicks(), Integer.MAX_VALUE));
    }

    /** Põe um cristal rachado de verdade na câmara: integridade zerada. */
    private static void crackedAt(GameTestHelper helper, ResonanceCoreBlockEntity core, int chamber) {
        // The crystal starts with zero charge. Integrity is then forced to zero on the stack read
        // back from the core, and the assertion below confirms the core now sees it as cracked.
        helper.assertTrue(core.insertCrystalAt(chamber, ResonatorTestSupport.crystal(true, 0)), "o Opaco não entrou");
        SignalCrystalItem.setIntegrity(core.crystals().get(chamber), 0);
        helper.assertTrue(SignalCrystalItem.isCracked(core.crystals().get(chamber)),
                "não rachou");
    }

    @GameTest(template = "empty7")
    public static void recarregaTodosOsOpacosDeUmaVez(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            // Both crystals start with zero charge, so both are dull and both can take a recharge.
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 0));
            // addCatalyst returns how many units it accepted, so 2 means neither was refused.
            helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE, 2)), 2, "redstone que entrou");

            recharge(helper, core);
            // Both chambers are checked, so two units recharged two crystals in the same batch.
            for (int i = 0; i < 2; i++) {
                var stack = core.crystals().get(i);
                helper.assertTrue(SignalCrystalItem.isFull(stack),
                        "a câmara " + i + " não encheu");
                // Cada recarga gasta um ponto de integridade do próprio cristal.
                helper.assertValueEqual(SignalCrystalItem.integrity(stack),
                        Config.crystalIntegrity() - 1, "integridade da câmara " + i);
            }
            // Dois Opacos, dois catalisadores.
            helper.assertValueEqual(core.redstone(), 0, "um catalisador por cristal");
            // O cronômetro reinicia depois da recarga.
            helper.assertValueEqual(core.rechargeProgress(), 0, "o cronômetro não reiniciou");
        });
    }

    /** Dois Opacos com um catalisador só: só o primeiro enche. */
    @GameTest(template = "empty7")
    public static void catalisadorLimitaQuantosRecarregam(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 0));
            // One unit for two dull crystals, so only one can recharge.
            helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE, 1)), 1, "redstone que entrou");

            recharge(helper, core);
            // Chamber 0 gets the single unit because recharge follows chamber order.
            helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(0)),
                    "o primeiro Opaco não encheu");
            // Sem dois catalisadores não há duas recargas em paralelo.
            helper.assertTrue(SignalCrystalItem.isDull(core.crystals().get(1)),
                    "o segundo encheu sem catalisador");
            // The one unit is consumed by chamber 0's recharge.
            helper.assertValueEqual(core.redstone(), 0, "o catalisador não foi gasto");
        });
    }

    /** O rachado não recarrega com redstone; o Opaco ao lado recarrega. */
    @GameTest(template = "empty7")
    public static void rachadoFicaDeForaEOutroRecarrega(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            // The cracked crystal sits in chamber 0, ahead of the dull one. Chamber order alone
            // would hand it the first unit.
            crackedAt(helper, core, 0);
            // insertCrystalAt puts the crystal in chamber 1 directly, since chamber 0 is taken.
            helper.assertTrue(core.insertCrystalAt(1, ResonatorTestSupport.crystal(false, 0)), "o Opaco não entrou");
            helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE, 2)), 2, "redstone que entrou");

            recharge(helper, core);
            helper.assertTrue(SignalCrystalItem.isCracked(core.crystals().get(0)),
                    "o rachado mudou");
            helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(1)),
                    "o Opaco não encheu");
            // O catalisador que sobra fica no núcleo.
            helper.assertValueEqual(core.redstone(), 1, "só o Opaco gasta catalisador");
        });
    }

    @GameTest(template = "empty7")
    public static void semCatalisadorNinguemRecarrega(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 0));
            // No catalyst was added, so nothing can recharge.
            recharge(helper, core);
            helper.assertTrue(SignalCrystalItem.isDull(core.crystals().get(0)),
                    "encheu sem catalisador");
            helper.assertTrue(SignalCrystalItem.isDull(core.crystals().get(1)),
                    "encheu sem catalisador");
            // The progress counter stays at zero when no crystal can recharge.
            helper.assertValueEqual(core.rechargeProgress(), 0, "o cronômetro andou sem catalisador");
        });
    }

    /** A view conta quantos cristais recarregariam agora. */
    @GameTest(template = "empty7")
    public static void viewDizQuantosRecarregam(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 0));

            // The expected counts match the smaller of catalyst units and rechargeable crystals: 0
            // units gives 0, 1 unit gives 1, then 1 + 3 = 4 units against two crystals gives 2.
            helper.assertValueEqual(ChamberView.of(core, -1L).rechargers(), 0, "sem catalisador");
            core.addCatalyst(new ItemStack(Items.REDSTONE, 1));
            helper.assertValueEqual(ChamberView.of(core, -1L).rechargers(), 1, "um catalisador, dois Opacos");
            core.addCatalyst(new ItemStack(Items.REDSTONE, 3));
            helper.assertValueEqual(ChamberView.of(core, -1L).rechargers(), 2, "catalisador de sobra");
        });
    }

    /** O rachado não conta entre os que recarregam. */
    @GameTest(template = "empty7")
    public static void rachadoNaoContaNosQueRecarregam(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            crackedAt(helper, core, 0);
            core.addCatalyst(new ItemStack(Items.REDSTONE, 2));
            // Two units are present, yet the only crystal is cracked, so the count is 0.
            helper.assertValueEqual(ChamberView.of(core, -1L).rechargers(), 0, "só o rachado");

            helper.assertTrue(core.insertCrystalAt(1, ResonatorTestSupport.crystal(false, 0)), "o Opaco não entrou");
            // Adding one dull crystal raises the count to 1. The cracked one still adds nothing.
            helper.assertValueEqual(ChamberView.of(core, -1L).rechargers(), 1, "o rachado contou");
        });
    }

    /** O rechargers precisa sobreviver à gravação e à leitura da view. */
    @GameTest(template = "empty7")
    public static void rechargersVaiNoUpdateTag(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(false, 0));
            ResonatorTestSupport.assertInserted(helper, core, ResonatorTestSupport.crystal(true, 0));
            core.addCatalyst(new ItemStack(Items.REDSTONE, 2));

            // Two dull crystals and two units give an expected count of 2 after reload.
            var view = ChamberView.of(core, 100L);
            var tag = new CompoundTag();
            view.save(tag);
            // rechargers is checked on its own first, so a loss of just that field shows its own
            // message before the whole-view equality check.
            helper.assertValueEqual(ChamberView.load(tag).rechargers(), 2, "o update tag perdeu o rechargers");
            helper.assertTrue(ChamberView.load(tag).equals(view), "a view lida não é a gravada");
        });
    }
}
