/*
 * Game tests for how long a signal crystal lasts in a formed resonance core and how a recharge
 * refills it afterwards. Each test builds a core of one tier through ResonatorTestSupport.formed,
 * tunes it, inserts a crystal and runs simulated ticks in batches of BATCH. batchesUntilDull
 * repeats tune, run and energy drain until the crystal in the first chamber goes dull.
 * vidaSegueAConfig changes the shared crystal-life config list during the test and puts the old
 * list back in a finally block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.CrystalCharge;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBatch;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A vida dos cristais gasta em lotes, e a recarga depois dela.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorLifeGameTests {

    /**
     * Ticks per simulated batch. With Ultimate's 3600-tick life, 3600 / 20 gives the 180 batches
     * the Ultimate test expects.
     */
    private static final int BATCH = 20;

    private ResonatorLifeGameTests() {}

    /** Acerta o dial na estação do teste. */
    private static void tune(ResonanceCoreBlockEntity core) {
        // Station and dial get the same value, so the core runs tuned. batchesUntilDull calls this
        // again before every batch.
        core.setStationForTest(98.0);
        core.setDial(98.0);
    }

    private static ItemStack tuned(RouterTier tier) {
        return new ItemStack(ModItems.TUNED_CRYSTALS.get(tier).get());
    }

    /** Lotes até o cristal da primeira câmara ficar Opaco, no máximo {@code limit}. */
    private static int batchesUntilDull(GameTestHelper helper, ResonanceCoreBlockEntity core, int limit) {
        int batches = 0;
        // The limit bounds the loop when the crystal never dulls. The count then equals the limit,
        // and the caller's equality check fails instead of the test hanging.
        while (batches < limit && !SignalCrystalItem.isDull(core.crystals().get(0))) {
            tune(core);
            // Only chamber 0 is watched, so the tests that use this helper insert exactly one
            // crystal.
            ResonatorTestSupport.run(helper.getLevel(), core, BATCH);
            // Esvazia a energia gerada entre um lote e outro.
            core.extractEnergy(Long.MAX_VALUE, false);
            batches++;
        }
        return batches;
    }

    @GameTest(template = "empty7", timeoutTicks = 300)
    public static void afinadoDuraTresMinutosNoUltimate(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            tune(core);
            ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.ULTIMATE));

            helper.assertValueEqual(Config.crystalLifeTicks(RouterTier.ULTIMATE.ordinal()), 3600L, "vida do Ultimate");
            // 180 batches of 20 ticks is 3600 ticks, the Ultimate life asserted just above. That
            // is three minutes at 20 ticks per second.
            helper.assertValueEqual(batchesUntilDull(helper, core, 1000), 180, "lotes até o Opaco");

            // Gastar a vida não gasta integridade.
            ItemStack stack = core.crystals().get(0);
            // Dulling comes from charge alone, so integrity should still equal the configured
            // starting value.
            helper.assertValueEqual(SignalCrystalItem.integrity(stack), Config.crystalIntegrity(), "a vida gastou integridade");

            // A recarga enche o cristal e gasta um ponto de integridade.
            helper.assertValueEqual(core.addCatalyst(new ItemStack(ModItems.CHARGED_DUSTS.get(RouterTier.ULTIMATE).get())),
                    1, "Pó Carregado que entrou");
            // rechargeTicks is capped at Integer.MAX_VALUE before the cast, so the int tick count
            // cannot wrap negative. One batch covers a whole recharge.
            ResonatorBatch.run(helper.getLevel(), core, (int) Math.min(Config.rechargeTicks(), Integer.MAX_VALUE));
            helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(0)), "a recarga não encheu o Afinado");
            helper.assertValueEqual(SignalCrystalItem.integrity(core.crystals().get(0)),
                    Config.crystalIntegrity() - 1, "integridade depois da recarga");
            // O Pó Carregado é consumido pela recarga.
            helper.assertValueEqual(core.redstone(), 0, "a recarga não gastou o Pó Carregado");
        });
    }

    @GameTest(template = "empty7", timeoutTicks = 300)
    public static void afinadoDuraVinteMinutosNoBasico(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
            tune(core);
            // The crystal here is the Ultimate one, but the core is Basic. The longer life
            // therefore follows the core's tier, not the crystal's.
            ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.ULTIMATE));
            // 1200 batches of 20 ticks is 24000 ticks, twenty minutes at 20 ticks per second, six
            // times the Ultimate figure. The limit of 2000 leaves room above 1200.
            helper.assertValueEqual(batchesUntilDull(helper, core, 2000), 1200, "lotes até o Opaco");
        });
    }

    @GameTest(template = "empty7", timeoutTicks = 300)
    public static void sinalNoAvancadoComoAntes(GameTestHelper helper) {
        ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
            tune(core);
            // The expected value comes from the same CrystalCharge.drain formula. It uses a
            // 1_000_000 starting charge, one batch and the life from crystalLifeTicks(false).
            ItemStack crystal = ResonatorTestSupport.crystal(false, 1_000_000);
            ResonatorTestSupport.assertInserted(helper, core, crystal);
            ResonatorTestSupport.run(helper.getLevel(), core, BATCH);
            helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(0)),
                    CrystalCharge.drain(1_000_000, BATCH, Config.crystalLifeTicks(false)),
                    "gasto de um lote");
        });
    }

    /**
     * The named batch keeps this config-changing test apart from the batch the other tests share.
     */
    @GameTest(template = "empty7", timeoutTicks = 300, batch = "wirelessautomate_config_crystal_life")
    public static void vidaSegueAConfig(GameTestHelper helper) {
        // The original list is read before anything changes, so finally can restore it.
        List<? extends Integer> before = Config.CRYSTAL_LIFE_MINUTES.get();
        ResonatorTestSupport.formed(helper, RouterTier.ULTIMATE, core -> {
            try {
                // Edits go to a copy, so before still holds the values to restore.
                List<Integer> changed = new ArrayList<>(before);
                // Six minutes become 7200 ticks (6 × 60 × 20), the life the expected drain below
                // uses.
                changed.set(RouterTier.ULTIMATE.ordinal(), 6);
                Config.CRYSTAL_LIFE_MINUTES.set(changed);

                tune(core);
                ResonatorTestSupport.assertInserted(helper, core, tuned(RouterTier.ULTIMATE));
                ResonatorTestSupport.run(helper.getLevel(), core, BATCH);
                // O gasto acompanha o número da config, não um valor fixo.
                helper.assertValueEqual(SignalCrystalItem.charge(core.crystals().get(0)),
                        CrystalCharge.drain(1_000_000, BATCH, 7200L),
                        "gasto com 6 min");
            } finally {
                // This runs even when an assertion throws, so later tests read the original life
                // values.
                Config.CRYSTAL_LIFE_MINUTES.set(before);
            }
        });
    }
}
