/*
 * Exercises routers with a range upgrade through the game-test framework: where leftovers from the
 * attached machine go, how full remote destinations are counted, how the linker builds groups, how
 * idle networks are cleared and undone, and how faces are pasted and cleared on a group. Each test
 * starts by building a router through the statically imported RangeTestSupport helpers and waits
 * in a sequence until waitLoaded passes, because router and network state is only read or changed
 * after that. Idle-clear tests go through ModPayloads.handleClearIdleNetworks with a container id.
 * They read its result as the number of faces changed, or -1 when the request is refused. The undo
 * is stored per player UUID in IdleNetworkUndo, so each of those tests calls forgetPlayer in a
 * finally block to keep an undo from reaching a later test.
 */
package io.github.sylelor.wirelessautomate.gametest;

import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.*;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.IdleNetworkUndo;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.NodeProbe;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ClearIdleNetworksPayload;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.SetFacePayload;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.packet.TabletSelectNodePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RangeLinks;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeFixGameTests {

    /**
     * Relative positions inside the test structure where remote machines are placed. Tests turn
     * them into absolute positions with helper.absolutePos before passing them to router or group
     * lookups.
     */
    private static final BlockPos LYING = new BlockPos(0, 1, 0);
    private static final BlockPos NORMAL = new BlockPos(2, 1, 2);

    /** Leftovers from the attached machine go to a remote destination, never back into it or onto the ground. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void remoteRescueGoesToRemoteMachine(GameTestHelper helper) {
        // Without the test machines there is nothing to check, so the test passes at once and sets
        // nothing up.
        if (!TestMachines.enabled()) {
            helper.succeed();
            return;
        }
        // TestMachines is keyed by absolute position, while helper.setBlock below takes the
        // relative CHEST. Both refer to the same block.
        BlockPos machine = helper.absolutePos(CHEST);
        // Resets the machine state at this position before the furnace object is taken. The final
        // step resets it again.
        TestMachines.reset(machine);
        TestMachines.Furnace furnace = TestMachines.furnace(machine);
        // Slot 1 holds the output the router must carry away. All 10 stone must end up in NORMAL,
        // and slot 0 must stay empty for the whole run.
        furnace.slots[1] = new ItemStack(Items.STONE, 10);
        helper.setBlock(CHEST, TestMachines.FURNACE.defaultBlockState());
        // Places an advanced-tier router facing UP directly above the furnace. Its item face on
        // Direction.UP is set to EXTRACT later.
        helper.setBlock(CHEST.above(), ModBlocks.ROUTER.get()
                .defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(CHEST.above());
        // Gives the router a network of its own, created in the server's saved data, so the linked
        // remotes can share it.
        router.setNetworkId(NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "resgate").id());
        // Two remote candidates: LYING gets the special sink block and NORMAL a plain chest. Both
        // are linked and set to INSERT, but only NORMAL is expected to receive the stone.
        helper.setBlock(LYING, TestMachines.LYING_SINK.defaultBlockState());
        helper.setBlock(NORMAL, Blocks.CHEST);
        // These checks run on every tick until the test ends. A single tick with stone in the
        // furnace's slot 0, or with any dropped item within 4 blocks of the furnace, fails the
        // test.
        helper.onEachTick(() -> {
            helper.assertTrue(furnace.slots[0].isEmpty(),
                    "a sobra foi para a máquina presa: " + furnace.slots[0]);
            helper.assertTrue(helper.getLevel()
                            .getEntitiesOfClass(ItemEntity.class, new AABB(machine).inflate(4))
                            .isEmpty(),
                    "a sobra caiu no mundo");
        });
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The range upgrade is installed before the links are made. The attached face
                    // then extracts on UP, and both remotes join the router's network.
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    linkInNetwork(helper, router, LYING);
                    linkInNetwork(helper, router, NORMAL);
                    // LYING's group gets INSERT on UP with priority 5 and redstone ignored. NORMAL
                    // gets INSERT through the profile helper. The wait below expects all 10 stone
                    // in NORMAL.
                    router.configureFace(EditTarget.group(groupOf(router, helper.absolutePos(LYING))),
                            ResourceType.ITEM, Direction.UP, PortMode.INSERT, 5, RedstoneMode.IGNORE);
                    profile(helper, router, NORMAL, Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertValueEqual(countOf(helper, NORMAL, Items.STONE), 10,
                        "pedras no remoto normal"))
                .thenExecute(() -> {
                    // This runs only after NORMAL holds 10 stone, so an empty output slot means
                    // every leftover was moved out and none stayed behind.
                    helper.assertTrue(furnace.slots[1].isEmpty(), "sobrou pedra na saída da máquina presa");
                    // Returns the shared machine state at this position to its reset form.
                    TestMachines.reset(machine);
                })
                .thenSucceed();
    }

    /// A full remote destination is counted as full, and nothing leaves the attached chest.
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void fullRemoteDestinationCounts(GameTestHelper helper) {
        // The attached CHEST container is filled below, and after the wait it must still hold all
        // 10 diamonds.
        RouterBlockEntity router = rangeRouter(helper);
        helper.setBlock(NORMAL, Blocks.BARREL);
        Container full = container(helper, NORMAL);
        // Every slot of the barrel holds a full stack of dirt, so the remote destination has no
        // room for anything.
        for (int i = 0; i < full.getContainerSize(); i++) full.setItem(i, new ItemStack(Items.DIRT, 64));
        // These 10 diamonds are the only items on offer. The final step checks that none of them
        // left the attached chest.
        container(helper, CHEST).setItem(0, new ItemStack(Items.DIAMOND, 10));

        // First wait until fullDestinations, read at the current server tick, reports exactly 1
        // full destination. Only then is the chest checked for its 10 diamonds.
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    linkInNetwork(helper, router, NORMAL);
                    profile(helper, router, NORMAL, Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertValueEqual(NodeProbe.fullDestinations(router,
                                ResourceType.ITEM, helper.getLevel().getServer().getTickCount()), 1,
                        "destinos cheios"))
                .thenExecute(() -> helper.assertValueEqual(count(helper, CHEST), 10,
                        "os diamantes saíram do baú preso"))
                .thenSucceed();
    }

    /// Counting full destinations must not create a port that did not exist before.
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void fullDestinationsDoesNotCreatePorts(GameTestHelper helper) {
        // Only the attached face is used here; no remote machine is linked.
        RouterBlockEntity router = rangeRouter(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Sets the mode first, so a port could exist for this face. The -1 from
                    // destinationSleepInterval is read as "no port yet".
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.INSERT);
                    helper.assertValueEqual(NetworkManager.get()
                                    .destinationSleepInterval(router, ResourceType.ITEM, Direction.UP),
                            -1, "porta antes da contagem");
                    // With nothing linked and the face not full, the count is 0. The check that
                    // follows expects still -1, so counting alone must not have created a port.
                    helper.assertValueEqual(NodeProbe.fullDestinations(router, ResourceType.ITEM,
                            helper.getLevel().getServer().getTickCount()), 0, "destinos cheios");
                    helper.assertValueEqual(NetworkManager.get()
                                    .destinationSleepInterval(router, ResourceType.ITEM, Direction.UP),
                            -1, "porta criada pela contagem");
                })
                .thenSucceed();
    }

    /**
     * The linker path creates a group profile without a network. activeNetworkOf runs for the
     * player first, yet the profile of furnace A must still come out with a null network after the
     * router click and the furnace toggle.
     */
    @GameTest(template = "empty")
    public static void linkerCreatesGroupWithoutNetwork(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ItemStack linker = machinesLinker();
        ServerPlayer player = linkerPlayer(helper, linker);
        helper.startSequence().thenWaitUntil(() -> waitLoaded(helper, router)).thenExecute(() -> {
            // The finally block removes the fake player even when an assertion throws, so the
            // player does not stay in the level for later tests.
            try {
                activeNetworkOf(helper, player, "ativa do clique");
                // The upgrade is installed right before the router click, once the router is
                // loaded.
                router.setRangeUpgrade(rangeUpgrade());
                click(helper, player, ROUTER, false);
                // toggle clicks the furnace with the linker. LINKED is the status expected for a
                // machine that was not linked before.
                helper.assertValueEqual(toggle(helper, player, FURNACE_A).status(), RangeLinks.Status.LINKED,
                        "clique na fornalha");
                assertProfileNetwork(helper, router, FURNACE_A, null, "perfil da fornalha");
            } finally {
                removePlayer(helper, player);
            }
        }).thenSucceed();
    }

    /// A group created by the linker keeps every face without a network, even after a face is set.
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void groupModeLeavesAllFacesWithoutNetwork(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    ItemStack linker = machinesLinker();
                    // A one-element array lets openMenu hand back the player it created along with
                    // the menu.
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        activeNetworkOf(helper, player, "ativa do perfil");
                        // The linker goes into the main hand after the menu is open, so the same
                        // player both holds the linker and owns the menu.
                        player.setItemInHand(InteractionHand.MAIN_HAND, linker);
                        click(helper, player, ROUTER, false);
                        helper.assertValueEqual(toggle(helper, player, FURNACE_A).status(),
                                RangeLinks.Status.LINKED, "clique na fornalha");
                        // groupOf looks up, by absolute position, the group that now holds furnace
                        // A.
                        int id = groupOf(router, helper.absolutePos(FURNACE_A));
                        assertProfileNetwork(helper, router, FURNACE_A, null, "perfil recém-criado");
                        // The menu's target is switched to the group, keyed by its id and the
                        // furnace block key. Then SetFace writes INSERT with priority 0 on UP
                        // through the same handler path a client would use.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.group(menu.containerId, id,
                                                BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE))), "não escolheu o grupo");
                        helper.assertTrue(ModPayloads.handleSetFace(player,
                                        new SetFacePayload(menu.containerId, ResourceType.ITEM,
                                                Direction.UP, PortMode.INSERT, 0, RedstoneMode.IGNORE)),
                                "recusou a face do grupo");
                        // Every loaded type on every one of the six directions is checked,
                        // including ITEM on UP, which now has a mode. None of them may carry a
                        // network.
                        for (ResourceType type : LoadedTypes.LIST) {
                            for (Direction face : Direction.values()) {
                                UUID never = null;
                                helper.assertTrue(Objects.equals(
                                                router.face(EditTarget.group(id), type, face).network(), never),
                                        "rede de " + type + " em " + face + ": esperava " + never);
                            }
                        }
                    } finally {
                        removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Registry key of the vanilla furnace. selectGroup sends it with every group selection.
     */
    private static final ResourceLocation FURNACE_ID = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);
    /**
     * A fixed container id for the second player's router menu built by openMenuAs.
     */
    private static final int OTHER_CONTAINER_ID = 54;
    /**
     * A fixed container id for the TabletMenu. Both the menu and every payload in the Tablet tests
     * use it, so the handlers see a match with the open menu.
     */
    private static final int TABLET_ID = 86;

    /**
     * Counts the faces of one target: loaded resource types times the six directions. With three
     * loaded types, for example, that is 3 × 6 = 18. The idle-clear tests compare handler results
     * with this value or with this value minus the faces kept.
     */
    private static int allFaces() {
        return LoadedTypes.LIST.size() * Direction.values().length;
    }

    /**
     * Links furnace A and furnace B with the given network, after installing the range upgrade,
     * and returns the group id found for furnace A. The callers treat that id as the group holding
     * both furnaces, whose faces all start with that network.
     */
    private static int oldGroup(GameTestHelper helper, RouterBlockEntity router, UUID network) {
        router.setRangeUpgrade(rangeUpgrade());
        helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_A), network), "não vinculou a fornalha A");
        helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_B), network), "não vinculou a fornalha B");
        return groupOf(router, helper.absolutePos(FURNACE_A));
    }

    /**
     * Calls the handler directly, as if the client had sent the payload. undo=false clears and
     * undo=true restores. The callers read the result as the count of faces changed, or -1 when
     * the request was refused.
     */
    private static int clearIdle(ServerPlayer player, int containerId, boolean undo) {
        return ModPayloads.handleClearIdleNetworks(player,
                new ClearIdleNetworksPayload(containerId, undo));
    }

    /**
     * Asserts that the selection was accepted, so a wrong target later on shows up as an error
     * here rather than as a wrong count.
     */
    private static void selectGroup(GameTestHelper helper, ServerPlayer player, int containerId, int group) {
        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                SelectTargetPayload.group(containerId, group, FURNACE_ID)), "não escolheu o grupo");
    }

    /**
     * Compares the network of each face of the target, across every loaded type and every
     * direction, against the network the function expects for that pair. A null from the function
     * means the face must have no network.
     */
    private static void assertNetworks(GameTestHelper helper, RouterBlockEntity router, EditTarget target,
                                       BiFunction<ResourceType, Direction, UUID> expected, String what) {
        for (ResourceType type : LoadedTypes.LIST) {
            for (Direction side : Direction.values()) {
                UUID want = expected.apply(type, side);
                // faceNetwork reads the network as the target resolves it. For a machine that
                // follows its profile, the expected networks are the profile's.
                UUID actual = router.faceNetwork(target, type, side);
                helper.assertTrue(Objects.equals(actual, want),
                        what + " (" + type + ", " + side + "): esperava " + want + ", veio " + actual);
            }
        }
    }

    /**
     * Captures a snapshot of the router for this player, then sets the menu as the player's
     * containerMenu. The payload handlers then see it as the open menu whose id must match the
     * payload.
     */
    private static RouterMenu openMenuAs(RouterBlockEntity router, ServerPlayer player, int id) {
        RouterMenu menu = new RouterMenu(id, player.getInventory(), router, RouterSnapshot.capture(router, player));
        player.containerMenu = menu;
        return menu;
    }

    /**
     * Drops any stored undo before removing the player. IdleNetworkUndo is keyed by UUID, and an
     * undo left behind could be picked up by a later test.
     */
    private static void forgetPlayer(GameTestHelper helper, ServerPlayer player) {
        IdleNetworkUndo.forget(player.getUUID());
        removePlayer(helper, player);
    }

    /**
     * Clearing idle networks on a group profile removes the network from every face without a
     * mode. The one face with a mode keeps its network and its mode. The whole clear raises
     * changeVersion by exactly one.
     */
    @GameTest(template = "empty")
    public static void idleClearOnProfileKeepsFacesWithMode(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // oldGroup gives every face of the group this item network, so before the
                        // clear nothing in the profile is already empty.
                        UUID network = router.networkId(ResourceType.ITEM);
                        EditTarget group = EditTarget.group(oldGroup(helper, router, network));
                        // Uma face com modo não está ociosa; limpar não pode mexer nela.
                        router.configureFace(group, ResourceType.ITEM, Direction.UP, PortMode.INSERT, 0, RedstoneMode.IGNORE);
                        selectGroup(helper, player, menu.containerId, group.id());
                        // Taken after configureFace and the selection, so the check below counts
                        // only the changes made by the clear.
                        int before = router.changeVersion();

                        // Only ITEM on UP has a mode, so one face is kept and allFaces() - 1 faces
                        // are cleared.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), allFaces() - 1,
                                "faces limpas");
                        helper.assertValueEqual(router.changeVersion(), before + 1, "mudanças no roteador");
                        assertNetworks(helper, router, group,
                                (type, side) -> type == ResourceType.ITEM && side == Direction.UP ? network : null,
                                "perfil");
                        helper.assertValueEqual(router.face(group, ResourceType.ITEM, Direction.UP).mode(),
                                PortMode.INSERT, "modo da face que insere");
                        // A máquina presa não é afetada pela limpeza do perfil.
                        assertNetworks(helper, router, EditTarget.ATTACHED_TARGET, (type, side) -> network, "presa");
                        // A clear that changed faces stores an undo for this player.
                        helper.assertTrue(IdleNetworkUndo.has(player.getUUID()), "o Desfazer não ficou guardado");
                        // The notice built for this clear must offer the idle-network restore and
                        // carry this menu's container id.
                        PanelNoticePayload notice = ModPayloads.idleClearedNotice(menu.containerId, allFaces() - 1);
                        helper.assertValueEqual(notice.undo(), PanelNoticePayload.Undo.RESTORE_IDLE_NETWORKS, "Desfazer do aviso");
                        helper.assertValueEqual(notice.containerId(), menu.containerId, "containerId do aviso");

                        // A second clear finds nothing left to clear and returns 0. The assertion
                        // after it shows that such a clear also drops the undo stored by the first
                        // clear.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), 0, "limpou de novo");
                        helper.assertFalse(IdleNetworkUndo.has(player.getUUID()),
                                "o Desfazer ficou depois de limpar de novo");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// Clearing a machine with an exception keeps only the face with a mode; a machine that follows
    /// the profile has nothing to clear.
    @GameTest(template = "empty")
    public static void idleClearOnException(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // The same network is given to the group and, through the profile, to both
                        // machines.
                        UUID network = router.networkId(ResourceType.ITEM);
                        oldGroup(helper, router, network);
                        BlockPos a = helper.absolutePos(FURNACE_A);
                        BlockPos b = helper.absolutePos(FURNACE_B);
                        // Machine targets are addressed by their index in the router's remote
                        // machine list, not by position.
                        EditTarget machineA = EditTarget.machine(router.remoteMachines().index(a));
                        EditTarget machineB = EditTarget.machine(router.remoteMachines().index(b));
                        // Writing a face on machine A itself gives A an exception, so its faces
                        // are now its own. B still follows the group profile.
                        router.configureFace(machineA, ResourceType.ITEM, Direction.NORTH,
                                PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
                        helper.assertTrue(router.remoteMachines().machine(machineA.id()).hasException(), "sem exceção");

                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(menu.containerId, machineA.id(), a)),
                                "não escolheu a fornalha A");
                        // On A, only ITEM on NORTH has a mode, so allFaces() - 1 faces lose their
                        // network. The group profile is left untouched.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), allFaces() - 1,
                                "faces limpas");
                        assertNetworks(helper, router, machineA,
                                (type, side) -> type == ResourceType.ITEM && side == Direction.NORTH ? network : null,
                                "exceção");
                        assertProfileNetwork(helper, router, FURNACE_A, network, "perfil");

                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(menu.containerId, machineB.id(), b)),
                                "não escolheu a fornalha B");
                        // B has no exception, so nothing of its own is cleared and the count is 0.
                        // The clear also must not give B an exception, and its faces still resolve
                        // to the profile's network.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), 0, "limpou quem segue o perfil");
                        helper.assertFalse(router.remoteMachines().machine(machineB.id()).hasException(),
                                "a fornalha B ganhou exceção");
                        assertNetworks(helper, router, machineB, (type, side) -> network, "fornalha B");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// Clearing with the attached machine selected changes nothing.
    @GameTest(template = "empty")
    public static void idleClearOnAttachedDoesNothing(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // No target is selected after openMenu, so the clear runs against the
                        // menu's initial target.
                        UUID network = router.networkId(ResourceType.ITEM);
                        oldGroup(helper, router, network);
                        int before = router.changeVersion();
                        // Returns 0 without raising changeVersion and without storing an undo. The
                        // attached faces and the group profile both keep the network.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), 0, "faces limpas na presa");
                        helper.assertValueEqual(router.changeVersion(), before, "mudou o roteador");
                        assertNetworks(helper, router, EditTarget.ATTACHED_TARGET, (type, side) -> network, "presa");
                        assertProfileNetwork(helper, router, FURNACE_A, network, "perfil");
                        helper.assertFalse(IdleNetworkUndo.has(player.getUUID()), "guardou Desfazer na presa");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// Undo restores the cleared faces but leaves faces changed since the clear as they are.
    @GameTest(template = "empty")
    public static void idleUndoRestoresWithoutOverwriting(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        UUID network = router.networkId(ResourceType.ITEM);
                        // A second network is created to tell a face changed after the clear apart
                        // from a restored face.
                        UUID other = NetworkSavedData.get(helper.getLevel().getServer())
                                .create(UUID.randomUUID(), "outra do desfazer").id();
                        EditTarget group = EditTarget.group(oldGroup(helper, router, network));
                        selectGroup(helper, player, menu.containerId, group.id());

                        // All faces of the group had the network and none had a mode, so every
                        // face is cleared.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), allFaces(), "faces limpas");
                        // Two faces are changed after the clear: DOWN gets another network, and
                        // NORTH gets a mode while its network stays null.
                        router.setFaceNetwork(group, ResourceType.ITEM, Direction.DOWN, other);
                        router.configureFace(group, ResourceType.ITEM, Direction.NORTH,
                                PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
                        int before = router.changeVersion();

                        // The undo skips the two faces changed since the clear and restores
                        // allFaces() - 2. In the expected map, every other ITEM face and every
                        // non-ITEM face is back on the network, DOWN keeps the other network, and
                        // NORTH stays null.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, true), allFaces() - 2,
                                "faces devolvidas");
                        // The whole restore raises changeVersion by exactly one, however many
                        // faces it sets.
                        helper.assertValueEqual(router.changeVersion(), before + 1, "mudanças no Desfazer");
                        assertNetworks(helper, router, group,
                                (type, side) -> type != ResourceType.ITEM ? network
                                        : side == Direction.DOWN ? other : side == Direction.NORTH ? null : network,
                                "perfil");
                        helper.assertValueEqual(router.face(group, ResourceType.ITEM, Direction.NORTH).mode(),
                                PortMode.EXTRACT, "modo mudado depois");
                        // The undo is used up by the first restore, so a second restore is refused
                        // with -1.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, true), -1, "desfez duas vezes");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// Clearing and undoing also work through the Tablet menu once it has selected the router and
    /// the group.
    @GameTest(template = "empty")
    public static void idleClearThroughTablet(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        // The player starts with an empty hand and gets the Tablet in inventory slot 0. NodeIndex
        // records the player as the one who placed the router.
        ServerPlayer player = linkerPlayer(helper, ItemStack.EMPTY);
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        NodeIndex.placedBy(router, player.getUUID());
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    try {
                        UUID network = router.networkId(ResourceType.ITEM);
                        int group = oldGroup(helper, router, network);
                        // The menu is assigned straight to containerMenu, so payloads carrying
                        // TABLET_ID match it.
                        TabletMenu menu = new TabletMenu(TABLET_ID, player.getInventory(), player);
                        player.containerMenu = menu;
                        // The Tablet has to select the router's node before a group of that router
                        // can be selected or cleared.
                        helper.assertTrue(TabletPayloads.handleSelectNode(player, new TabletSelectNodePayload(TABLET_ID,
                                        Optional.of(NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos())))),
                                "não escolheu o nó");
                        selectGroup(helper, player, TABLET_ID, group);

                        // Through the Tablet, the clear and the undo each change every face. The
                        // profile goes from the network to null and back again.
                        helper.assertValueEqual(clearIdle(player, TABLET_ID, false), allFaces(), "faces limpas pelo Tablet");
                        assertProfileNetwork(helper, router, FURNACE_A, null, "perfil limpo");
                        helper.assertValueEqual(clearIdle(player, TABLET_ID, true), allFaces(), "faces devolvidas pelo Tablet");
                        assertProfileNetwork(helper, router, FURNACE_A, network, "perfil devolvido");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// Packets for a container id that is not the player's open menu must not change anything.
    @GameTest(template = "empty")
    public static void idleClearIgnoresOtherOrClosedContainer(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    // A second player, placed above the router, owns a separate menu with its own
                    // container id on the same router.
                    ServerPlayer other = TestPlayers.inLevel(helper);
                    try {
                        UUID network = router.networkId(ResourceType.ITEM);
                        int group = oldGroup(helper, router, network);
                        other.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
                        RouterMenu otherMenu = openMenuAs(router, other, OTHER_CONTAINER_ID);
                        // Both players select the same group, so the only difference between their
                        // requests is which container id is sent.
                        selectGroup(helper, other, otherMenu.containerId, group);
                        selectGroup(helper, player, menu.containerId, group);

                        // The first player sends the other player's container id and is refused
                        // with -1. The profile keeps its network.
                        helper.assertValueEqual(clearIdle(player, otherMenu.containerId, false), -1,
                                "container do menu de outro jogador");
                        assertProfileNetwork(helper, router, FURNACE_A, network, "perfil depois do container de B");
                        // After closing the menu, even the player's own container id is refused.
                        player.doCloseContainer();
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), -1, "container fechado");
                        assertProfileNetwork(helper, router, FURNACE_A, network, "perfil depois do fechado");
                        // The owner of the menu can still clear with its id, and every face is
                        // cleared. The refused calls therefore left the group unchanged.
                        helper.assertValueEqual(clearIdle(other, otherMenu.containerId, false), allFaces(),
                                "o mesmo container, pelo dono");
                    } finally {
                        // Both players are removed and their undo entries dropped, the second
                        // player first.
                        forgetPlayer(helper, other);
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// Undo does not survive closing the menu, not even when the same menu is opened again.
    @GameTest(template = "empty")
    public static void idleUndoAfterClosingDoesNothing(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        UUID network = router.networkId(ResourceType.ITEM);
                        int group = oldGroup(helper, router, network);
                        selectGroup(helper, player, menu.containerId, group);
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), allFaces(), "faces limpas");
                        // Closing the menu drops the stored undo at once.
                        player.doCloseContainer();
                        helper.assertFalse(IdleNetworkUndo.has(player.getUUID()), "o Desfazer ficou depois de fechar");

                        // Reopens a menu with the same container id and selects the same group.
                        // The undo is still refused, so a matching id and target do not bring back
                        // an undo lost when the menu closed.
                        RouterMenu reopened = openMenuAs(router, player, menu.containerId);
                        selectGroup(helper, player, reopened.containerId, group);
                        helper.assertValueEqual(clearIdle(player, reopened.containerId, true), -1, "desfez depois de fechar");
                        assertProfileNetwork(helper, router, FURNACE_A, null, "perfil");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// A remote destination stops counting as full once its mode becomes None.
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void fullDestinationLeavesWhenModeGoesNone(GameTestHelper helper) {
        RouterBlockEntity router = rangeRouter(helper);
        // Same setup as fullRemoteDestinationCounts: a barrel with every slot full and 10 diamonds
        // in the attached chest.
        helper.setBlock(NORMAL, Blocks.BARREL);
        Container full = container(helper, NORMAL);
        for (int i = 0; i < full.getContainerSize(); i++) full.setItem(i, new ItemStack(Items.DIRT, 64));
        container(helper, CHEST).setItem(0, new ItemStack(Items.DIAMOND, 10));

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    linkInNetwork(helper, router, NORMAL);
                    profile(helper, router, NORMAL, Direction.UP, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertValueEqual(fullNow(helper, router), 1, "destinos cheios"))
                .thenExecute(() -> {
                    // Taken from the server tick count, the clock the full-destination count is
                    // also read with.
                    long now = helper.getLevel().getServer().getTickCount();
                    // sleepForTests must find the port of the remote destination at NORMAL, or the
                    // assertion fails. The profile is then switched to NONE.
                    helper.assertTrue(NetworkManager.get().sleepForTests(router, helper.absolutePos(NORMAL),
                                    ResourceType.ITEM, Direction.UP, now, 1000),
                            "sem a porta do destino remoto");
                    profile(helper, router, NORMAL, Direction.UP, PortMode.NONE);
                })
                .thenIdle(3)
                .thenExecute(() -> helper.assertValueEqual(fullNow(helper, router), 0,
                        "destinos cheios depois do Nenhum"))
                .thenSucceed();
    }

    /**
     * Counts full item destinations as of the current server tick.
     */
    private static int fullNow(GameTestHelper helper, RouterBlockEntity router) {
        return NodeProbe.fullDestinations(router, ResourceType.ITEM, helper.getLevel().getServer().getTickCount());
    }

    /// An old group id is not enough. Recreating the machine creates another group with no undo.
    @GameTest(template = "empty")
    public static void idleUndoIgnoresRecreatedGroup(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        UUID network = router.networkId(ResourceType.ITEM);
                        int group = oldGroup(helper, router, network);
                        selectGroup(helper, player, menu.containerId, group);
                        // The clear stores an undo tied to this group.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), allFaces(), "faces limpas");

                        // Unlinks both furnaces so the old group is gone, then links A again with
                        // the one-argument linkMachine.
                        helper.assertTrue(router.unlinkMachine(helper.absolutePos(FURNACE_A)), "não desvinculou A");
                        helper.assertTrue(router.unlinkMachine(helper.absolutePos(FURNACE_B)), "não desvinculou B");
                        helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_A)), "não vinculou A de novo");
                        int recreated = groupOf(router, helper.absolutePos(FURNACE_A));
                        // The new group must get a different id from the old one.
                        helper.assertTrue(recreated != group, "o grupo recriado tem o mesmo id");
                        selectGroup(helper, player, menu.containerId, recreated);

                        // The undo belongs to the old group, so restoring on the recreated group
                        // is refused. Its profile keeps a null network.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, true), -1,
                                "desfez no grupo recriado");
                        assertProfileNetwork(helper, router, FURNACE_A, null, "perfil do grupo recriado");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// The undo restores only networks that still exist.
    @GameTest(template = "empty")
    public static void idleUndoSkipsDeletedNetwork(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        NetworkSavedData data = NetworkSavedData.get(helper.getLevel().getServer());
                        // A network made only for this group and deleted before the undo.
                        UUID doomed = data.create(UUID.randomUUID(), "apagada antes do desfazer").id();
                        int group = oldGroup(helper, router, doomed);
                        selectGroup(helper, player, menu.containerId, group);
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), allFaces(), "faces limpas");

                        // With the network gone, the undo restores nothing and returns 0 instead
                        // of -1, and the profile stays without a network.
                        helper.assertTrue(data.remove(doomed), "não apagou a rede");
                        helper.assertValueEqual(clearIdle(player, menu.containerId, true), 0,
                                "faces devolvidas");
                        assertProfileNetwork(helper, router, FURNACE_A, null, "perfil");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// The restore must not jump between targets, and when the original group is selected again
    /// the undo is still there.
    @GameTest(template = "empty")
    public static void idleUndoNeedsTheSameTarget(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        UUID network = router.networkId(ResourceType.ITEM);
                        int group = oldGroup(helper, router, network);
                        selectGroup(helper, player, menu.containerId, group);
                        helper.assertValueEqual(clearIdle(player, menu.containerId, false), allFaces(), "faces limpas");

                        BlockPos a = helper.absolutePos(FURNACE_A);
                        // Switches the target from the group to furnace A alone.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                        SelectTargetPayload.machine(menu.containerId,
                                                router.remoteMachines().index(a), a)),
                                "não escolheu a fornalha A");
                        // A restore on another target is refused and changes nothing.
                        helper.assertValueEqual(clearIdle(player, menu.containerId, true), -1, "desfez em outro alvo");
                        assertProfileNetwork(helper, router, FURNACE_A, null, "perfil com outro alvo");

                        // Going back to the group brings the stored undo back into use. The
                        // refused restore did not use it up, and this restore brings back every
                        // face.
                        selectGroup(helper, player, menu.containerId, group);
                        helper.assertValueEqual(clearIdle(player, menu.containerId, true), allFaces(), "desfez de volta ao grupo");
                        assertProfileNetwork(helper, router, FURNACE_A, network, "perfil devolvido");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// A Tablet out of range is read-only; clearing through it does nothing and keeps no undo.
    @GameTest(template = "empty")
    public static void idleClearReadOnlyTabletDoesNothing(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = linkerPlayer(helper, ItemStack.EMPTY);
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        NodeIndex.placedBy(router, player.getUUID());
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    try {
                        UUID network = router.networkId(ResourceType.ITEM);
                        int group = oldGroup(helper, router, network);
                        TabletMenu menu = new TabletMenu(TABLET_ID, player.getInventory(), player);
                        player.containerMenu = menu;
                        helper.assertTrue(TabletPayloads.handleSelectNode(player, new TabletSelectNodePayload(TABLET_ID,
                                        Optional.of(NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos())))),
                                "não escolheu o nó");
                        selectGroup(helper, player, TABLET_ID, group);
                        // Moves the player 2000 blocks along x. The check that follows expects
                        // canEdit to be false there.
                        player.moveTo(Vec3.atCenterOf(router.getBlockPos()).add(2000, 0, 0));
                        helper.assertFalse(menu.canEdit(player), "editável fora do alcance");

                        // The read-only Tablet is refused with -1, stores no undo, and leaves the
                        // profile on its network.
                        helper.assertValueEqual(clearIdle(player, TABLET_ID, false), -1, "limpou fora do alcance");
                        helper.assertFalse(IdleNetworkUndo.has(player.getUUID()), "guardou Desfazer fora do alcance");
                        assertProfileNetwork(helper, router, FURNACE_A, network, "perfil");
                    } finally {
                        forgetPlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /// Paste and clear on a group edit the group profile and leave the attached machine alone.
    @GameTest(template = "empty")
    public static void faceActionsEditTheGroupProfile(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    UUID network = router.networkId(ResourceType.ITEM);
                    EditTarget group = EditTarget.group(oldGroup(helper, router, network));
                    // The source face gets a mode, priority and redstone setting that differ from
                    // the defaults, so each copied value can be checked.
                    router.configureFace(group, ResourceType.ITEM, Direction.UP,
                            PortMode.INSERT, 4, RedstoneMode.HIGH);

                    // pasteFace copies UP onto DOWN within the group and returns true when
                    // something changed. The three checks below compare mode, priority and
                    // redstone.
                    helper.assertTrue(router.pasteFace(group, ResourceType.ITEM, Direction.UP, Direction.DOWN),
                            "o Colar no grupo não mudou nada");
                    helper.assertValueEqual(router.face(group, ResourceType.ITEM, Direction.DOWN).mode(),
                            PortMode.INSERT, "modo colado");
                    helper.assertValueEqual(router.face(group, ResourceType.ITEM, Direction.DOWN).priority(),
                            4, "prioridade colada");
                    helper.assertValueEqual(router.face(group, ResourceType.ITEM, Direction.DOWN).redstone(),
                            RedstoneMode.HIGH, "redstone colado");
                    // The paste only touched the group, so the attached DOWN face keeps mode NONE.
                    helper.assertValueEqual(router.face(EditTarget.ATTACHED_TARGET,
                            ResourceType.ITEM, Direction.DOWN).mode(), PortMode.NONE, "a presa não podia mudar");

                    // clearFaces on ITEM must report at least the two faces set above, and both
                    // must end with mode NONE.
                    helper.assertTrue(router.clearFaces(group, List.of(ResourceType.ITEM)) >= 2,
                            "o Limpar do grupo não mudou as duas faces");
                    helper.assertValueEqual(router.face(group, ResourceType.ITEM, Direction.UP).mode(),
                            PortMode.NONE, "face de origem limpa");
                    helper.assertValueEqual(router.face(group, ResourceType.ITEM, Direction.DOWN).mode(),
                            PortMode.NONE, "face colada limpa");
                })
                .thenSucceed();
    }
}
