/*
 * Game tests for the crystal repairer block, run against the "empty" template. Each test goes
 * through `repairer`, which places the block at `A`, waits for its block entity and then runs the
 * test body once. The body checks the entity either through the block capabilities, as other
 * blocks see it, or through `items()` and `energy()` directly. The tests cover which slots accept
 * or release which crystals, energy that only flows in, the buffer capacity formula, NBT round
 * trips and the rule that simulated calls change nothing.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.repairer.RepairMath;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * With class prefixing turned off, `template = "empty"` names the structure directly instead of
 * being prefixed with this class's name.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RepairerGameTests {

    private RepairerGameTests() {}

    /**
     * Relative position inside the test structure; capability lookups convert it with
     * `absolutePos` because the level works in world coordinates.
     */
    static final BlockPos A = new BlockPos(1, 1, 1);

    /**
     * `thenWaitUntil` retries its assertion every tick until the block entity exists, so `body`
     * never sees a null or wrong-typed entity. Any assertion thrown inside `body` fails the test
     * before `thenSucceed` is reached.
     */
    static void repairer(GameTestHelper helper, Consumer<RepairerBlockEntity> body) {
        helper.setBlock(A, ModBlocks.CRYSTAL_REPAIRER.get().defaultBlockState());
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(
                helper.getBlockEntity(A) instanceof RepairerBlockEntity, "sem block entity"))
            .thenExecute(() -> body.accept((RepairerBlockEntity) helper.getBlockEntity(A)))
            .thenSucceed();
    }

    /** Um Sinal rachado: cristal sem carga com integridade zero. */
    static ItemStack cracked() {
        return cracked(false);
    }

    /**
     * The crystal is built with zero energy and then given zero integrity, which is the
     * combination `isCracked` is checked against later.
     */
    static ItemStack cracked(boolean cut) {
        ItemStack stack = ResonatorTestSupport.crystal(cut, 0);
        SignalCrystalItem.setIntegrity(stack, 0);
        return stack;
    }

    /**
     * Every test reads the item handler from the north face, so all the slot rules below are
     * checked through that one side.
     */
    private static IItemHandler items(GameTestHelper helper) {
        return helper.getLevel().getCapability(
            Capabilities.ItemHandler.BLOCK, helper.absolutePos(A), Direction.NORTH);
    }

    // --- itens -----------------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void itensEntramNosSlotsCertos(GameTestHelper helper) {
        repairer(helper, repairer -> {
            var handler = items(helper);
            helper.assertTrue(handler != null, "sem handler de itens");

            // o rachado vai para o slot 0 da entrada
            helper.assertTrue(handler.insertItem(0, cracked(), false).isEmpty(),
                "o rachado não entrou");
            // Reading `items()` directly, rather than the handler, confirms the insert actually
            // landed in slot 0.
            helper.assertTrue(SignalCrystalItem.isCracked(repairer.items().get(0)),
                "o slot 0 não tem o rachado");

            // a entrada 1 recusa cristais que não estão rachados
            var full = ResonatorTestSupport.crystal(false, 1_000_000);
            // `insertItem` returns what did not fit, so a count of 1 means the whole one-item
            // stack was refused.
            helper.assertValueEqual(
                handler.insertItem(1, full, false).getCount(), 1,
                "o Sinal cheio entrou na entrada");
            helper.assertValueEqual(
                handler.insertItem(1,
                    ResonatorTestSupport.crystal(true, 1_000_000), false).getCount(), 1,
                "o Lapidado cheio entrou na entrada");
            // A crystal with no charge but normal integrity is not cracked and is refused like the
            // charged ones.
            helper.assertValueEqual(
                handler.insertItem(1,
                    ResonatorTestSupport.crystal(false, 0), false).getCount(), 1,
                "o Opaco entrou na entrada");
            // After three refusals the raw slot must still be empty, which rules out a handler
            // that returns the stack but still writes it.
            helper.assertTrue(repairer.items().get(1).isEmpty(),
                "a entrada 1 devia estar vazia");

            // o estoque aceita Sinal cheio até 64
            helper.assertTrue(handler.insertItem(8, full.copyWithCount(64), false).isEmpty(),
                "o estoque não aceitou 64");
            // The stock slot already holds 64, so a 65th item comes back whole.
            helper.assertValueEqual(
                handler.insertItem(8, full.copyWithCount(1), false).getCount(), 1,
                "o 65º entrou");
            helper.assertValueEqual(repairer.items().get(8).getCount(), 64, "o estoque");

            // o Lapidado não entra no estoque
            var cut = ResonatorTestSupport.crystal(true, 1_000_000);
            // A cut crystal is refused in slot 8 even when charged, so the stock slot also checks
            // the crystal kind, not just its charge.
            helper.assertValueEqual(
                handler.insertItem(8, cut, false).getCount(), 1,
                "o Lapidado entrou no estoque");

            // as saídas (9 a 16) não aceitam inserção
            for (int slot = 9; slot < 17; slot++) {
                // Output slots 9 to 16 refuse even a cracked crystal, which slot 0 accepts.
                helper.assertValueEqual(handler.insertItem(slot, cracked(), false).getCount(), 1,
                    "entrou na saída " + slot);
                helper.assertTrue(repairer.items().get(slot).isEmpty(), "a saída " + slot + " tem item");
            }
        });
    }

    @GameTest(template = "empty")
    public static void entradaTemLimiteDeUm(GameTestHelper helper) {
        repairer(helper, repairer -> {
            var handler = items(helper);
            // The limits are read from the handler: 1 for the input slot and 64 for stock.
            helper.assertValueEqual(handler.getSlotLimit(0),
                1, "limite da entrada");
            helper.assertValueEqual(handler.getSlotLimit(8),
                64, "limite do estoque");

            // a entrada guarda um cristal por vez; a segunda unidade não cabe
            helper.assertTrue(handler.insertItem(0, cracked(), false).isEmpty(),
                "a primeira não entrou");
            // The second unit comes back unchanged because slot 0 is already at its limit of 1.
            helper.assertValueEqual(handler.insertItem(0, cracked(), false).getCount(), 1,
                "a segunda entrou no slot cheio");
            helper.assertValueEqual(repairer.items().get(0).getCount(), 1,
                "o slot passou de 1");
        });
    }

    @GameTest(template = "empty")
    public static void soAsSaidasSaem(GameTestHelper helper) {
        repairer(helper, repairer -> {
            var handler = items(helper);

            var full = ResonatorTestSupport.crystal(false, 1_000_000);
            // Items are placed through the raw list, which skips the handler's insert rules and
            // fills slots that only allow extraction.
            repairer.items().set(0, cracked());
            repairer.items().set(8, full.copyWithCount(5));
            repairer.items().set(9, full.copyWithCount(3));

            // nada sai da entrada nem do estoque
            helper.assertTrue(handler.extractItem(0, 1, false).isEmpty(), "saiu da entrada");
            helper.assertTrue(handler.extractItem(8, 1, false).isEmpty(), "saiu do estoque");
            helper.assertTrue(!repairer.items().get(0).isEmpty(), "a entrada foi esvaziada");

            // saídas saem, inclusive simulado
            helper.assertValueEqual(
                handler.extractItem(9, 2, true).getCount(), 2, "simulado");
            helper.assertValueEqual(
                repairer.items().get(9).getCount(), 3, "simulado tirou");
            helper.assertValueEqual(
                handler.extractItem(9, 2, false).getCount(), 2, "saída");
            helper.assertValueEqual(
                repairer.items().get(9).getCount(), 1, "sobrou");
        });
    }

    // --- energia ---------------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void energiaSoEntra(GameTestHelper helper) {
        repairer(helper, repairer -> {
            var fe = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, helper.absolutePos(A), Direction.NORTH);
            var bulk = helper.getLevel().getCapability(
                BulkEnergy.BLOCK, helper.absolutePos(A), Direction.NORTH);
            // The FE storage and the bulk capability must both be exposed on the same face.
            helper.assertTrue(fe != null && bulk != null, "faltam capabilities de energia");

            // sentido único pelos dois pontos de entrada
            helper.assertTrue(fe.canReceive() && !fe.canExtract(), "canReceive/canExtract");

            // The sum 1000 + 500 = 1500 must fit, or the inserts would be clamped and the
            // exact-value checks below would fail for an unrelated reason.
            helper.assertTrue(repairer.energy().capacity() > 1500L,
                "a capacidade é pequena demais para o teste");

            // Trace: FE adds 1000, FE extract gives back 0, bulk adds 500, bulk extract gives back
            // 0, leaving 1500 stored. This shows both capabilities write to the same buffer.
            helper.assertValueEqual(fe.receiveEnergy(1000, false), 1000, "FE recebido");
            helper.assertValueEqual(repairer.energy().stored(), 1000L, "guardado");

            helper.assertValueEqual(fe.extractEnergy(500, false), 0, "FE devolvido");
            helper.assertValueEqual(bulk.insert(500L, false), 500L, "bulk guardou");
            helper.assertValueEqual(bulk.extract(500L, false), 0L, "bulk devolveu");
            helper.assertValueEqual(repairer.energy().stored(), 1500L, "guardado depois");
        });
    }

    @GameTest(template = "empty")
    public static void capacidadeDoBufferEhOFatorVezesOUltimateVezesOito(GameTestHelper helper) {
        repairer(helper, repairer -> {
            // capacidade esperada: custo de reparo do Ultimate com o fator atual, × 8
            long expected = RepairMath.bufferCapacity(
                RepairMath.cost(Config.resonatorFePerCrystal(RouterTier.ULTIMATE), Config.repairCostFactor()), 8);
            helper.assertValueEqual(repairer.energy().capacity(), expected, "capacidade");
        });
    }

    // --- disco -----------------------------------------------------------------------------

    @GameTest(template = "empty")
    public static void nbtGuardaSlotsEEnergia(GameTestHelper helper) {
        repairer(helper, repairer -> {
            // The menu container must report the same 17 slots as the item list.
            helper.assertValueEqual(repairer.container().getContainerSize(), 17, "getContainerSize");

            repairer.items().set(2, cracked());
            repairer.items().set(12, ResonatorTestSupport.crystal(true, 1_000_000));
            repairer.energy().insert(777L, false);

            // The tag is taken before the state is wiped, so the values checked after loading can
            // only come from the tag.
            CompoundTag tag = repairer.saveWithFullMetadata(helper.getLevel().registryAccess());

            // zera tudo e recarrega do tag salvo
            repairer.items().clear();
            // Energy is set to 0 explicitly because clearing the items does not touch the buffer.
            repairer.energy().set(0L);
            repairer.loadWithComponents(tag, helper.getLevel().registryAccess());

            helper.assertTrue(SignalCrystalItem.isCracked(repairer.items().get(2)),
                "o rachado não voltou");
            helper.assertTrue(SignalCrystalItem.isFull(repairer.items().get(12)),
                "a saída não voltou");
            // Slot 0 was empty when saved, and loading must not fill it.
            helper.assertTrue(repairer.items().get(0).isEmpty(),
                "um slot vazio ganhou item");
            helper.assertValueEqual(repairer.energy().stored(), 777L, "energia");
        });
    }

    @GameTest(template = "empty")
    public static void simulacaoNaoGrava(GameTestHelper helper) {
        repairer(helper, repairer -> {
            var handler = items(helper);
            var fe = helper.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, helper.absolutePos(A), Direction.NORTH);

            // nada pode alterar o estado com simulate=true
            helper.assertValueEqual(
                handler.insertItem(0, cracked(), true).getCount(), 0, "o simulado devia caber");
            helper.assertTrue(repairer.items().get(0).isEmpty(), "o simulado gravou a entrada");

            var full = ResonatorTestSupport.crystal(false, 1_000_000);
            // The result is ignored on purpose; only the untouched stock slot matters here.
            handler.insertItem(8, full.copyWithCount(3), true);
            helper.assertTrue(repairer.items().get(8).isEmpty(), "o simulado gravou o estoque");

            // A simulated receive reports the full 1000 while the stored energy stays at 0.
            helper.assertValueEqual(fe.receiveEnergy(1000, true), 1000, "o simulado devia caber");
            helper.assertValueEqual(repairer.energy().stored(), 0L, "o simulado gravou a energia");
        });
    }

    @GameTest(template = "empty")
    public static void temDezesseteSlotsVazios(GameTestHelper helper) {
        repairer(helper, repairer -> {
            // A freshly placed block entity starts with all 17 slots present and empty.
            helper.assertValueEqual(repairer.items().size(), 17, "slots");
            for (int i = 0; i < 17; i++) {
                helper.assertTrue(repairer.items().get(i).isEmpty(), "o slot " + i + " começa vazio");
            }
        });
    }
}
