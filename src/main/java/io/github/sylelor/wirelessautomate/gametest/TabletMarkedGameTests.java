/*
 * Game tests for pasting a copied router profile onto machines marked in the tablet tree, and for
 * moving marked machines, groups and routers between networks. Each test goes through run, which
 * places a target router with linked machines and a source router over a furnace, waits for both
 * to load, then builds a Scene. The Scene holds a new network, the target's range upgrade and
 * links, the source's east item face set to insert at priority 7 on that network, an open
 * TabletMenu, and a Copy of the source stored on the tablet in slot 0. Tests then send profile,
 * paste and move payloads straight to the TabletPayloads handlers. They check group profiles,
 * per-machine exceptions, change versions, undo, and the translation keys in the menu's last
 * notice.
 */
package io.github.sylelor.wirelessautomate.gametest;

import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.BARREL;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.CHEST;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.FURNACE_A;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.FURNACE_B;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.REMOTE_CHEST;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.groupOf;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.rangeUpgrade;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.routerWithMachines;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.waitLoaded;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.menu.TabletMarks;
import io.github.sylelor.wirelessautomate.menu.TabletMarks.MachineKey;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletTree.GroupKey;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.NodeIndex.NodeKey;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TabletMachinesPayload;
import io.github.sylelor.wirelessautomate.packet.TabletMoveNodesPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPayloads;
import io.github.sylelor.wirelessautomate.packet.TabletProfilePayload;
import io.github.sylelor.wirelessautomate.preset.ProfileSource;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Regras dos <b>quadros de máquinas marcados na árvore</b>: remotas, grupos
 * inteiros, o bloco marcado pelo registro que a consulta vê, e o casamento por
 * máquina marcada.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TabletMarkedGameTests {
    /**
     * Position, relative to the test structure, of the furnace under the source router. The router
     * sits one block above it facing up, so the copied profile comes from a router attached to a
     * furnace.
     */
    private static final BlockPos SOURCE_MACHINE = new BlockPos(2, 1, 2);
    /**
     * Registry id of the furnace block, used as a marked block entry in TabletMarks so a paste
     * picks machines by block type rather than by index.
     */
    private static final ResourceLocation FURNACE_ID = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);
    /**
     * Container id given to the TabletMenu and repeated in every payload built here, so each
     * payload names the menu this class opened.
     */
    private static final int CONTAINER = 160;

    /**
     * Not instantiable; every test and helper is static.
     */
    private TabletMarkedGameTests() {}

    /**
     * Everything one test body needs: the player holding the tablet, its open menu, the router
     * copied from, the router pasted onto with its linked machines, and the network the source's
     * east face was put on.
     */
    private record Scene(ServerPlayer player, TabletMenu menu, RouterBlockEntity source, RouterBlockEntity target,
            WaNetwork network) {
        NodeKey sourceKey() {
            return key(source);
        }

        NodeKey targetKey() {
            return key(target);
        }
    }

    /**
     * Node key of a router from its level and block position, the form that payload lists and
     * marks use to name routers.
     */
    private static NodeKey key(RouterBlockEntity router) {
        return NodeKey.of(router.getLevel(), router.getBlockPos());
    }

    /**
     * Compares with Objects.equals, so two nulls match. The message names the check and both
     * values; for example, a version delta of 2 against an expected 1 reports both numbers.
     */
    private static void eq(GameTestHelper helper, @Nullable Object actual, @Nullable Object expected, String what) {
        helper.assertTrue(Objects.equals(actual, expected), what + ": esperado " + expected + ", veio " + actual);
    }

    /**
     * Places a furnace facing north with a router directly above it facing up, and returns the
     * router's block entity cast to RouterBlockEntity.
     */
    private static RouterBlockEntity sourceRouter(GameTestHelper helper) {
        helper.setBlock(SOURCE_MACHINE, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING,
                Direction.NORTH));
        helper.setBlock(SOURCE_MACHINE.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP));
        return (RouterBlockEntity) helper.getBlockEntity(SOURCE_MACHINE.above());
    }

    private static Scene scene(GameTestHelper helper, RouterBlockEntity source, RouterBlockEntity target,
            ServerPlayer player) {
        // Creates a fresh network owned by the player on every run, so each test has its own id to
        // compare face networks against.
        WaNetwork network = NetworkSavedData.get(helper.getLevel().getServer()).create(player.getUUID(), "marcados");
        // The range upgrade goes in first; the three links that follow must all succeed or the
        // test fails.
        target.setRangeUpgrade(rangeUpgrade());
        helper.assertTrue(target.linkMachine(helper.absolutePos(FURNACE_A))
                && target.linkMachine(helper.absolutePos(FURNACE_B))
                && target.linkMachine(helper.absolutePos(BARREL)), "não vinculou");
        // Records both routers in the node index as placed by the player who also owns the
        // network.
        NodeIndex.placedBy(source, player.getUUID());
        NodeIndex.placedBy(target, player.getUUID());
        source.setName("Origem");
        // The only configured source face: east, item, insert, priority 7, on the new network. The
        // paste tests then expect insert, 7 and this network on the Left of the target furnace, so
        // the face travels as a side relative to the source furnace's front, not as a world
        // direction.
        source.setMode(ResourceType.ITEM, Direction.EAST, PortMode.INSERT);
        source.setPriority(ResourceType.ITEM, Direction.EAST, 7);
        source.setFaceNetwork(ResourceType.ITEM, Direction.EAST, network.id());
        // The menu is built server side and set as the player's current container menu, as if the
        // tablet screen were open; run restores the inventory menu afterwards.
        TabletMenu menu = new TabletMenu(CONTAINER, player.getInventory(), player);
        player.containerMenu = menu;
        // Copies from the source's node key, and a negative result fails the test. The copied
        // ProfileSource lands on the tablet in slot 0, where the next line reads it.
        helper.assertTrue(profile(player, TabletProfilePayload.Action.COPY, key(source), List.of(), TabletMarks.EMPTY)
                >= 0, "não copiou");
        ProfileSource from = player.getInventory().getItem(0).get(ModDataComponents.PROFILE_SOURCE.get());
        // pastesOnMachines must hold for the machine-side tests. Two tests below replace this
        // component with one built without the frame, to exercise the opposite case.
        helper.assertTrue(from != null && from.pastesOnMachines(), "o Copiar não guardou o quadro da presa");
        return new Scene(player, menu, source, target, network);
    }

    /**
     * Shared test driver. It sets up the player and both routers at once, waits until both routers
     * are loaded, then builds the Scene and runs the body in a single step; the sequence succeeds
     * once the body returns.
     */
    private static void run(GameTestHelper helper, Consumer<Scene> test) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(helper.absoluteVec(new Vec3(1.5, 4.0, 1.5)));
        // The tablet must be in slot 0: Copy stores its ProfileSource there, and tests read and
        // rewrite it from that slot.
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        RouterBlockEntity target = routerWithMachines(helper);
        RouterBlockEntity source = sourceRouter(helper);
        // thenWaitUntil re-runs its check each tick until it stops failing, so scene setup happens
        // only after both routers are loaded. With the 100 tick timeout, the test fails if they
        // never load.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    waitLoaded(helper, target);
                    waitLoaded(helper, source);
                })
                .thenExecute(() -> {
                    Scene scene = scene(helper, source, target, player);
                    // The finally block closes the menu and restores the inventory menu even when
                    // an assertion in the body throws, so a failed test does not leave this menu
                    // open on the player.
                    try {
                        test.accept(scene);
                    } finally {
                        scene.menu().removed(player);
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    /**
     * Sends a profile payload straight to the server handler and returns its int result; a null
     * key becomes an empty Optional. Tests read the result as the number of targets handled, for
     * example 2 for a router plus a group, and treat a negative value as refused.
     */
    private static int profile(ServerPlayer player, TabletProfilePayload.Action action, @Nullable NodeKey key,
            List<NodeKey> keys, TabletMarks marks) {
        return TabletPayloads.handleProfile(player, new TabletProfilePayload(CONTAINER, action,
                Optional.ofNullable(key), keys, marks));
    }

    /**
     * Paste onto the given routers and marks; the single node key is null because targets come
     * only from the list and the marks.
     */
    private static int paste(Scene scene, List<NodeKey> keys, TabletMarks marks) {
        return profile(scene.player(), TabletProfilePayload.Action.PASTE_SELECTED, null, keys, marks);
    }

    /**
     * Marks holding only machine keys, with empty group and block lists.
     */
    private static TabletMarks machines(TabletMarks.MachineKey... keys) {
        return new TabletMarks(List.of(keys), List.of(), List.of());
    }

    /**
     * Machine mark under the target router. It stores the machine's absolute position packed as a
     * long, so it names a block, not an index into the router's remote list.
     */
    private static TabletMarks.MachineKey machine(GameTestHelper helper, Scene scene, BlockPos relative) {
        return new TabletMarks.MachineKey(scene.targetKey(), helper.absolutePos(relative).asLong());
    }

    /**
     * Looks up a remote by position through its current index, so it follows the machine after
     * indices shift.
     */
    private static RemoteMachine remote(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        RemoteMachines remotes = router.remoteMachines();
        return remotes.machine(remotes.index(helper.absolutePos(relative)));
    }

    private static int index(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        return router.remoteMachines().index(helper.absolutePos(relative));
    }

    /**
     * The machine's effective item face on one side, which tests compare instead of reading raw
     * exceptions or profiles.
     */
    private static FaceConfig effective(GameTestHelper helper, RouterBlockEntity router, BlockPos relative,
            RemoteSide side) {
        RemoteMachines remotes = router.remoteMachines();
        return remotes.effective(remote(helper, router, relative)).face(ResourceType.ITEM, side);
    }

    /**
     * Flattens the last notice into its translation keys separated by spaces, so tests can check
     * for keys such as pasted_on or busy with contains. The result is empty when there is no
     * notice.
     */
    private static String text(TabletMenu menu) {
        StringBuilder keys = new StringBuilder();
        if (menu.lastNotice() != null) {
            collect(menu.lastNotice(), keys);
        }
        return keys.toString();
    }

    /**
     * Only translatable contents add a key, and their component arguments are searched
     * recursively. Siblings are visited for every component, so keys nested anywhere in the tree
     * are collected.
     */
    private static void collect(Component component, StringBuilder keys) {
        if (component.getContents() instanceof TranslatableContents translatable) {
            keys.append(translatable.getKey()).append(' ');
            for (Object arg : translatable.getArgs()) {
                if (arg instanceof Component inner) {
                    collect(inner, keys);
                }
            }
        }
        component.getSiblings().forEach(sibling -> collect(sibling, keys));
    }

    /**
     * Sets the Front of FURNACE_A's whole group to extract at priority 0, so that one face has a
     * mode before a move. configureFace takes a Direction, so the Front side is passed as the
     * Direction whose ordinal is its canonical index.
     */
    private static void furnaceFrontExtracts(GameTestHelper helper, RouterBlockEntity target) {
        int group = groupOf(target, helper.absolutePos(FURNACE_A));
        target.configureFace(EditTarget.group(group), ResourceType.ITEM,
                Direction.values()[RemoteSide.FRONT.canonical()], PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pasteOnAMachineConvertsTheSidesByItsFront(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();
            // The change version is read before the paste; one paste must raise it by exactly 1
            // for the router.
            int version = target.changeVersion();
            RouterPreset sourceBefore = RouterPreset.copyOf(scene.source());

            // uma fornalha, pela face Esquerda: o lado da presa se reinterpreta
            helper.assertTrue(paste(scene, List.of(scene.sourceKey()),
                    machines(machine(helper, scene, FURNACE_A))) == 1, "colou em quantos? " + text(scene.menu()));
            eq(helper, target.changeVersion() - version, 1, "uma remontagem por roteador");
            // Copying the source again and comparing it shows the paste only read from it.
            helper.assertTrue(RouterPreset.copyOf(scene.source()).equals(sourceBefore), "a presa da origem mudou");

            RemoteMachine a = remote(helper, target, FURNACE_A);
            // One marked furnace out of a group gets an exception instead of a change to the group
            // profile.
            helper.assertTrue(a.hasException(), "a fornalha sem exceção");
            FaceConfig left = effective(helper, target, FURNACE_A, RemoteSide.LEFT);
            eq(helper, left.mode(), PortMode.INSERT, "modo da Esquerda");
            eq(helper, left.priority(), 7, "prioridade da Esquerda");
            eq(helper, left.network(), scene.network().id(), "rede da Esquerda");
            // a Esquerda no mundo de uma fornalha virada para o leste
            eq(helper, RemoteSide.LEFT.toAbsolute(Direction.EAST.ordinal()), Direction.SOUTH.ordinal(),
                    "a Esquerda da fornalha virada para o leste");
            // The furnace's own Front stays without a mode, since the source had only its east
            // face set.
            eq(helper, effective(helper, target, FURNACE_A, RemoteSide.FRONT).mode(), PortMode.NONE, "a Frente");
            helper.assertFalse(remote(helper, target, FURNACE_B).hasException(), "a fornalha B mudou");
            helper.assertTrue(text(scene.menu()).contains("pasted_on") && text(scene.menu()).contains("part.machines.one"),
                    "aviso: " + text(scene.menu()));

            // o grupo inteiro: as duas fornalhas marcadas viram o perfil do grupo
            helper.assertTrue(paste(scene, List.of(), machines(machine(helper, scene, FURNACE_A),
                    machine(helper, scene, FURNACE_B))) == 1, "o grupo inteiro: " + text(scene.menu()));
            int group = groupOf(target, helper.absolutePos(FURNACE_A));
            eq(helper, target.remoteMachines().group(group).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.INSERT, "o perfil do grupo");
            // A's exception now equals the new group profile, so it is expected to be dropped
            // rather than kept.
            helper.assertFalse(remote(helper, target, FURNACE_A).hasException(), "a exceção igual ao perfil ficou");

            // o Desfazer volta o perfil e a exceção
            helper.assertTrue(profile(scene.player(), TabletProfilePayload.Action.UNDO, null, List.of(),
                    TabletMarks.EMPTY) == 1, "não desfez: " + text(scene.menu()));
            eq(helper, target.remoteMachines().group(group).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.NONE, "o perfil depois de desfazer");
            helper.assertTrue(remote(helper, target, FURNACE_A).hasException(), "a exceção não voltou");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void wholeGroupKeepsAndCountsExceptionsAndUndoSkipsLaterChanges(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();
            int group = groupOf(target, helper.absolutePos(FURNACE_A));

            // a exceção de B, sem mexer na de A
            int b = index(helper, target, FURNACE_B);
            // B's exception is extract at priority 3 on the Top side, which the copied profile
            // never sets, so the test expects it to survive the group paste.
            target.configureFace(EditTarget.machine(b), ResourceType.ITEM, Direction.values()[RemoteSide.TOP.canonical()],
                    PortMode.EXTRACT, 3, RedstoneMode.IGNORE);
            helper.assertTrue(remote(helper, target, FURNACE_B).hasException(), "sem a exceção de B");

            // Marks by group key this time, the router's node key plus the group index, instead of
            // listing the group's machines.
            TabletMarks marks = new TabletMarks(List.of(), List.of(new GroupKey(scene.targetKey(), group)), List.of());
            helper.assertTrue(paste(scene, List.of(), marks) == 1, "não colou no grupo: " + text(scene.menu()));
            eq(helper, target.remoteMachines().group(group).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.INSERT, "o perfil do grupo");
            helper.assertTrue(remote(helper, target, FURNACE_B).hasException(), "a exceção de B não ficou");
            eq(helper, effective(helper, target, FURNACE_B, RemoteSide.TOP).mode(), PortMode.EXTRACT,
                    "a exceção de B");

            String notice = text(scene.menu());
            // Expects notice keys for one pasted group and one kept exception.
            helper.assertTrue(notice.contains("part.groups.one") && notice.contains("exceptions_kept.one"),
                    "aviso: " + notice);

            // o Desfazer só desfaz o que ainda está como o colar deixou
            MachineConfig changed = target.remoteMachines().group(group).profile().copy();
            // Priority 9 on Back is a change made after the paste, so the profile no longer
            // matches what the paste left. Undo must leave that change in place.
            changed.face(ResourceType.ITEM, RemoteSide.BACK).setPriority(9);
            target.setGroupProfile(group, changed);
            // Undo's result is not checked here; only the survival of the later Back priority is.
            profile(scene.player(), TabletProfilePayload.Action.UNDO, null, List.of(), TabletMarks.EMPTY);
            eq(helper, target.remoteMachines().group(group).profile().face(ResourceType.ITEM, RemoteSide.BACK).priority(),
                    9, "o desfazer apagou a mudança de depois");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void markedBlockFollowsTheQueryAndLeavesTheSourceOut(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();

            // a tela na aba Máquinas
            helper.assertTrue(TabletPayloads.handleMachines(scene.player(),
                    new TabletMachinesPayload(CONTAINER, TabletMachinesPayload.Action.MACHINES, Optional.empty())),
                    "não entrou em Máquinas");
            // Setting the query to itself and then polling leaves the menu holding a snapshot for
            // the current query before the paste by block.
            scene.menu().setQuery(scene.menu().query());
            scene.menu().pollSnapshot();

            RouterPreset sourceBefore = RouterPreset.copyOf(scene.source());
            int version = target.changeVersion();
            // Only the block list is filled: the targets are machines of that block, not listed
            // indices.
            TabletMarks marks = new TabletMarks(List.of(), List.of(), List.of(FURNACE_ID));
            helper.assertTrue(paste(scene, List.of(), marks) == 1, "o bloco: " + text(scene.menu()));
            eq(helper, target.changeVersion() - version, 1, "uma remontagem por roteador");

            // as duas fornalhas do alcance, nem o barril
            int group = groupOf(target, helper.absolutePos(FURNACE_A));
            eq(helper, target.remoteMachines().group(group).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.INSERT, "o bloco não virou o perfil do grupo");
            // The source router also sits on a furnace, yet the test expects its preset to be
            // unchanged.
            helper.assertTrue(RouterPreset.copyOf(scene.source()).equals(sourceBefore),
                    "a presa da origem (uma fornalha) recebeu");
            helper.assertFalse(remote(helper, target, BARREL).hasException(), "o barril recebeu");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void markedBlockWithAStalePageSkipsTheMachinesThatChanged(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();

            // a tela na aba Máquinas
            helper.assertTrue(TabletPayloads.handleMachines(scene.player(),
                    new TabletMachinesPayload(CONTAINER, TabletMachinesPayload.Action.MACHINES, Optional.empty())),
                    "não entrou em Máquinas");
            scene.menu().setQuery(scene.menu().query());
            scene.menu().pollSnapshot();

            // A é desvinculada entre o quadro e o colar: o barril passa ao índice antigo de B
            int barrelGroup = groupOf(target, helper.absolutePos(BARREL));
            // With A at 0 and B at 1 before the unlink, removing A moves B to 0 and the barrel to
            // 1. A page still holding old indices would therefore point index 1 at the barrel.
            eq(helper, index(helper, target, FURNACE_A), 0, "índice de A");
            helper.assertTrue(target.unlinkMachine(helper.absolutePos(FURNACE_A)), "não desvinculou");
            // Confirms the node index now lists 2 remotes, furnace B and the barrel, before the
            // paste.
            eq(helper, NodeIndex.get(helper.getLevel().getServer()).entry(scene.targetKey()).remotes().size(), 2,
                    "o índice não viu o desvincular");
            eq(helper, index(helper, target, BARREL), 1, "o barril no índice antigo de B");

            // o bloco marcado vai pelo registro, não pelos índices da página antiga
            TabletMarks marks = new TabletMarks(List.of(), List.of(), List.of(FURNACE_ID));
            helper.assertTrue(paste(scene, List.of(), marks) == 1, "o bloco: " + text(scene.menu()));
            // B's group is looked up again from its position after the unlink.
            int group = groupOf(target, helper.absolutePos(FURNACE_B));
            eq(helper, target.remoteMachines().group(group).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.INSERT, "a fornalha B não recebeu");
            helper.assertFalse(remote(helper, target, BARREL).hasException(), "o barril ganhou exceção");
            // The barrel's group profile keeps no Left mode, showing that nothing reached the
            // barrel through the stale index.
            eq(helper, target.remoteMachines().group(barrelGroup).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.NONE, "o perfil do barril mudou");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pasteWithoutChangesForgetsThePreviousUndo(GameTestHelper helper) {
        run(helper, scene -> {
            TabletMarks marks = machines(machine(helper, scene, FURNACE_A));
            helper.assertTrue(paste(scene, List.of(), marks) == 1, "o primeiro colar: " + text(scene.menu()));
            helper.assertTrue(scene.menu().canUndo(), "sem Desfazer depois de mudar");

            // o segundo cola o mesmo perfil: nada muda, e o Desfazer anterior se perde
            helper.assertTrue(paste(scene, List.of(), marks) == 1, "o segundo colar: " + text(scene.menu()));
            helper.assertFalse(scene.menu().canUndo(), "o Desfazer do colar anterior ficou");
            // -1 from undo means there was nothing left to undo.
            eq(helper, profile(scene.player(), TabletProfilePayload.Action.UNDO, null, List.of(), TabletMarks.EMPTY),
                    -1, "desfez");
            helper.assertTrue(remote(helper, scene.target(), FURNACE_A).hasException(), "a exceção de A sumiu");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void profileWithoutTheFrameOnlyPastesOnTheAttached(GameTestHelper helper) {
        run(helper, scene -> {
            ItemStack tablet = scene.player().getInventory().getItem(0);
            ProfileSource from = tablet.get(ModDataComponents.PROFILE_SOURCE.get());
            // Keeps the name, machine and origin from the copy; what is dropped is the data that
            // lets a paste map sides onto marked machines.
            tablet.set(ModDataComponents.PROFILE_SOURCE.get(),
                    new ProfileSource(from.nodeName(), from.machine(), from.origin()));
            RouterBlockEntity target = scene.target();

            // a máquina marcada não recebe: o perfil sem o quadro não sabe o que é um lado Esquerda
            helper.assertTrue(paste(scene, List.of(scene.targetKey()), machines(machine(helper, scene, FURNACE_A)))
                    == 1, "a presa: " + text(scene.menu()));
            helper.assertFalse(remote(helper, target, FURNACE_A).hasException(), "colou na máquina sem o quadro");
            // The router itself takes the east insert face directly, by world direction.
            eq(helper, target.face(ResourceType.ITEM, Direction.EAST).mode(), PortMode.INSERT, "a presa");
            helper.assertTrue(text(scene.menu()).contains("copy_again"), "aviso: " + text(scene.menu()));
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void moveMachinesGroupsAndRoutersWithoutCountingTwice(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();
            // Gives the group's Front a mode first, so the move has exactly one face with a mode
            // to carry.
            furnaceFrontExtracts(helper, target);
            UUID net1 = scene.network().id();
            int version = target.changeVersion();

            // The arguments are the container, the routers to move, the marks, the resource type
            // and the id of the network to move to.
            int moved = TabletPayloads.handleMoveNodes(scene.player(), new TabletMoveNodesPayload(CONTAINER, List.of(),
                    machines(machine(helper, scene, FURNACE_A)), Optional.of(ResourceType.ITEM), Optional.of(net1)));
            eq(helper, moved, 1, "máquinas movidas");
            eq(helper, target.changeVersion() - version, 1, "uma remontagem por roteador");

            // só a Frente, a face com modo, muda de rede
            eq(helper, effective(helper, target, FURNACE_A, RemoteSide.FRONT).network(), net1, "a Frente de A");
            eq(helper, effective(helper, target, FURNACE_A, RemoteSide.LEFT).network(), null, "a face sem modo de A");
            eq(helper, effective(helper, target, FURNACE_B, RemoteSide.FRONT).network(), null, "a Frente de B");
            // Moving one machine of a group gives it an exception rather than editing the group
            // profile.
            helper.assertTrue(remote(helper, target, FURNACE_A).hasException(), "A sem a exceção");

            // o grupo inteiro: o perfil
            int group = groupOf(target, helper.absolutePos(FURNACE_A));
            moved = TabletPayloads.handleMoveNodes(scene.player(), new TabletMoveNodesPayload(CONTAINER, List.of(),
                    new TabletMarks(List.of(), List.of(new GroupKey(scene.targetKey(), group)), List.of()),
                    Optional.of(ResourceType.ITEM), Optional.of(net1)));
            eq(helper, moved, 1, "grupos movidos");
            eq(helper, target.remoteMachines().group(group).profile().face(ResourceType.ITEM, RemoteSide.FRONT).network(),
                    net1, "o perfil do grupo");

            // de novo para a mesma rede: a máquina que não muda não conta
            moved = TabletPayloads.handleMoveNodes(scene.player(), new TabletMoveNodesPayload(CONTAINER, List.of(),
                    machines(machine(helper, scene, FURNACE_A)), Optional.of(ResourceType.ITEM), Optional.of(net1)));
            eq(helper, moved, 0, "contou a máquina que não mudou");

            // um roteador, este e a máquina dele, conta uma vez
            moved = TabletPayloads.handleMoveNodes(scene.player(), new TabletMoveNodesPayload(CONTAINER,
                    List.of(scene.targetKey()), machines(machine(helper, scene, BARREL)),
                    Optional.empty(), Optional.empty()));
            eq(helper, moved, 1, "o roteador e a máquina dele contados uma vez");
            eq(helper, target.remoteMachines().group(group).profile().face(ResourceType.ITEM, RemoteSide.FRONT).network(),
                    null, "o roteador inteiro saiu da rede");
        });
    }

    /**
     * Um grupo com um baú vinculado além da presa, com um perfil. Devolve o
     * índice do grupo.
     */
    private static int chestGroupWithRemote(GameTestHelper helper, RouterBlockEntity target) {
        // Places and links a chest that must land in the same group as the router's attached
        // machine.
        helper.setBlock(REMOTE_CHEST, Blocks.CHEST);
        helper.assertTrue(target.linkMachine(helper.absolutePos(REMOTE_CHEST)), "não vinculou o baú");
        int chests = target.remoteMachines().attached().group();
        eq(helper, groupOf(target, helper.absolutePos(REMOTE_CHEST)), chests, "o baú fora do grupo da presa");
        // A fresh profile with only an item Front extract, so Left stays NONE and later Left
        // checks show whether a paste reached the group.
        MachineConfig profile = new MachineConfig();
        profile.face(ResourceType.ITEM, RemoteSide.FRONT).setMode(PortMode.EXTRACT);
        target.setGroupProfile(chests, profile);
        return chests;
    }

    /**
     * The attached machine's effective item face on one side, the counterpart of effective for
     * linked remotes.
     */
    private static FaceConfig attachedFace(RouterBlockEntity router, RemoteSide side) {
        return router.remoteMachines().effectiveAttached().face(ResourceType.ITEM, side);
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void moveWithTheAttachedInItsGroup(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();
            int chests = chestGroupWithRemote(helper, target);
            RemoteMachines remotes = target.remoteMachines();
            UUID net1 = scene.network().id();
            // Machine key for the router's attached machine rather than for a linked remote
            // position.
            MachineKey attached = MachineKey.attached(scene.targetKey());

            int moved = TabletPayloads.handleMoveNodes(scene.player(), new TabletMoveNodesPayload(CONTAINER, List.of(),
                    machines(attached), Optional.of(ResourceType.ITEM), Optional.of(net1)));
            eq(helper, moved, 1, "a presa movida");
            // a presa com remota no grupo: a face já virou exceção, igual a uma remota
            helper.assertTrue(remotes.attached().hasException(), "a presa com remota no grupo não virou exceção");
            eq(helper, attachedFace(target, RemoteSide.FRONT).network(), net1, "a Frente da presa");
            eq(helper, remotes.group(chests).profile().face(ResourceType.ITEM, RemoteSide.FRONT).network(), null,
                    "a presa mudou o perfil");
            eq(helper, effective(helper, target, REMOTE_CHEST, RemoteSide.FRONT).network(), null, "o baú vinculado");

            // o roteador inteiro: a exceção da presa some
            moved = TabletPayloads.handleMoveNodes(scene.player(), new TabletMoveNodesPayload(CONTAINER,
                    List.of(scene.targetKey()), TabletMarks.EMPTY, Optional.of(ResourceType.ITEM), Optional.empty()));
            eq(helper, moved, 1, "o roteador");
            helper.assertFalse(remotes.attached().hasException(), "sobrou exceção na presa com o roteador inteiro");
            eq(helper, attachedFace(target, RemoteSide.FRONT).network(), null, "a Frente da presa fora da rede");

            // a presa com exceção de novo, marcada junto com o seu grupo
            target.configureFace(EditTarget.ATTACHED_TARGET, ResourceType.ITEM, Direction.SOUTH,
                    PortMode.INSERT, 0, RedstoneMode.IGNORE);
            helper.assertTrue(remotes.attached().hasException(), "a presa sem exceção");
            // The attached machine and its own group count once. The group profile moves, while
            // the attached exception is kept and its Back, which has no mode, gets no network.
            moved = TabletPayloads.handleMoveNodes(scene.player(), new TabletMoveNodesPayload(CONTAINER, List.of(),
                    new TabletMarks(List.of(attached), List.of(new GroupKey(scene.targetKey(), chests)), List.of()),
                    Optional.of(ResourceType.ITEM), Optional.of(net1)));
            eq(helper, moved, 1, "o grupo com a presa contado uma vez");
            eq(helper, remotes.group(chests).profile().face(ResourceType.ITEM, RemoteSide.FRONT).network(), net1,
                    "o perfil do grupo");
            // a exceção da presa, dentro do grupo, mantida
            helper.assertTrue(remotes.attached().hasException(), "a exceção da presa no grupo inteiro sumiu");
            eq(helper, attachedFace(target, RemoteSide.BACK).network(), null, "a presa do grupo marcado foi movida como presa");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pasteWithTheAttachedInItsGroupAndUndo(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();
            int chests = chestGroupWithRemote(helper, target);
            RemoteMachines remotes = target.remoteMachines();
            MachineKey attached = MachineKey.attached(scene.targetKey());

            // a presa marcada como máquina vira exceção; depois o grupo inteiro
            // recebe o mesmo perfil
            helper.assertTrue(paste(scene, List.of(), machines(attached)) == 1, "a presa: " + text(scene.menu()));
            helper.assertTrue(remotes.attached().hasException(), "a presa colada não virou exceção");
            // A copy of the exception, kept so the group profile and the restored exception can be
            // compared against it.
            MachineConfig exception = remotes.attached().exception().copy();
            eq(helper, remotes.group(chests).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.NONE, "o colar na presa mudou o perfil");

            helper.assertTrue(paste(scene, List.of(), new TabletMarks(List.of(attached),
                    List.of(new GroupKey(scene.targetKey(), chests)), List.of())) == 1,
                    "o grupo com a presa: " + text(scene.menu()));
            helper.assertTrue(remotes.group(chests).profile().sameAs(exception),
                    "o perfil colado no grupo difere do colado na presa");
            helper.assertFalse(remotes.attached().hasException(), "a exceção igual ao perfil ficou");

            // o Desfazer volta o perfil do grupo e a exceção da presa
            helper.assertTrue(profile(scene.player(), TabletProfilePayload.Action.UNDO, null, List.of(),
                    TabletMarks.EMPTY) >= 1, "não desfez: " + text(scene.menu()));
            eq(helper, remotes.group(chests).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.NONE, "o perfil depois de desfazer");
            helper.assertTrue(remotes.attached().hasException() && remotes.attached().exception().sameAs(exception),
                    "a exceção da presa não voltou");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void undoKeepsTheAttachedOutAfterTheBlockChanged(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();
            int chests = chestGroupWithRemote(helper, target);
            RemoteMachines remotes = target.remoteMachines();
            MachineKey attached = MachineKey.attached(scene.targetKey());

            // como no teste anterior: a presa, depois o grupo com ela
            helper.assertTrue(paste(scene, List.of(), machines(attached)) == 1, "a presa: " + text(scene.menu()));
            helper.assertTrue(remotes.attached().hasException(), "a presa colada não virou exceção");
            helper.assertTrue(paste(scene, List.of(), new TabletMarks(List.of(attached),
                    List.of(new GroupKey(scene.targetKey(), chests)), List.of())) == 1,
                    "o grupo com a presa: " + text(scene.menu()));
            helper.assertFalse(remotes.attached().hasException(), "a exceção igual ao perfil ficou");

            // o bloco da presa vira barril: ela passa a outro grupo
            helper.setBlock(CHEST, Blocks.BARREL);
            int barrels = remotes.attached().group();
            helper.assertTrue(barrels != chests, "a presa não foi para o grupo do barril");

            // o Desfazer não põe a exceção dos baús na presa que mudou de grupo
            profile(scene.player(), TabletProfilePayload.Action.UNDO, null, List.of(), TabletMarks.EMPTY);
            // After undo, the attached machine stays in the barrel group.
            eq(helper, remotes.attached().group(), barrels, "a presa voltou de grupo");
            helper.assertFalse(remotes.attached().hasException(),
                    "o Desfazer pôs a exceção do baú na presa do grupo do barril");
            // o grupo dos baús, com o perfil original
            eq(helper, remotes.group(chests).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.NONE, "o perfil dos baús não voltou");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void pasteOnRouterAndAttachedGroupUndoesEverything(GameTestHelper helper) {
        run(helper, scene -> {
            RouterBlockEntity target = scene.target();
            int chests = chestGroupWithRemote(helper, target);
            RemoteMachines remotes = target.remoteMachines();
            // a presa com exceção antes do colar
            target.configureFace(EditTarget.ATTACHED_TARGET, ResourceType.ITEM, Direction.SOUTH,
                    PortMode.INSERT, 0, RedstoneMode.IGNORE);
            helper.assertTrue(remotes.attached().hasException(), "a presa sem exceção");
            // o estado antes do colar, para comparar depois do Desfazer
            RouterPreset attachedBefore = RouterPreset.copyOf(target);
            MachineConfig exceptionBefore = remotes.attached().exception().copy();
            List<MachineConfig> profilesBefore = new ArrayList<>();
            remotes.groups().forEach(group -> profilesBefore.add(group.profile().copy()));

            helper.assertTrue(paste(scene, List.of(scene.targetKey()),
                    new TabletMarks(List.of(), List.of(new GroupKey(scene.targetKey(), chests)), List.of())) == 2,
                    "o roteador e o grupo: " + text(scene.menu()));
            eq(helper, remotes.group(chests).profile().face(ResourceType.ITEM, RemoteSide.LEFT).mode(),
                    PortMode.INSERT, "o perfil colado");
            // a exceção da presa igual ao perfil some
            helper.assertFalse(remotes.attached().hasException(), "a exceção igual ao perfil ficou");
            // a exceção que sumiu não conta como mantida
            helper.assertFalse(text(scene.menu()).contains("exceptions_kept"),
                    "contou como mantida a exceção que sumiu: " + text(scene.menu()));

            helper.assertTrue(profile(scene.player(), TabletProfilePayload.Action.UNDO, null, List.of(),
                    TabletMarks.EMPTY) >= 1, "não desfez: " + text(scene.menu()));
            // Compares profiles by position in the group list, so this relies on paste and undo
            // keeping the group order.
            for (int g = 0; g < profilesBefore.size(); g++) {
                helper.assertTrue(remotes.groupAt(g).profile().sameAs(profilesBefore.get(g)),
                        "o perfil do grupo " + remotes.groupAt(g).id() + " não voltou");
            }
            helper.assertTrue(remotes.attached().hasException()
                            && remotes.attached().exception().sameAs(exceptionBefore),
                    "a exceção da presa não voltou");
            helper.assertTrue(RouterPreset.copyOf(target).equals(attachedBefore), "a presa não voltou");
            // The linked chest must not gain an exception from the paste or the undo.
            helper.assertFalse(remote(helper, target, REMOTE_CHEST).hasException(), "o baú vinculado ganhou exceção");
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void oldProfileStillPastesOnTheAttachedMarkedWithItsGroup(GameTestHelper helper) {
        run(helper, scene -> {
            // um perfil sem o quadro, como os antigos
            ItemStack tablet = scene.player().getInventory().getItem(0);
            ProfileSource from = tablet.get(ModDataComponents.PROFILE_SOURCE.get());
            tablet.set(ModDataComponents.PROFILE_SOURCE.get(),
                    new ProfileSource(from.nodeName(), from.machine(), from.origin()));

            RouterBlockEntity target = scene.target();
            int chests = chestGroupWithRemote(helper, target);
            // a presa marcada com o seu grupo ainda recebe
            MachineKey attached = MachineKey.attached(scene.targetKey());
            helper.assertTrue(paste(scene, List.of(), new TabletMarks(List.of(attached),
                    List.of(new GroupKey(scene.targetKey(), chests)), List.of())) == 1,
                    "a presa: " + text(scene.menu()));
            // The paste on the attached machine shows on the router's own east face.
            eq(helper, target.face(ResourceType.ITEM, Direction.EAST).mode(), PortMode.INSERT, "a presa não recebeu");
            // o grupo, não: sem o quadro, o perfil não sabe os lados
            eq(helper, target.remoteMachines().group(chests).profile().face(
                    ResourceType.ITEM, RemoteSide.LEFT).mode(), PortMode.NONE, "colou no grupo sem o quadro");
            helper.assertTrue(text(scene.menu()).contains("copy_again"), "aviso: " + text(scene.menu()));
        });
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void limitsOfThePacketsAndOfThePlayer(GameTestHelper helper) {
        // um quadro com máquinas demais é recusado ao decodificar
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), helper.getLevel().registryAccess());
        NodeKey node = NodeKey.of(helper.getLevel(), helper.absolutePos(BlockPos.ZERO));
        List<MachineKey> many = new ArrayList<>();
        // i runs from 0 to 1024 inclusive, giving 1025 machine keys. Encoding accepts them, and
        // decoding is expected to throw.
        for (int i = 0; i <= 1024; i++) {
            many.add(new MachineKey(node, i));
        }
        TabletMarks.STREAM_CODEC.encode(buf, new TabletMarks(many, List.of(), List.of()));
        boolean refused = false;
        // Any RuntimeException from decode counts as the refusal.
        try {
            TabletMarks.STREAM_CODEC.decode(buf);
        } catch (RuntimeException e) {
            refused = true;
        }
        helper.assertTrue(refused, "o pacote com máquinas demais passou");

        // o quadro do tamanho certo ida e volta igual
        buf.clear();
        // Three machines, one group and one block id; the decoded marks must compare equal to the
        // original.
        TabletMarks ok = new TabletMarks(many.subList(0, 3),
                List.of(new GroupKey(node, 2)), List.of(FURNACE_ID));
        TabletMarks.STREAM_CODEC.encode(buf, ok);
        eq(helper, TabletMarks.STREAM_CODEC.decode(buf), ok, "os marcados pelo codec");

        // The codec checks run immediately, and the per-player check runs inside the usual scene
        // once the routers load.
        run(helper, scene -> {
            // o limite por jogador: colar seguido acaba recusado
            TabletMarks marks = machines(machine(helper, scene, FURNACE_A));
            boolean busy = false;
            // At most five pastes, stopping at the first negative result. The test passes only if
            // one came back negative and the notice holds a busy key.
            for (int i = 0; i <= 4 && !busy; i++) {
                busy = paste(scene, List.of(), marks) < 0;
            }
            helper.assertTrue(busy && text(scene.menu()).contains("busy"), "sem o limite por jogador");
        });
    }
}
