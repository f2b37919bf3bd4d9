package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.resonator.CoreInterference;
import io.github.sylelor.wirelessautomate.resonator.CoreMath;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;
import io.github.sylelor.wirelessautomate.resonator.ResonatorManager;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A interferência de verdade: duas Armilares perto uma da outra perdem parte
 * da geração, o comando {@code info} mostra a perda e a distância, e a perda
 * some quando o vizinho é desmontado ou descarregado.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorInterferenceGameTests {

	private ResonatorInterferenceGameTests() {}

	/**
	 * Every test here changes global Config and the Manager's interference switch. They all share
	 * this batch name.
	 */
	static final String BATCH = "wirelessautomate_config_interference";
	private static final String KEY = "command.wirelessautomate.resonator.info.interference";

	/** Origens das duas Armilares, a 6 blocos uma da outra. */
	private static final BlockPos FIRST_ORIGIN = new BlockPos(0, 1, 1);
	private static final BlockPos SECOND_ORIGIN = new BlockPos(6, 1, 1);
	/**
	 * Must equal the x distance between SECOND_ORIGIN and FIRST_ORIGIN (6 − 0).
	 */
	static final int APART = 6;

	/**
	 * Sem vizinho não há perda, e o comando diz "nenhuma".
	 */
	@GameTest(template = "empty11", timeoutTicks = 200, batch = BATCH)
	public static void semVizinhoNaoPerde(GameTestHelper helper) {
		// Espera a formação antes de conferir.
		BlockPos first = ResonatorTestSupport.build(helper, FIRST_ORIGIN,
				ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
		// The core only exists once the structure forms, so the check waits for it.
		helper.startSequence()
				.thenWaitUntil(() -> ResonatorTestSupport.assertFormed(helper, first, true))
				.thenExecute(() -> withInterference(APART, 0.15D, 0.6D, () -> {
					CoreInterference interference = ResonatorTestSupport.core(helper, first).interference();
					helper.assertValueEqual(interference.lossPermille(), 0, "perda sem vizinho");
					// A nearest of -1 means no neighbour was found.
					helper.assertValueEqual(interference.nearest(), -1, "vizinho");
					helper.assertTrue(ResonatorTestSupport.line(info(helper, helper.absolutePos(first)), KEY + ".none") != null,
							"o comando n\u00e3o disse nenhuma");
				}))
				.thenSucceed();
	}

	/**
	 * O vizinho no raio tira 15% da geração, e o comando mostra a perda e a
	 * distância.
	 */
	@GameTest(template = "empty11", timeoutTicks = 200, batch = BATCH)
	public static void vizinhoNoRaioTiraQuinze(GameTestHelper helper) {
		pair(helper, (first, second) -> withInterference(APART, 0.15D, 0.6D, () -> {
			// Penalty 0.15 becomes 150 per mille.
			assertLoss(helper, first, 150, APART); // 15%, com o outro núcleo a 6 blocos
			// Both cores must see each other; the loss is not one-sided.
			assertLoss(helper, second, 150, APART); // a perda é mútua

			// Gera com um cristal pra conferir a perda na geração.
			first.setStationForTest(98.0D);
			first.setDial(98.0D);
			ResonatorTestSupport.assertInserted(helper, first,
					ResonatorTestSupport.crystal(false, 1_000_000));
			long fe = Config.resonatorFePerCrystal(RouterTier.BASIC);
			// 0.85 is 1 − 0.15, the efficiency left after the 150 per mille loss.
			helper.assertValueEqual(first.generationPerTick(),
					CoreMath.perTick(fe, 4, first.efficiency() * 0.85D),
					"gera\u00e7\u00e3o com a perda");

			// O comando mostra a perda em porcentagem e a distância.
			TranslatableContents line = ResonatorTestSupport.line(info(helper, first.getBlockPos()),
					KEY);
			helper.assertTrue(line != null, "o comando n\u00e3o mostrou a interfer\u00eancia");
			// The command shows percent: 150 per mille is "15".
			helper.assertValueEqual(String.valueOf(line.getArgs()[0]), "15", "perda no comando");
			helper.assertValueEqual(line.getArgs()[1], APART, "dist\u00e2ncia no comando");
		}));
	}

	/**
	 * A perda para no teto: com penalidade 0.7 e teto 0.6, a perda é 600.
	 */
	@GameTest(template = "empty11", timeoutTicks = 200, batch = BATCH)
	public static void perdaParaNoTeto(GameTestHelper helper) {
		// 0.7 would give 700 per mille. The 0.6 cap holds it at 600.
		pair(helper, (first, second) -> withInterference(APART, 0.7D, 0.6D, () -> assertLoss(helper, first, 600, APART)));
	}

	/**
	 * Fora do raio não há perda nem vizinho.
	 */
	@GameTest(template = "empty11", timeoutTicks = 200, batch = BATCH)
	public static void foraDoRaioNaoPerde(GameTestHelper helper) {
		// A radius of 5 is below the 6-block gap, so the neighbour is out of range. A radius of 6
		// is enough to count it.
		pair(helper, (first, second) -> withInterference(APART - 1, 0.15D, 0.6D,
				() -> assertLoss(helper, first, 0, -1)));
	}

	/**
	 * Raio zero desliga a interferência.
	 */
	@GameTest(template = "empty11", timeoutTicks = 200, batch = BATCH)
	public static void raioZeroDesliga(GameTestHelper helper) {
		// Radius 0 turns interference off even with both cores 6 blocks apart.
		pair(helper, (first, second) -> withInterference(0, 0.15D, 0.6D, () -> {
			assertLoss(helper, first, 0, -1);
			assertLoss(helper, second, 0, -1);
		}));
	}

	/**
	 * Desmontar o vizinho tira a perda.
	 */
	@GameTest(template = "empty11", timeoutTicks = 200, batch = BATCH)
	public static void desmontarOVizinhoDevolve(GameTestHelper helper) {
		pair(helper, (first, second) -> withInterference(APART, 0.15D, 0.6D, () -> {
			assertLoss(helper, first, 150, APART);

			// The neighbour's loss must clear immediately after disassembly, with no ticks in
			// between.
			ResonatorFormation.disassemble(helper.getLevel(), second);

			assertLoss(helper, first, 0, -1);
		}));
	}

	/**
	 * Descarregar o vizinho tira a perda; ao recarregar (onLoad), os dois
	 * voltam a se ver.
	 */
	@GameTest(template = "empty11", timeoutTicks = 200, batch = BATCH)
	public static void descarregarERecarregarRefaz(GameTestHelper helper) {
		pair(helper, (first, second) -> withInterference(APART, 0.15D, 0.6D, () -> {
			// Calling the unload hook directly stands for the chunk leaving memory. The other core
			// must drop it from range.
			second.onChunkUnloaded();
			assertLoss(helper, first, 0, -1); // o vizinho sumiu do raio

			// onLoad must register the core again so both sides recompute to 150.
			second.onLoad();
			assertLoss(helper, first, 150, APART);
			assertLoss(helper, second, 150, APART);
		}));
	}

	/** Monta duas Armilares, espera as duas formarem e roda o corpo com os núcleos. */
	static void pair(GameTestHelper helper, PairBody body) {
		BlockPos first = ResonatorTestSupport.build(helper, FIRST_ORIGIN,
				ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
		BlockPos second = ResonatorTestSupport.build(helper, SECOND_ORIGIN,
				ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
		// thenWaitUntil retries until both assertions pass or the timeout hits.
		helper.startSequence().thenWaitUntil(() -> {
			ResonatorTestSupport.assertFormed(helper, first, true);
			ResonatorTestSupport.assertFormed(helper, second, true);
		}).thenExecute(() -> body.run(ResonatorTestSupport.core(helper, first),
				ResonatorTestSupport.core(helper, second))).thenSucceed();
	}

	interface PairBody {
		void run(ResonanceCoreBlockEntity first, ResonanceCoreBlockEntity second);
	}

	/** Ajusta a config e liga a interferência do Manager; o finally restaura
	 * tudo. */
	static void withInterference(int radius, double penalty, double max, Runnable body) {
		// The previous values are saved so the finally block can put them back even when an
		// assertion throws inside body.
		int radiusBefore = Config.INTERFERENCE_RADIUS.get();
		double penaltyBefore = Config.INTERFERENCE_PENALTY.get();
		double maxBefore = Config.INTERFERENCE_MAX.get();
		try {
			Config.INTERFERENCE_RADIUS.set(radius);
			Config.INTERFERENCE_PENALTY.set(penalty);
			Config.INTERFERENCE_MAX.set(max);
			ResonatorManager.setInterferenceForTests(true);
			body.run();
		} finally {
			Config.INTERFERENCE_RADIUS.set(radiusBefore);
			Config.INTERFERENCE_PENALTY.set(penaltyBefore);
			Config.INTERFERENCE_MAX.set(maxBefore);
			// The switch is always reset to false, whatever it was before.
			ResonatorManager.setInterferenceForTests(false);
		}
	}

	/** Confere a perda e a distância do vizinho mais próximo. */
	private static void assertLoss(GameTestHelper helper, ResonanceCoreBlockEntity core, int permille, int nearest) {
		helper.assertValueEqual(core.interference().lossPermille(), permille, "perda em mil\u00e9simos");
		helper.assertValueEqual(core.interference().nearest(), nearest, "dist\u00e2ncia do vizinho");
	}

	/** Roda o comando `info` do ressonador na posição absoluta e devolve as
	 * linhas. */
	private static List<Component> info(GameTestHelper helper, BlockPos absolute) {
		// The command takes absolute coordinates, so callers must pass absolute positions.
		return ResonatorTestSupport.commandLines(helper, "wa resonator "
				+ absolute.getX() + " " + absolute.getY() + " " + absolute.getZ() + " info");
	}
}
