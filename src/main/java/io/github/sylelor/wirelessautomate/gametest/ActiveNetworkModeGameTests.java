/*
 * Game tests checking that choosing a port mode through the server payload handlers never attaches
 * the player's active network to a router face, whether the face is edited directly, through a
 * machine group, through a per-machine exception or from a tablet, and that a face already in a
 * network keeps it. Each test places a chest with a router on top, waits until NetworkManager
 * holds the router, then in one step builds a player and menu, changes NetworkSavedData, calls
 * ModPayloads handlers and asserts on face mode, face network and the router's change counter. The
 * player is removed in a finally block so a failed assertion does not leave it on the server. The
 * last test round-trips PanelNoticePayload through its stream codec.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.SetFacePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the template prefix turned off, template "empty" is looked up as is, not prefixed with the
 * class name.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ActiveNetworkModeGameTests {
    /**
     * Fixed id given to every menu built here; the payloads carry the same id, through
     * menu.containerId or directly in the tablet test.
     */
    private static final int CONTAINER_ID = 61;
    /**
     * Both furnaces are relative test positions; linkFurnaces converts them with absolutePos
     * before linking, and the group test does the same before looking up machine indexes.
     */
    private static final BlockPos FURNACE_A = new BlockPos(0, 1, 0);
    private static final BlockPos FURNACE_B = new BlockPos(2, 1, 0);

    /** Baú do teste + roteador em cima; devolve o roteador. */
    private static RouterBlockEntity chestWithRouter(final GameTestHelper helper, final RouterTier tier) {
        // Relative position: the chest sits at (1,1,1) and the router at (1,2,1), facing up, away
        // from the chest.
        final BlockPos machine = new BlockPos(1, 1, 1);
        helper.setBlock(machine, Blocks.CHEST);
        helper.setBlock(machine.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, tier));
        // The cast assumes the router block state creates a RouterBlockEntity at that position.
        return (RouterBlockEntity) helper.getBlockEntity(machine.above());
    }

    /**
     * The player is returned through out[0] because the method already returns the menu; callers
     * pass a one-element array and read it back.
     */
    private static RouterMenu openMenu(final GameTestHelper helper, final RouterBlockEntity router, final ServerPlayer[] out) {
        final ServerPlayer player = TestPlayers.inLevel(helper);
        // Standing on the block above the router puts the player beside it.
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
        final RouterMenu menu = new RouterMenu(
                CONTAINER_ID, player.getInventory(), router,
                RouterSnapshot.capture(router, player));
        // Setting containerMenu is what makes this menu the player's open one for the payload
        // handlers to see.
        player.containerMenu = menu;
        out[0] = player;
        return menu;
    }

    /**
     * Restores the inventory menu first, then removes the player from the server list so players
     * do not pile up across tests.
     */
    private static void removePlayer(final GameTestHelper helper, final ServerPlayer player) {
        player.containerMenu = player.inventoryMenu;
        helper.getLevel().getServer().getPlayerList().remove(player);
    }

    private static NetworkSavedData data(final GameTestHelper helper) {
        return NetworkSavedData.get(helper.getLevel().getServer());
    }

    /**
     * Every face edit built here is for items, with priority 0 and redstone IGNORE; only the face
     * and the mode vary.
     */
    private static SetFacePayload setFace(final RouterMenu menu, final Direction face, final PortMode mode) {
        return new SetFacePayload(menu.containerId, ResourceType.ITEM, face, mode, 0, RedstoneMode.IGNORE);
    }

    private static void waitLoaded(final GameTestHelper helper, final RouterBlockEntity router) {
        // assertTrue throws while the router is not yet in NetworkManager, so thenWaitUntil
        // retries it each tick until it passes or the 300-tick timeout fails the test.
        helper.assertTrue(NetworkManager.get().contains(router), "roteador não registrado");
    }

    /** Roteador Avançado e duas fornalhas ao lado. */
    private static RouterBlockEntity routerWithFurnaces(final GameTestHelper helper) {
        // The furnaces need the advanced tier's range upgrade slot, filled in linkFurnaces.
        final RouterBlockEntity router = chestWithRouter(helper, RouterTier.ADVANCED);
        // Different facings, same block: both furnaces share the furnace block key, which the
        // group test uses to pick their group.
        helper.setBlock(FURNACE_A, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        helper.setBlock(FURNACE_B, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
        return router;
    }

    /**
     * Must run after the router is registered, which is why the group test calls it inside the
     * sequence, not at setup.
     */
    private static void linkFurnaces(final GameTestHelper helper, final RouterBlockEntity router) {
        // The range upgrade is installed before either link, and both links are asserted to
        // succeed after it.
        router.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
        helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_A)), "não vinculou a fornalha A");
        helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_B)), "não vinculou a fornalha B");
    }

    // --- modo ---

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void modeLeavesFaceWithoutNetworkInOneChange(final GameTestHelper helper) {
        // Checks that opening the menu changes nothing and that one mode change bumps the change
        // counter by exactly one without touching the face network.
        final RouterBlockEntity router = chestWithRouter(helper, RouterTier.BASIC);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    final ServerPlayer player = TestPlayers.inLevel(helper);
                    player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
                    try {
                        // The active network belongs to the test player, so it is usable; only the
                        // mode handler's own rule keeps it off the face.
                        final WaNetwork active = data(helper).create(player.getUUID(), "ativa-d1");
                        data(helper).setActiveNetwork(player.getUUID(), active.id());

                        // Baseline for the counter; e.g. if it reads N here, it must still be N
                        // after opening and N+1 after the single mode change.
                        final int before = router.changeVersion();
                        final RouterMenu menu = new RouterMenu(
                                CONTAINER_ID, player.getInventory(), router,
                                RouterSnapshot.capture(router, player));
                        player.containerMenu = menu;
                        helper.assertTrue(router.faceNetwork(ResourceType.ITEM, Direction.UP) == null, "a face já começou numa rede");

                        // broadcastChanges runs the menu's sync once, so any write caused by
                        // opening would show up before the assertions below.
                        menu.broadcastChanges();
                        helper.assertTrue(router.faceNetwork(ResourceType.ITEM, Direction.UP) == null, "abrir associou rede");
                        helper.assertValueEqual(router.changeVersion(), before, "abrir alterou o roteador");

                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.UP, PortMode.INSERT)), "recusou o modo");
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.INSERT, "modo");
                        helper.assertTrue(router.faceNetwork(ResourceType.ITEM, Direction.UP) == null, "escolher modo associou a rede ativa");
                        // A difference of exactly 1 means the mode change was one router write,
                        // with no second write for a network.
                        helper.assertValueEqual(router.changeVersion() - before, 1, "mudanças do roteador");
                    } finally {
                        // Runs even when an assertion throws, so the player never outlives the
                        // test.
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Same mode change with the active network cleared: the face stays without a network and no
     * active network is created.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void modeWithoutActiveNetworkLeavesFaceWithoutNetwork(final GameTestHelper helper) {
        final RouterBlockEntity router = chestWithRouter(helper, RouterTier.BASIC);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    final ServerPlayer[] holder = new ServerPlayer[1];
                    final RouterMenu menu = openMenu(helper, router, holder);
                    final ServerPlayer player = holder[0];
                    try {
                        // null clears the player's active network before the handler runs.
                        data(helper).setActiveNetwork(player.getUUID(), null);
                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.UP, PortMode.INSERT)), "recusou o modo");
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.INSERT, "modo");
                        helper.assertTrue(router.faceNetwork(ResourceType.ITEM, Direction.UP) == null, "a face ganhou uma rede sem rede ativa");
                        // Checks the handler did not fill in an active network on its own.
                        helper.assertTrue(data(helper).activeNetwork(player.getUUID()) == null, "o servidor criou uma rede ativa");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /** Uma rede ativa que o jogador não pode usar é ignorada. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void modeIgnoresActiveNetworkThePlayerCannotUse(final GameTestHelper helper) {
        // The active network belongs to a random UUID, so the test player is expected not to be
        // able to use it.
        final RouterBlockEntity router = chestWithRouter(helper, RouterTier.BASIC);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    final ServerPlayer[] holder = new ServerPlayer[1];
                    final RouterMenu menu = openMenu(helper, router, holder);
                    final ServerPlayer player = holder[0];
                    try {
                        final WaNetwork others = data(helper).create(UUID.randomUUID(), "de-outro-d1");
                        data(helper).setActiveNetwork(player.getUUID(), others.id());
                        // Guards the premise: if canUse were true, the last assertion below would
                        // not prove anything.
                        helper.assertFalse(others.canUse(player), "o jogador de teste podia usar a rede de outro");

                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.UP, PortMode.EXTRACT)), "recusou o modo");
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.EXTRACT, "modo");
                        helper.assertTrue(router.faceNetwork(ResourceType.ITEM, Direction.UP) == null, "a face entrou numa rede que o jogador não pode usar");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Quem já tem rede só troca o modo; a ativa fica parada.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void modeKeepsTheNetworkOfAFaceThatHasOne(final GameTestHelper helper) {
        // A face already holding a network keeps it through two mode changes while a different
        // network is active.
        final RouterBlockEntity router = chestWithRouter(helper, RouterTier.BASIC);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    final ServerPlayer[] holder = new ServerPlayer[1];
                    final RouterMenu menu = openMenu(helper, router, holder);
                    final ServerPlayer player = holder[0];
                    try {
                        // Two distinct networks, both the player's: one active, one put on the
                        // face, so a switch to the active one would be visible.
                        final WaNetwork active = data(helper).create(player.getUUID(), "ativa-d1");
                        final WaNetwork own = data(helper).create(player.getUUID(), "da-face-d1");
                        data(helper).setActiveNetwork(player.getUUID(), active.id());
                        // Set directly on the router, not through a payload, so the mode handler
                        // sees a face that already has a network.
                        router.setFaceNetwork(ResourceType.ITEM, Direction.UP, own.id());

                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.UP, PortMode.INSERT)), "recusou o modo");
                        // Objects.equals also tolerates a null face network, which would then fail
                        // this check instead of throwing.
                        helper.assertTrue(Objects.equals(router.faceNetwork(ResourceType.ITEM, Direction.UP), own.id()), "trocar o modo mudou a rede da face");

                        // Um segundo modo também mantém a rede da face.
                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.UP, PortMode.EXTRACT)), "recusou o segundo modo");
                        helper.assertTrue(Objects.equals(router.faceNetwork(ResourceType.ITEM, Direction.UP), own.id()), "trocar de modo de novo mudou a rede");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * A face in the active network keeps it through BOTH and then through NONE.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void backToNoneKeepsTheNetwork(final GameTestHelper helper) {
        final RouterBlockEntity router = chestWithRouter(helper, RouterTier.BASIC);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    final ServerPlayer[] holder = new ServerPlayer[1];
                    final RouterMenu menu = openMenu(helper, router, holder);
                    final ServerPlayer player = holder[0];
                    try {
                        final WaNetwork active = data(helper).create(player.getUUID(), "ativa-d1");
                        data(helper).setActiveNetwork(player.getUUID(), active.id());
                        // Here the face network equals the active one, so the test checks it is
                        // not cleared, not that it is not swapped.
                        router.setFaceNetwork(ResourceType.ITEM, Direction.UP, active.id());

                        // BOTH is the mode this test's messages call the storage mode.
                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.UP, PortMode.BOTH)), "recusou o Armazém");
                        helper.assertTrue(Objects.equals(router.faceNetwork(ResourceType.ITEM, Direction.UP), active.id()), "o Armazém alterou a rede explícita");

                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.UP, PortMode.NONE)), "recusou o Nenhum");
                        helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), PortMode.NONE, "modo");
                        // Going back to NONE changes only the mode; the network link stays.
                        helper.assertTrue(Objects.equals(router.faceNetwork(ResourceType.ITEM, Direction.UP), active.id()), "voltar para Nenhum tirou a rede");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    // --- grupo e exceção ---

    /**
     * Editar grupo ou máquina não associa rede nenhuma, mesmo com uma rede
     * ativa. As duas exigências juntas em um teste só.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void rangeTargetsKeepNoNetworkInOneEdit(final GameTestHelper helper) {
        // Uses the advanced router with two linked furnaces so both group and per-machine edits
        // can be made.
        final RouterBlockEntity router = routerWithFurnaces(helper);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Linked inside the sequence because linking needs the router already
                    // registered.
                    linkFurnaces(helper, router);
                    final ServerPlayer[] holder = new ServerPlayer[1];
                    final RouterMenu menu = openMenu(helper, router, holder);
                    final ServerPlayer player = holder[0];
                    try {
                        final WaNetwork active = data(helper).create(player.getUUID(), "ativa-d1");
                        data(helper).setActiveNetwork(player.getUUID(), active.id());

                        final BlockPos a = helper.absolutePos(FURNACE_A);
                        final BlockPos b = helper.absolutePos(FURNACE_B);
                        // index(b) is resolved once and reused for the machine selection and all
                        // exception checks.
                        final int indexB = router.remoteMachines().index(b);
                        // Both furnaces are the same block, so the group found through A is taken
                        // to be the group holding B as well.
                        final int group = router.remoteMachines().machine(router.remoteMachines().index(a)).group();

                        helper.assertTrue(router.face(EditTarget.group(group), ResourceType.ITEM, Direction.UP).network() == null,
                                "o grupo já começou com rede");

                        // Selects the group by furnace block key, so the next face edit goes to
                        // the group profile, not to the router's own faces.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.group(menu.containerId, group,
                                        BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE))),
                                "não escolheu o grupo");

                        // Counter baseline again: the group edit must count as exactly one change.
                        int before = router.changeVersion();
                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.UP, PortMode.INSERT)), "recusou a face do grupo");
                        // One change, e.g. N to N+1, shows the profile edit did not also write a
                        // network.
                        helper.assertValueEqual(router.changeVersion() - before, 1, "mudanças pelo grupo");
                        helper.assertValueEqual(router.face(EditTarget.group(group), ResourceType.ITEM, Direction.UP).mode(), PortMode.INSERT, "modo do perfil");
                        helper.assertTrue(router.face(EditTarget.group(group), ResourceType.ITEM, Direction.UP).network() == null,
                                "editar o perfil associou a rede ativa");
                        // Editing the group profile must not give B its own exception.
                        helper.assertFalse(router.remoteMachines().machine(indexB).hasException(), "editar o perfil criou exceção");

                        // Máquina: exceção, sem rede, e o grupo no lugar.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.machine(menu.containerId, indexB, b)), "não escolheu a máquina");
                        // The baseline is reset because the group edit already moved the counter.
                        before = router.changeVersion();
                        // A different face and mode from the group edit, DOWN and EXTRACT, so the
                        // exception's values cannot be mistaken for the group's.
                        helper.assertTrue(ModPayloads.handleSetFace(player, setFace(menu, Direction.DOWN, PortMode.EXTRACT)), "recusou a face da máquina");
                        helper.assertValueEqual(router.changeVersion() - before, 1, "mudanças pela máquina");

                        // Editing a selected machine is what creates its exception; the group edit
                        // before it did not.
                        helper.assertTrue(router.remoteMachines().machine(indexB).hasException(), "não criou a exceção");
                        helper.assertValueEqual(router.face(EditTarget.machine(indexB), ResourceType.ITEM, Direction.DOWN).mode(), PortMode.EXTRACT, "modo da exceção");
                        helper.assertTrue(router.face(EditTarget.machine(indexB), ResourceType.ITEM, Direction.DOWN).network() == null,
                                "editar a exceção associou a rede ativa");

                        // Counts exceptions over every remote machine; exactly 1 means only B got
                        // one and A still follows the group.
                        int exceptions = 0;
                        for (final RemoteMachine machine : router.remoteMachines().machines()) {
                            exceptions += machine.hasException() ? 1 : 0;
                        }
                        // A total of 1 rules out the edit also creating an exception for A.
                        helper.assertValueEqual(exceptions, 1, "exceções criadas");
                        // Quem recebeu a exceção mexeu só em si mesmo.
                        helper.assertTrue(router.face(EditTarget.group(group), ResourceType.ITEM, Direction.DOWN).network() == null,
                                "a exceção da máquina mexeu no perfil do grupo");
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    // --- Tablet e pacote de aviso ---

    /** O Tablet edita o roteador do servidor; a regra é a mesma do Painel. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void tabletModeDoesNotUseActiveNetwork(final GameTestHelper helper) {
        // Same rule driven through TabletMenu, with the router reached by node key instead of an
        // open router menu.
        final RouterBlockEntity router = chestWithRouter(helper, RouterTier.BASIC);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    final ServerPlayer player = TestPlayers.inLevel(helper);
                    player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
                    // The tablet item goes in hotbar slot 0 before the tablet menu is built.
                    player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
                    try {
                        final WaNetwork active = data(helper).create(player.getUUID(), "ativa-tablet");
                        data(helper).setActiveNetwork(player.getUUID(), active.id());
                        // Runs before the tablet menu is built and before chooseNode, linking the
                        // router to the player's UUID in NodeIndex.
                        NodeIndex.placedBy(router, player.getUUID());

                        // Built with the same CONTAINER_ID, which is why the payloads below pass
                        // the constant directly.
                        final TabletMenu tablet = new TabletMenu(CONTAINER_ID, player.getInventory(), player);
                        player.containerMenu = tablet;

                        // Opening the panel through the tablet must leave the counter unchanged.
                        int before = router.changeVersion();
                        // The node key is the level's dimension plus the router's absolute
                        // position.
                        helper.assertTrue(tablet.chooseNode(new NodeIndex.NodeKey(
                                helper.getLevel().dimension(), router.getBlockPos())), "não abriu o painel do Tablet");
                        // Forces one sync pass so any write caused by opening the panel is seen by
                        // the next assertion.
                        tablet.broadcastChanges();
                        helper.assertValueEqual(router.changeVersion(), before, "abrir painel alterou roteador");

                        // Tries each mode other than NONE, one at a time.
                        for (final PortMode mode : new PortMode[]{PortMode.INSERT, PortMode.EXTRACT, PortMode.BOTH}) {
                            // Resets the face to NONE with priority 0 and IGNORE, so each mode is
                            // applied from the same starting state.
                            router.configureFace(ResourceType.ITEM, Direction.UP, PortMode.NONE, 0, RedstoneMode.IGNORE);
                            // Non-default priority 7 and HIGH redstone are sent to check that the
                            // whole payload is applied, not just the mode.
                            helper.assertTrue(ModPayloads.handleSetFace(player,
                                    new SetFacePayload(CONTAINER_ID, ResourceType.ITEM, Direction.UP, mode, 7, RedstoneMode.HIGH)),
                                    "modo recusado");

                            helper.assertTrue(router.faceNetwork(ResourceType.ITEM, Direction.UP) == null,
                                    "Tablet associou a rede ativa ao escolher " + mode);
                            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).mode(), mode, "modo");
                            // Priority and redstone must match what was sent, on every pass of the
                            // loop.
                            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).priority(), 7, "prioridade");
                            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.UP).redstone(), RedstoneMode.HIGH, "redstone");
                        }
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Encodes a notice and decodes it from the same buffer, checking every field survives.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void noticePayloadRoundTrips(final GameTestHelper helper) {
        // Uses values other than the ones used above, FLUID, WEST and id 9, so a decoder that
        // falls back to defaults would fail.
        final PanelNoticePayload sent = new PanelNoticePayload(
                Component.translatable("gui.wirelessautomate.panel.notice.joined", "Frente", "Rede"),
                PanelNoticePayload.Undo.CLEAR_FACE_NETWORK, 9, ResourceType.FLUID, Direction.WEST);

        // A growable heap buffer wrapped with the level's registry access, which the
        // registry-aware codec requires.
        final RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        // Encoding advances the writer index only, so decode below reads from the start of what
        // was written.
        PanelNoticePayload.STREAM_CODEC.encode(buf, sent);
        // Decodes from the same buffer; no reset is needed because reading starts at index 0.
        final PanelNoticePayload read = PanelNoticePayload.STREAM_CODEC.decode(buf);

        helper.assertValueEqual(read.undo(), PanelNoticePayload.Undo.CLEAR_FACE_NETWORK, "desfazer");
        helper.assertValueEqual(read.containerId(), 9, "containerId");
        helper.assertValueEqual(read.resource(), ResourceType.FLUID, "tipo");
        helper.assertValueEqual(read.face(), Direction.WEST, "face");
        // The message is compared by translation key only; the two arguments are not checked.
        helper.assertTrue(read.message().getContents() instanceof TranslatableContents contents
                        && contents.getKey().equals("gui.wirelessautomate.panel.notice.joined"),
                "mensagem");
        // Completes the test right away; the payload round trip needs no sequence because nothing
        // waits on the world.
        helper.succeed();
    }
}
