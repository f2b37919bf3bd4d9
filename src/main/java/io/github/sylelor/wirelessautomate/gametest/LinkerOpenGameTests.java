package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerMode;
import io.github.sylelor.wirelessautomate.linker.LinkerOpen;
import io.github.sylelor.wirelessautomate.menu.RemoteRouterMenu;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Abrir por clique: candidatos, escolha e quais roteadores a lista NÃO traz.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class LinkerOpenGameTests {

	private static ItemStack openLinker() {
		var linker = new ItemStack(ModItems.LINKER.get());
		// A new Linker stack is not in Open mode unless set. pickIsRevalidated relies on this.
		LinkerItem.setMode(linker, LinkerMode.OPEN);
		return linker;
	}

	/** O jogador na janela do test server, de Linker (Abrir) na mão. */
	private static ServerPlayer openPlayer(GameTestHelper helper) {
		var player = TestPlayers.menuOpener(helper);
		player.moveTo(helper.absoluteVec(new Vec3(1.5D, 3.0D, 1.5D)));
		player.setItemInHand(InteractionHand.MAIN_HAND, openLinker());
		return player;
	}

	/**
	 * Um roteador preso à fornalha A, colocado logo acima dela e voltado para cima.
	 */
	private static RouterBlockEntity attachedToFurnaceA(GameTestHelper helper) {
		// Per the javadoc, placing the router directly above furnace A and facing up is what
		// attaches it to that furnace.
		BlockPos above = RangeTestSupport.FURNACE_A.above();
		helper.setBlock(above, ModBlocks.ROUTER.get().defaultBlockState()
				.setValue(RouterBlock.FACING, Direction.UP));
		// Assumes setBlock created the router's block entity at that position.
		return (RouterBlockEntity) helper.getBlockEntity(above);
	}

	/**
	 * A single remote router linked to the furnace is the only candidate, and clicking opens its
	 * screen targeting the machine.
	 */
	@GameTest(template = "empty")
	public static void singleRemoteRouterOpensOnTheMachine(GameTestHelper helper) {
		var router = RangeTestSupport.routerWithMachines(helper);
		var player = openPlayer(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					var furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);

					var candidates = LinkerOpen.candidates(player, furnace, InteractionHand.MAIN_HAND);
					// Identity check: the candidate must be the same block entity instance, not
					// just an equal one.
					helper.assertTrue(candidates.size() == 1 && candidates.getFirst() == router,
							"candidatos: " + candidates);

					LinkerOpen.click(player, player.getMainHandItem(), furnace);
					helper.assertTrue(player.containerMenu instanceof RemoteRouterMenu,
							"não abriu a tela do roteador");
					var menu = (RemoteRouterMenu) player.containerMenu;
					helper.assertValueEqual(menu.targetRef().target().kind(), EditTarget.Kind.MACHINE,
							"alvo da tela");
				})
				.thenSucceed();
	}

	/**
	 * A router attached to the clicked block opens its screen with an ATTACHED target.
	 */
	@GameTest(template = "empty")
	public static void attachedRouterOpensOnTheAttachedMachine(GameTestHelper helper) {
		// O roteador de routerWithMachines está preso na CAIXA.
		var router = RangeTestSupport.routerWithMachines(helper);
		var player = openPlayer(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					// Um único candidato: o clique abre a tela direto, sem lista.
					LinkerOpen.click(player, player.getMainHandItem(), helper.absolutePos(RangeTestSupport.CHEST));
					helper.assertTrue(player.containerMenu instanceof RemoteRouterMenu,
							"não abriu a tela do roteador");
					helper.assertValueEqual(((RemoteRouterMenu) player.containerMenu).targetRef().target().kind(),
							EditTarget.Kind.ATTACHED, "alvo da tela");
				})
				.thenSucceed();
	}

	/**
	 * Dois roteadores chegando na MESMA máquina: os dois são candidatos e a
	 * lista traz o preso primeiro.
	 */
	@GameTest(template = "empty")
	public static void attachedAndRemoteAreBothCandidates(GameTestHelper helper) {
		var range = RangeTestSupport.routerWithMachines(helper);
		var attached = attachedToFurnaceA(helper); // preso à FURNACE_A
		var player = openPlayer(helper);
		helper.startSequence()
				.thenWaitUntil(() -> {
					// Both routers must be loaded before linking or listing candidates.
					RangeTestSupport.waitLoaded(helper, range);
					RangeTestSupport.waitLoaded(helper, attached);
				})
				.thenExecute(() -> {
					range.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
					RangeTestSupport.link(helper, range, RangeTestSupport.FURNACE_A);

					var candidates = LinkerOpen.candidates(player, helper.absolutePos(RangeTestSupport.FURNACE_A),
							InteractionHand.MAIN_HAND);
					helper.assertTrue(candidates.size() == 2,
							"candidatos: " + candidates.size());
					// Os dois na lista, preso à frente.
					helper.assertTrue(candidates.get(0) == attached && candidates.get(1) == range,
							"ordem: o preso primeiro");

					// Escolher o roteador de alcance abre a tela na máquina.
					helper.assertTrue(LinkerOpen.pick(player,
									helper.absolutePos(RangeTestSupport.FURNACE_A), range.getBlockPos()),
							"a escolha do roteador de alcance recusou");
					// A successful pick is expected to leave a RemoteRouterMenu open, so the cast
					// is part of the check.
					helper.assertValueEqual(((RemoteRouterMenu) player.containerMenu).targetRef()
							.target().kind(), EditTarget.Kind.MACHINE, "alvo da tela");
				})
				.thenSucceed();
	}

	/**
	 * A escolha da LISTA é revalidada: sem o Linker na mão, no modo errado,
	 * para um roteador que não alcança a FURNACE ou sem a posição ser de um —
	 * nada abre.
	 */
	@GameTest(template = "empty")
	public static void pickIsRevalidated(GameTestHelper helper) {
		var router = RangeTestSupport.routerWithMachines(helper);
		var player = openPlayer(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
					var furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);

					// Ainda NÃO alcança a FURNACE: nem o clique abre, nem a escolha vale.
					LinkerOpen.click(player, player.getMainHandItem(), furnace);
					helper.assertFalse(player.containerMenu instanceof RemoteRouterMenu,
							"abriu uma máquina que nenhum roteador alcança");
					helper.assertFalse(LinkerOpen.pick(player, furnace, router.getBlockPos()),
							"a escolha de um roteador que não chega na máquina foi aceita");

					// Linking is deferred until here so the unreachable-machine case is checked
					// first. The later refusals then cannot come from the router's reach.
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A); // agora chega

					// Uma posição sem roteador é recusada.
					helper.assertFalse(LinkerOpen.pick(player, furnace, furnace.above(5)),
							"a escolha de uma posição sem roteador foi aceita");

					// Fora do modo Abrir ou sem o Vinculador na mão, a escolha é recusada.
					player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LINKER.get()));
					helper.assertFalse(LinkerOpen.pick(player, furnace, router.getBlockPos()),
							"a escolha valeu com o Vinculador em modo Vincular");
					player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
					helper.assertFalse(LinkerOpen.pick(player, furnace, router.getBlockPos()),
							"a escolha valeu sem o Vinculador na mão");

					// With the Open-mode Linker back in hand the same pick succeeds. This shows
					// the two refusals above came only from the held item.
					player.setItemInHand(InteractionHand.MAIN_HAND, openLinker());
					helper.assertTrue(LinkerOpen.pick(player, furnace, router.getBlockPos()),
							"a escolha válida recusou");
				})
				.thenSucceed();
	}

	/**
	 * A protection that cancels the player's right-click on the router removes it from the
	 * candidates and makes pick refuse it.
	 */
	@GameTest(template = "empty")
	public static void claimedRouterIsNotACandidate(GameTestHelper helper) {
		var router = RangeTestSupport.routerWithMachines(helper);
		var player = openPlayer(helper);
		var routerPos = helper.absolutePos(RangeTestSupport.ROUTER);
		// Uma proteção (RightClickBlock cancelado) que não deixa este jogador usar
		// o roteador: ele não entra na lista e a escolha é recusada.
		Consumer<PlayerInteractEvent.RightClickBlock> claim = event -> {
			// Cancel only this player's right-click on this router's absolute position. Other
			// tests' interactions on the shared bus stay untouched.
			if (event.getEntity() == player && event.getPos().equals(routerPos)) {
				event.setCanceled(true);
			}
		};
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					try {
						router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
						RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
						var furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);

						helper.assertTrue(LinkerOpen.candidates(player, furnace, InteractionHand.MAIN_HAND).size() == 1,
								"sem a proteção devia ser candidato");

						// The listener is added only after the check that passes without the
						// claim, so the same setup shows the claim alone removes the candidate.
						NeoForge.EVENT_BUS.addListener(claim);
						helper.assertTrue(LinkerOpen.candidates(player, furnace, InteractionHand.MAIN_HAND).isEmpty(),
								"o roteador protegido é candidato");
						// A escolha recusa o que a lista não traz.
						helper.assertFalse(LinkerOpen.pick(player, furnace, routerPos),
								"a escolha do roteador protegido foi aceita");
					} finally {
						// Unregister in finally so a failed assertion cannot leave this listener
						// on the global event bus. It must be the same Consumer instance that was
						// passed to addListener.
						NeoForge.EVENT_BUS.unregister(claim);
					}
				})
				.thenSucceed();
	}

	/**
	 * A separate batch keeps this test, which changes a global config value, from running
	 * alongside tests that read the same tier range.
	 */
	@GameTest(template = "empty", batch = "wirelessautomate_config_linker_open")
	public static void routerOutOfReachIsNotACandidate(GameTestHelper helper) {
		var router = RangeTestSupport.routerWithMachines(helper);
		var player = openPlayer(helper);
		// Capture the value before the sequence starts, so the finally block restores what was
		// there before any change.
		int before = Config.TIERS.get(RouterTier.ADVANCED).range().get();
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					try {
						router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
						RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
						var furnace = helper.absolutePos(RangeTestSupport.FURNACE_A);

						// Com alcance configurado, o roteador só é candidato enquanto o
						// jogador estiver dentro da distância.
						Config.TIERS.get(RouterTier.ADVANCED).range().set(5);
						helper.assertTrue(LinkerOpen.candidates(player, furnace, InteractionHand.MAIN_HAND).size() == 1,
								"perto do roteador devia ser candidato");

						player.moveTo(Vec3.atCenterOf(furnace.offset(0, 40, 0)));
						helper.assertTrue(LinkerOpen.candidates(player, furnace, InteractionHand.MAIN_HAND).isEmpty(),
								"o roteador fora do alcance é candidato");
					} finally {
						// Config values are global. Restore the range captured before the test
						// even when an assertion fails, so later tests see the original value.
						Config.TIERS.get(RouterTier.ADVANCED).range().set(before);
					}
				})
				.thenSucceed();
	}
}
