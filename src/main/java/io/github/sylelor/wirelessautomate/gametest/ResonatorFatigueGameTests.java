/*
 * Game tests that build a formed resonance core of a given tier and check how catalyst and crystal
 * integrity are spent during recharge, which catalyst each tier takes, and that a cracked crystal
 * can neither recharge nor enter a chamber. Each test hands its checks to
 * ResonatorTestSupport.formed, which supplies the core. The helpers below run one recharge-length
 * batch, make dust stacks, look up the crystal port's item handler, open a menu and plant a
 * cracked crystal. Most entry paths are checked side by side: addCatalyst, the core inventory, the
 * menu slot, the port handler and a player click. The tests share no state beyond the static
 * constants.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.CoreCatalyst;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorBatch;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * O catalisador e a fadiga dos cristais.
 *
 * Aqui fica o que precisa do núcleo dentro do jogo: o que a recarga gasta de catalisador e de
 * integridade, a regra de cada tier (o Elite aceita só o Pó), o rachado que não recarrega nem
 * entra numa câmara, e a Porta que deixa tirar o rachado.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorFatigueGameTests {

	/**
	 * Test-relative position where port() looks up the item handler, two blocks along +z from
	 * ORIGIN.
	 */
	private static final BlockPos CRYSTAL_PORT = ResonatorTestSupport.ORIGIN.offset(0, 0, 2);
	/**
	 * Fixed window id given to every menu these tests build.
	 */
	private static final int CONTAINER_ID = 1;

	/**
	 * Only static tests and helpers live here, so the class is never instantiated.
	 */
	private ResonatorFatigueGameTests() {
	}

	/** {@link ResonatorBatch} cortado pelos ticks da recarga. */
	private static void recharge(GameTestHelper helper, ResonanceCoreBlockEntity core) {
		// The configured tick count is capped at Integer.MAX_VALUE before narrowing, so a value
		// past int range cannot wrap into a negative batch length. The tests expect one batch of
		// this length to finish exactly one recharge.
		ResonatorBatch.run(helper.getLevel(), core, (int) Math.min(Config.rechargeTicks(), Integer.MAX_VALUE));
	}

	/**
	 * Stack of the mod's dust catalyst with the given count, used wherever the tests feed or
	 * compare dust.
	 */
	private static ItemStack dust(int count) {
		return new ItemStack((ItemLike) ModItems.RESONANCE_DUST.get(), count);
	}

	/** A capability da Porta de Cristais, vista do oeste. */
	private static IItemHandler port(GameTestHelper helper) {
		// getCapability takes world coordinates, so the test-relative CRYSTAL_PORT is made
		// absolute first.
		IItemHandler items = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
				helper.absolutePos(CRYSTAL_PORT), Direction.WEST);
		// Failing here ends the test with a readable message, instead of a NullPointerException on
		// the first handler call.
		helper.assertTrue(items != null, "a Porta de Cristais sem capability");
		return items;
	}

	private static ResonatorMenu menu(GameTestHelper helper, ResonanceCoreBlockEntity core) {
		// The menu wraps a test player's inventory and the core, so slot mayPlace and pollState
		// can be queried without any client.
		return new ResonatorMenu(CONTAINER_ID, TestPlayers.inLevel(helper).getInventory(), core);
	}

	/** Põe um cristal na câmara e zera a integridade dele. */
	private static void crackedAt(GameTestHelper helper, ResonanceCoreBlockEntity core, int chamber) {
		// Insertion refuses cracked crystals (rachadoNaoEntraNaCamara proves this), so a crystal
		// that can still enter goes in first and is cracked afterwards.
		helper.assertTrue(core.insertCrystalAt(chamber, ResonatorTestSupport.crystal(true, 0)), "o Opaco não entrou");
		// The stack held in the chamber is changed in place; the next assertion checks that the
		// change took hold there.
		SignalCrystalItem.setIntegrity(core.crystals().get(chamber), 0);
		helper.assertTrue(SignalCrystalItem.isCracked(core.crystals().get(chamber)), "não rachou");
	}

	/**
	 * Uma recarga enche o cristal, gasta um de integridade e um catalisador.
	 */
	@GameTest(template = "empty7")
	public static void recargaGastaIntegridade(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
			ResonatorTestSupport.assertInserted(helper, core,
					ResonatorTestSupport.crystal(true, 0));
			// addCatalyst returns how many items it accepted; here one redstone is expected.
			helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE)), 1, "redstone que entrou");

			recharge(helper, core);

			ItemStack stack = core.crystals().get(0);
			helper.assertTrue(SignalCrystalItem.isFull(stack), "a recarga não encheu o cristal");
			// Integrity starts at Config.crystalIntegrity() and one recharge takes one away; if
			// the config gave 10, then 9 is expected.
			helper.assertValueEqual(SignalCrystalItem.integrity(stack),
					Config.crystalIntegrity() - 1, "integridade depois de uma recarga");
			// The single redstone was the catalyst for that recharge, so nothing is left.
			helper.assertValueEqual(core.redstone(), 0, "a recarga não gastou o catalisador");
		});
	}

	/**
	 * A última recarga racha o cristal e gasta o catalisador.
	 *
	 * <p>O rachado fica sem carga, a câmara é mandada com ele, e a recarga seguinte não o toca nem
	 * gasta catalisador.
	 */
	@GameTest(template = "empty7")
	public static void ultimaRecargaRacha(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
			ItemStack last = ResonatorTestSupport.crystal(true, 0);
			// Integrity 1 makes the next recharge the last one, because it takes integrity from 1
			// to 0, which counts as cracked.
			SignalCrystalItem.setIntegrity(last, 1);
			ResonatorTestSupport.assertInserted(helper, core, last);
			helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE, 2)), 2, "redstone que entrou");
			// Snapshot of the sync count, so the test can later prove the chamber update was sent
			// when the crystal cracked.
			int syncs = core.syncCount();

			recharge(helper, core);
			ItemStack stack = core.crystals().get(0);
			helper.assertTrue(SignalCrystalItem.isCracked(stack), "a última recarga não rachou o cristal");
			helper.assertValueEqual(SignalCrystalItem.charge(stack), 0, "o rachado encheu");
			helper.assertValueEqual(SignalCrystalItem.integrity(stack), 0, "integridade do rachado");
			// Two redstone went in and the cracking recharge still spent one, so 2 − 1 = 1
			// remains.
			helper.assertValueEqual(core.redstone(), 1, "a recarga que racha gasta o catalisador");
			helper.assertTrue(core.syncCount() > syncs,
					"a câmara não foi mandada com o cristal rachado");
			// The chamber view's entry for chamber 0 must carry the code 6 checked here.
			helper.assertValueEqual((int) ChamberView.of(core, -1L).chambers()[0], 6,
					"código da câmara do rachado");

			// A second batch with only the cracked crystal present must spend no catalyst and
			// leave recharge progress at 0.
			recharge(helper, core);
			helper.assertValueEqual(core.redstone(), 1, "o rachado gastou catalisador");
			helper.assertValueEqual(core.rechargeProgress(), 0, "o rachado entrou na recarga");
			helper.assertTrue(SignalCrystalItem.isCracked(core.crystals().get(0)), "o rachado mudou");
		});
	}

	/**
	 * O rachado não recarrega.
	 *
	 * <p>Com catalisador para gastar e só o rachado, a recarga não anda. Com um Opaco ao lado, a
	 * recarga vai para o Opaco e gasta um catalisador só.
	 */
	@GameTest(template = "empty7")
	public static void rachadoNaoRecarrega(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
			// Chamber 0 holds a cracked crystal and three redstone are available, so the only
			// reason for recharge to stall is the crack itself.
			crackedAt(helper, core, 0);
			helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE, 3)), 3, "redstone que entrou");

			ResonatorMenu menu = menu(helper, core);
			// After 20 ticks progress must still be 0, and the menu's polled state, which is what
			// the screen reads, must agree.
			ResonatorTestSupport.run(helper.getLevel(), core, 20);
			helper.assertValueEqual(core.rechargeProgress(), 0, "só com o rachado, a recarga andou");
			helper.assertValueEqual(menu.pollState(0L).recharge(), 0, "a tela mostra recarga só com o rachado");

			helper.assertTrue(core.insertCrystalAt(1, ResonatorTestSupport.crystal(false, 0)), "o Opaco não entrou");
			ResonatorTestSupport.run(helper.getLevel(), core, 20);
			// With a rechargeable crystal in chamber 1, the same 20 ticks now give progress 20, so
			// progress advances one per tick.
			helper.assertValueEqual(core.rechargeProgress(), 20, "a recarga não foi para o Opaco");

			// A full batch fills chamber 1 and leaves chamber 0 cracked; only one catalyst is
			// spent, so 3 − 1 = 2.
			recharge(helper, core);
			helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(1)), "o Opaco não encheu");
			helper.assertTrue(SignalCrystalItem.isCracked(core.crystals().get(0)), "o rachado mudou");
			helper.assertValueEqual(core.redstone(), 2, "uma recarga, um catalisador");
		});
	}

	/**
	 * O Elite aceita só o Pó — e nunca a redstone.
	 *
	 * <p>A recusa sai pela regra, pelo inventário, pelo menu, pela Porta e pelo clique. O Pó entra
	 * pela Porta e pelo clique.
	 */
	@GameTest(template = "empty7")
	public static void eliteSoAceitaPo(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
			ItemStack redstone = new ItemStack(Items.REDSTONE, 5);
			// The catalyst slot comes right after the crystal slots: with N chambers, slots 0..N-1
			// hold crystals and slot N holds the catalyst.
			int slot = core.chambers();

			helper.assertTrue(!CoreCatalyst.accepts(RouterTier.ELITE, redstone),
					"a regra aceita redstone no Elite");
			// Each refusal path is tried with the same stack of 5 redstone, so its count staying
			// at 5 shows that no path consumed it.
			helper.assertValueEqual(core.addCatalyst(redstone), 0, "redstone entrou no Elite");
			helper.assertTrue(!core.inventory().canPlaceItem(slot, redstone),
					"o inventário aceita redstone");

			ResonatorMenu menu = menu(helper, core);
			helper.assertTrue(!menu.getSlot(menu.redstoneSlot()).mayPlace(redstone),
					"o slot do menu aceita redstone");

			IItemHandler items = port(helper);
			helper.assertTrue(!items.isItemValid(slot, redstone), "a Porta aceita redstone");
			// insertItem returns the remainder; getting all 5 back means nothing was inserted.
			helper.assertValueEqual(items.insertItem(slot, redstone, false).getCount(), 5, "a Porta pôs redstone");

			ServerPlayer player = ResonatorTestSupport.survivor(helper);
			// A surviving player's click on the core with redstone in hand must leave both the
			// hand and the core unchanged.
			player.setItemInHand(InteractionHand.MAIN_HAND, redstone);
			core.getBlockState().useItemOn(redstone, helper.getLevel(), player,
					InteractionHand.MAIN_HAND, ResonatorTestSupport.hit(core.getBlockPos()));
			helper.assertValueEqual(redstone.getCount(), 5, "o clique gastou a redstone");
			helper.assertValueEqual(core.redstone(), 0, "o clique pôs redstone");

			helper.assertTrue(menu.getSlot(menu.redstoneSlot()).mayPlace(dust(1)), "o slot do menu recusa o Pó");
			// The port accepts all 3 dust, so the remainder is 0.
			helper.assertValueEqual(items.insertItem(slot, dust(3), false).getCount(), 0,
					"a Porta recusou o Pó");

			ItemStack hand = dust(2);
			player.setItemInHand(InteractionHand.MAIN_HAND, hand);
			// Clicking with 2 dust adds them to the 3 already inserted through the port: 3 + 2 =
			// 5.
			core.getBlockState().useItemOn(hand, helper.getLevel(), player,
					InteractionHand.MAIN_HAND, ResonatorTestSupport.hit(core.getBlockPos()));
			helper.assertValueEqual(core.redstone(), 5, "Pó no Núcleo");
			helper.assertTrue(core.catalyst().item() == ModItems.RESONANCE_DUST.get(), "o catalisador não é o Pó");

			// The port handler and the core inventory expose the same catalyst slot, so both must
			// show the dust and the count of 5.
			helper.assertTrue(items.getStackInSlot(slot).is((Item) ModItems.RESONANCE_DUST.get()),
					"a Porta mostra outro item");
			helper.assertValueEqual(core.inventory().getItem(slot).getCount(), 5,
					"o inventário mostra outra contagem");
		});
	}

	/**
	 * O Básico aceita os dois, e nunca os mistura.
	 */
	@GameTest(template = "empty7")
	public static void basicoAceitaOsDoisSemMisturar(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
			int slot = core.chambers();
			helper.assertTrue(CoreCatalyst.accepts(RouterTier.BASIC, new ItemStack(Items.REDSTONE)),
					"Básico sem redstone");
			// Besides BASIC taking redstone, ADVANCED is checked to take dust.
			helper.assertTrue(CoreCatalyst.accepts(RouterTier.ADVANCED, dust(1)), "Avançado sem o Pó");

			helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE, 2)), 2, "redstone que entrou");
			// Once redstone is held, dust is refused: the core holds one catalyst kind at a time.
			helper.assertValueEqual(core.addCatalyst(dust(1)), 0, "o Pó misturou com a redstone");

			ResonatorMenu menu = menu(helper, core);
			helper.assertTrue(!menu.getSlot(menu.redstoneSlot()).mayPlace(dust(1)),
					"o menu mistura o Pó");
			// The menu keeps accepting more of the catalyst it already holds.
			helper.assertTrue(menu.getSlot(menu.redstoneSlot()).mayPlace(new ItemStack(Items.REDSTONE)),
					"o menu recusa mais redstone");

			IItemHandler items = port(helper);
			// A remainder of 1 means the port refused the dust as well.
			helper.assertValueEqual(items.insertItem(slot, dust(1), false).getCount(), 1, "a Porta misturou o Pó");

			// Removing the whole catalyst stack returns both redstone and empties the slot, which
			// is what lets the catalyst kind change.
			ItemStack taken = core.inventory().removeItemNoUpdate(slot);
			helper.assertTrue(taken.is(Items.REDSTONE) && taken.getCount() == 2, "saiu " + taken);

			// Catalisador novo, regra nova.
			helper.assertValueEqual(items.insertItem(slot, dust(4), false).getCount(), 0,
					"o Pó não entrou no vazio");
			// Inserting dust into the empty slot switched the core's recorded catalyst to dust.
			helper.assertTrue(core.catalyst().item() == ModItems.RESONANCE_DUST.get(), "o catalisador não é o Pó");
			helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE)), 0,
					"a redstone misturou com o Pó");

			ItemStack renamed = dust(1);
			// Dust with a custom name is still refused, so a stack must match on its components as
			// well as on its item.
			renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Pó"));
			helper.assertValueEqual(core.addCatalyst(renamed), 0, "o Pó renomeado entrou");
		});
	}

	/**
	 * Uma redstone antiga, num Núcleo Elite, gasta até acabar.
	 *
	 * <p>Enquanto ela durar, o Elite não aceita o Pó; depois que acaba, o Pó entra e é gravado
	 * como o catalisador.
	 */
	@GameTest(template = "empty7")
	public static void redstoneAntigaNoEliteGastaAteAcabar(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, RouterTier.ELITE, core -> {
			ResonatorTestSupport.assertInserted(helper, core,
					ResonatorTestSupport.crystal(true, 0));

			// Um mundo velho: a redstone gravada sem a chave do catalisador.
			RegistryAccess registries = helper.getLevel().registryAccess();
			// Building an old save: the current state is written, the count set to 1 and the
			// "catalyst" key dropped, then reloaded. Without the key, the core must take redstone
			// as the catalyst.
			CompoundTag tag = core.saveWithoutMetadata(registries);
			tag.putInt("redstone", 1);
			tag.remove("catalyst");
			core.loadWithComponents(tag, registries);
			helper.assertValueEqual(core.redstone(), 1, "a redstone gravada");
			helper.assertTrue(core.catalyst().item() == Items.REDSTONE,
					"sem a chave, o catalisador não é redstone");

			// Even on ELITE, dust is refused while the old redstone lasts.
			helper.assertValueEqual(core.addCatalyst(dust(1)), 0, "o Pó misturou com a redstone antiga");
			// One recharge uses up the single old redstone, leaving the count at 0 and the
			// catalyst slot free for dust.
			recharge(helper, core);
			helper.assertTrue(SignalCrystalItem.isFull(core.crystals().get(0)),
					"a redstone antiga não recarregou");
			helper.assertValueEqual(core.redstone(), 0, "a redstone antiga não acabou");

			helper.assertValueEqual(core.addCatalyst(dust(2)), 2, "o Pó não entrou depois da redstone");

			// Grava de novo e o catalisador fica de vez.
			CompoundTag saved = core.saveWithoutMetadata(registries);
			// The "catalyst" key stores the item's registry id, while "redstone" keeps the count
			// whatever the catalyst is.
			helper.assertValueEqual(saved.getString("catalyst"), "wirelessautomate:resonance_dust",
					"o NBT do Pó");
			helper.assertValueEqual(saved.getInt("redstone"), 2, "a contagem no NBT");
			// Clearing the live count first means the 2 read back at the next check can only come
			// from the tag.
			core.setRedstoneForTest(0);
			core.loadWithComponents(saved, registries);
			helper.assertValueEqual(core.redstone(), 2, "a contagem lida");
			helper.assertTrue(core.catalyst().item() == ModItems.RESONANCE_DUST.get(), "o Pó lido");
		});
	}

	/**
	 * A Porta de Cristais deixa tirar o rachado, mesmo com catalisador, mas não o Opaco.
	 *
	 * <p>A simulação dá o rachado sem tirá-lo; a extração real esvazia a câmara.
	 */
	@GameTest(template = "empty7")
	public static void portaExtraiRachado(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, RouterTier.ADVANCED, core -> {
			crackedAt(helper, core, 0);
			helper.assertTrue(core.insertCrystalAt(1, ResonatorTestSupport.crystal(false, 0)),
					"o Opaco não entrou");
			helper.assertValueEqual(core.addCatalyst(new ItemStack(Items.REDSTONE)), 1, "redstone que entrou");

			IItemHandler items = port(helper);
			// While catalyst is present, the port refuses to extract the intact crystal in chamber
			// 1.
			helper.assertTrue(items.extractItem(1, 1, false).isEmpty(), "com catalisador o Opaco saiu");

			// A simulated extraction returns the cracked crystal but must leave it in chamber 0.
			ItemStack simulated = items.extractItem(0, 1, true);
			helper.assertTrue(SignalCrystalItem.isCracked(simulated), "a simulação não dá o rachado");
			helper.assertTrue(!core.crystals().get(0).isEmpty(), "a simulação tirou");

			ItemStack taken = items.extractItem(0, 1, false);
			helper.assertTrue(SignalCrystalItem.isCracked(taken), "o rachado não saiu");
			helper.assertTrue(core.crystals().get(0).isEmpty(), "a câmara do rachado não esvaziou");
			// Chamber 2 holds nothing, so extraction there yields an empty stack.
			helper.assertTrue(items.extractItem(2, 1, false).isEmpty(), "câmara vazia deu item");
		});
	}

	/**
	 * Nenhum caminho de entrada coloca um cristal rachado na câmara.
	 */
	@GameTest(template = "empty7")
	public static void rachadoNaoEntraNaCamara(GameTestHelper helper) {
		ResonatorTestSupport.formed(helper, RouterTier.BASIC, core -> {
			ItemStack cracked = ResonatorTestSupport.crystal(true, 0);
			SignalCrystalItem.setIntegrity(cracked, 0);

			// insertCrystal returns the part not taken; a count of 1 means the cracked crystal was
			// refused.
			helper.assertValueEqual(core.insertCrystal(cracked).getCount(), 1, "o rachado entrou pelo clique");
			helper.assertTrue(!core.insertCrystalAt(0, cracked), "o rachado entrou pela câmara");
			helper.assertTrue(!core.inventory().canPlaceItem(0, cracked), "o inventário aceita o rachado");

			ResonatorMenu menu = menu(helper, core);
			helper.assertTrue(!menu.getSlot(0).mayPlace(cracked), "o slot do menu aceita o rachado");

			IItemHandler items = port(helper);
			helper.assertTrue(!items.isItemValid(0, cracked), "a Porta aceita o rachado");
			helper.assertValueEqual(items.insertItem(0, cracked, false).getCount(), 1, "a Porta pôs o rachado");

			ServerPlayer player = ResonatorTestSupport.survivor(helper);
			// A copy goes in the hand, so any change the click makes shows on that stack alone.
			ItemStack hand = cracked.copy();
			player.setItemInHand(InteractionHand.MAIN_HAND, hand);
			core.getBlockState().useItemOn(hand, helper.getLevel(), player,
					InteractionHand.MAIN_HAND, ResonatorTestSupport.hit(core.getBlockPos()));
			helper.assertValueEqual(hand.getCount(), 1, "o clique gastou o rachado");
			// Every chamber is checked, since the click may pick any free chamber rather than
			// chamber 0.
			for (int i = 0; i < core.chambers(); i++) {
				helper.assertTrue(core.crystals().get(i).isEmpty(), "uma câmara ficou com o rachado");
			}

			// A crystal that is not cracked must still fit slot 0, so the refusals above come from
			// the crack and not from a closed slot.
			helper.assertTrue(menu.getSlot(0).mayPlace(ResonatorTestSupport.crystal(true, 1_000_000)),
					"o slot recusa o íntegro");
		});
	}
}
