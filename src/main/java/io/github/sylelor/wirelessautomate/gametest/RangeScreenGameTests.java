/*
 * Game tests for the Router screen with the range upgrade. They drive it through the same
 * ModPayloads handlers that screen packets reach, and sometimes call RouterMenu directly. They
 * then check both RouterBlockEntity state and the RouterSnapshot the menu produces. Each test
 * builds a router with machines, waits until waitLoaded reports it ready, installs the upgrade and
 * links machines, opens a menu for a player, and removes that player in a finally block. The edit
 * target (the attached machine, a group of linked machines, or one linked machine) is held by the
 * menu, so face, card and filter edits land on whichever profile it names. When that target stops
 * existing, or the upgrade is removed, the tests expect the menu to fall back to the attached
 * machine and refuse the pending action.
 */
package io.github.sylelor.wirelessautomate.gametest;

import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.BARREL;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.FURNACE_A;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.FURNACE_B;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.chestWithRouter;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.groupOf;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.itemCard;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.link;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.openMenu;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.rangeUpgrade;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.removePlayer;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.routerWithMachines;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.waitLoaded;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterFaceFilterTarget;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.RevertMachinePayload;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.SetFacePayload;
import io.github.sylelor.wirelessautomate.packet.UnlinkMachinePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A tela do Router com o upgrade de alcance: o alvo de cada face é uma
 * escolha <i>da tela aberta</i>, e o que ela mostra volta num
 * {@link RouterSnapshot}. Toda escolha da tela passa por
 * {@link ModPayloads}.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeScreenGameTests {

    /**
     * Relative position high above the test area. snapshotMachineStates places a barrel here and
     * expects it to be listed as out of range, at distance 7 from the router.
     */
    private static final BlockPos FAR_BARREL = new BlockPos(1, 9, 1);

    /**
     * Registry key of the vanilla furnace block. Group selections carry it beside the group
     * number, and screenInvalidTargetIgnored expects a group paired with a different block id to
     * be refused, so every furnace group selection builds its id here.
     */
    private static ResourceLocation furnaceId() {
        return BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);
    }

    /** Upgrade instalado e as três máquinas vinculadas. */
    private static void linkAll(GameTestHelper helper, RouterBlockEntity router) {
        // The upgrade goes in first, then the links in the order A, B, barrel. That order fixes
        // their indexes in remoteMachines until an unlink shifts them, as
        // screenInvalidTargetIgnored shows for machine B.
        router.setRangeUpgrade(rangeUpgrade());
        link(helper, router, FURNACE_A);
        link(helper, router, FURNACE_B);
        link(helper, router, BARREL);
    }

    /**
     * Pacote de face de itens para a face e o modo dados, com prioridade 0
     * e ignorando a redstone.
     */
    private static SetFacePayload setFace(RouterMenu menu, Direction face, PortMode mode) {
        // Always builds an ITEM face change with priority 0 and RedstoneMode.IGNORE, so tests only
        // vary face and mode. The container id ties the payload to this open menu; another id is
        // refused, per screenInvalidTargetIgnored.
        return new SetFacePayload(menu.containerId, ResourceType.ITEM, face, mode,
                0, RedstoneMode.IGNORE);
    }

    /** Escolher o grupo na tela edita o perfil dele, e o snapshot traz o grupo. */
    @GameTest(template = "empty")
    public static void screenGroupTargetEditsProfile(GameTestHelper helper) {
        // The router and its machines are placed before the sequence starts. The sequence then
        // polls waitLoaded each tick and only runs the linking and menu steps once that passes.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkAll(helper, router);
                    // openMenu returns the menu and puts the player it opened it for into
                    // holder[0], which is read right after the call.
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        BlockPos a = helper.absolutePos(FURNACE_A);
                        // Both furnaces end up in this one group, which the group view check below
                        // confirms with a count of 2.
                        int furnaces = groupOf(router, a);

                        // Escolhe o grupo das fornalhas.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.group(menu.containerId, furnaces,
                                                furnaceId())),
                                "não escolheu o grupo");
                        // The selection is stored on the menu, not on the router, so menu.target()
                        // must now equal the group target.
                        helper.assertValueEqual(menu.target(), EditTarget.group(furnaces),
                                "alvo no menu");

                        // A face vai para o perfil do grupo, não para a
                        // máquina presa.
                        helper.assertTrue(ModPayloads.handleSetFace(player,
                                        setFace(menu, Direction.SOUTH, PortMode.EXTRACT)),
                                "recusou a face do grupo");
                        // The face change lands on the group's profile, read here through the
                        // explicit group target.
                        helper.assertValueEqual(router.face(EditTarget.group(furnaces),
                                        ResourceType.ITEM, Direction.SOUTH).mode(),
                                PortMode.EXTRACT, "perfil");
                        // The two-argument face() reads the attached machine, whose ITEM/SOUTH
                        // face must still be NONE.
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.SOUTH)
                                .mode(), PortMode.NONE, "a máquina presa mudou");
                        // Editing a group profile must not turn member A into an exception, unlike
                        // editing a single machine target as in
                        // screenMachineTargetCreatesException.
                        helper.assertFalse(router.remoteMachines()
                                        .machine(router.remoteMachines().index(a)).hasException(),
                                "mudar o perfil criou exceção");

                        // O snapshot traz o alvo e, com o upgrade, a visão
                        // das remotas.
                        RouterSnapshot snapshot = menu.pollSnapshot();
                        // pollSnapshot returns null when nothing changed since the last poll.
                        // Changing the target and the face must therefore yield a fresh snapshot
                        // here.
                        helper.assertTrue(snapshot != null, "o snapshot não mudou com o alvo");
                        // With the upgrade installed, range() carries the remote view; without it,
                        // snapshotWithoutUpgradeUnchanged expects RangeView.EMPTY.
                        RangeView range = snapshot.range();
                        helper.assertTrue(range.present(), "sem a visão das remotas com o upgrade");
                        // The test expects the ADVANCED tier's configured radius and machine cap,
                        // read from Config instead of hard-coded numbers.
                        helper.assertValueEqual(range.radius(),
                                Config.machineRadius(RouterTier.ADVANCED), "raio");
                        helper.assertValueEqual(range.max(),
                                Config.maxMachines(RouterTier.ADVANCED), "limite");
                        helper.assertValueEqual(snapshot.target(), EditTarget.group(furnaces),
                                "alvo no snapshot");

                        // Group view for the furnaces: 2 members, 0 exceptions after the profile
                        // edit, and a block id whose item is the furnace, used for the group's
                        // icon.
                        RangeView.GroupView group = range.group(furnaces);
                        helper.assertTrue(group != null && group.count() == 2
                                        && group.exceptions() == 0
                                        && group.block().equals(furnaceId())
                                        && BuiltInRegistries.BLOCK.get(group.block()).asItem()
                                        == Items.FURNACE, "grupo das fornalhas");
                        // All three machines linked by linkAll appear, in-range ones included.
                        helper.assertValueEqual(range.machines().size(), 3, "máquinas");
                        // Machine views are looked up by the same index that remoteMachines uses.
                        // The test expects A at distance 1, in the furnace group, and LOADED.
                        RangeView.MachineView view = range.machine(
                                router.remoteMachines().index(a));
                        helper.assertTrue(view.pos().equals(a) && view.group() == furnaces
                                        && view.distance() == 1
                                        && view.state() == RangeView.MachineState.LOADED,
                                "máquina A: " + view);

                        // As faces do alvo escolhido, com os slots de cada
                        // recurso: a de baixo da fornalha tem slots de item,
                        // e a fornalha não tem tanque.
                        helper.assertValueEqual(snapshot.face(ResourceType.ITEM, Direction.SOUTH)
                                .mode(), PortMode.EXTRACT, "face do perfil no snapshot");
                        // Per-resource slot counts come from the target's own block. The furnace
                        // exposes item slots on DOWN, while FLUID reports -1, which this test
                        // treats as "no tank".
                        helper.assertTrue(snapshot.face(ResourceType.ITEM, Direction.DOWN)
                                .slots() > 0, "a face de baixo da fornalha sem slots");
                        helper.assertValueEqual(snapshot.face(ResourceType.FLUID, Direction.DOWN)
                                .slots(), -1, "fornalha com tanque");

                        // O visor mostra a fornalha do grupo, e o snapshot
                        // passa inteiro pelo codec.
                        helper.assertTrue(snapshot.machineState().is(Blocks.FURNACE)
                                        && snapshot.machineState()
                                        .getValue(AbstractFurnaceBlock.FACING) == Direction.NORTH,
                                "o visor não mostra a fornalha virada para Norte: "
                                        + snapshot.machineState());
                        // The snapshot's icon follows the chosen target, here the furnace item
                        // rather than the attached chest.
                        helper.assertTrue(snapshot.machine().is(Items.FURNACE), "ícone do alvo");
                        // The buffer carries the level's registry access because
                        // RegistryFriendlyByteBuf codecs may need registries to encode items and
                        // block states. The decoded snapshot must equal the original field for
                        // field.
                        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                                Unpooled.buffer(), helper.getLevel().registryAccess());
                        RouterSnapshot.STREAM_CODEC.encode(buf, snapshot);
                        helper.assertTrue(RouterSnapshot.STREAM_CODEC.decode(buf).equals(snapshot),
                                "snapshot pelo codec");

                        // O slot espelha o cartão do grupo, e editá-lo é
                        // editar o grupo — nunca a presa.
                        router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH,
                                0, itemCard());
                        // Selecting ITEM/SOUTH makes menu slots 0 and 1 mirror the current
                        // target's two card slots for that face.
                        menu.select(ResourceType.ITEM, Direction.SOUTH);
                        // Slot 0 shows the card that was set on the router directly. This proves
                        // the menu reads the group's cards live, not a copy taken when it opened.
                        helper.assertTrue(menu.getSlot(0).getItem().is(ModItems.FILTER_CARD.get()),
                                "o slot não mostra o cartão do grupo");
                        // Writing through menu slot 1 must store into the group's slot 1.
                        menu.getSlot(1).set(itemCard());
                        helper.assertTrue(router.card(EditTarget.group(furnaces), ResourceType.ITEM,
                                        Direction.SOUTH, 1).is(ModItems.FILTER_CARD.get()),
                                "o slot não gravou no grupo");
                        // The attached machine's slot 1 for the same face stays empty, so the
                        // write did not leak to it.
                        helper.assertTrue(router.card(EditTarget.ATTACHED_TARGET, ResourceType.ITEM,
                                        Direction.SOUTH, 1).isEmpty(),
                                "o slot gravou na máquina presa");

                        // Voltar à presa mostra os cartões dela.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.attached(menu.containerId)),
                                "não voltou à presa");
                        // After selecting the attached machine again, slot 0 reads its cards,
                        // which are empty, instead of the group card.
                        helper.assertTrue(menu.getSlot(0).getItem().isEmpty(),
                                "o slot da presa mostra o cartão do grupo");
                    } finally {
                        // Runs even when an assertion above throws, so the player opened for this
                        // test never stays in the level.
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Escolher uma máquina e mudar a face cria a exceção dela; reverter a desfaz. */
    @GameTest(template = "empty")
    public static void screenMachineTargetCreatesException(GameTestHelper helper) {
        // Same setup as the group test; here one furnace is targeted on its own.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkAll(helper, router);
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        BlockPos b = helper.absolutePos(FURNACE_B);
                        // A machine target carries both its index and its position. The handler is
                        // expected to refuse the pair unless they agree, as
                        // screenInvalidTargetIgnored checks.
                        int indexB = router.remoteMachines().index(b);
                        int furnaces = groupOf(router, b);

                        // Escolhe a fornalha B.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(menu.containerId, indexB, b)),
                                "não escolheu a máquina");

                        // Mudar a face cria uma exceção em B, sem mudar o
                        // perfil do grupo.
                        helper.assertTrue(ModPayloads.handleSetFace(player,
                                        setFace(menu, Direction.UP, PortMode.INSERT)),
                                "recusou a face da máquina");
                        // Changing a face while a single machine is targeted marks that machine as
                        // an exception to its group.
                        helper.assertTrue(router.remoteMachines().machine(indexB)
                                .hasException(), "não criou a exceção");
                        // The group profile's UP face stays NONE, so only B diverges.
                        helper.assertValueEqual(router.face(EditTarget.group(furnaces),
                                        ResourceType.ITEM, Direction.UP).mode(),
                                PortMode.NONE, "mudar a máquina mudou o perfil");

                        // O snapshot marca a exceção na lista e traz a face
                        // editada da máquina.
                        RouterSnapshot snapshot = menu.pollSnapshot();
                        // The snapshot flags B in the machine list and counts it in its group: 1
                        // exception out of the 2 furnaces.
                        helper.assertTrue(snapshot != null
                                        && snapshot.range().machine(indexB).exception()
                                        && snapshot.range().group(furnaces).exceptions() == 1,
                                "a exceção não aparece no snapshot");
                        // Faces in the snapshot are read from the chosen target, so B's own INSERT
                        // shows up here.
                        helper.assertValueEqual(snapshot.face(ResourceType.ITEM, Direction.UP).mode(),
                                PortMode.INSERT, "face da máquina no snapshot");

                        // Reverter com a posição errada não faz nada.
                        helper.assertFalse(ModPayloads.handleRevertMachine(player,
                                        new RevertMachinePayload(menu.containerId, indexB, b.above())),
                                "reverteu com a posição errada");
                        // With index and position matching, the revert succeeds and returns true.
                        helper.assertTrue(ModPayloads.handleRevertMachine(player,
                                        new RevertMachinePayload(menu.containerId, indexB, b)),
                                "não reverteu");
                        // Reverting clears B's exception flag.
                        helper.assertFalse(router.remoteMachines().machine(indexB).hasException(),
                                "a exceção ficou");
                        // With no exception left, reading B's target yields the group profile's
                        // value, NONE, not the INSERT set earlier.
                        helper.assertValueEqual(router.face(EditTarget.machine(indexB),
                                        ResourceType.ITEM, Direction.UP).mode(), PortMode.NONE,
                                "voltar ao perfil não voltou a face");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** A exceção da máquina presa também é revertida pela tela. */
    @GameTest(template = "empty")
    public static void screenRevertsTheAttached(GameTestHelper helper) {
        // The router's attached machine is the subject here; the extra chest only gives the router
        // a linked remote machine.
        var router = routerWithMachines(helper);
        // A chest at relative (2, 1, 2), linked below as a remote machine once the router is
        // loaded.
        BlockPos chest = new BlockPos(2, 1, 2);
        helper.setBlock(chest, Blocks.CHEST);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade and a link must both be present before the attached face edit
                    // below, because the exception is expected only with the upgrade.
                    router.setRangeUpgrade(rangeUpgrade());
                    link(helper, router, chest);

                    // Com o upgrade, mudar a face da presa abre uma exceção
                    // nela.
                    router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.INSERT);
                    // attached() is checked for null before use. With the upgrade, the setMode on
                    // the attached face must have made the attached machine an exception.
                    helper.assertTrue(router.remoteMachines().attached() != null
                            && router.remoteMachines().attached().hasException(),
                            "a presa não virou exceção");

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // The attached position is derived from the router's block state and
                        // position, and the revert payload must carry exactly this position.
                        BlockPos attached = RouterBlock.attachedPos(router.getBlockState(),
                                router.getBlockPos());

                        // Reverter com a posição errada não tira a exceção.
                        helper.assertFalse(ModPayloads.handleRevertMachine(player,
                                        RevertMachinePayload.attached(menu.containerId,
                                                attached.above(2))),
                                "reverteu com a posição errada");
                        // A refused revert leaves the exception in place, not just returns false.
                        helper.assertTrue(router.remoteMachines().attached().hasException(),
                                "a posição errada tirou a exceção");
                        // Reverting the attached machine uses its own payload form, with no
                        // machine index.
                        helper.assertTrue(ModPayloads.handleRevertMachine(player,
                                        RevertMachinePayload.attached(menu.containerId, attached)),
                                "não reverteu a presa");
                        helper.assertFalse(router.remoteMachines().attached().hasException(),
                                "a exceção da presa ficou");
                        // After the revert the attached NORTH face reads NONE again, the profile
                        // value, instead of the INSERT set earlier.
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.NORTH)
                                .mode(), PortMode.NONE, "a presa não voltou ao perfil");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Desvincular devolve os cartões do perfil que sumiu, e o inventário os recebe. */
    @GameTest(template = "empty")
    public static void screenUnlinkReturnsGroupCards(GameTestHelper helper) {
        // Tests that unlinking the last member of a group gives its profile's cards back to the
        // player.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkAll(helper, router);
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        BlockPos barrel = helper.absolutePos(BARREL);
                        // The barrel's index and group are taken before any change, since
                        // unlinking it removes the group.
                        int index = router.remoteMachines().index(barrel);
                        int barrels = groupOf(router, barrel);

                        // Um cartão no perfil do grupo do barril: desvincular
                        // o barril desfaz o grupo e devolve o cartão.
                        router.setCard(EditTarget.group(barrels), ResourceType.ITEM, Direction.DOWN,
                                0, itemCard());
                        // Selecting the barrel first lets the end of the test check that the
                        // target falls back once the barrel is gone.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(menu.containerId, index, barrel)),
                                "não escolheu o barril");

                        // Uma posição errada não desvincula nada.
                        helper.assertFalse(ModPayloads.handleUnlinkMachine(player,
                                        new UnlinkMachinePayload(menu.containerId, index,
                                                barrel.above())),
                                "desvinculou uma posição que não está vinculada");
                        // The failed unlink must leave the barrel linked.
                        helper.assertTrue(router.remoteMachines().contains(barrel),
                                "o barril saiu pela posição errada");
                        // Index and position now agree, so the unlink goes through.
                        helper.assertTrue(ModPayloads.handleUnlinkMachine(player,
                                        new UnlinkMachinePayload(menu.containerId, index, barrel)),
                                "não desvinculou");
                        // The barrel is gone from the linked list.
                        helper.assertFalse(router.remoteMachines().contains(barrel),
                                "o barril continua vinculado");
                        // The barrel was the only member of its group, so the group itself is
                        // removed and group() returns null.
                        helper.assertTrue(router.remoteMachines().group(barrels) == null,
                                "o grupo vazio ficou");
                        // The card set on the removed profile lands in the player's inventory, so
                        // at least one filter card is counted there.
                        helper.assertTrue(player.getInventory()
                                        .countItem(ModItems.FILTER_CARD.get()) > 0,
                                "os cartões não voltaram ao inventário");
                        // O alvo volta para a presa.
                        helper.assertTrue(menu.target().attached(),
                                "o alvo continua na máquina desvinculada");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Escolhas de alvo inválidas não entram; o alvo que some volta à presa. */
    @GameTest(template = "empty")
    public static void screenInvalidTargetIgnored(GameTestHelper helper) {
        // Checks each way a target choice can be refused, then checks how a target behaves when
        // machines are unlinked under it.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Duas fornalhas no mesmo grupo, ainda sem o upgrade.
                    link(helper, router, FURNACE_A);
                    // Both furnaces are linked before the upgrade is installed; groupOf still
                    // resolves their group below.
                    link(helper, router, FURNACE_B);
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        BlockPos a = helper.absolutePos(FURNACE_A);
                        BlockPos b = helper.absolutePos(FURNACE_B);
                        // The group number is read while no upgrade is present; it is reused after
                        // installing it.
                        int furnaces = groupOf(router, a);
                        // The menu's container id, which every payload below must repeat.
                        int cid = menu.containerId;

                        // Sem o upgrade não há alvo remoto.
                        helper.assertFalse(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.group(cid, furnaces, furnaceId())),
                                "escolheu um grupo sem o upgrade");

                        // Installing the upgrade now makes remote targets selectable, so later
                        // refusals are about the payload contents, not the missing upgrade.
                        router.setRangeUpgrade(rangeUpgrade());

                        // O id dentro do alvo tem de bater com o grupo.
                        helper.assertFalse(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.group(cid, furnaces,
                                                BuiltInRegistries.BLOCK.getKey(Blocks.BARREL))),
                                "escolheu o grupo com outro bloco");
                        // furnaces + 100 is used as a group number that no linked machine has.
                        helper.assertFalse(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.group(cid, furnaces + 100,
                                                furnaceId())),
                                "escolheu um grupo que não existe");

                        // Índice e posição têm de bater.
                        helper.assertFalse(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(cid, 0, b)),
                                "escolheu a máquina 0 com a posição da 1");
                        // Index 5 lies outside the two-entry list, even though position a is
                        // linked.
                        helper.assertFalse(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(cid, 5, a)),
                                "escolheu um índice fora da lista");
                        // None of the refused choices changed the menu; its target is still the
                        // attached machine.
                        helper.assertTrue(menu.target().attached(),
                                "um alvo inválido mudou o menu");

                        // O containerId de outro menu é recusado.
                        helper.assertFalse(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.attached(cid + 1)),
                                "aceitou outro containerId");

                        // O alvo segue a máquina B quando o índice dela muda.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(cid,
                                                router.remoteMachines().index(b), b)),
                                "não escolheu a B");
                        // Unlinking A shifts the entries after it, so B's index changes while the
                        // menu still targets B.
                        helper.assertTrue(router.unlinkMachine(a), "não desvinculou a A");
                        // The face change is still accepted, which shows the menu followed B by
                        // position instead of keeping the stale index.
                        helper.assertTrue(ModPayloads.handleSetFace(player,
                                        setFace(menu, Direction.UP, PortMode.EXTRACT)),
                                "recusou a face da B depois de mudar de índice");
                        // B's index is read again after the shift, and the menu's target must
                        // equal the new one.
                        int indexB = router.remoteMachines().index(b);
                        helper.assertValueEqual(menu.target(), EditTarget.machine(indexB),
                                "o alvo não seguiu a B");
                        // The face change created the exception on B at its new index.
                        helper.assertTrue(router.remoteMachines().machine(indexB).hasException(),
                                "a B não ganhou a exceção");

                        // Alvo que não vale mais: a ação é ignorada, o alvo
                        // volta sozinho para a máquina presa.
                        helper.assertTrue(router.unlinkMachine(b), "não desvinculou a B");
                        // Once B is unlinked too, the target no longer exists. The handler returns
                        // false instead of applying the face elsewhere.
                        helper.assertFalse(ModPayloads.handleSetFace(player,
                                        setFace(menu, Direction.UP, PortMode.INSERT)),
                                "aplicou a face num alvo que sumiu");
                        // The refused action also resets the menu's target to the attached
                        // machine.
                        helper.assertTrue(menu.target().attached(),
                                "o alvo não voltou para a presa");
                        // The ignored INSERT did not fall through to the attached machine; its UP
                        // face is still NONE.
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(),
                                PortMode.NONE, "a ação ignorada caiu na máquina presa");

                        // Com o alvo de volta na presa, a face cai nela.
                        helper.assertTrue(ModPayloads.handleSetFace(player,
                                        setFace(menu, Direction.UP, PortMode.INSERT)),
                                "recusou a face da presa");
                        // Only a new action, sent after the reset, reaches the attached machine.
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(),
                                PortMode.INSERT, "a face da presa não mudou");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Sem o upgrade o snapshot ignora o alvo remoto e só traz as faces da presa. */
    @GameTest(template = "empty")
    public static void snapshotWithoutUpgradeUnchanged(GameTestHelper helper) {
        // No upgrade is installed in this test, so every remote target must be ignored by the
        // snapshot.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // One furnace is linked so that a group exists to ask for, even without the
                    // upgrade.
                    link(helper, router, FURNACE_A);

                    // O snapshot espelha as seis faces, todos os recursos.
                    router.configureFace(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT,
                            4, RedstoneMode.IGNORE);
                    // The menu is opened after configureFace has set the attached ITEM/UP face to
                    // EXTRACT with priority 4.
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // The snapshot is captured directly with a group target, bypassing the
                        // payload checks, to test capture itself.
                        RouterSnapshot snapshot = RouterSnapshot.capture(router, player,
                                EditTarget.group(groupOf(router,
                                        helper.absolutePos(FURNACE_A))));
                        // Compared by reference: without the upgrade, capture must return the
                        // shared RangeView.EMPTY.
                        helper.assertTrue(snapshot.range() == RangeView.EMPTY,
                                "visão das remotas sem o upgrade");
                        // The group target is replaced by the attached target in the snapshot.
                        helper.assertTrue(snapshot.target().attached(),
                                "alvo remoto sem o upgrade");
                        // The result must equal a capture with no target argument at all.
                        helper.assertTrue(snapshot.equals(RouterSnapshot.capture(router, player)),
                                "o alvo mudou o snapshot");
                        // The attached machine in this test is a chest, so the icon is the chest
                        // item.
                        helper.assertTrue(snapshot.machine().is(Items.CHEST), "o ícone não é o da presa");
                        // Walks every resource type across all six directions. Each snapshot face
                        // must match the attached machine's mode and priority, including the
                        // priority 4 on ITEM/UP.
                        for (ResourceType type : ResourceType.values()) {
                            for (Direction face : Direction.values()) {
                                FaceConfig config = router.face(type, face);
                                RouterSnapshot.FaceView view = snapshot.face(type, face);
                                helper.assertTrue(view.mode() == config.mode()
                                                && view.priority() == config.priority(),
                                        "face " + type + " " + face);
                            }
                        }
                        // The chest's item face reports its 27 slots.
                        helper.assertValueEqual(snapshot.face(ResourceType.ITEM, Direction.UP).slots(),
                                27, "slots do baú");

                        // O encode/decode de rede preserva o snapshot inteiro.
                        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                                Unpooled.buffer(), helper.getLevel().registryAccess());
                        // Round trip through the network codec, as in the group test, but for a
                        // snapshot without a range view.
                        RouterSnapshot.STREAM_CODEC.encode(buf, snapshot);
                        helper.assertTrue(RouterSnapshot.STREAM_CODEC.decode(buf).equals(snapshot),
                                "snapshot pelo codec");

                        // pollSnapshot só devolve quando há mudança: sem as
                        // remotas, a segunda chamada não recaptura.
                        menu.pollSnapshot();
                        // The first poll above drains the pending change. With no remote machines
                        // to track, nothing changed since, so the second poll returns null.
                        helper.assertTrue(menu.pollSnapshot() == null,
                                "recapturou sem mudança e sem as remotas");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Os estados das máquinas aparecem no snapshot, na ordem em que foram vinculadas. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void snapshotMachineStates(GameTestHelper helper) {
        // The checks span two sequence steps, so the player and menu live in one-element arrays
        // that both lambdas can read and fill.
        var router = routerWithMachines(helper);
        ServerPlayer[] holder = new ServerPlayer[1];
        RouterMenu[] menus = new RouterMenu[1];
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Um barril além do raio e, depois dele, as duas
                    // fornalhas.
                    helper.setBlock(FAR_BARREL, Blocks.BARREL);
                    // The upgrade is installed before linking so that range states and slot usage
                    // are computed for all three machines.
                    router.setRangeUpgrade(rangeUpgrade());
                    // The far barrel is linked first, so it is index 0; furnace A and furnace B
                    // follow as 1 and 2.
                    link(helper, router, FAR_BARREL);
                    link(helper, router, FURNACE_A);
                    link(helper, router, FURNACE_B);
                    // The menu is opened after all three links, so its first snapshot already
                    // lists them.
                    menus[0] = openMenu(helper, router, holder);
                    // snapshot() reads the menu's current snapshot without the change check that
                    // pollSnapshot does.
                    RangeView range = menus[0].snapshot().range();

                    // Index 0 is the far barrel, reported as out of range.
                    helper.assertValueEqual(range.machine(0).state(), RangeView.MachineState.OUT_OF_RANGE,
                            "barril longe");
                    // The far barrel's distance from the router is expected to be 7.
                    helper.assertValueEqual(range.machine(0).distance(), 7, "distância do barril longe");
                    // Index 1 is furnace A, expected to be loaded.
                    helper.assertValueEqual(range.machine(1).state(), RangeView.MachineState.LOADED,
                            "fornalha A");
                    // Three machines are linked but 2 slots are used: the out-of-range barrel does
                    // not take one.
                    helper.assertValueEqual(range.used(), 2, "vagas usadas");
                })
                // A fornalha B vira pedra e passa a faltar.
                .thenExecuteAfter(21, () -> {
                    // This step runs 21 ticks after the previous one, within the test's 200-tick
                    // timeout.
                    try {
                        // Replacing the furnace with stone leaves a linked position whose machine
                        // is gone.
                        helper.setBlock(FURNACE_B, Blocks.STONE);
                        // pollSnapshot refreshes the menu's snapshot so that snapshot() below
                        // reflects the stone.
                        menus[0].pollSnapshot();
                        RangeView range = menus[0].snapshot().range();
                        // Index 2, furnace B, is now reported as missing rather than unlinked.
                        helper.assertValueEqual(range.machine(2).state(), RangeView.MachineState.MISSING,
                                "fornalha que virou pedra");
                        // A fornalha A segue carregada no seu lugar.
                        helper.assertValueEqual(range.machine(1).state(), RangeView.MachineState.LOADED,
                                "fornalha A depois");
                    } finally {
                        // The player is removed here, in the second step, since it was opened in
                        // the first.
                        removePlayer(helper, holder[0]);
                    }
                })
                .thenSucceed();
    }

    /** Acima do limite, a máquina que sobra fica marcada como além do limite. */
    @GameTest(template = "empty")
    public static void snapshotOverLimit(GameTestHelper helper) {
        // A bare chest with an ADVANCED router, so the only linked machines are the barrels placed
        // below.
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        // The router gets a network created on the spot before any machine is linked.
        router.setNetworkId(NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "limite").id());
        // The tier's machine cap; the loop below places one barrel more than this.
        int max = Config.maxMachines(RouterTier.ADVANCED);

        // The loop runs for i from 0 to max inclusive, so max + 1 barrels are placed. Each is at x
        // = i % 3, y = 3 + i / 3, and z = 0 when i % 3 is 1, otherwise 2. For example, i = 0 gives
        // (0, 3, 2), i = 1 gives (1, 3, 0), i = 2 gives (2, 3, 2), and i = 3 gives (0, 4, 2). The
        // pair (i % 3, i / 3) is unique, so no two positions coincide.
        List<BlockPos> barrels = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            // Sobe uma camada a cada três barris: todas as posições distintas.
            BlockPos pos = new BlockPos(i % 3, 3 + i / 3, i % 3 == 1 ? 0 : 2);
            barrels.add(pos);
            helper.setBlock(pos, Blocks.BARREL);
        }

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade goes in before all max + 1 links are made.
                    router.setRangeUpgrade(rangeUpgrade());
                    for (BlockPos pos : barrels) {
                        link(helper, router, pos);
                    }
                    ServerPlayer[] holder = new ServerPlayer[1];
                    // The menu is opened after linking, so its first snapshot covers every barrel.
                    RouterMenu menu = openMenu(helper, router, holder);
                    try {
                        RangeView range = menu.snapshot().range();
                        // Index max is the (max + 1)th barrel linked, the one beyond the cap, so
                        // it is marked OVER_LIMIT.
                        helper.assertValueEqual(range.machine(max).state(),
                                RangeView.MachineState.OVER_LIMIT, "a além do limite");
                        // Barrels within the cap are loaded, starting with the first.
                        helper.assertValueEqual(range.machine(0).state(),
                                RangeView.MachineState.LOADED, "a primeira");
                        // The over-limit barrel takes no slot, so used stops at max.
                        helper.assertValueEqual(range.used(), max, "vagas usadas");
                    } finally {
                        removePlayer(helper, holder[0]);
                    }
                })
                .thenSucceed();
    }

    /** O menu de filtro do grupo lê e grava no perfil seguindo o alvo escolhido. */
    @GameTest(template = "empty")
    public static void remoteFilterTargetFollowsTarget(GameTestHelper helper) {
        // Checks a filter editor opened against the menu's current target, not against a fixed
        // face.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkAll(helper, router);
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // The furnace group is chosen by calling menu.selectTarget directly, with
                        // null as the position argument and the furnace block id.
                        int furnaces = groupOf(router, helper.absolutePos(FURNACE_A));
                        helper.assertTrue(menu.selectTarget(EditTarget.group(furnaces), null,
                                furnaceId()), "não escolheu o grupo");

                        // The filter target is built with menu.targetRef(). The test relies on its
                        // writes reaching whatever target the menu has selected.
                        RouterFaceFilterTarget target = new RouterFaceFilterTarget(router,
                                ResourceType.ITEM, Direction.EAST, menu.targetRef());
                        // A filter whose only change from Filter.EMPTY is the blacklist mode, so
                        // the mode alone shows where it was written.
                        var blacklist = Filter.EMPTY.withListMode(Filter.ListMode.BLACKLIST);
                        target.setFilter(blacklist);

                        // O filtro foi para o grupo, e não para a presa.
                        helper.assertValueEqual(router.face(EditTarget.group(furnaces),
                                ResourceType.ITEM, Direction.EAST).filter().listMode(),
                                Filter.ListMode.BLACKLIST, "o filtro não foi para o perfil");
                        // The attached face's filter is still in whitelist mode, so the write did
                        // not reach it.
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.EAST)
                                .filter().listMode(), Filter.ListMode.WHITELIST,
                                "o filtro foi para a presa");
                        // While the group exists, the filter target stays valid for the player.
                        helper.assertTrue(target.stillValid(player), "o filtro do grupo fechou");

                        // Desvinculado o grupo, o menu de filtro deixa de
                        // valer e não grava na presa.
                        router.unlinkMachine(helper.absolutePos(FURNACE_A));
                        router.unlinkMachine(helper.absolutePos(FURNACE_B));
                        // The filter target now reports itself invalid.
                        helper.assertFalse(target.stillValid(player),
                                "o filtro de um grupo que sumiu continua aberto");
                        // A write attempted after the group is gone must not fall back to the
                        // attached machine.
                        target.setFilter(Filter.EMPTY);
                        // The attached face still has the whitelist mode it had before.
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.EAST)
                                .filter().listMode(), Filter.ListMode.WHITELIST,
                                "o filtro de um grupo que sumiu gravou na presa");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Os dois cartões de item de cada face da máquina presa estão vazios. */
    private static void assertAttachedCardsEmpty(GameTestHelper helper, RouterBlockEntity router, String what) {
        // Checks 12 card slots: two ITEM card slots on each of the six faces of the attached
        // machine. Other resource types are not looked at.
        for (Direction face : Direction.values()) {
            for (int slot = 0; slot < 2; slot++) {
                helper.assertTrue(router.card(EditTarget.ATTACHED_TARGET, ResourceType.ITEM, face, slot)
                        .isEmpty(), what + ": cartão na presa em " + face);
            }
        }
    }

    /** Tirar o upgrade volta o alvo e a face para a presa. */
    @GameTest(template = "empty")
    public static void screenUpgradeRemovedRestoresFace(GameTestHelper helper) {
        // Checks that removing the upgrade while a group is targeted puts the menu back on the
        // attached machine.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkAll(helper, router);
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        int furnaces = groupOf(router, helper.absolutePos(FURNACE_A));
                        // The group is chosen first, so the upgrade is removed while a remote
                        // target is active.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.group(menu.containerId, furnaces,
                                                furnaceId())),
                                "não escolheu o grupo");
                        // A face is picked so that the test can see it return to the router's
                        // facing afterwards.
                        menu.select(ResourceType.ITEM, Direction.SOUTH);

                        // O upgrade sai enquanto o grupo está escolhido. O
                        // alvo volta sozinho para a máquina presa — e a face
                        // selecionada volta para a da presa.
                        router.removeRangeUpgrade();
                        // Removing the upgrade changes the menu's state, so this poll returns a
                        // snapshot; the null check below guards it.
                        RouterSnapshot snapshot = menu.pollSnapshot();
                        // validTarget() reports the attached machine once the group target is no
                        // longer allowed.
                        helper.assertTrue(menu.validTarget().attached(),
                                "o alvo não voltou para a presa");
                        // The selected face returns to the face from router.facing(), instead of
                        // staying on SOUTH.
                        helper.assertValueEqual(menu.selectedFace(), router.facing(),
                                "a face não voltou para a da presa");
                        // The fresh snapshot carries no range view and names the attached target.
                        helper.assertTrue(snapshot != null && !snapshot.range().present()
                                        && snapshot.target().attached(),
                                "o snapshot ainda traz o alvo remoto");
                        // Cards stay unlocked after the fallback, so the attached machine's slots
                        // can be used right away.
                        helper.assertFalse(menu.cardsLocked(),
                                "os cartões ficaram travados sem o upgrade");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Com um grupo escolhido, o Shift + clique põe o cartão no grupo, não na presa. */
    @GameTest(template = "empty")
    public static void screenShiftClickCardGoesToGroup(GameTestHelper helper) {
        // Checks that a shift-click with a group target sends the card into the group's slot, and
        // that the selected face switches with the target.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkAll(helper, router);
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        int furnaces = groupOf(router, helper.absolutePos(FURNACE_A));

                        // Escolher o grupo muda a face selecionada para a
                        // padrão do remoto.
                        helper.assertValueEqual(menu.selectedFace(), Direction.UP, "face inicial da presa");
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.group(menu.containerId, furnaces,
                                                furnaceId())),
                                "não escolheu o grupo");
                        // Selecting a remote target moves the selected face to NORTH, the remote
                        // default, from the attached machine's UP.
                        helper.assertValueEqual(menu.selectedFace(), Direction.NORTH,
                                "face padrão no remoto");
                        RouterSnapshot snapshot = menu.pollSnapshot();
                        // The snapshot's range view carries the selected face too, so the screen
                        // shows NORTH.
                        helper.assertTrue(snapshot != null && snapshot.range().face() == Direction.NORTH,
                                "a face padrão não foi no snapshot");
                        // A card goes in the player's first hotbar slot, which the menu exposes as
                        // slot 29.
                        player.getInventory().setItem(0, itemCard());
                        int hotbar0 = 29; // 2 card slots + 27 main inventory slots
                        // QUICK_MOVE is a shift-click. From the hotbar it must move the card into
                        // the selected face's card slot of the group.
                        menu.clicked(hotbar0, 0, ClickType.QUICK_MOVE, player);
                        // The card lands in slot 0 of the group's ITEM/NORTH face.
                        helper.assertTrue(router.card(EditTarget.group(furnaces), ResourceType.ITEM,
                                        Direction.NORTH, 0).is(ModItems.FILTER_CARD.get()),
                                "o Shift + clique não pôs o cartão no grupo");
                        // The hotbar slot is empty afterwards, so the card moved instead of being
                        // copied.
                        helper.assertTrue(menu.getSlot(hotbar0).getItem().isEmpty(),
                                "o cartão ficou no inventário");
                        // No card reached any ITEM face of the attached machine.
                        assertAttachedCardsEmpty(helper, router, "Shift + clique com alvo de grupo");

                        // Voltar à presa volta a face dela.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.attached(menu.containerId)),
                                "não voltou à presa");
                        // Going back to the attached machine restores its face, UP.
                        helper.assertValueEqual(menu.selectedFace(), Direction.UP, "a face da presa não voltou");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Sem o alvo os cartões ficam parados: nada grava no perfil perdido. */
    @GameTest(template = "empty")
    public static void screenLostTargetLocksCards(GameTestHelper helper) {
        // Checks that once the target is lost, card slots are locked until a target is chosen
        // again.
        var router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    linkAll(helper, router);
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        BlockPos barrel = helper.absolutePos(BARREL);
                        // The barrel is targeted through the payload with its matching index and
                        // position.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(menu.containerId,
                                                router.remoteMachines().index(barrel), barrel)),
                                "não escolheu o barril");
                        // With a valid target, the card slots start unlocked.
                        helper.assertFalse(menu.cardsLocked(),
                                "cartões travados com o alvo valendo");

                        // O barril é desvinculado com um cartão no cursor:
                        // o clique seguinte não grava nada.
                        menu.setCarried(itemCard());
                        // The barrel is unlinked while the player is still carrying a card.
                        helper.assertTrue(router.unlinkMachine(barrel), "não desvinculou o barril");
                        // A normal click on card slot 0 would place the carried card, but the
                        // target is gone.
                        menu.clicked(0, 0, ClickType.PICKUP, player);
                        // The card stays on the cursor, so the click stored nothing.
                        helper.assertTrue(menu.getCarried().is(ModItems.FILTER_CARD.get()),
                                "o cartão saiu do cursor");
                        // The click also put the target back on the attached machine.
                        helper.assertTrue(menu.target().attached(), "o alvo não voltou para a presa");
                        // Even back on the attached machine, the cards stay locked because the
                        // target was lost rather than chosen.
                        helper.assertTrue(menu.cardsLocked(), "cartões destravados com o alvo perdido");
                        // No card was written to the attached machine by the locked click.
                        assertAttachedCardsEmpty(helper, router, "clique com o alvo perdido");

                        // O Shift + clique também não grava na presa.
                        player.getInventory().setItem(0, itemCard());
                        // Same hotbar slot as in screenShiftClickCardGoesToGroup.
                        int hotbar0 = 29; // 2 card slots + 27 main inventory slots
                        // A shift-click is blocked by the lock in the same way as a normal click.
                        menu.clicked(hotbar0, 0, ClickType.QUICK_MOVE, player);
                        // The attached machine still has no cards after the shift-click.
                        assertAttachedCardsEmpty(helper, router, "Shift + clique com o alvo perdido");
                        // Escolher a presa destrava os cartões.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.attached(menu.containerId)),
                                "não escolheu a presa");
                        // Selecting the attached machine through the payload lifts the lock.
                        helper.assertFalse(menu.cardsLocked(),
                                "cartões travados depois de escolher a presa");
                        // The cursor is cleared so the card is not left on it when the finally
                        // block removes the player.
                        menu.setCarried(ItemStack.EMPTY);
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }
}
