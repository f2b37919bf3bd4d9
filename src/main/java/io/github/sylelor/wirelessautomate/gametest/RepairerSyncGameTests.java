/*
 * Game tests for what the repairer shows to clients: its LIT block state, the per-line
 * RepairerView and the update tag. The tests feed energy through the block's BulkEnergy
 * capability, the way an outside source would, and finish repairs by ticking the repairer at the
 * current time plus the repair duration. View changes are counted through syncCount, which is
 * expected to rise only when a line starts or ends. The last test maps each kind of crystal to its
 * view code without using a block.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlock;
import io.github.sylelor.wirelessautomate.repairer.RepairerCosts;
import io.github.sylelor.wirelessautomate.repairer.RepairerView;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O que o reparador sincroniza com o cliente: o bloco aceso, a view das linhas e o update tag.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RepairerSyncGameTests {
    private RepairerSyncGameTests() {}

    private static ItemStack full() {
        return ResonatorTestSupport.crystal(false, 1_000_000);
    }

    /**
     * The capability is fetched at the absolute position of A from the north side. Energy inserted
     * here goes through the same path as external energy.
     */
    private static BulkEnergy bulk(GameTestHelper helper) {
        return helper.getLevel().getCapability(
                BulkEnergy.BLOCK, helper.absolutePos(RepairerGameTests.A), Direction.NORTH);
    }

    private static boolean lit(GameTestHelper helper) {
        return helper.getBlockState(RepairerGameTests.A).getValue(RepairerBlock.LIT);
    }

    /**
     * This is the tick at which a repair started now is due to end.
     */
    private static long later(GameTestHelper helper) {
        return helper.getLevel().getGameTime() + Config.repairTicks();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void acendeComEnergiaEApagaSemEla(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            helper.assertTrue(!lit(helper), "devia nascer apagado");

            // The test expects the LIT state to follow the energy buffer as soon as the insert
            // returns, without a tick.
            bulk(helper).insert(100L, false);
            helper.assertTrue(lit(helper), "a energia não acendeu");

            // Extracting straight from the block entity's own buffer must also update LIT, not
            // only inserts through the capability.
            repairer.energy().extract(100L, false);
            helper.assertTrue(!lit(helper), "sem energia devia apagar");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void continuaAcesoComLinhaAndandoSemEnergia(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ItemStack cracked = RepairerGameTests.cracked();
            repairer.items().set(0, cracked);
            repairer.items().set(8, full().copyWithCount(4));

            // Inserting exactly one repair's cost starts the line at once, and the buffer is
            // expected to drop back to 0.
            bulk(helper).insert(RepairerCosts.of(cracked), false);
            helper.assertTrue(repairer.running(0), "a linha não andou");
            helper.assertValueEqual(repairer.energy().stored(), 0L, "buffer");
            // The block stays lit with an empty buffer because a line is running.
            helper.assertTrue(lit(helper), "com a linha andando devia estar aceso");

            // o reparo termina sem energia no buffer e o bloco apaga
            repairer.tick(later(helper));
            helper.assertTrue(!repairer.anyRunning(), "a linha não terminou");
            helper.assertTrue(!lit(helper), "terminou sem energia e devia apagar");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void viewSoMudaNoInicioENoFim(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ItemStack cracked = RepairerGameTests.cracked(true);
            repairer.items().set(0, cracked);
            repairer.items().set(8, full().copyWithCount(8));
            // syncCount is read before the change, so only the difference matters and earlier
            // syncs do not affect the checks.
            int before = repairer.syncCount();

            bulk(helper).insert(RepairerCosts.of(cracked), false);
            helper.assertTrue(repairer.running(0), "a linha não começou");
            helper.assertValueEqual(repairer.syncCount(), before + 1, "o início do reparo");

            RepairerView view = RepairerView.of(repairer);
            // For a cut cracked item, the view stores kind 2 and the same end tick as the block
            // entity's line.
            helper.assertValueEqual((int) view.kind(0), 2, "o tipo");
            helper.assertValueEqual(view.end(0), repairer.lineEnd(0), "o fim");

            // mudar a energia e o estoque não sincroniza a view de novo
            bulk(helper).insert(50L, false);
            repairer.items().set(8, full().copyWithCount(5));
            // itemsChanged is called by hand because writing straight into items() does not signal
            // a change. Even so, the view must not sync again.
            repairer.itemsChanged();
            helper.assertValueEqual(repairer.syncCount(), before + 1, "energia e estoque não mudam a view");

            repairer.tick(later(helper));
            helper.assertValueEqual(repairer.syncCount(), before + 2, "o fim do reparo");
            RepairerView done = RepairerView.of(repairer);
            // After the repair ends, the line's kind and end both return to 0.
            helper.assertValueEqual((int) done.kind(0), 0, "o tipo no fim");
            helper.assertValueEqual(done.end(0), 0L, "o fim zerado");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void updateTagNaoApagaOsSlots(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            repairer.items().set(0, RepairerGameTests.cracked());

            // o update tag traz a view sem apagar os slots
            RegistryAccess registries = helper.getLevel().registryAccess();
            // Feeding the block entity its own update tag mimics a client receiving it. The input
            // slot must keep its item, and the view must show kind 1 for the waiting plain cracked
            // item.
            repairer.handleUpdateTag(repairer.getUpdateTag(registries), registries);
            helper.assertTrue(!repairer.items().get(0).isEmpty(), "o update tag apagou o slot 0");
            helper.assertValueEqual((int) repairer.clientView().kind(0), 1, "a view recebida");

            // o tag do disco não traz view: a recebida segue valendo.
            CompoundTag disk = repairer.saveWithoutMetadata(registries);
            RepairerView kept = repairer.clientView();
            repairer.handleUpdateTag(disk, registries);
            helper.assertTrue(repairer.clientView() == kept, "o tag do disco trocou a view");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void tipoDeCadaRachado(GameTestHelper helper) {
        // A tuned crystal with charge and integrity set to 0 counts as cracked. Its kind is 3 plus
        // the tier's ordinal, so each tier gets its own code.
        ItemStack tuned = new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get());
        SignalCrystalItem.setCharge(tuned, 0);
        SignalCrystalItem.setIntegrity(tuned, 0);

        helper.assertValueEqual((int) RepairerView.kindOf(RepairerGameTests.cracked(false)), 1, "Sinal");
        helper.assertValueEqual((int) RepairerView.kindOf(RepairerGameTests.cracked(true)), 2, "Lapidado");
        helper.assertValueEqual((int) RepairerView.kindOf(tuned), 3 + RouterTier.ELITE.ordinal(), "Afinado Elite");
        // Both the full crystal and an empty stack map to kind 0, the same code an idle line has.
        helper.assertValueEqual((int) RepairerView.kindOf(full()), 0, "cheio");
        helper.assertValueEqual((int) RepairerView.kindOf(ItemStack.EMPTY), 0, "vazio");
        helper.succeed();
    }
}
