package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.storage.BulkEnergy;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Vazão de verdade na vista da câmara: a faixa acende com a extração real da
 * Porta, a extração simulada não conta, sem vazão a faixa apaga, o buffer
 * cheio aparece, a vista estável não é reenviada e volta igual do NBT.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorFlowGameTests {

	private ResonatorFlowGameTests() {}

	private static final BlockPos ENERGY_PORT = ResonatorTestSupport.ENERGY_PORT;
	/** Ticks de um lote. */
	private static final int BATCH = 20;

	/**
	 * Extraiu da Porta → a faixa acende.
	 */
	@GameTest(template = "empty7", timeoutTicks = 200)
	public static void vazaoRealAcendeAFaixa(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC, core -> {
			generating(helper, core);
			BulkEnergy port = bulk(helper, ENERGY_PORT);
			// Real extraction (simulate false). generating() left more than 1000 in the buffer, so
			// the Port must hand over all 1000.
			helper.assertTrue(port.extract(1000L, false) == 1000L, "a Porta n\u00e3o deu a energia");

			batch(helper, core);

			// Exactly one band is expected for the Armilar, and only a batch that follows an
			// extraction may light it.
			byte[] flows = ChamberView.of(core, -1L).flows();
			helper.assertTrue(flows.length == 1 && flows[0] > 0,
					"a faixa n\u00e3o acendeu: " + java.util.Arrays.toString(flows));
		});
	}

	/**
	 * A extração simulada não conta: a simulação vê a energia, mas a faixa
	 * fica apagada.
	 */
	@GameTest(template = "empty7", timeoutTicks = 200)
	public static void simulacaoNaoConta(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC, core -> {
			generating(helper, core);
			BulkEnergy port = bulk(helper, ENERGY_PORT);
			// A simulated extraction still reports the full 1000 but must neither drain the buffer
			// nor count as flow.
			helper.assertTrue(port.extract(1000L, true) == 1000L, "a simula\u00e7\u00e3o n\u00e3o viu a energia");

			batch(helper, core);

			// Even after a full batch, the simulated call leaves the band at zero.
			helper.assertTrue(ChamberView.of(core, -1L).flows()[0] == 0,
					"a extra\u00e7\u00e3o simulada contou");
		});
	}

	/**
	 * Sem extração nova no lote seguinte, a faixa apaga.
	 */
	@GameTest(template = "empty7", timeoutTicks = 200)
	public static void semVazaoApaga(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC, core -> {
			generating(helper, core);
			bulk(helper, ENERGY_PORT).extract(1000L, false);

			// The band reflects flow inside one batch, not a running total.
			batch(helper, core);
			helper.assertTrue(ChamberView.of(core, -1L).flows()[0] > 0, "a faixa n\u00e3o acendeu");

			// No extraction happened during this second batch, so the band must drop back to zero.
			batch(helper, core);
			helper.assertTrue(ChamberView.of(core, -1L).flows()[0] == 0,
					"a faixa n\u00e3o apagou sem vaz\u00e3o");
		});
	}

	/**
	 * O buffer cheio aparece na vista, e some depois de esvaziar a Porta.
	 */
	@GameTest(template = "empty7", timeoutTicks = 200)
	public static void cheioAparece(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC, core -> {
			generating(helper, core);
			helper.assertTrue(!ChamberView.of(core, -1L).full(), "cheio com o buffer longe do teto");

			// Roda lotes até o buffer encher, no máximo 100.
			for (int i = 0; i < 100 && core.energy() < core.capacity(); i++) batch(helper, core);
			// The loop stops as soon as the buffer is full. Hitting the 100-batch cap without
			// filling fails here, not at the next check.
			helper.assertTrue(core.energy() >= core.capacity(), "o buffer n\u00e3o encheu");
			helper.assertTrue(ChamberView.of(core, -1L).full(), "o buffer cheio n\u00e3o apareceu na vista");

			// Esvaziou a Porta → o cheio apaga.
			bulk(helper, ENERGY_PORT).extract(Long.MAX_VALUE, false);
			// The view only refreshes on a batch, so full stays set until this runs.
			batch(helper, core);
			helper.assertTrue(!ChamberView.of(core, -1L).full(), "o cheio n\u00e3o apagou depois de tirar");
		});
	}

	/**
	 * Com a extração constante, a vista fica igual e o update tag não é
	 * reenviado.
	 */
	@GameTest(template = "empty7", timeoutTicks = 200)
	public static void vistaEstavelNaoReenvia(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC, core -> {
			generating(helper, core);
			BulkEnergy port = bulk(helper, ENERGY_PORT);

			// Um primeiro lote com vazão, pra vista estabilizar.
			port.extract(100L, false);
			batch(helper, core);
			// The baseline is taken after the first flow batch, so the send caused by the band
			// lighting is not counted.
			int sent = core.syncCount();
			ChamberView first = ChamberView.of(core, -1L);

			// Lotes seguintes com a mesma extração.
			for (int i = 0; i < 2; i++) {
				// The same 100 each batch keeps the band value identical, so the view must compare
				// equal.
				port.extract(100L, false);
				batch(helper, core);
			}

			helper.assertTrue(ChamberView.of(core, -1L).equals(first),
					"a vista mudou com a vaz\u00e3o est\u00e1vel");
			// An equal view must not bump syncCount. Any extra update tag fails here.
			helper.assertValueEqual(core.syncCount(), sent,
					"update tag mandado sem a vista mudar");
		});
	}

	/**
	 * A vista com vazão viva sai e volta igual do NBT.
	 */
	@GameTest(template = "empty7")
	public static void faixasEFullVaoEVoltamDoNbt(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC, core -> {
			generating(helper, core);
			bulk(helper, ENERGY_PORT).extract(1000L, false);
			batch(helper, core);

			ChamberView view = ChamberView.of(core, -1L);
			CompoundTag tag = new CompoundTag();
			// The view is saved while it has live flow, so bands and full both go through NBT.
			view.save(tag);
			helper.assertTrue(view.equals(ChamberView.load(tag)),
					"a vista com a vaz\u00e3o n\u00e3o voltou igual do NBT");
		});
	}

	/** Sintoniza o núcleo, põe um cristal e gera um lote — o ponto de partida. */
	private static void generating(GameTestHelper helper, ResonanceCoreBlockEntity core) {
		// The dial is set to the station value so the core generates during the batch.
		core.setStationForTest(98.0);
		core.setDial(98.0);
		// An empty result means the whole crystal was accepted.
		helper.assertTrue(core.insertCrystal(ResonatorTestSupport.crystal(false, 1000000)).isEmpty(),
				"o cristal n\u00e3o entrou");
		batch(helper, core);
		// Must exceed 1000 so the tests' 1000 extractions can be served in full.
		helper.assertTrue(core.energy() > 1000L, "o lote n\u00e3o gerou o bastante: " + core.energy());
	}

	/** Roda um lote de {@link #BATCH} ticks no núcleo. */
	private static void batch(GameTestHelper helper, ResonanceCoreBlockEntity core) {
		ResonatorTestSupport.run(helper.getLevel(), core, BATCH);
	}

	private static BulkEnergy bulk(GameTestHelper helper, BlockPos relative) {
		// The Port is queried on its EAST side at the absolute position. A null capability fails
		// the test here.
		BulkEnergy energy = helper.getLevel().getCapability(
				BulkEnergy.BLOCK, helper.absolutePos(relative), Direction.EAST);
		helper.assertTrue(energy != null, "a Porta de Energia sem BulkEnergy");
		return energy;
	}
}
