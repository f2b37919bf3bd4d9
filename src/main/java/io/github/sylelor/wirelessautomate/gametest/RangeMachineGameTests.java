/*
 * Game tests that check how a router block entity handles remote machines: redstone type bits,
 * saving and loading, NBT without the machine keys, group profiles against per-machine exceptions,
 * reverting exceptions, and card drops on unlink or break. Each test builds its own router with
 * nearby machines through RangeTestSupport. It waits until waitLoaded reports true, then runs
 * every edit and assertion inside a single thenExecute step before succeeding. Positions from
 * RangeTestSupport are relative to the test structure and go through absolutePos before
 * RemoteMachines lookups. Machine indexes and group ids returned by those lookups are then used to
 * build EditTarget values for configureFace, face, setCard and card.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Os tipos com redstone nas faces remotas e as mudanças presas às máquinas. */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeMachineGameTests {

	/** Os tipos com redstone contam também as faces das máquinas remotas. */
	@GameTest(template = "empty")
	public static void redstoneTypesCountRemoteFaces(GameTestHelper helper) {
		// Each test gets a fresh router, so no remote machine, group or exception carries over
		// from another test.
		RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					// The range upgrade is installed before FURNACE_A is linked. This is the only
					// test here that calls setRangeUpgrade.
					router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					// redstoneTypes returns a bitmask, and typeBit gives the one bit for a
					// resource type, so each check masks a single type with &.
					int item = NetworkManager.typeBit(ResourceType.ITEM);
					int fluid = NetworkManager.typeBit(ResourceType.FLUID);
					// Baseline check: with nothing configured yet, the ITEM bit must be clear, so
					// a set bit later can only come from the edits below.
					helper.assertTrue((router.redstoneTypes() & item) == 0, "itens sem redstone já contavam");

					// The group profile gets RedstoneMode.HIGH on the ITEM UP face. The next
					// assertions show that a profile face counts for its own type only, because
					// the FLUID bit stays clear.
					int group = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
					router.configureFace(EditTarget.group(group), ResourceType.ITEM,
							Direction.UP, PortMode.EXTRACT, 0, RedstoneMode.HIGH);
					helper.assertTrue((router.redstoneTypes() & item) != 0,
							"o perfil com redstone não contou");
					helper.assertTrue((router.redstoneTypes() & fluid) == 0, "outro tipo contou");

					// Editing through EditTarget.machine does not touch the group profile. Instead
					// it creates an exception on FURNACE_A, which is the only place the FLUID
					// redstone face lives. The FLUID bit therefore proves that exceptions are
					// counted too.
					int machine = router.remoteMachines().index(helper.absolutePos(RangeTestSupport.FURNACE_A));
					router.configureFace(EditTarget.machine(machine), ResourceType.FLUID,
							Direction.UP, PortMode.INSERT, 0, RedstoneMode.LOW);
					helper.assertTrue(router.remoteMachines().machine(machine).hasException(),
							"não criou a exceção");
					helper.assertTrue((router.redstoneTypes() & fluid) != 0, "a exceção com redstone não contou");
				})
				.thenSucceed();
	}

	/** Máquinas, grupos, perfis, exceções e cartões sobrevivem ao salvar e carregar. */
	@GameTest(template = "empty")
	public static void remoteMachinesSavedAndReloaded(GameTestHelper helper) {
		// Links two furnaces and a barrel. A second linkMachine call on FURNACE_A must return
		// false instead of adding a duplicate entry.
		RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
					RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
					// A mesma posição não vincula duas vezes.
					helper.assertFalse(router.linkMachine(helper.absolutePos(RangeTestSupport.FURNACE_A)),
							"vinculou a mesma posição duas vezes");

					BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
					BlockPos b = helper.absolutePos(RangeTestSupport.FURNACE_B);
					BlockPos barrel = helper.absolutePos(RangeTestSupport.BARREL);
					// groupOf returns the group id of a linked position. The two furnaces must
					// share one group and the barrel must have another.
					int furnaces = RangeTestSupport.groupOf(router, a);
					int barrels = RangeTestSupport.groupOf(router, barrel);
					helper.assertTrue(furnaces == RangeTestSupport.groupOf(router, b),
							"as fornalhas ficaram em grupos diferentes");
					helper.assertTrue(furnaces != barrels, "fornalha e barril no mesmo grupo");

					// Perfil do grupo das fornalhas.
					router.configureFace(EditTarget.group(furnaces), ResourceType.ITEM,
							Direction.SOUTH, PortMode.EXTRACT, 3, RedstoneMode.IGNORE);
					// Uma mudança presa a uma máquina.
					int indexB = router.remoteMachines().index(b);
					// One change on FURNACE_B through its machine index turns B into a machine
					// with an exception. FURNACE_A keeps following the group profile, which is
					// checked after reload.
					router.configureFace(EditTarget.machine(indexB), ResourceType.ITEM,
							Direction.UP, PortMode.INSERT, 0, RedstoneMode.IGNORE);
					// Cartões: um no grupo das fornalhas, outro posto pela máquina do barril.
					router.setCard(EditTarget.group(furnaces), ResourceType.ITEM,
							Direction.SOUTH, 0, RangeTestSupport.itemCard());
					// A card set through the barrel's machine target is expected to land in the
					// barrel's group, as the reload assertions confirm; cards do not stay on the
					// machine.
					int indexBarrel = router.remoteMachines().index(barrel);
					router.setCard(EditTarget.machine(indexBarrel), ResourceType.ITEM,
							Direction.UP, 1, RangeTestSupport.itemCard());

					// The saved tag must carry the "machines" and "groups" keys. The copy below is
					// loaded only from this tag.
					CompoundTag tag = router.saveWithFullMetadata(helper.getLevel().registryAccess());
					helper.assertTrue(tag.contains("machines") && tag.contains("groups"),
							"machines/groups não foram salvos");

					// Carrega o NBT numa cópia do roteador.
					RouterBlockEntity copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
					// A fresh RouterBlockEntity at the same position and state is filled only from
					// the tag. Every later check on copy therefore reads reloaded data, not the
					// live router.
					copy.loadWithComponents(tag, helper.getLevel().registryAccess());
					RemoteMachines remotes = copy.remoteMachines();
					helper.assertTrue(remotes.contains(a) && remotes.contains(b)
									&& remotes.contains(barrel),
							"máquinas não foram lidas");
					// Indexes must match before and after reload, so the link order (A, B, barrel)
					// is kept in the saved list. Machine targets built from old indexes such as
					// indexB stay valid on the copy.
					helper.assertTrue(remotes.index(a) == router.remoteMachines().index(a)
									&& remotes.index(barrel) == indexBarrel,
							"a ordem de vínculo mudou");
					// front() holds a Direction ordinal. In this setup FURNACE_A faces EAST and
					// FURNACE_B faces SOUTH.
					helper.assertTrue(remotes.machine(remotes.index(a)).front() == Direction.EAST.ordinal()
									&& remotes.machine(remotes.index(b)).front() == Direction.SOUTH.ordinal(),
							"a frente das fornalhas não foi lida");
					// For the barrel, which faces up, front() is -1.
					helper.assertTrue(remotes.machine(indexBarrel).front() == -1,
							"barril para cima ganhou frente");
					// Both groups must exist after reload. The furnace group's block() must equal
					// the registry key of Blocks.FURNACE.
					helper.assertTrue(remotes.group(furnaces) != null && remotes.group(barrels) != null,
							"grupos não foram lidos");
					// O grupo guarda o id do bloco.
					helper.assertTrue(remotes.group(furnaces).block()
									.equals(BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE)),
							"id do bloco do grupo errado");

					// Reads back the group profile set earlier: ITEM SOUTH with EXTRACT and
					// priority 3.
					FaceConfig profile = copy.face(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH);
					helper.assertTrue(profile.mode() == PortMode.EXTRACT
							&& profile.priority() == 3, "perfil não foi lido");

					// Só a B tem exceção, com o resto copiado do perfil.
					helper.assertFalse(remotes.machine(remotes.index(a)).hasException(),
							"a fornalha A ganhou exceção");
					// B's exception holds both its own UP INSERT change and the profile's SOUTH
					// EXTRACT. This shows that the exception starts as a full copy of the profile,
					// with the change applied on top.
					helper.assertTrue(remotes.machine(indexB).hasException(),
							"a exceção da B não foi lida");
					helper.assertTrue(copy.face(EditTarget.machine(indexB), ResourceType.ITEM, Direction.UP).mode()
									== PortMode.INSERT
							&& copy.face(EditTarget.machine(indexB), ResourceType.ITEM, Direction.SOUTH).mode()
									== PortMode.EXTRACT,
							"a exceção da B não tem a mudança e o perfil copiado");
					// Cartões moram no grupo do bloco.
					helper.assertTrue(copy.card(EditTarget.group(furnaces), ResourceType.ITEM,
									Direction.SOUTH, 0).is(ModItems.FILTER_CARD.get()),
							"cartão do grupo das fornalhas não foi lido");
					// A card read through B's machine target resolves to the furnace group's card,
					// so machines with exceptions still share their group's cards.
					helper.assertTrue(copy.card(EditTarget.machine(indexB), ResourceType.ITEM,
									Direction.SOUTH, 0).is(ModItems.FILTER_CARD.get()),
							"a máquina não lê os cartões do grupo");
					// The card placed through the barrel's machine target at UP slot 1 is found on
					// the barrel group.
					helper.assertTrue(copy.card(EditTarget.group(barrels), ResourceType.ITEM,
									Direction.UP, 1).is(ModItems.FILTER_CARD.get()),
							"cartão posto pela máquina não foi para o grupo do barril");
					// ATTACHED_TARGET addresses the machine attached to the router. Its ITEM UP
					// slot 1 must stay empty, so the group card did not leak into it.
					helper.assertTrue(copy.card(EditTarget.ATTACHED_TARGET, ResourceType.ITEM,
									Direction.UP, 1).isEmpty(),
							"cartão de grupo foi para a máquina presa");
				})
				.thenSucceed();
	}

	/** Um NBT sem machines/groups carrega sem máquinas. */
	@GameTest(template = "empty")
	public static void legacyNbtLoadsWithoutMachines(GameTestHelper helper) {
		// Builds a tag in the older layout from a real save: the machine keys are removed and a
		// "faces" map is added. In that map each ResourceType key holds RelativeSide keys, and
		// each of those holds a saved FaceConfig.
		RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					// Um NBT no formato anterior: sem machines/groups, faces
					// pelo lado relativo. A fornalha é vinculada ANTES do load.
					CompoundTag legacy = router.saveWithFullMetadata(helper.getLevel().registryAccess());
					// Removing "machines", "groups" and "attached" makes the load take the path
					// for tags without remote data.
					legacy.remove("machines");
					legacy.remove("groups");
					legacy.remove("attached");
					// The old face is ITEM on the FRONT side with EXTRACT and priority 2. These
					// two values are checked after the load.
					FaceConfig old = new FaceConfig();
					old.setMode(PortMode.EXTRACT);
					old.setPriority(2);
					CompoundTag item = new CompoundTag();
					item.put(RelativeSide.FRONT.key(), old.save(helper.getLevel().registryAccess()));
					CompoundTag faces = new CompoundTag();
					faces.put(ResourceType.ITEM.key(), item);
					legacy.put("faces", faces);

					// FURNACE_A is linked before the load on purpose. The empty-machines assertion
					// then proves that loading a tag without "machines" clears links already in
					// memory, not merely that none were added.
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					router.loadWithComponents(legacy, helper.getLevel().registryAccess());

					// No machines remain, so the list is empty and the next link gets index 0.
					helper.assertTrue(router.remoteMachines().machines().isEmpty(),
							"NBT sem a chave deixou máquinas");
					// A máquina presa recebe a configuração antiga.
					FaceConfig attached = router.face(EditTarget.ATTACHED_TARGET, ResourceType.ITEM, Direction.UP);
					// The old FRONT entry is read back on the attached target at Direction.UP,
					// with EXTRACT and priority 2.
					helper.assertTrue(attached.mode() == PortMode.EXTRACT && attached.priority() == 2,
							"a máquina presa perdeu a configuração");

					// A fornalha vinculada depois da carga segue o perfil do grupo.
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					// The furnace is linked again after the load and takes index 0, which is why
					// EditTarget.machine(0) is used below. Its group profile gets NORTH INSERT.
					int group = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
					router.configureFace(EditTarget.group(group), ResourceType.ITEM, Direction.NORTH, PortMode.INSERT,
							0, RedstoneMode.IGNORE);
					// Machine 0 has no exception, so it reports the group's NORTH INSERT. The
					// two-argument face overload below still reads EXTRACT on UP, showing that the
					// group edit did not reach the attached machine.
					helper.assertTrue(router.face(EditTarget.machine(0), ResourceType.ITEM, Direction.NORTH).mode()
							== PortMode.INSERT, "a máquina vinculada depois da carga não segue o perfil");
					// Editar o grupo não mexe na máquina presa.
					helper.assertTrue(router.face(ResourceType.ITEM, Direction.UP).mode()
							== PortMode.EXTRACT, "editar o grupo mexeu na máquina presa");
				})
				.thenSucceed();
	}

	/** Editar o grupo não muda a máquina com exceção; as outras seguem o perfil. */
	@GameTest(template = "empty")
	public static void profileChangeSkipsException(GameTestHelper helper) {
		// Links both furnaces. They share one group, which becomes the EditTarget for the profile
		// edits.
		RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
					RemoteMachines remotes = router.remoteMachines();
					int indexA = remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_A));
					int indexB = remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_B));
					// The group target comes from A's group. A and B share that group, so this
					// edit reaches both unless one has an exception.
					EditTarget group = EditTarget.group(remotes.machine(indexA).group());

					// Uma mudança na FLUID da B cria a exceção.
					router.configureFace(EditTarget.machine(indexB), ResourceType.FLUID,
							Direction.UP, PortMode.INSERT, 1, RedstoneMode.IGNORE);
					// A FLUID UP change on B creates an exception. The group's FLUID UP stays
					// NONE, which is the default mode here.
					helper.assertTrue(remotes.machine(indexB).hasException(), "editar a máquina não criou exceção");
					helper.assertTrue(router.face(group, ResourceType.FLUID, Direction.UP).mode()
							== PortMode.NONE, "editar a máquina mudou o perfil");

					// O perfil do grupo muda a face ITEM do oeste.
					router.configureFace(group, ResourceType.ITEM, Direction.WEST,
							PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
					// A blacklist filter is set on the group's ITEM WEST face after its mode, so
					// the profile now differs on two fields.
					router.setFilter(group, ResourceType.ITEM, Direction.WEST,
							Filter.EMPTY.withListMode(Filter.ListMode.BLACKLIST));
					// A A segue o perfil; a B mantém a exceção.
					FaceConfig onA = router.face(EditTarget.machine(indexA), ResourceType.ITEM, Direction.WEST);
					// A has no exception, so it sees both the EXTRACT mode and the BLACKLIST
					// filter from the profile.
					helper.assertTrue(onA.mode() == PortMode.EXTRACT
									&& onA.filter().listMode() == Filter.ListMode.BLACKLIST,
							"o perfil não vale para a máquina sem exceção");
					// effective returns the group profile object itself for a machine without an
					// exception, checked here with ==, not a copy.
					helper.assertTrue(remotes.effective(remotes.machine(indexA))
									== remotes.group(group.id()).profile(),
							"a máquina sem exceção não usa o perfil");

					// B's exception was copied before the WEST edit and does not follow later
					// profile changes. B still reads NONE on WEST but keeps its own FLUID UP
					// INSERT.
					FaceConfig onB = router.face(EditTarget.machine(indexB), ResourceType.ITEM, Direction.WEST);
					helper.assertTrue(onB.mode() == PortMode.NONE, "o perfil mudou a exceção");
					helper.assertTrue(router.face(EditTarget.machine(indexB), ResourceType.FLUID, Direction.UP)
									.mode() == PortMode.INSERT,
							"a exceção perdeu a própria mudança");
				})
				.thenSucceed();
	}

	/** Uma exceção igual ao perfil é apagada. */
	@GameTest(template = "empty")
	public static void exceptionEqualToProfileDisappears(GameTestHelper helper) {
		// Two furnaces in one group are used to show both ways an exception disappears: the
		// machine edit returns to the profile, or the profile catches up with the machine.
		RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
					RemoteMachines remotes = router.remoteMachines();
					int indexA = remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_A));
					int indexB = remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_B));
					EditTarget group = EditTarget.group(remotes.machine(indexA).group());

					// A: a exceção nasce e some ao voltar a ser igual ao perfil.
					router.configureFace(EditTarget.machine(indexA), ResourceType.ITEM,
							Direction.NORTH, PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
					helper.assertTrue(remotes.machine(indexA).hasException(),
							"editar a máquina não criou exceção");
					router.configureFace(EditTarget.machine(indexA), ResourceType.ITEM,
							Direction.NORTH, PortMode.NONE, 0, RedstoneMode.IGNORE);
					helper.assertFalse(remotes.machine(indexA).hasException(),
							"a exceção igual ao perfil ficou");

					// A exceção da B some quando o perfil a alcança.
					router.configureFace(EditTarget.machine(indexB), ResourceType.ITEM,
							Direction.NORTH, PortMode.INSERT, 0, RedstoneMode.IGNORE);
					// B's NORTH INSERT creates an exception. Setting the group profile to the same
					// INSERT makes them equal, and the exception is dropped without touching B.
					helper.assertTrue(remotes.machine(indexB).hasException(), "editar a B não criou exceção");
					router.configureFace(group, ResourceType.ITEM, Direction.NORTH, PortMode.INSERT, 0,
							RedstoneMode.IGNORE);
					helper.assertFalse(remotes.machine(indexB).hasException(),
							"a exceção alcançada pelo perfil ficou");

					// Voltar ao perfil apaga a exceção, também no NBT.
					router.configureFace(EditTarget.machine(indexB), ResourceType.ENERGY,
							Direction.DOWN, PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
					// An ENERGY DOWN change first recreates B's exception. revertToProfile returns
					// true when it removed one and leaves B reading the profile's NONE.
					helper.assertTrue(router.revertToProfile(indexB), "voltar ao perfil não fez nada");
					helper.assertFalse(remotes.machine(indexB).hasException(),
							"voltar ao perfil deixou a exceção");
					helper.assertTrue(router.face(EditTarget.machine(indexB), ResourceType.ENERGY, Direction.DOWN)
									.mode() == PortMode.NONE, "voltar ao perfil não voltou a configuração");

					// A save-and-load round trip shows that the removed exception is not written
					// to NBT.
					CompoundTag tag = router.saveWithFullMetadata(helper.getLevel().registryAccess());
					RouterBlockEntity copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
					copy.loadWithComponents(tag, helper.getLevel().registryAccess());
					helper.assertFalse(copy.remoteMachines().machine(indexB).hasException(),
							"exceção apagada voltou pelo NBT");
				})
				.thenSucceed();
	}

	/** Voltar o grupo ao perfil apaga só as exceções desse grupo. */
	@GameTest(template = "empty")
	public static void revertGroupDropsOnlyThatGroupsExceptions(GameTestHelper helper) {
		// Gives each of the three machines its own exception: A and B in the furnace group, and
		// the barrel in its own group.
		RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
					RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
					RemoteMachines remotes = router.remoteMachines();
					int indexA = remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_A));
					int indexB = remotes.index(helper.absolutePos(RangeTestSupport.FURNACE_B));
					int indexBarrel = remotes.index(helper.absolutePos(RangeTestSupport.BARREL));
					int furnaces = remotes.machine(indexA).group();
					int barrels = remotes.machine(indexBarrel).group();

					// Uma exceção em cada máquina: duas nas fornalhas e uma no
					// barril.
					router.configureFace(EditTarget.machine(indexA), ResourceType.ITEM, Direction.NORTH,
							PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
					router.configureFace(EditTarget.machine(indexB), ResourceType.ITEM, Direction.NORTH,
							PortMode.INSERT, 0, RedstoneMode.IGNORE);
					router.configureFace(EditTarget.machine(indexBarrel), ResourceType.ITEM, Direction.NORTH,
							PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
					helper.assertTrue(remotes.machine(indexA).hasException()
							&& remotes.machine(indexB).hasException()
							&& remotes.machine(indexBarrel).hasException(), "as exceções não nasceram");

					// revertGroupToProfile returns how many exceptions it removed. Here that is 2,
					// for A and B. The barrel's exception in the other group is kept.
					helper.assertValueEqual(router.revertGroupToProfile(furnaces), 2, "quantas voltaram");
					helper.assertFalse(remotes.machine(indexA).hasException(), "a exceção da A ficou");
					helper.assertFalse(remotes.machine(indexB).hasException(), "a exceção da B ficou");
					helper.assertTrue(remotes.machine(indexBarrel).hasException(), "mexeu no outro grupo");
					helper.assertTrue(router.face(EditTarget.machine(indexA), ResourceType.ITEM, Direction.NORTH)
							.mode() == PortMode.NONE, "a A não voltou ao perfil");
					// Sem exceção, nada volta.
					helper.assertValueEqual(router.revertGroupToProfile(furnaces), 0, "sem exceção não faz nada");
					helper.assertValueEqual(router.revertGroupToProfile(barrels), 1, "o outro grupo");
				})
				.thenSucceed();
	}

	/** Desvincular a última máquina do grupo solta os cartões do grupo. */
	@GameTest(template = "empty")
	public static void unlinkLastMachineDropsGroupCards(GameTestHelper helper) {
		// Links three machines and puts a card in the furnace group's ITEM EAST slot 0. Dropping
		// depends on whether the group still has members.
		RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
					RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
					RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
					BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
					int furnaces = RangeTestSupport.groupOf(router, a);
					router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.EAST,
							0, RangeTestSupport.itemCard());

					// A primeira sai sem soltar cartões: o grupo segue.
					helper.assertTrue(router.unlinkMachine(a), "não desvinculou a fornalha A");
					helper.assertFalse(router.remoteMachines().contains(a), "a fornalha A continua vinculada");
					helper.assertTrue(router.remoteMachines().group(furnaces) != null,
							"o grupo saiu com uma máquina nele");
					helper.assertItemEntityNotPresent(ModItems.FILTER_CARD.get(), RangeTestSupport.ROUTER, 3.0);

					// A última apaga o grupo e solta os cartões.
					helper.assertTrue(router.unlinkMachine(helper.absolutePos(RangeTestSupport.FURNACE_B)),
							"não desvinculou a fornalha B");
					// After B, the last furnace, is unlinked, group(furnaces) returns null and the
					// group's card must appear as an item within 2 blocks of the router.
					helper.assertTrue(router.remoteMachines().group(furnaces) == null, "o grupo vazio ficou");
					helper.assertItemEntityPresent(ModItems.FILTER_CARD.get(), RangeTestSupport.ROUTER, 2.0);

					// O barril continua vinculado.
					helper.assertTrue(router.remoteMachines().contains(helper.absolutePos(RangeTestSupport.BARREL)),
							"o barril saiu junto");
				})
				.thenSucceed();
	}

	/** Quebrar o roteador solta os cartões dos grupos. */
	@GameTest(template = "empty")
	public static void breakDropsGroupCards(GameTestHelper helper) {
		// Links only the barrel and puts a card in its group's ITEM DOWN slot 1. The router is
		// then broken to check the drop.
		RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
		helper.startSequence()
				.thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
				.thenExecute(() -> {
					RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
					int barrels = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.BARREL));
					router.setCard(EditTarget.group(barrels), ResourceType.ITEM, Direction.DOWN,
							1, RangeTestSupport.itemCard());

					// destroyBlock removes the router. The group card must appear as an item
					// entity within 2 blocks of the router's former position.
					helper.destroyBlock(RangeTestSupport.ROUTER);
					helper.assertBlockNotPresent(ModBlocks.ROUTER.get(), RangeTestSupport.ROUTER);
					helper.assertItemEntityPresent(ModItems.FILTER_CARD.get(), RangeTestSupport.ROUTER, 2.0);
				})
				.thenSucceed();
	}
}
