/*
 * Game tests that drive a range-upgraded router through linked remote machines being swapped for
 * another block, turned into stone or broken, and through the Update action that moves replaced
 * machines into matching groups. Each test waits for RangeTestSupport.waitLoaded, installs the
 * range upgrade, links machines by relative position, edits the world, and then asserts on router
 * state, snapshots, group profiles, filter cards or open menus. The private helpers turn a
 * relative test position into the router's machine index and then into its RemoteMachine or
 * replacement id, so every lookup goes through remoteMachines().index on an absolute position.
 * Updates are driven either directly with updateReplaced or through the ModPayloads select and
 * update handlers against an open menu, which also checks how menu targets follow a moved machine
 * or group. Tests that need ports built or removed chain waits over ticks, while the rest finish
 * in a single executed step.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RemoteRouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.UpdateMachinePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * GameTestHolder registers the static GameTest methods under the wirelessautomate namespace, and
 * PrefixGameTestTemplate(false) makes the template name "empty" resolve as written instead of
 * being prefixed with the class name.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RangeReplaceGameTests {

    /**
     * Relative positions inside the test structure, made absolute through helper.absolutePos
     * before the router sees them. BLAST holds a blast furnace placed before linking so that a
     * blast furnace group already exists, and FURNACE_C is the third furnace that must stay behind
     * when only two are updated.
     */
    private static final BlockPos BLAST = new BlockPos(2, 1, 2);
    private static final BlockPos FURNACE_C = new BlockPos(2, 1, 1);

    /**
     * Registry id of a block, the form in which groups, snapshots and payloads report blocks, so
     * every comparison with group.block() or replacedBy goes through this.
     */
    private static ResourceLocation id(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block);
    }

    /**
     * Places a blast furnace with an explicit FACING so the test controls the front;
     * updateLoneMachineMovesGroup, for example, expects the stored front to equal
     * Direction.WEST.ordinal() after blastAt with WEST. The new state overwrites whatever block
     * stood there.
     */
    private static void blastAt(GameTestHelper helper, BlockPos relative, Direction facing) {
        helper.setBlock(relative, Blocks.BLAST_FURNACE.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, facing));
    }

    /**
     * Router-side index of the machine linked at a relative position; the tests read a negative
     * result as not linked, as in the waits after a machine is destroyed or dropped by the router.
     */
    private static int index(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        return router.remoteMachines().index(helper.absolutePos(relative));
    }

    /**
     * Resolves a relative position to the RemoteMachine at its index, so it is only meaningful
     * while that position is still linked.
     */
    private static RemoteMachine machine(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        return router.remoteMachines().machine(index(helper, router, relative));
    }

    /**
     * Asks the router which block replaced a machine, passing the machineReach entry at the same
     * index, so remoteMachines and machineReach share one indexing. The tests expect the blast
     * furnace id for a swapped machine and null once it has been updated.
     */
    private static @Nullable ResourceLocation replacedBy(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        return router.replacedBy(machine(helper, router, relative),
                router.machineReach()[index(helper, router, relative)]);
    }

    /**
     * Mode of the item port on one side of a group's profile, read through EditTarget.group, used
     * to check that profiles survive an update or are copied by it.
     */
    private static PortMode profileMode(RouterBlockEntity router, int group, Direction side) {
        return router.face(EditTarget.group(group), ResourceType.ITEM, side).mode();
    }

    /**
     * Links two furnaces and a barrel, then turns furnace A into a blast furnace and furnace B
     * into stone before capturing a snapshot. The expected states are REPLACED with the blast
     * furnace id for A, MISSING with no id for B and LOADED with no id for the barrel, and the
     * snapshot must survive a stream codec round trip unchanged.
     */
    @GameTest(template = "empty")
    public static void replacedStateInSnapshot(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade goes in before any link; every test here installs it first, and
                    // updateRefusedWithoutUpgrade shows that updates are refused once it is taken
                    // out.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
                    // The world is edited only after linking, so the router holds furnace entries
                    // for positions that now hold other blocks, all within the same tick as the
                    // capture below.
                    blastAt(helper, RangeTestSupport.FURNACE_A, Direction.WEST);
                    // Stone gives the contrast case: the assertions below expect it to be reported
                    // as missing rather than replaced, and with no replacement id.
                    helper.setBlock(RangeTestSupport.FURNACE_B, Blocks.STONE);

                    // RouterSnapshot.capture needs a player; the finally block removes it even
                    // when an assertion throws, so a failure does not leave the player in the
                    // level.
                    ServerPlayer player = TestPlayers.inLevel(helper);
                    try {
                        // The capture happens without waiting any ticks, so the assertions expect
                        // the snapshot to reflect the block edits made just above.
                        RouterSnapshot snapshot = RouterSnapshot.capture(router, player);
                        RangeView range = snapshot.range();
                        // Snapshot machine views are looked up with the router's own indices, so
                        // the snapshot and remoteMachines use the same numbering.
                        RangeView.MachineView a = range.machine(index(helper, router, RangeTestSupport.FURNACE_A));
                        RangeView.MachineView b = range.machine(index(helper, router, RangeTestSupport.FURNACE_B));
                        RangeView.MachineView barrel = range.machine(index(helper, router, RangeTestSupport.BARREL));

                        helper.assertValueEqual(a.state(), RangeView.MachineState.REPLACED, "fornalha trocada por alto-forno");
                        helper.assertTrue(Objects.equals(a.replacedBy(), id(Blocks.BLAST_FURNACE)),
                                "replacedBy: " + a.replacedBy());
                        helper.assertValueEqual(b.state(), RangeView.MachineState.MISSING, "fornalha que virou pedra");
                        helper.assertTrue(b.replacedBy() == null, "a sumida com replacedBy");
                        helper.assertValueEqual(barrel.state(), RangeView.MachineState.LOADED, "barril");
                        helper.assertTrue(barrel.replacedBy() == null, "a carregada com replacedBy");
                        // The router's own replacedBy answer for A must agree with what the
                        // snapshot reported.
                        helper.assertTrue(Objects.equals(replacedBy(helper, router, RangeTestSupport.FURNACE_A), id(Blocks.BLAST_FURNACE)),
                                "o roteador não vê a trocada");

                        // RegistryFriendlyByteBuf needs the level's registry access so
                        // registry-backed values in the snapshot can be written; an unpooled heap
                        // buffer is enough for an in-memory round trip.
                        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                                Unpooled.buffer(), helper.getLevel().registryAccess());
                        RouterSnapshot.STREAM_CODEC.encode(buf, snapshot);
                        RouterSnapshot decoded = RouterSnapshot.STREAM_CODEC.decode(buf);
                        // Decoding from the same buffer and comparing with equals checks that
                        // encode and decode are symmetric for a snapshot holding all three machine
                        // states.
                        helper.assertTrue(decoded.equals(snapshot), "snapshot pelo codec");
                    } finally {
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Checks that the router removes a remote port when the linked furnace is replaced and builds
     * it again when a furnace returns, over three replace cycles, the middle one passing through
     * stone. At the end updateReplaced on the still-replaced machine must return a non-empty
     * result and the port must come back on the updated blast furnace. The 300 tick timeout covers
     * the many waits.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void replacedMachineHasNoPorts(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // Each wait polls until its assertion stops throwing, so these steps check that the port
        // state eventually follows the world, not that it changes in the same tick. The three idle
        // ticks keep the stone in place for a while before the furnace is restored, so the return
        // from stone is tested apart from the direct blast furnace to furnace case.
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // The machine is linked into the network and given an extract profile on DOWN;
                    // the first wait then requires a remote port on that side before any swap, so
                    // each later absence is caused by a swap.
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN, PortMode.EXTRACT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN), "sem porta"))
                .thenExecute(() -> blastUnseen(helper, router))
                .thenWaitUntil(() -> helper.assertFalse(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                        "a trocada continua com porta"))
                .thenExecute(() -> helper.setBlock(RangeTestSupport.FURNACE_A,
                        Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST)))
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                        "a fornalha voltou e a porta não"))
                .thenExecute(() -> blastUnseen(helper, router))
                .thenWaitUntil(() -> helper.assertFalse(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                        "trocada de novo com porta"))
                .thenExecute(() -> RangeTestSupport.swapUnseen(helper, router, RangeTestSupport.FURNACE_A,
                        Blocks.STONE.defaultBlockState()))
                .thenIdle(3)
                .thenExecute(() -> helper.setBlock(RangeTestSupport.FURNACE_A,
                        Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST)))
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                        "a fornalha voltou depois da pedra e a porta não"))
                .thenExecute(() -> blastUnseen(helper, router))
                .thenWaitUntil(() -> helper.assertFalse(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                        "trocada pela terceira vez com porta"))
                .thenExecute(() -> helper.assertFalse(
                        router.updateReplaced(List.of(index(helper, router, RangeTestSupport.FURNACE_A)), null).isEmpty(),
                        "o Atualizar não moveu"))
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                        "atualizada sem porta"))
                .thenSucceed();
    }

    /**
     * Swaps furnace A for a blast furnace through swapUnseen, facing EAST like the furnace the
     * sequences put back, so only the block type differs between the two states.
     */
    private static void blastUnseen(GameTestHelper helper, RouterBlockEntity router) {
        RangeTestSupport.swapUnseen(helper, router, RangeTestSupport.FURNACE_A,
                Blocks.BLAST_FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
    }

    /**
     * Checks that once a replaced machine has lost its port and the item network has settled, an
     * invalidation notice for that still-replaced machine does not mark the network dirty, and
     * that the router later unlinks the replaced machine.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void stillReplacedMachineDoesNotRebuild(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // One-element array so the lambdas, which can only capture effectively final locals, can
        // hand the network id from the setup step to the later checks.
        UUID[] network = new UUID[1];
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN, PortMode.EXTRACT);
                    // Read after linkInNetwork, so it is the id of the item network the linked
                    // furnace belongs to.
                    network[0] = router.networkId(ResourceType.ITEM);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN), "sem porta"))
                .thenExecute(() -> blastUnseen(helper, router))
                .thenWaitUntil(() -> helper.assertFalse(
                        RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                        "a trocada continua com porta"))
                .thenWaitUntil(() -> helper.assertFalse(
                        NetworkManager.get().isDirty(network[0], ResourceType.ITEM), "a rede não assentou"))
                .thenExecute(() -> {
                    // Guards the premise: the notice below only tests the intended case while the
                    // machine is still flagged replaced.
                    helper.assertTrue(machine(helper, router, RangeTestSupport.FURNACE_A).replaced(), "não ficou trocada");

                    BlockPos pos = helper.absolutePos(RangeTestSupport.FURNACE_A);
                    // Simulates an invalidation on the machine's UP face by calling
                    // machineInvalidated with its remote caches, in the same step and tick as the
                    // check after it.
                    router.machineInvalidated(router.remoteCaches(pos), ResourceType.ITEM, Direction.UP);

                    // The network was clean before the call, so a dirty flag here could only come
                    // from the notice. The following wait then expects the router's own checks to
                    // drop the link, leaving a negative index.
                    helper.assertFalse(NetworkManager.get().isDirty(network[0], ResourceType.ITEM),
                            "o aviso da trocada que continua trocada remontou as rotas");
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        index(helper, router, RangeTestSupport.FURNACE_A) < 0, "a conferência não desvinculou a trocada"))
                .thenSucceed();
    }

    /**
     * Repeats three times: place a furnace, link it, give it extract profiles on all six sides,
     * wait for a port, query every face's item cache, destroy the block, and wait until it is
     * unlinked and has no port. Passing means repeated breaking of a linked machine whose caches
     * were just queried goes through without an exception.
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void breakingLinkedMachineDoesNotCrash(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        // The sequence builder is kept in a variable so the loop below can append steps; nothing
        // runs until the game test framework ticks the sequence.
        GameTestSequence sequence = helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> router.setRangeUpgrade(RangeTestSupport.rangeUpgrade()));

        // Each round rebuilds the setup from scratch, since the previous round ended by destroying
        // the furnace and waiting for it to be unlinked.
        for (int round = 0; round < 3; round++) {
            // Copy of the loop counter, needed because the lambdas capture only effectively final
            // locals; it labels the failure messages with the round.
            int shown = round;
            sequence = sequence
                    .thenExecute(() -> {
                        helper.setBlock(RangeTestSupport.FURNACE_A,
                                Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
                        RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.FURNACE_A);
                        // Profiles all six sides so every face of the machine has a configured
                        // port before it is broken.
                        for (Direction side : Direction.values()) {
                            RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, side, PortMode.EXTRACT);
                        }
                    })
                    .thenWaitUntil(() -> helper.assertTrue(
                            RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                            "sem porta na volta " + shown))
                    .thenExecute(() -> {
                        // Calls items(face) on every face only for its effect of requesting each
                        // face's item access, since the results are discarded, so the caches have
                        // been used on all sides when the block is destroyed.
                        MachineCaches caches = router.remoteCaches(helper.absolutePos(RangeTestSupport.FURNACE_A));
                        for (Direction face : Direction.values()) {
                            caches.items(face);
                        }
                        // destroyBlock breaks the furnace in place; the next wait requires the
                        // router to unlink it, and only then is the port checked as gone.
                        helper.destroyBlock(RangeTestSupport.FURNACE_A);
                    })
                    .thenWaitUntil(() -> helper.assertTrue(
                            index(helper, router, RangeTestSupport.FURNACE_A) < 0,
                            "a quebrada ficou vinculada na volta " + shown))
                    .thenExecute(() -> helper.assertFalse(
                            RangeTestSupport.remotePort(helper, router, RangeTestSupport.FURNACE_A, Direction.DOWN),
                            "a quebrada continua com porta na volta " + shown));
        }
        // The sequence only succeeds after the steps of all three rounds have passed in order.
        sequence.thenSucceed();
    }

    /**
     * Checks rereadRemote's return value: false when a freshly linked furnace still matches the
     * world, true after the replaced flag is forced on while the block is still a furnace, and
     * that the reread resets the flag to false.
     */
    @GameTest(template = "empty")
    public static void rereadReportsReplacedChange(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);

                    RemoteMachine machine = machine(helper, router, RangeTestSupport.FURNACE_A);
                    // Reread right after linking, with the world unchanged, must report no change.
                    helper.assertFalse(router.rereadRemote(machine), "nada mudou e a releitura disse que sim");

                    // Only the stored flag is changed, not the block, so the reread sees a
                    // mismatch and must both report it and rewrite the flag from the world.
                    machine.setReplaced(true);
                    helper.assertTrue(router.rereadRemote(machine), "a marca de trocada mudou e a releitura não contou");
                    helper.assertFalse(machine.replaced(), "a releitura não regravou a marca");
                })
                .thenSucceed();
    }

    /**
     * Updates furnace A when it is the only member of its group: the group itself must be kept and
     * switched to the blast furnace block, with the same destination index, object, name, profile
     * and card, no cards handed back, the new front recorded and no replacement left pending.
     */
    @GameTest(template = "empty")
    public static void updateLoneMachineMovesGroup(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);

                    // groupOf gives the group index of the machine at an absolute position; the
                    // barrel is linked too, but its group is never checked here.
                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    MachineGroup group = router.remoteMachines().group(furnaces);
                    group.setName("Fornos");
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, Direction.SOUTH, PortMode.INSERT);
                    // A card in slot 0 of the group's south item face; the assertions below expect
                    // it to be a filter card that stays with the group.
                    router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0, RangeTestSupport.itemCard());

                    // Placed after the group is configured, so the update has to carry name,
                    // profile and card over to the new block.
                    blastAt(helper, RangeTestSupport.FURNACE_A, Direction.WEST);

                    int index = index(helper, router, RangeTestSupport.FURNACE_A);
                    // Every direct call in these tests passes null as the second argument; the
                    // returned Regroup maps each updated index to its destination group and lists
                    // the cards taken off groups.
                    RemoteMachines.Regroup result = router.updateReplaced(List.of(index), null);

                    // The destination equals the old group index because the lone member takes its
                    // group along instead of leaving it.
                    helper.assertValueEqual(result.destinations().get(index), furnaces, "destino");
                    helper.assertTrue(result.cards().isEmpty(), "cartões soltos");
                    helper.assertTrue(router.remoteMachines().group(furnaces) == group, "o grupo não é o mesmo");
                    helper.assertTrue(group.block().equals(id(Blocks.BLAST_FURNACE)), "bloco do grupo: " + group.block());
                    helper.assertValueEqual(group.name(), "Fornos", "nome");
                    helper.assertValueEqual(profileMode(router, furnaces, Direction.SOUTH), PortMode.INSERT, "perfil");
                    helper.assertTrue(router.card(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0)
                            .is(ModItems.FILTER_CARD.get()), "o cartão saiu");
                    // The front is stored as a Direction ordinal; WEST comes from the blastAt call
                    // above.
                    helper.assertValueEqual(machine(helper, router, RangeTestSupport.FURNACE_A).front(),
                            Direction.WEST.ordinal(), "frente");
                    helper.assertTrue(replacedBy(helper, router, RangeTestSupport.FURNACE_A) == null, "continua trocada");
                })
                .thenSucceed();
    }

    /**
     * Updates one of two furnaces that share a group: A must go to a new blast furnace group with
     * an empty name, a copy of the south INSERT profile and no card, while the furnace group keeps
     * its block, name, card and furnace B. Reconfiguring the new group afterwards must leave the
     * old profile as INSERT.
     */
    @GameTest(template = "empty")
    public static void updateOneOfTwoCopiesProfile(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);

                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    router.remoteMachines().group(furnaces).setName("Fornos");
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A, Direction.SOUTH, PortMode.INSERT);
                    router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0, RangeTestSupport.itemCard());

                    blastAt(helper, RangeTestSupport.FURNACE_A, Direction.WEST);
                    // Only A is updated; B still matches the furnace group, so that group cannot
                    // change its block and A has to leave it.
                    router.updateReplaced(List.of(index(helper, router, RangeTestSupport.FURNACE_A)), null);

                    int blasts = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    MachineGroup group = router.remoteMachines().group(blasts);
                    // A different group index carrying the blast furnace block shows that a new
                    // group was made.
                    helper.assertTrue(blasts != furnaces && group.block().equals(id(Blocks.BLAST_FURNACE)), "grupo novo");
                    helper.assertValueEqual(group.name(), "", "nome do grupo novo");
                    helper.assertValueEqual(profileMode(router, blasts, Direction.SOUTH), PortMode.INSERT, "cópia do perfil");
                    helper.assertTrue(router.card(EditTarget.group(blasts), ResourceType.ITEM, Direction.SOUTH, 0).isEmpty(),
                            "o grupo novo levou o cartão");

                    MachineGroup old = router.remoteMachines().group(furnaces);
                    helper.assertTrue(old != null && old.block().equals(id(Blocks.FURNACE)), "o grupo antigo saiu");
                    helper.assertValueEqual(old.name(), "Fornos", "nome do antigo");
                    helper.assertTrue(router.card(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0)
                            .is(ModItems.FILTER_CARD.get()), "o antigo perdeu o cartão");
                    helper.assertValueEqual(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_B)),
                            furnaces, "a outra fornalha");

                    // Changes only the new group's south mode to EXTRACT; if both groups shared
                    // one profile, the old group's south mode would then read EXTRACT too.
                    router.configureFace(EditTarget.group(blasts), ResourceType.ITEM, Direction.SOUTH,
                            PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
                    helper.assertValueEqual(profileMode(router, furnaces, Direction.SOUTH), PortMode.INSERT,
                            "o perfil antigo mudou com o novo");
                })
                .thenSucceed();
    }

    /**
     * Updates two furnaces while a blast furnace group already exists: both must join that group,
     * the emptied furnace group must be deleted, its one card must come back in the result and lie
     * as a dropped filter card near the router, A's machine-level exception must survive, and B,
     * with no exception, must read the existing group's UP INSERT profile.
     */
    @GameTest(template = "empty")
    public static void updateJoinsExistingGroup(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Placed before linking so BLAST is linked as a blast furnace and forms the
                    // existing group.
                    blastAt(helper, BLAST, Direction.NORTH);
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, BLAST);

                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    int blasts = RangeTestSupport.groupOf(router, helper.absolutePos(BLAST));
                    router.setCard(EditTarget.group(furnaces), ResourceType.ITEM, Direction.SOUTH, 0, RangeTestSupport.itemCard());
                    // The profile is set through BLAST, so it lands on the blast furnace group
                    // that A and B later join.
                    RangeTestSupport.profile(helper, router, BLAST, Direction.UP, PortMode.INSERT);

                    int indexA = index(helper, router, RangeTestSupport.FURNACE_A);
                    // A per-machine override on A's DOWN face, which is expected to remain after A
                    // changes group.
                    router.configureFace(EditTarget.machine(indexA), ResourceType.ITEM, Direction.DOWN,
                            PortMode.EXTRACT, 0, RedstoneMode.IGNORE);

                    blastAt(helper, RangeTestSupport.FURNACE_A, Direction.EAST);
                    blastAt(helper, RangeTestSupport.FURNACE_B, Direction.SOUTH);

                    // Both indices go in one call, so both machines are updated together and the
                    // furnace group is left empty.
                    RemoteMachines.Regroup result = router.updateReplaced(List.of(
                            indexA, index(helper, router, RangeTestSupport.FURNACE_B)), null);

                    helper.assertValueEqual(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A)),
                            blasts, "A no grupo existente");
                    helper.assertValueEqual(RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_B)),
                            blasts, "B no grupo existente");
                    helper.assertTrue(router.remoteMachines().group(furnaces) == null, "o grupo vazio ficou");
                    helper.assertValueEqual(result.cards().size(), 1, "cartões do grupo que saiu");
                    // The card from the deleted group is expected as an item entity within a
                    // radius of 2.0 of the router position, matching the single card listed in
                    // result.cards().
                    helper.assertItemEntityPresent(ModItems.FILTER_CARD.get(), RangeTestSupport.ROUTER, 2.0);
                    helper.assertTrue(machine(helper, router, RangeTestSupport.FURNACE_A).hasException(), "a exceção sumiu");
                    helper.assertValueEqual(router.face(EditTarget.machine(indexA), ResourceType.ITEM, Direction.DOWN).mode(),
                            PortMode.EXTRACT, "exceção de A");
                    helper.assertValueEqual(router.face(EditTarget.machine(index(helper, router, RangeTestSupport.FURNACE_B)),
                            ResourceType.ITEM, Direction.UP).mode(), PortMode.INSERT, "B não segue o perfil do grupo novo");
                })
                .thenSucceed();
    }

    /**
     * Selects the furnace group in an open router menu, replaces both furnaces and sends the group
     * update payload. A payload naming the blast furnace block is refused; the one naming furnace,
     * the block the group still had, is accepted. With no blast furnace group present, the group
     * keeps its index and switches block, B stays in it, and the menu target stays on the group
     * with its reference showing the new block.
     */
    @GameTest(template = "empty")
    public static void updateWholeGroupKeepsTarget(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);

                    // openMenu fills this one-slot array with the player that holds the menu, and
                    // that player is removed in finally.
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                        // The select handler returns whether the target was accepted; the group
                        // payload carries the block id the group has at selection time.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.group(menu.containerId, furnaces, id(Blocks.FURNACE))),
                                "não escolheu o grupo");

                        blastAt(helper, RangeTestSupport.FURNACE_A, Direction.EAST);
                        blastAt(helper, RangeTestSupport.FURNACE_B, Direction.SOUTH);

                        // The block id in the update payload must match the group's stored block,
                        // furnace, not the block now in the world; the mismatched payload must
                        // change nothing.
                        helper.assertFalse(ModPayloads.handleUpdateMachine(player,
                                UpdateMachinePayload.group(menu.containerId, furnaces, id(Blocks.BLAST_FURNACE))),
                                "atualizou com o bloco errado");
                        helper.assertTrue(ModPayloads.handleUpdateMachine(player,
                                UpdateMachinePayload.group(menu.containerId, furnaces, id(Blocks.FURNACE))),
                                "não atualizou");

                        helper.assertTrue(router.remoteMachines().group(furnaces).block().equals(id(Blocks.BLAST_FURNACE)),
                                "o grupo não trocou de bloco");
                        helper.assertValueEqual(
                                RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_B)),
                                furnaces, "B saiu do grupo");
                        helper.assertValueEqual(menu.target(), EditTarget.group(furnaces), "alvo");
                        helper.assertTrue(Objects.equals(menu.targetRef().block(), id(Blocks.BLAST_FURNACE)),
                                "o alvo não tem o bloco novo");
                    } finally {
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * With an existing blast furnace group, updating a selected machine keeps the menu on that
     * machine while it moves to the blast group; updating the selected furnace group, now holding
     * only B, empties and deletes it, and the menu target must then follow to the blast group B
     * joined.
     */
    @GameTest(template = "empty")
    public static void updateTargetFollowsDestination(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    blastAt(helper, BLAST, Direction.NORTH);
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, BLAST);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
                        int indexA = router.remoteMachines().index(a);
                        int furnaces = RangeTestSupport.groupOf(router, a);
                        int blasts = RangeTestSupport.groupOf(router, helper.absolutePos(BLAST));

                        // The machine payload carries both index and position, which
                        // updateRefusesWrongPosAndMissing shows must agree.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.machine(menu.containerId, indexA, a)), "não escolheu a máquina");
                        blastAt(helper, RangeTestSupport.FURNACE_A, Direction.EAST);
                        helper.assertTrue(ModPayloads.handleUpdateMachine(player,
                                UpdateMachinePayload.machine(menu.containerId, indexA, a)), "não atualizou a máquina");

                        // The machine keeps its index after changing group, so the target is still
                        // EditTarget.machine(indexA).
                        helper.assertValueEqual(menu.target(), EditTarget.machine(indexA), "alvo da máquina");
                        helper.assertValueEqual(RangeTestSupport.groupOf(router, a), blasts, "A no grupo dos altos-fornos");

                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.group(menu.containerId, furnaces, id(Blocks.FURNACE))),
                                "não escolheu o grupo");
                        blastAt(helper, RangeTestSupport.FURNACE_B, Direction.SOUTH);
                        helper.assertTrue(ModPayloads.handleUpdateMachine(player,
                                UpdateMachinePayload.group(menu.containerId, furnaces, id(Blocks.FURNACE))),
                                "não atualizou o grupo");

                        // B was the last furnace left, so the update empties the furnace group and
                        // removes it, and the menu target cannot stay on a removed group.
                        helper.assertTrue(router.remoteMachines().group(furnaces) == null, "o grupo vazio ficou");
                        helper.assertValueEqual(menu.target(), EditTarget.group(blasts), "alvo depois do grupo sair");
                    } finally {
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Repeats the machine-then-group update of updateTargetFollowsDestination through a
     * RemoteRouterMenu instead of a RouterMenu, so this menu kind too must accept the payloads and
     * move its target to the destination group.
     */
    @GameTest(template = "empty")
    public static void updateFromRemoteRouterMenu(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    blastAt(helper, BLAST, Direction.NORTH);
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, BLAST);

                    ServerPlayer player = TestPlayers.inLevel(helper);
                    try {
                        // Before checking canEdit, the player stands above the router, holds a
                        // network tablet in the first inventory slot, and is recorded as the
                        // router's placer through NodeIndex.placedBy; these are the conditions
                        // under which the test expects editing to be allowed.
                        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
                        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
                        NodeIndex.placedBy(router, player.getUUID());

                        // 53 is the container id here; every payload below uses the same literal
                        // so the handlers match this menu.
                        RemoteRouterMenu menu =
                                new RemoteRouterMenu(53, player.getInventory(), router, RouterSnapshot.capture(router, player));
                        // The menu is built by hand, so it is set as the player's open menu
                        // directly, letting the payload handlers, which receive only the player
                        // and the id, find it.
                        player.containerMenu = menu;
                        helper.assertTrue(menu.canEdit(player), "o roteador à distância não edita");

                        BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
                        int indexA = router.remoteMachines().index(a);
                        int furnaces = RangeTestSupport.groupOf(router, a);
                        int blasts = RangeTestSupport.groupOf(router, helper.absolutePos(BLAST));

                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.machine(53, indexA, a)), "não escolheu a máquina");
                        blastAt(helper, RangeTestSupport.FURNACE_A, Direction.EAST);
                        helper.assertTrue(ModPayloads.handleUpdateMachine(player,
                                UpdateMachinePayload.machine(53, indexA, a)), "não atualizou a máquina");

                        helper.assertValueEqual(menu.target(), EditTarget.machine(indexA), "alvo da máquina");
                        helper.assertValueEqual(RangeTestSupport.groupOf(router, a), blasts, "A no grupo dos altos-fornos");

                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.group(53, furnaces, id(Blocks.FURNACE))),
                                "não escolheu o grupo");
                        blastAt(helper, RangeTestSupport.FURNACE_B, Direction.SOUTH);
                        helper.assertTrue(ModPayloads.handleUpdateMachine(player,
                                UpdateMachinePayload.group(53, furnaces, id(Blocks.FURNACE))),
                                "não atualizou o grupo");

                        helper.assertTrue(router.remoteMachines().group(furnaces) == null, "o grupo vazio ficou");
                        helper.assertValueEqual(menu.target(), EditTarget.group(blasts), "alvo depois do grupo sair");
                    } finally {
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Checks two refusals: a machine payload whose position belongs to another index, and an
     * update of a machine whose block became stone. Neither may move a machine or change the
     * furnace group's block.
     */
    @GameTest(template = "empty")
    public static void updateRefusesWrongPosAndMissing(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
                        BlockPos b = helper.absolutePos(RangeTestSupport.FURNACE_B);
                        int indexA = router.remoteMachines().index(a);
                        int indexB = router.remoteMachines().index(b);
                        int furnaces = RangeTestSupport.groupOf(router, a);

                        // A is a valid replaced machine, so the first refusal can only come from
                        // the position mismatch.
                        blastAt(helper, RangeTestSupport.FURNACE_A, Direction.EAST);
                        helper.setBlock(RangeTestSupport.FURNACE_B, Blocks.STONE);

                        // indexA paired with B's position must be rejected, and A must stay in the
                        // furnace group.
                        helper.assertFalse(ModPayloads.handleUpdateMachine(player,
                                UpdateMachinePayload.machine(menu.containerId, indexA, b)),
                                "atualizou com a posição errada");
                        helper.assertValueEqual(
                                RangeTestSupport.groupOf(router, a), furnaces, "A mudou de grupo pela posição errada");

                        // Stone counts as missing, not replaced, so both the payload handler and a
                        // direct updateReplaced call must do nothing, the direct call returning an
                        // empty Regroup.
                        helper.assertFalse(ModPayloads.handleUpdateMachine(player,
                                UpdateMachinePayload.machine(menu.containerId, indexB, b)), "atualizou a sumida");
                        helper.assertTrue(router.updateReplaced(List.of(indexB), null).isEmpty(),
                                "o roteador atualizou a sumida");

                        helper.assertValueEqual(RangeTestSupport.groupOf(router, b), furnaces, "a sumida mudou de grupo");
                        helper.assertTrue(router.remoteMachines().group(furnaces).block().equals(id(Blocks.FURNACE)),
                                "o grupo trocou de bloco com uma sumida");
                    } finally {
                        RangeTestSupport.removePlayer(helper, player);
                    }
                })
                .thenSucceed();
    }

    /**
     * Updates two of three furnaces in one call: A and B must land in one shared new blast furnace
     * group, C must stay in the old furnace group, and exactly one group in the router may carry
     * the blast furnace block.
     */
    @GameTest(template = "empty")
    public static void updateTwoOfThreeOneNewGroup(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // A third furnace so the old group keeps a member and cannot simply be
                    // switched to the new block.
                    helper.setBlock(FURNACE_C, Blocks.FURNACE);
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, FURNACE_C);

                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));

                    blastAt(helper, RangeTestSupport.FURNACE_A, Direction.EAST);
                    blastAt(helper, RangeTestSupport.FURNACE_B, Direction.SOUTH);

                    router.updateReplaced(List.of(
                            index(helper, router, RangeTestSupport.FURNACE_A),
                            index(helper, router, RangeTestSupport.FURNACE_B)), null);

                    int blasts = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    helper.assertTrue(blasts != furnaces, "A ficou no grupo antigo");
                    helper.assertValueEqual(
                            RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_B)),
                            blasts, "B noutro grupo novo");
                    helper.assertValueEqual(
                            RangeTestSupport.groupOf(router, helper.absolutePos(FURNACE_C)),
                            furnaces, "C saiu do grupo antigo");
                    // Counts every group with the blast furnace block; a count of 2 would mean the
                    // two updated machines each got their own group.
                    long blastGroups = router.remoteMachines().groups().stream()
                            .filter(group -> group.block().equals(id(Blocks.BLAST_FURNACE))).count();
                    helper.assertValueEqual(blastGroups, 1L, "grupos dos altos-fornos");
                })
                .thenSucceed();
    }

    /**
     * Two players open menus on the same router, both target the furnace group and select its
     * south item face. After the first player updates the group, which keeps its index because A
     * is its only member, the clicking menu must keep target and face and show the new block, and
     * the second menu must still report the same valid target and face.
     */
    @GameTest(template = "empty")
    public static void updateKeepsGroupTargetAndFace(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);

                    ServerPlayer[] first = new ServerPlayer[1];
                    ServerPlayer[] second = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, first);
                    RouterMenu other = RangeTestSupport.openMenu(helper, router, second);
                    try {
                        int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                        helper.assertTrue(ModPayloads.handleSelectTarget(first[0],
                                SelectTargetPayload.group(menu.containerId, furnaces, id(Blocks.FURNACE))),
                                "não escolheu o grupo");
                        helper.assertTrue(ModPayloads.handleSelectTarget(second[0],
                                SelectTargetPayload.group(other.containerId, furnaces, id(Blocks.FURNACE))),
                                "não escolheu o grupo na outra tela");

                        // Selects the south item face on both menus, so the update can be checked
                        // for keeping each menu's face selection.
                        menu.select(ResourceType.ITEM, Direction.SOUTH);
                        other.select(ResourceType.ITEM, Direction.SOUTH);

                        blastAt(helper, RangeTestSupport.FURNACE_A, Direction.EAST);
                        helper.assertTrue(ModPayloads.handleUpdateMachine(first[0],
                                UpdateMachinePayload.group(menu.containerId, furnaces, id(Blocks.FURNACE))),
                                "não atualizou");

                        helper.assertValueEqual(menu.target(), EditTarget.group(furnaces), "alvo de quem clicou");
                        helper.assertValueEqual(menu.selectedFace(), Direction.SOUTH, "face de quem clicou");
                        helper.assertTrue(Objects.equals(menu.targetRef().block(), id(Blocks.BLAST_FURNACE)),
                                "o alvo não tem o bloco novo");

                        // validTarget is read on the other menu, which did not send the update,
                        // alongside its face selection.
                        helper.assertValueEqual(other.validTarget(), EditTarget.group(furnaces), "alvo da outra tela");
                        helper.assertValueEqual(other.selectedFace(), Direction.SOUTH, "face da outra tela");
                    } finally {
                        RangeTestSupport.removePlayer(helper, first[0]);
                        RangeTestSupport.removePlayer(helper, second[0]);
                    }
                })
                .thenSucceed();
    }

    /**
     * Replaces A, then removes the range upgrade before sending update payloads; both the machine
     * and the group form must be refused and the group must keep the furnace block.
     */
    @GameTest(template = "empty")
    public static void updateRefusedWithoutUpgrade(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.routerWithMachines(helper);
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);

                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = RangeTestSupport.openMenu(helper, router, holder);
                    try {
                        BlockPos a = helper.absolutePos(RangeTestSupport.FURNACE_A);
                        int index = router.remoteMachines().index(a);
                        int furnaces = RangeTestSupport.groupOf(router, a);
                        blastAt(helper, RangeTestSupport.FURNACE_A, Direction.EAST);

                        // The upgrade is removed only after the replacement, so the same setup
                        // that succeeds in the other tests differs here only by the missing
                        // upgrade.
                        router.setRangeUpgrade(ItemStack.EMPTY);
                        helper.assertFalse(ModPayloads.handleUpdateMachine(holder[0],
                                UpdateMachinePayload.machine(menu.containerId, index, a)),
                                "atualizou a máquina sem o upgrade");
                        helper.assertFalse(ModPayloads.handleUpdateMachine(holder[0],
                                UpdateMachinePayload.group(menu.containerId, furnaces, id(Blocks.FURNACE))),
                                "atualizou o grupo sem o upgrade");
                        helper.assertTrue(router.remoteMachines().group(furnaces).block().equals(id(Blocks.FURNACE)),
                                "o grupo trocou de bloco sem o upgrade");
                    } finally {
                        RangeTestSupport.removePlayer(helper, holder[0]);
                    }
                })
                .thenSucceed();
    }

    /**
     * Moves items to a replaced machine after it is updated. A furnace facing NORTH stands at
     * REMOTE_CHEST, and eight coal go into slot 0 of the CHEST container. After linking, the
     * furnace becomes a blast furnace facing EAST, is updated, and gets a south INSERT profile;
     * the coal must then reach slot 1, the fuel slot of vanilla furnaces.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void engineMovesToUpdated(GameTestHelper helper) {
        RouterBlockEntity router = RangeTestSupport.rangeRouter(helper);
        helper.setBlock(RangeTestSupport.REMOTE_CHEST,
                Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.NORTH));
        RangeTestSupport.container(helper, RangeTestSupport.CHEST).setItem(0, new ItemStack(Items.COAL, 8));

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // The router's own UP item side is set to extract; together with the remote
                    // INSERT profile this is the path along which the wait below expects the coal
                    // to move.
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.linkInNetwork(helper, router, RangeTestSupport.REMOTE_CHEST);

                    blastAt(helper, RangeTestSupport.REMOTE_CHEST, Direction.EAST);
                    // The update must return a non-empty result before the profile is set, so the
                    // profile below is applied to the updated blast furnace's group.
                    helper.assertFalse(router.updateReplaced(
                            List.of(index(helper, router, RangeTestSupport.REMOTE_CHEST)), null).isEmpty(),
                            "não atualizou");

                    RangeTestSupport.profile(helper, router, RangeTestSupport.REMOTE_CHEST, Direction.SOUTH, PortMode.INSERT);
                })
                .thenWaitUntil(() -> helper.assertTrue(
                        RangeTestSupport.container(helper, RangeTestSupport.REMOTE_CHEST).getItem(1).getCount() == 8,
                        "o carvão não chegou ao combustível do alto-forno"))
                .thenExecute(() -> {
                    // With the front now EAST, the profile's SOUTH side is expected on world WEST,
                    // and world NORTH, where the furnace originally faced, must carry no port, so
                    // profile sides follow the updated front.
                    helper.assertTrue(
                            RangeTestSupport.remotePort(helper, router, RangeTestSupport.REMOTE_CHEST, Direction.WEST),
                            "Trás da frente Leste não é Oeste");
                    helper.assertFalse(
                            RangeTestSupport.remotePort(helper, router, RangeTestSupport.REMOTE_CHEST, Direction.NORTH),
                            "porta na face da frente antiga");
                })
                .thenSucceed();
    }
}
