/*
 * Game tests that drive the Repairer engine directly. Each test gets a repairer from the shared
 * helper and fills input slots 0–7, stock slot 8 and output slots 9–16 through items(). Energy
 * goes in through the BulkEnergy capability and the item handler, the same paths outside blocks
 * use. Time jumps forward by calling tick with the end time from later(). The tests cover when
 * lines start, finish, block and unblock, when the repairer is in RepairerManager, the NBT round
 * trip, per-type costs, container guards and crystal refunds. One test changes the global cost
 * factor and always restores it.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.repairer.RepairMath;
import io.github.sylelor.wirelessautomate.repairer.RepairerContainer;
import io.github.sylelor.wirelessautomate.repairer.RepairerCosts;
import io.github.sylelor.wirelessautomate.repairer.RepairerManager;
import io.github.sylelor.wirelessautomate.repairer.RepairerSlots;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Matemática e máquina de estados do Reparador, NBT, capability, custo e buffer.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RepairerEngineGameTests {
    private RepairerEngineGameTests() {
    }

    /**
     * Stock crystal that the tests count as full, also used to pack output slots. Callers take
     * copyWithCount to put several into slot 8.
     */
    private static ItemStack full() {
        return ResonatorTestSupport.crystal(false, 1000000);
    }

    /**
     * Asks the world for the energy capability of the repairer block at RepairerGameTests.A on the
     * north face. Inserting through it is what lets a waiting line start in these tests.
     */
    private static BulkEnergy bulk(GameTestHelper helper) {
        return helper.getLevel().getCapability(
                BulkEnergy.BLOCK, helper.absolutePos(RepairerGameTests.A), Direction.NORTH);
    }

    /**
     * Item handler for the same block and face. Tests use it to insert and extract the way a pipe
     * would, rather than writing items() directly.
     */
    private static IItemHandler handler(GameTestHelper helper) {
        return helper.getLevel().getCapability(
                Capabilities.ItemHandler.BLOCK, helper.absolutePos(RepairerGameTests.A), Direction.NORTH);
    }

    /**
     * Current game time plus the configured repair duration. Any line started before the call has
     * reached its end by then, so tick(later(helper)) finishes a repair without waiting real
     * ticks.
     */
    private static long later(GameTestHelper helper) {
        return helper.getLevel().getGameTime() + Config.repairTicks();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void reparaUmCristalRachado(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ItemStack cracked = RepairerGameTests.cracked(true);
            // A cut crystal's cost. The buffer is filled with exactly this amount, so the later
            // zero-energy check shows the whole cost was drawn.
            long cost = RepairerCosts.of(cracked);
            repairer.items().set(0, cracked);
            repairer.items().set(8, full().copyWithCount(4));
            // insert returns the amount accepted; it must equal cost, or the buffer is too small
            // to ever start this repair.
            helper.assertValueEqual(bulk(helper).insert(cost, false), cost, "energia");

            helper.assertTrue(repairer.running(0), "a linha 0 não começou");
            // The buffer is already empty while the line is still running, so the cost is taken
            // when the line starts, not when it finishes.
            helper.assertValueEqual(repairer.energy().stored(), 0L, "o custo não saiu do buffer");
            helper.assertTrue(
                    repairer.items().get(8).isEmpty(), "o estoque não gastou 4");

            // Jumps to the end time, so this tick completes the line.
            repairer.tick(later(helper));
            helper.assertTrue(repairer.items().get(0).isEmpty(), "a entrada não esvaziou");

            ItemStack out = repairer.items().get(9);
            helper.assertTrue(SignalCrystalItem.isFull(out), "a saída não está cheia");
            // The finished crystal carries no integrity component, yet integrity() below reports
            // Config.crystalIntegrity(). A missing component therefore reads as full integrity.
            helper.assertTrue(
                    out.get(ModDataComponents.CRYSTAL_INTEGRITY.get()) == null, "a integridade ficou");
            helper.assertValueEqual(
                    SignalCrystalItem.integrity(out), Config.crystalIntegrity(), "integridade");
            // Repair keeps the item type: a cut crystal comes back cut.
            helper.assertTrue(out.is(ModItems.CUT_SIGNAL_CRYSTAL.get()), "o tipo mudou");
            helper.assertTrue(!repairer.anyRunning(), "ainda há linha andando");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void semEnergiaNaoComeca(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ItemStack cracked = RepairerGameTests.cracked(true);
            long cost = RepairerCosts.of(cracked);
            repairer.items().set(0, cracked);
            repairer.items().set(8, full().copyWithCount(4));
            // An explicit wake with no energy must not start the line. The only start checked next
            // is the one triggered by energy arriving.
            repairer.wake();

            helper.assertTrue(!repairer.running(0), "começou sem energia");

            // One FE short of the cost: the threshold is the full cost, not any positive amount.
            bulk(helper).insert(cost - 1, false);
            helper.assertTrue(!repairer.running(0), "começou com energia a menos");

            // The last single FE makes stored equal to cost, and the insert itself wakes the line.
            bulk(helper).insert(1, false);
            helper.assertTrue(repairer.running(0), "a energia não acordou a linha");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void semCristaisCheiosNaoComeca(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ItemStack cracked = RepairerGameTests.cracked();
            repairer.items().set(0, cracked);
            // Um só cristal cheio a menos do que o exigido.
            repairer.items().set(8, full().copyWithCount(Config.recastCrystals() - 1));
            // Energy is already enough here; only the stock shortfall keeps the line idle.
            bulk(helper).insert(RepairerCosts.of(cracked), false);

            helper.assertTrue(!repairer.running(0), "começou com cristais a menos");

            // O cristal que ainda falta acorda a linha sozinho, sem precisar da energia de novo.
            helper.assertTrue(
                    handler(helper).insertItem(8, full(), false).isEmpty(),
                    "o cristal não entrou");
            // Passed without another energy insert: the crystal that entered through slot 8 woke
            // the line, and the buffered energy was still there.
            helper.assertTrue(repairer.running(0), "o cristal que entrou não acordou a linha");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void oitoLinhasEmParalelo(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            long total = 0;
            // Puts a cut crystal in each of the eight inputs and adds up their costs, so the
            // buffer holds exactly enough for all eight.
            for (int i = 0; i < 8; i++) {
                ItemStack cracked = RepairerGameTests.cracked(true);
                repairer.items().set(i, cracked);
                total += RepairerCosts.of(cracked);
            }
            // 32 stock crystals: the four-per-line amount the single-line tests use, times eight
            // lines.
            repairer.items().set(8, full().copyWithCount(32));
            bulk(helper).insert(total, false);

            for (int i = 0; i < 8; i++) {
                helper.assertTrue(repairer.running(i), "a linha " + i + " não rodou");
            }
            helper.assertTrue(repairer.anyRunning(), "anyRunning");

            // A single tick finishes every line, so all eight run in parallel, not one after
            // another.
            repairer.tick(later(helper));
            for (int i = 0; i < 8; i++) {
                helper.assertTrue(
                        SignalCrystalItem.isFull(repairer.items().get(9 + i)),
                        "sem saída " + i);
                helper.assertTrue(
                        repairer.items().get(i).isEmpty(),
                        "a entrada " + i + " não esvaziou");
            }
            helper.assertTrue(!repairer.anyRunning(), "sobrou linha andando");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void saidaCheiaTravaEDestravaAoEsvaziar(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            for (int i = 9; i < 17; i++) {
                repairer.items().set(i, full());
            }
            ItemStack cracked = RepairerGameTests.cracked();
            repairer.items().set(0, cracked);
            repairer.items().set(8, full().copyWithCount(4));
            bulk(helper).insert(RepairerCosts.of(cracked), false);
            helper.assertTrue(repairer.running(0), "não começou");

            repairer.tick(later(helper));
            // At its end time with a full output, the line goes into the blocked state instead of
            // finishing.
            helper.assertTrue(repairer.lineBlocked(0), "a linha não travou");
            // Saída cheia não come a entrada.
            helper.assertTrue(
                    !repairer.items().get(0).isEmpty(), "a entrada perdeu o cristal");
            // Blocked lines drop out of the manager, so a blocked repairer is not ticked until
            // something changes.
            helper.assertTrue(!RepairerManager.contains(repairer), "a linha travada ficou no gerenciador");

            // Esvaziar a saída destrava e conclui, ninguém precisa cutucar o bloco.
            helper.assertTrue(
                    !handler(helper).extractItem(9, 64, false).isEmpty(),
                    "nada saiu");
            // Extracting from output slot 9 both unblocks and completes the line. lineEnd 0 is the
            // idle value, with no further tick or wake needed.
            helper.assertTrue(
                    !repairer.lineBlocked(0) && repairer.lineEnd(0) == 0, "não destravou");
            helper.assertTrue(repairer.items().get(0).isEmpty(), "a entrada não esvaziou");
            helper.assertTrue(
                    SignalCrystalItem.isFull(repairer.items().get(9)),
                    "a saída não tem o cristal");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void paradoNaoEstaNoGerenciador(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            // A repairer with no running line is never registered in the manager.
            helper.assertTrue(
                    !RepairerManager.contains(repairer), "o Reparador parado está no gerenciador");
            ItemStack cracked = RepairerGameTests.cracked();
            repairer.items().set(0, cracked);
            repairer.items().set(8, full().copyWithCount(4));
            bulk(helper).insert(RepairerCosts.of(cracked), false);
            // Inserting energy that starts a line registers the repairer.
            helper.assertTrue(
                    RepairerManager.contains(repairer), "com linha trabalhando devia estar no gerenciador");
            repairer.tick(later(helper));
            // Finishing the only running line removes it again.
            helper.assertTrue(!RepairerManager.contains(repairer), "terminou e continuou no gerenciador");
        });
    }

    /**
     * Salvamento no meio do reparo: a linha volta com o mesmo tempo que faltava.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void nbtGuardaALinhaEmAndamento(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            // O gargalo prende a linha 1 na entrada; a 0 roda sozinha até acabar.
            for (int i = 10; i < 17; i++) {
                repairer.items().set(i, full());
            }
            ItemStack cracked = RepairerGameTests.cracked();
            repairer.items().set(0, cracked);
            repairer.items().set(1, RepairerGameTests.cracked());
            repairer.items().set(8, full().copyWithCount(8));
            long cost = RepairerCosts.of(cracked);
            // Enough for both lines plus 5 spare FE, so whatever is left over is carried into the
            // saved energy value.
            bulk(helper).insert(2 * cost + 5, false);

            repairer.tick(later(helper));
            helper.assertTrue(
                    repairer.running(1) || !repairer.items().get(1).isEmpty(),
                    "a linha 1 sumiu");

            repairer.items().set(9, full());
            repairer.items().set(0, RepairerGameTests.cracked());
            repairer.items().set(8, full().copyWithCount(8));
            bulk(helper).insert(cost, false);
            helper.assertTrue(repairer.running(0), "a linha 0 devia andar");
            long left = repairer.lineEnd(0) - helper.getLevel().getGameTime();

            RegistryAccess registries = helper.getLevel().registryAccess();
            CompoundTag tag = repairer.saveWithoutMetadata(registries);
            // In the saved "lines" array a running line is a positive value; a blocked line is
            // saved as -1, as checked below.
            helper.assertTrue(tag.getIntArray("lines")[0] > 0, "lines[0] devia ser positivo");

            // Simula o mundo descarregado e voltando: os slots têm que voltar pelo loadWithComponents.
            repairer.items().clear();
            repairer.loadWithComponents(tag, registries);
            // onLoad runs after loading, as the world does when the block comes back.
            repairer.onLoad();

            helper.assertTrue(
                    !repairer.items().get(0).isEmpty(), "a entrada não voltou");
            helper.assertTrue(repairer.running(0), "a linha não voltou");
            long back = repairer.lineEnd(0) - helper.getLevel().getGameTime();
            helper.assertTrue(
                    Math.abs(back - left) <= 2, "o tempo que faltava mudou: " + left + " e " + back);

            // Energy after loading must match the value written in the tag.
            helper.assertValueEqual(repairer.energy().stored(), tag.getLong("energy"), "energia");
            helper.assertValueEqual(repairer.items().get(8).getCount(), 4, "estoque");

            // A linha travada sobrevive ao save/load.
            repairer.tick(later(helper));
            // Output slot 9 is full, so the reloaded line blocks at its end.
            helper.assertTrue(repairer.lineBlocked(0), "sem saída a linha devia travar");
            CompoundTag blocked = repairer.saveWithoutMetadata(registries);
            helper.assertValueEqual(blocked.getIntArray("lines")[0], -1, "lines[0] travada");
            repairer.loadWithComponents(blocked, registries);
            repairer.onLoad();
            helper.assertTrue(repairer.lineBlocked(0), "a linha travada não voltou travada");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void custoPorTipo(GameTestHelper helper) {
        // Each expected cost is RepairMath.cost of a tier's FE per crystal and the configured
        // factor. Plain crystals use BASIC, cut ones ADVANCED, tuned ones their own tier.
        int factor = Config.repairCostFactor();
        helper.assertValueEqual(
                RepairerCosts.of(RepairerGameTests.cracked(false)),
                RepairMath.cost(Config.resonatorFePerCrystal(RouterTier.BASIC), factor),
                "Cristal de Sinal");
        helper.assertValueEqual(
                RepairerCosts.of(RepairerGameTests.cracked(true)),
                RepairMath.cost(Config.resonatorFePerCrystal(RouterTier.ADVANCED), factor),
                "Lapidado");
        ItemStack tuned = new ItemStack(ModItems.TUNED_CRYSTALS.get(RouterTier.ELITE).get());
        helper.assertValueEqual(
                RepairerCosts.of(tuned),
                RepairMath.cost(Config.resonatorFePerCrystal(RouterTier.ELITE), factor),
                "Afinado Elite");
        // For a non-cut crystal, costTier returns the tier ordinal it was given unchanged.
        helper.assertValueEqual(
                RepairMath.costTier(false, RouterTier.ELITE.ordinal()),
                RouterTier.ELITE.ordinal(),
                "costTier");
        helper.succeed();
    }

    /** Com fator 0 o buffer fica com 1 FE e não pode aceitar mais do que isso. */
    @GameTest(template = "empty", timeoutTicks = 200, batch = "wirelessautomate_config")
    public static void fatorZeroNaoViraBufferSemLimite(GameTestHelper helper) {
        // The factor is global config, so this test runs in its own batch and puts the old value
        // back on every exit path.
        int old = Config.repairCostFactor();
        Config.REPAIR_COST_FACTOR.set(0);
        try {
            // The outer catch restores the factor if repairer() throws before the body runs. The
            // inner finally restores it once the body has run, whether it passed or failed.
            RepairerGameTests.repairer(helper, repairer -> {
                // O fator só volta depois que o corpo do teste rodou.
                try {
                    helper.assertTrue(
                            repairer.energy().capacity() == 1, "a capacidade devia ser 1");
                    // Offers a large amount; the accepted count must stay at or below the 1 FE
                    // capacity.
                    long accepted = bulk(helper).insert(1_000_000, false);
                    helper.assertTrue(
                            accepted <= 1, "o buffer virou um ralo: aceitou " + accepted);
                } finally {
                    Config.REPAIR_COST_FACTOR.set(old);
                }
            });
        } catch (RuntimeException e) {
            Config.REPAIR_COST_FACTOR.set(old);
            throw e;
        }
    }

    /**
     * Com a linha andando, a entrada não sai nem é trocada: o reparo termina com o original e
     * cobra o custo dele.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void entradaDeLinhaOcupadaNaoSaiNemTroca(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ItemStack original = RepairerGameTests.cracked();
            long cost = RepairerCosts.of(original);
            repairer.items().set(0, original);
            repairer.items().set(8, full().copyWithCount(4));
            bulk(helper).insert(cost, false);
            helper.assertTrue(repairer.running(0), "não começou");

            RepairerContainer container = repairer.container();
            // While the line runs, both removal paths return EMPTY and leave the input in place.
            helper.assertTrue(container.removeItem(0, 1).isEmpty(), "removeItem tirou a entrada");
            helper.assertTrue(container.removeItemNoUpdate(0).isEmpty(), "removeItemNoUpdate tirou a entrada");
            // Tries to swap the plain crystal for a cut one; the type check below shows the write
            // was ignored.
            container.setItem(0, RepairerGameTests.cracked(true));
            helper.assertTrue(
                    !repairer.items().get(0).is(ModItems.CUT_SIGNAL_CRYSTAL.get()),
                    "setItem trocou a entrada");
            // Reading a locked input still returns the stack, so displays and comparators keep
            // seeing it.
            helper.assertTrue(!container.getItem(0).isEmpty(), "getItem não devolve a pilha");

            repairer.tick(later(helper));
            helper.assertTrue(repairer.items().get(0).isEmpty(), "a entrada não esvaziou");
            ItemStack out = repairer.items().get(9);
            // The output is a plain signal crystal, so the repair finished on the original, not on
            // the stack offered by setItem.
            helper.assertTrue(
                    SignalCrystalItem.isFull(out) && out.is(ModItems.SIGNAL_CRYSTAL.get()),
                    "a saída não é o original");
            // The buffer held exactly the original's cost, and zero remains, so the original's
            // cost was drawn.
            helper.assertValueEqual(repairer.energy().stored(), 0L, "o custo não foi o do original");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void linhaTravadaProtegeAEntrada(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            for (int i = 9; i < 17; i++) {
                repairer.items().set(i, full());
            }
            ItemStack cracked = RepairerGameTests.cracked();
            repairer.items().set(0, cracked);
            repairer.items().set(8, full().copyWithCount(4));
            bulk(helper).insert(RepairerCosts.of(cracked), false);
            repairer.tick(later(helper));
            helper.assertTrue(repairer.lineBlocked(0), "não travou");

            // A blocked line keeps the same input lock as a running one: removeItem,
            // removeItemNoUpdate and setItem(EMPTY) all leave slot 0 in place.
            helper.assertTrue(repairer.container().removeItem(0, 1).isEmpty(), "removeItem tirou");
            helper.assertTrue(repairer.container().removeItemNoUpdate(0).isEmpty(), "removeItemNoUpdate tirou");
            repairer.container().setItem(0, ItemStack.EMPTY);
            helper.assertTrue(
                    !repairer.items().get(0).isEmpty(), "setItem esvaziou a entrada travada");
        });
    }

    /** O contrário do travamento: com a linha parada, trocar a entrada precisa continuar livre. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void linhaParadaDeixaTirarETrocar(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            RepairerContainer container = repairer.container();
            // With no line running, setItem, removeItem and removeItemNoUpdate act normally on
            // input slots 0 and 1.
            container.setItem(0, RepairerGameTests.cracked());
            helper.assertTrue(
                    !repairer.items().get(0).isEmpty(), "setItem não pôs");
            helper.assertTrue(!container.removeItem(0, 1).isEmpty(), "removeItem não tirou");
            container.setItem(1, RepairerGameTests.cracked());
            helper.assertTrue(!container.removeItemNoUpdate(1).isEmpty(),
                    "removeItemNoUpdate não tirou");
            helper.assertTrue(
                    repairer.items().get(0).isEmpty()
                            && repairer.items().get(1).isEmpty(),
                    "sobrou item");
        });
    }

    /**
     * A devolução conta os cristais gastos pelas linhas andando: nada com o Reparador parado, o
     * custo inteiro no meio do reparo e nada depois dele.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void linhaAndandoDevolveOsCristaisGastos(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            ItemStack cracked = RepairerGameTests.cracked(true);
            // With no running line there is nothing to refund.
            helper.assertValueEqual(repairer.refundCrystals(), 0, "devolução sem linha andando");
            repairer.items().set(0, cracked);
            repairer.items().set(8, full().copyWithCount(4));
            bulk(helper).insert(RepairerCosts.of(cracked), false);
            helper.assertTrue(repairer.running(0), "a linha 0 não começou");

            // One running line refunds Config.recastCrystals(), the stock crystals it used when it
            // started.
            helper.assertValueEqual(repairer.refundCrystals(), Config.recastCrystals(), "devolução da linha andando");

            repairer.tick(later(helper));
            // After completion those crystals are used up, so the refund drops back to 0.
            helper.assertValueEqual(repairer.refundCrystals(), 0, "devolução depois do reparo");
        });
    }

    /**
     * O buffer tem que caber o reparo de qualquer tier: as linhas só começam com o custo inteiro
     * dentro.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void bufferCabeOReparoMaisCaroDeQualquerTier(GameTestHelper helper) {
        RepairerGameTests.repairer(helper, repairer -> {
            // Checks every tier at the current factor. A line starts only when its whole cost is
            // already buffered, so a capacity below any tier's cost would leave that tier unable
            // to ever start.
            for (RouterTier tier : RouterTier.values()) {
                long cost = RepairMath.cost(
                        Config.resonatorFePerCrystal(tier), Config.repairCostFactor());
                helper.assertTrue(
                        repairer.energy().capacity() >= cost,
                        "o buffer não cabe o reparo do " + tier);
            }
        });
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void entradaRecusaCristalRachadoNoEstoque(GameTestHelper helper) {
        // acceptsFeed rejects cracked crystals, so the stock slot cannot be filled with items that
        // themselves need repair.
        helper.assertTrue(
                !RepairerSlots.acceptsFeed(RepairerGameTests.cracked()), "o estoque aceitou um rachado");
        helper.succeed();
    }
}
