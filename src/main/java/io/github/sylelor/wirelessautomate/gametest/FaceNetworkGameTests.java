/*
 * Exercises the router's per-(resource type, face) network assignment through GameTests that each
 * run on the "empty" template. Each test builds its blocks with the private helpers at the bottom,
 * waits until NetworkManager has registered every router, and then acts and asserts inside a
 * GameTestHelper sequence. Persistence tests save a router to NBT, edit the tag to add the legacy
 * "networks" or "network" keys, and load it into a detached copy. Other tests move diamonds
 * between chests across networks, compare route objects by identity, and drive the `wa face`
 * command and the screen payload handlers directly. A test player with a RouterMenu installed as
 * its open menu stands in for the screen.
 */
package io.github.sylelor.wirelessautomate.gametest;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.SetNetworkPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Testes de jogo das redes por (tipo, face): migração legada, atalho de todas as faces,
 * redes removidas, comando e payloads da tela.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class FaceNetworkGameTests {

    /**
     * Shared layout in template-relative coordinates: a chest with a router directly above it.
     * Tests that need world positions convert these with helper.absolutePos.
     */
    private static final BlockPos CHEST = new BlockPos(1, 1, 1);
    /**
     * One block above CHEST, so the router's DOWN face touches the chest.
     */
    private static final BlockPos ROUTER = CHEST.above();
    /**
     * The two furnaces are linked as remote machines only by the furnace tests. They reuse the
     * coordinates of CORNER_A and CORNER_C, but no test here places both furnaces and corner
     * chests.
     */
    private static final BlockPos FURNACE_A = new BlockPos(0, 1, 0);
    private static final BlockPos FURNACE_B = new BlockPos(2, 1, 0);

    // ====================================================================
    // gravação e migração
    // ====================================================================

    /** Uma face com rede sobrevive a salvar e recarregar; a face padrão continua gravando uma tag vazia. */
    @GameTest(template = "empty")
    public static void faceNetworkRoundTrip(GameTestHelper helper) {
        // router() returns the block entity right after placing it. Every step that configures it
        // runs only after loaded() passes, that is, once NetworkManager reports the router.
        var router = router(helper);
        var north = network(helper, "face");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    // Only the ITEM/NORTH face is set. The later asserts check that the network
                    // did not spread to SOUTH or to the FLUID faces.
                    router.setFaceNetwork(ResourceType.ITEM, Direction.NORTH, north);

                    helper.assertFalse(router.face(ResourceType.ITEM, Direction.NORTH).isDefault(),
                            "face com rede é padrão");
                    // A freshly built FaceConfig must save to an empty CompoundTag. A face with
                    // nothing configured therefore adds no data to the router's tag.
                    helper.assertTrue(new FaceConfig().save(helper.getLevel().registryAccess()).isEmpty(),
                            "face padrão não é uma tag vazia");

                    // The current format must not write the legacy "networks" key. The migration
                    // tests below add that key by hand, so its presence there can only come from
                    // the test.
                    var tag = save(helper, router);
                    helper.assertFalse(tag.contains("networks"), "a tag antiga networks ainda é escrita");

                    // reload() loads the tag into a separate RouterBlockEntity, so these asserts
                    // see only what was persisted and not the live router's fields.
                    var copy = reload(helper, router, tag);
                    assertNetwork(helper, copy.faceNetwork(ResourceType.ITEM, Direction.NORTH),
                            north, "rede da face norte");
                    // Assigning a network must leave the port mode at its default NONE.
                    helper.assertValueEqual(copy.face(ResourceType.ITEM, Direction.NORTH).mode(), PortMode.NONE,
                            "modo da face");
                    assertNetwork(helper, copy.faceNetwork(ResourceType.ITEM, Direction.SOUTH),
                            null, "a face sul ganhou rede");
                    assertNetwork(helper, copy.faceNetwork(ResourceType.FLUID, Direction.NORTH),
                            null, "fluidos ganharam rede");
                })
                .thenSucceed();
    }

    /** A tag antiga `networks` vira a rede de todas as faces do respectivo tipo. */
    @GameTest(template = "empty")
    public static void legacyNetworksMigrateToFaces(GameTestHelper helper) {
        // One legacy network per type, for ITEM and ENERGY only. The remaining types act as the
        // control group that must stay without a network.
        var router = router(helper);
        var items = network(helper, "itens antigos");
        var energy = network(helper, "energia antiga");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    // Gives ITEM/UP a non-default mode and priority before saving, so the test can
                    // show that migration merges into existing face settings rather than replacing
                    // them.
                    router.configureFace(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT,
                            2, RedstoneMode.IGNORE);

                    // Builds an old-style tag on top of a normal save: a compound under "networks"
                    // that maps each ResourceType.key() to a network UUID. This mimics an older
                    // world whose data also holds current face entries.
                    var tag = save(helper, router);
                    var networks = new CompoundTag();
                    networks.putUUID(ResourceType.ITEM.key(), items);
                    networks.putUUID(ResourceType.ENERGY.key(), energy);
                    tag.put("networks", networks);

                    var copy = reload(helper, router, tag);

                    // Every one of the six Direction values must carry the legacy network of its
                    // type after load, for example all six ITEM faces carry `items`.
                    assertAllAttached(helper, copy, ResourceType.ITEM, items, "itens fora da rede antiga");
                    assertAllAttached(helper, copy, ResourceType.ENERGY, energy, "energia fora da rede antiga");
                    // Types without a legacy entry must keep every face without a network, which
                    // shows the migration works type by type.
                    for (var type : ResourceType.values()) {
                        if (type != ResourceType.ITEM && type != ResourceType.ENERGY) {
                            assertAllAttached(helper, copy, type, null, "tipo sem rede antiga ganhou rede");
                        }
                    }

                    // The configured UP face must still be EXTRACT with priority 2 after the
                    // migration filled in its network.
                    var up = copy.face(ResourceType.ITEM, Direction.UP);
                    helper.assertTrue(up.mode() == PortMode.EXTRACT && up.priority() == 2,
                            "a face configurada se perdeu");

                    // A second save of the migrated copy must drop "networks" again. Reloading
                    // that second tag must still give ITEM on all faces, so the migrated value
                    // survives through the per-face data alone.
                    var again = save(helper, copy);
                    helper.assertFalse(again.contains("networks"), "a tag networks voltou a ser escrita");
                    assertAllAttached(helper, reload(helper, router, again), ResourceType.ITEM, items,
                            "a rede migrada não sobreviveu a salvar de novo");
                })
                .thenSucceed();
    }

    /** Mundo mais velho ainda tem `network` único: ele preenche todos os tipos. */
    @GameTest(template = "empty")
    public static void legacySingleNetworkMigrates(GameTestHelper helper) {
        // Models the oldest format: one UUID under the singular "network" key with no per-type
        // split.
        var router = router(helper);
        var network = network(helper, "rede única antiga");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    var tag = save(helper, router);
                    // Written next to a normal save, this key is expected to fill every face of
                    // every ResourceType on load.
                    tag.putUUID("network", network);

                    var copy = reload(helper, router, tag);
                    for (var type : ResourceType.values()) {
                        assertAllAttached(helper, copy, type, network, "a rede única não foi para as faces");
                    }
                })
                .thenSucceed();
    }

    /** A rede própria da face prevalece sobre a rede antiga do mesmo tipo. */
    @GameTest(template = "empty")
    public static void legacyMigrationKeepsOwnFaceNetwork(GameTestHelper helper) {
        // Two networks, so the test can tell a face's own value apart from the migrated legacy
        // value.
        var router = router(helper);
        var legacy = network(helper, "aba antiga");
        var own = network(helper, "da face");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    // EAST gets its own network before saving. The legacy tag then maps ITEM to a
                    // different network, and only faces without a value may receive it.
                    router.setFaceNetwork(ResourceType.ITEM, Direction.EAST, own);

                    var tag = save(helper, router);
                    var networks = new CompoundTag();
                    networks.putUUID(ResourceType.ITEM.key(), legacy);
                    tag.put("networks", networks);

                    var copy = reload(helper, router, tag);
                    assertNetwork(helper, copy.faceNetwork(ResourceType.ITEM, Direction.EAST),
                            own, "a migração sobrescreveu a rede da face");
                    assertNetwork(helper, copy.faceNetwork(ResourceType.ITEM, Direction.WEST),
                            legacy, "a face sem rede não recebeu a rede antiga");
                    // networks(ITEM) must list both UUIDs. containsAll ignores order and does not
                    // check that the array holds nothing else.
                    helper.assertTrue(Arrays.asList(copy.networks(ResourceType.ITEM))
                                    .containsAll(List.of(own, legacy)),
                            "networks(ITEM) sem as duas redes");
                })
                .thenSucceed();
    }

    /** A migração também alcança os perfis de grupo e as exceções das máquinas. */
    @GameTest(template = "empty")
    public static void legacyMigrationReachesProfilesAndExceptions(GameTestHelper helper) {
        // Places the router plus furnace A facing EAST and furnace B facing SOUTH, so the machines
        // differ in orientation.
        var router = routerWithFurnaces(helper);
        var fluids = network(helper, "fluidos antigos");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    // linkMachine takes world positions and returns whether the link succeeded.
                    // Both links must succeed before any machine index can be looked up.
                    helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_A)), "não vinculou a fornalha A");
                    helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_B)), "não vinculou a fornalha B");
                    var machines = router.remoteMachines();
                    // Maps B's world position to its index in remoteMachines. B's group id gives
                    // the profile target, and EditTarget.machine gives B's own exception target.
                    int indexB = machines.index(helper.absolutePos(FURNACE_B));
                    var group = EditTarget.group(machines.machine(indexB).group());
                    var machineB = EditTarget.machine(indexB);

                    // FLUID/UP INSERT on B differs from its group profile, and the test expects
                    // that difference to create an exception for B, as checked next.
                    router.configureFace(machineB, ResourceType.FLUID, Direction.UP,
                            PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    helper.assertTrue(machines.machine(indexB).hasException(), "a B não ganhou exceção");

                    var tag = save(helper, router);
                    var networks = new CompoundTag();
                    // Legacy FLUID network only. ITEM on the profile is expected to stay without a
                    // network.
                    networks.putUUID(ResourceType.FLUID.key(), fluids);
                    tag.put("networks", networks);

                    // After reload, index B must still address furnace B with its exception. The
                    // legacy FLUID network must reach every face of both the group profile and B's
                    // exception, while B's UP face keeps INSERT.
                    var copy = reload(helper, router, tag);
                    helper.assertTrue(copy.remoteMachines().machine(indexB).hasException(),
                            "a exceção não foi lida");
                    assertAllRemote(helper, copy, group, ResourceType.FLUID, fluids,
                            "perfil sem a rede antiga");
                    assertAllRemote(helper, copy, machineB, ResourceType.FLUID, fluids,
                            "exceção sem a rede antiga");
                    assertAllRemote(helper, copy, group, ResourceType.ITEM, null,
                            "itens do perfil ganharam rede");
                    helper.assertValueEqual(copy.face(machineB, ResourceType.FLUID, Direction.UP).mode(),
                            PortMode.INSERT, "a exceção perdeu a mudança");
                })
                .thenSucceed();
    }

    // ====================================================================
    // atalho "todas as faces"
    // ====================================================================

    private static final BlockPos CORNER_A = new BlockPos(0, 1, 0);
    /**
     * The corners sit diagonally around CHEST at the same height, so no corner chest or corner
     * router touches the middle chest or router.
     */
    private static final BlockPos CORNER_B = new BlockPos(2, 1, 2);
    private static final BlockPos CORNER_C = new BlockPos(2, 1, 0);
    private static final BlockPos CORNER_D = new BlockPos(0, 1, 2);

    /**
     * Fixed container id for the test menus. Every payload built here carries menu.containerId,
     * which equals this value.
     */
    private static final int CONTAINER_ID = 43;

    /** O atalho põe presa, perfil e exceção na mesma rede, e tirar da rede limpa todas as faces. */
    @GameTest(template = "empty")
    public static void allFacesShortcut(GameTestHelper helper) {
        // Two furnaces, so one group profile and one machine exception can both be checked against
        // the shortcut.
        var router = routerWithFurnaces(helper);
        var network = network(helper, "todas as faces");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_A)), "não vinculou a fornalha A");
                    helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_B)), "não vinculou a fornalha B");
                    var machines = router.remoteMachines();
                    int indexB = machines.index(helper.absolutePos(FURNACE_B));
                    var group = EditTarget.group(machines.machine(indexB).group());
                    var machineB = EditTarget.machine(indexB);

                    // Gives B a real exception, differing in mode, before the shortcut. It must
                    // survive the shortcut, while its network is still overwritten on every face.
                    router.configureFace(machineB, ResourceType.ITEM, Direction.UP,
                            PortMode.EXTRACT, 0, RedstoneMode.IGNORE);

                    // The all-faces shortcut for ITEM. The test expects it to reach the attached
                    // router faces, the group profile and B's exception alike.
                    router.setNetworkId(ResourceType.ITEM, network);

                    assertAllAttached(helper, router, ResourceType.ITEM, network, "presa fora da rede");
                    assertAllRemote(helper, router, group, ResourceType.ITEM, network, "perfil fora da rede");
                    assertAllRemote(helper, router, machineB, ResourceType.ITEM, network, "exceção fora da rede");
                    helper.assertTrue(machines.machine(indexB).hasException(), "a exceção sumiu");
                    // networks(ITEM) must be exactly a one-element array holding the network.
                    // FLUID must return an empty array with length zero, not null.
                    helper.assertTrue(Arrays.equals(router.networks(ResourceType.ITEM), new UUID[]{network}),
                            "networks(ITEM) não é só a rede: " + Arrays.toString(router.networks(ResourceType.ITEM)));
                    assertNetwork(helper, router.networkId(ResourceType.ITEM), network, "networkId(ITEM)");
                    helper.assertTrue(router.networks(ResourceType.FLUID).length == 0,
                            "fluidos ganharam rede");
                    helper.assertTrue(router.hasNetwork(), "hasNetwork falso");

                    // Only ITEM faces had a network, so hasNetwork turning false shows that the
                    // null shortcut cleared the attached faces, the profile and B's exception
                    // together.
                    router.setNetworkId(ResourceType.ITEM, null);
                    helper.assertFalse(router.hasNetwork(),
                            "tirar da rede deixou alguma face numa rede");
                })
                .thenSucceed();
    }

    /** Uma exceção que só diferia do perfil pela rede some depois do atalho; uma exceção de verdade fica. */
    @GameTest(template = "empty")
    public static void allFacesDropsExceptionEqualToProfile(GameTestHelper helper) {
        // Two machines with exceptions of different kinds: one that differs only by network and
        // one that differs by mode.
        var router = routerWithFurnaces(helper);
        var network = network(helper, "exceção igual ao perfil");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_A)), "não vinculou a fornalha A");
                    helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_B)), "não vinculou a fornalha B");
                    var machines = router.remoteMachines();
                    int indexA = machines.index(helper.absolutePos(FURNACE_A));
                    int indexB = machines.index(helper.absolutePos(FURNACE_B));

                    // A difere do perfil só pela rede de uma face.
                    router.setFaceNetwork(EditTarget.machine(indexA), ResourceType.ITEM, Direction.NORTH, network);
                    // A B difere do perfil pelo modo: essa exceção é de verdade.
                    router.configureFace(EditTarget.machine(indexB), ResourceType.ITEM, Direction.UP,
                            PortMode.EXTRACT, 0, RedstoneMode.IGNORE);

                    // A's exception exists only because of the network on its NORTH face.
                    helper.assertTrue(machines.machine(indexA).hasException(), "a A não ganhou exceção");

                    // After the shortcut the profile holds the same network on every ITEM face.
                    // A's exception then equals the profile and must vanish, while B's still
                    // differs in mode and must remain.
                    router.setNetworkId(ResourceType.ITEM, network);

                    helper.assertFalse(machines.machine(indexA).hasException(),
                            "a exceção igual ao perfil continuou depois de todas as faces");
                    helper.assertTrue(machines.machine(indexB).hasException(), "a exceção de verdade sumiu");
                    // With the exception gone, A must read the network on every face through its
                    // profile.
                    assertAllRemote(helper, router, EditTarget.machine(indexA), ResourceType.ITEM, network,
                            "a A fora da rede");
                })
                .thenSucceed();
    }

    /** Mudar só a rede de uma máquina já cria exceção; voltar à rede do perfil a desfaz. */
    @GameTest(template = "empty")
    public static void exceptionDiffersOnlyByNetwork(GameTestHelper helper) {
        // One furnace is enough here, since the check compares a single machine with its own group
        // profile.
        var router = routerWithFurnaces(helper);
        var network = network(helper, "exceção");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_A)), "não vinculou a fornalha A");
                    var machines = router.remoteMachines();
                    int indexA = machines.index(helper.absolutePos(FURNACE_A));
                    var machineA = EditTarget.machine(indexA);
                    var group = EditTarget.group(machines.machine(indexA).group());

                    // Changing only the network on machine A must create an exception and must
                    // leave the group profile's NORTH face without a network.
                    router.setFaceNetwork(machineA, ResourceType.ITEM, Direction.NORTH, network);

                    helper.assertTrue(machines.machine(indexA).hasException(),
                            "mudar só a rede não criou exceção");
                    assertNetwork(helper, router.faceNetwork(machineA, ResourceType.ITEM, Direction.NORTH),
                            network, "rede da exceção");
                    assertNetwork(helper, router.faceNetwork(group, ResourceType.ITEM, Direction.NORTH),
                            null, "a rede foi para o perfil");

                    // Setting null restores the profile's value, so the exception must disappear.
                    // Whether a machine has an exception thus follows from comparing it with its
                    // profile, network included.
                    router.setFaceNetwork(machineA, ResourceType.ITEM, Direction.NORTH, null);
                    helper.assertFalse(machines.machine(indexA).hasException(),
                            "voltar à rede do perfil deixou a exceção");
                })
                .thenSucceed();
    }

    /** Depois de girar, cada rede continua na mesma face do mundo. */
    @GameTest(template = "empty")
    public static void spinKeepsFaceNetwork(GameTestHelper helper) {
        // Two faces at right angles with different networks, so a rotation that moved networks to
        // other faces would fail at least one assert.
        var router = router(helper);
        var north = network(helper, "norte");
        var east = network(helper, "leste");

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    router.setFaceNetwork(ResourceType.ITEM, Direction.NORTH, north);
                    router.setFaceNetwork(ResourceType.ITEM, Direction.EAST, east);
                    // Rotates the router to spin step 1. The next step fetches the block entity
                    // again from ROUTER instead of reusing `router`.
                    router.spinTo(1);
                })
                .thenExecute(() -> {
                    var spun = (RouterBlockEntity) helper.getBlockEntity(ROUTER);
                    helper.assertValueEqual(spun.spin(), 1, "não girou");

                    // Networks must stay on the same world faces after the spin, with NORTH and
                    // EAST unchanged and SOUTH still without a network.
                    assertNetwork(helper, spun.faceNetwork(ResourceType.ITEM, Direction.NORTH),
                            north, "rede da face norte");
                    assertNetwork(helper, spun.faceNetwork(ResourceType.ITEM, Direction.EAST),
                            east, "rede da face leste");
                    assertNetwork(helper, spun.faceNetwork(ResourceType.ITEM, Direction.SOUTH),
                            null, "a face sul ganhou rede");
                })
                .thenSucceed();
    }

    // ====================================================================
    // redes por face, os cursores e ciclos
    // ====================================================================

    /** Uma máquina no meio liga duas redes: os itens entram por uma face e saem pela outra. */
    @GameTest(template = "empty")
    public static void twoNetworksThroughOneMachine(GameTestHelper helper) {
        // Two independent networks whose only link is the middle router.
        var mine = network(helper, "mina");
        var storage = network(helper, "armazem");
        var node = middle(helper);
        // The middle router joins both networks through different faces: UP inserts as a member of
        // mine, and DOWN extracts as a member of storage.
        face(node, Direction.UP, mine, PortMode.INSERT);
        face(node, Direction.DOWN, storage, PortMode.EXTRACT);
        // The CORNER_A router extracts into mine and the CORNER_B router inserts from storage.
        // Diamonds can only reach B through the middle router's chest.
        var source = chestRouter(helper, CORNER_A, mine, PortMode.EXTRACT);
        var target = chestRouter(helper, CORNER_B, storage, PortMode.INSERT);
        // Ten diamonds are placed in slot 0 before the routers register; nothing moves until the
        // networks form.
        putDiamonds(helper, CORNER_A, 10);

        helper.startSequence()
                .thenWaitUntil(() -> allLoaded(helper, node, source, target))
                .thenExecute(() -> {
                    // One node must be a member of both networks at once, one per face.
                    helper.assertTrue(NetworkManager.get().isMember(mine, node), "M fora da Mina");
                    helper.assertTrue(NetworkManager.get().isMember(storage, node), "M fora do Armazém");
                })
                .thenWaitUntil(() -> {
                    // Retried each tick until all ten diamonds sit in CORNER_B and both the source
                    // chest and the middle chest are empty.
                    assertCount(helper, CORNER_B, 10);
                    assertCount(helper, CORNER_A, 0);
                    assertCount(helper, CHEST, 0);
                })
                .thenSucceed();
    }

    /** Trocar a rede de uma face suja a rede antiga, a nova e a outra rede do nó. */
    @GameTest(template = "empty")
    public static void changingFaceNetworkDirtiesOldAndNew(GameTestHelper helper) {
        var mine = network(helper, "mina");
        var storage = network(helper, "armazem");
        var third = network(helper, "terceira");
        var node = middle(helper);
        face(node, Direction.UP, mine, PortMode.INSERT);
        face(node, Direction.DOWN, storage, PortMode.EXTRACT);
        var source = chestRouter(helper, CORNER_A, mine, PortMode.EXTRACT);
        var target = chestRouter(helper, CORNER_B, storage, PortMode.INSERT);
        // A third network whose only other member is this NONE-mode router. Moving a face into it
        // gives the middle router a network with no partner that extracts or inserts.
        var other = chestRouter(helper, CORNER_C, third, PortMode.NONE);
        // One diamond proves the route works before the face is moved.
        putDiamonds(helper, CORNER_A, 1);

        helper.startSequence()
                .thenWaitUntil(() -> allLoaded(helper, node, source, target, other))
                .thenWaitUntil(() -> assertCount(helper, CORNER_B, 1))
                .thenExecute(() -> {
                    // Moves ITEM/UP from mine to third. In the same step the old network, the new
                    // one and the node's untouched other network (storage) must all be marked
                    // dirty for ITEM.
                    node.setFaceNetwork(ResourceType.ITEM, Direction.UP, third);
                    var manager = NetworkManager.get();
                    helper.assertTrue(manager.isDirty(mine, ResourceType.ITEM), "a rede antiga não sujou");
                    helper.assertTrue(manager.isDirty(third, ResourceType.ITEM), "a rede nova não sujou");
                    helper.assertTrue(manager.isDirty(storage, ResourceType.ITEM), "a outra rede do nó não sujou");
                })
                .thenIdle(1)
                .thenExecute(() -> {
                    // After one idle tick, membership must have been rebuilt: out of mine, into
                    // third, still in storage.
                    helper.assertFalse(NetworkManager.get().isMember(mine, node), "M continua na Mina");
                    helper.assertTrue(NetworkManager.get().isMember(third, node), "M fora da terceira rede");
                    helper.assertTrue(NetworkManager.get().isMember(storage, node), "M saiu do Armazém");
                    // putDiamonds overwrites slot 0, which the first transfer emptied. With no
                    // inserting member left in mine, all five diamonds must still be in CORNER_A
                    // after 20 ticks and the middle chest must stay empty.
                    putDiamonds(helper, CORNER_A, 5);
                })
                .thenIdle(20)
                .thenExecute(() -> {
                    assertCount(helper, CORNER_A, 5);
                    assertCount(helper, CHEST, 0);
                })
                .thenSucceed();
    }

    /** Mexer numa face de um nó com duas redes não refaz a rota da outra face. */
    @GameTest(template = "empty")
    public static void cursorsSurviveWithTwoNetworksOnOneNode(GameTestHelper helper) {
        // The node extracts into X through DOWN and into Y through UP, with two inserting corners
        // in each network. No items are involved; only the route objects are compared.
        var networkX = network(helper, "x");
        var networkY = network(helper, "y");
        var node = middle(helper);
        face(node, Direction.DOWN, networkX, PortMode.EXTRACT);
        face(node, Direction.UP, networkY, PortMode.EXTRACT);
        var cornerC = chestRouter(helper, CORNER_C, networkX, PortMode.INSERT);
        var cornerD = chestRouter(helper, CORNER_D, networkX, PortMode.INSERT);
        var cornerA = chestRouter(helper, CORNER_A, networkY, PortMode.INSERT);
        var cornerB = chestRouter(helper, CORNER_B, networkY, PortMode.INSERT);
        // Single-element array that carries the route reference between sequence lambdas, whose
        // captured locals cannot be reassigned. It is compared with ==, so only the very same
        // object counts as kept.
        var kept = new Object[1];

        helper.startSequence()
                .thenWaitUntil(() -> allLoaded(helper, node, cornerA, cornerB, cornerC, cornerD))
                .thenWaitUntil(() -> {
                    // Retried until both ports have a computed route, so the captured reference is
                    // not null.
                    helper.assertTrue(order(node, Direction.DOWN) != null, "Baixo sem rota");
                    helper.assertTrue(order(node, Direction.UP) != null, "Cima sem rota");
                })
                .thenExecute(() -> {
                    kept[0] = order(node, Direction.DOWN);
                    // Changing the UP face's priority affects Y only. After a tick, DOWN's route
                    // must be the same object, which shows that X's cursors were not rebuilt.
                    node.setPriority(ResourceType.ITEM, Direction.UP, 5);
                })
                .thenIdle(1)
                .thenExecute(() -> {
                    var now = order(node, Direction.DOWN);
                    helper.assertTrue(now != null, "Baixo ficou sem rota ao mudar Cima");
                    helper.assertTrue(now == kept[0], "Baixo perdeu os cursores ao mudar Cima");
                    helper.assertTrue(order(node, Direction.UP) != null, "Cima ficou sem rota");
                    // The check is then repeated in the other direction: capture UP's route and
                    // change DOWN's priority.
                    kept[0] = order(node, Direction.UP);
                    node.setPriority(ResourceType.ITEM, Direction.DOWN, 5);
                })
                .thenIdle(1)
                .thenExecute(() -> {
                    var now = order(node, Direction.UP);
                    helper.assertTrue(now != null, "Cima ficou sem rota ao mudar Baixo");
                    helper.assertTrue(now == kept[0], "Cima perdeu os cursores ao mudar Baixo");
                    helper.assertTrue(order(node, Direction.DOWN) != null, "Baixo ficou sem rota");
                })
                .thenSucceed();
    }

    /** Sujar uma rede por causa de outro nó não acorda nem refaz a origem adormecida. */
    @GameTest(template = "empty")
    public static void otherNodeSleepSurvives(GameTestHelper helper) {
        // Y holds a separate extracting router at CORNER_A. The node's DOWN change dirties
        // networks through the node, while the source belongs to another node.
        var networkX = network(helper, "x");
        var networkY = network(helper, "y");
        var node = middle(helper);
        face(node, Direction.DOWN, networkX, PortMode.EXTRACT);
        face(node, Direction.UP, networkY, PortMode.EXTRACT);
        var cornerC = chestRouter(helper, CORNER_C, networkX, PortMode.INSERT);
        var source = chestRouter(helper, CORNER_A, networkY, PortMode.EXTRACT);
        var cornerB = chestRouter(helper, CORNER_B, networkY, PortMode.INSERT);
        var kept = new Object[1];
        // Holds the sleep interval seen before the disturbance, for comparison after the idle
        // tick.
        var interval = new int[1];

        helper.startSequence()
                .thenWaitUntil(() -> allLoaded(helper, node, cornerC, source, cornerB))
                .thenWaitUntil(() -> helper.assertTrue(order(source, Direction.UP) != null,
                        "a origem de Y sem rota"))
                .thenExecute(() -> {
                    var manager = NetworkManager.get();
                    // The server tick count serves as the current time for the sleep calls.
                    long now = helper.getLevel().getServer().getTickCount();
                    // Puts the source's ITEM/UP port to sleep starting now, with a duration
                    // argument of 1000. A false result fails the test as a port that does not
                    // exist.
                    helper.assertTrue(manager.sleepForTests(source, null, ResourceType.ITEM, Direction.UP, now, 1000),
                            "porta não existe");
                    kept[0] = order(source, Direction.UP);
                    // Route object and sleep interval are captured before the node is touched, so
                    // both can be compared by value or identity afterwards.
                    interval[0] = manager.sourceSleepInterval(source, ResourceType.ITEM, Direction.UP);
                    // Changing the node's DOWN priority (network X) is expected to dirty Y as
                    // well, since the node belongs to Y through its UP face.
                    node.setPriority(ResourceType.ITEM, Direction.DOWN, 5);
                    helper.assertTrue(manager.isDirty(networkY, ResourceType.ITEM), "Y não sujou");
                })
                .thenIdle(1)
                .thenExecute(() -> {
                    var manager = NetworkManager.get();
                    long now = helper.getLevel().getServer().getTickCount();
                    // Although Y was dirtied, the sleeping source must neither wake nor change its
                    // interval, and its route must be the same object.
                    helper.assertFalse(manager.sourceAwake(source, null, ResourceType.ITEM, Direction.UP, now),
                            "a origem de Y acordou");
                    helper.assertTrue(manager.sourceSleepInterval(source, ResourceType.ITEM, Direction.UP)
                                    == interval[0],
                            "o intervalo do sono mudou");
                    var order = order(source, Direction.UP);
                    helper.assertTrue(order != null, "a origem de Y ficou sem rota");
                    helper.assertTrue(order == kept[0], "a origem de Y perdeu os cursores");
                })
                .thenSucceed();
    }

    /** Apagar uma rede para só a face que estava nela; a face guarda o UUID. */
    @GameTest(template = "empty")
    public static void removedNetworkStopsOnlyThatFace(GameTestHelper helper) {
        // The node extracts into storage through DOWN and inserts from mine through UP. Removing
        // storage should break only the DOWN half.
        var mine = network(helper, "mina");
        var storage = network(helper, "armazem");
        var node = middle(helper);
        face(node, Direction.UP, mine, PortMode.INSERT);
        face(node, Direction.DOWN, storage, PortMode.EXTRACT);
        var source = chestRouter(helper, CORNER_A, mine, PortMode.EXTRACT);
        var target = chestRouter(helper, CORNER_B, storage, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> allLoaded(helper, node, source, target))
                .thenExecute(() -> helper.assertTrue(
                        NetworkSavedData.get(helper.getLevel().getServer()).remove(storage),
                        "rede não removida"))
                .thenIdle(2)
                .thenExecute(() -> {
                    // The face keeps the dead UUID instead of clearing it.
                    assertNetwork(helper, node.faceNetwork(ResourceType.ITEM, Direction.DOWN), storage,
                            "a face Baixo perdeu o UUID");
                    // Ten diamonds then enter mine through CORNER_A.
                    putDiamonds(helper, CORNER_A, 10);
                })
                .thenWaitUntil(() -> assertCount(helper, CHEST, 10))
                .thenIdle(20)
                .thenExecute(() -> {
                    assertCount(helper, CHEST, 10);
                    assertCount(helper, CORNER_B, 0);
                })
                .thenSucceed();
    }

    /** "Sem rede" na tela limpa uma face presa a uma rede apagada e tira o nó do índice dela. */
    @GameTest(template = "empty")
    public static void noNetworkClearsRemovedNetwork(GameTestHelper helper) {
        // The face is assigned before the router registers, so the network is already on it when
        // NodeIndex first sees the node.
        var router = router(helper);
        var gone = network(helper, "apagada");
        router.setFaceNetwork(ResourceType.ITEM, Direction.DOWN, gone);
        // The node key identifies this router in NodeIndex, so its entry can be looked up after
        // the face is cleared.
        var key = NodeIndex.NodeKey.of(helper.getLevel(), router.getBlockPos());

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    helper.assertTrue(NetworkSavedData.get(helper.getLevel().getServer()).remove(gone),
                            "rede não removida");
                    // A test player stands above the router with a RouterMenu as its open menu.
                    // The payload handlers are called directly with this player instead of through
                    // the network.
                    var player = TestPlayers.inLevel(helper);
                    player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
                    var menu = new RouterMenu(CONTAINER_ID, player.getInventory(),
                            router, RouterSnapshot.capture(router, player));
                    player.containerMenu = menu;
                    try {
                        // The snapshot must show the removed network as empty, even though the
                        // face itself still stores the UUID, as the next assert confirms.
                        helper.assertTrue(RouterSnapshot.capture(router, player)
                                        .network(ResourceType.ITEM, Direction.DOWN).isEmpty(),
                                "o snapshot mostrou a rede apagada");
                        assertNetwork(helper, router.faceNetwork(ResourceType.ITEM, Direction.DOWN),
                                gone, "a face perdeu o UUID");
                        // An empty Optional means no network. The handler must accept it even
                        // though the stored network no longer exists, and the face must end up
                        // cleared.
                        helper.assertTrue(ModPayloads.handleSetNetwork(player,
                                        setNetwork(menu, Direction.DOWN, null)),
                                "recusou Sem rede");
                        assertNetwork(helper, router.faceNetwork(ResourceType.ITEM, Direction.DOWN),
                                null, "Sem rede não limpou a face");
                    } finally {
                        // Restores the inventory menu even when an assert throws, so the shared
                        // player does not keep this menu open.
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenWaitUntil(() -> {
                    // Retried until the index catches up: the node must still have an entry, but
                    // no longer in the removed network.
                    var entry = NodeIndex.get(helper.getLevel().getServer()).entry(key);
                    helper.assertTrue(entry != null, "nó fora do índice");
                    helper.assertFalse(entry.inNetwork(gone), "o índice continua na rede apagada");
                })
                .thenSucceed();
    }

    /** Tirar todas as faces da rede tira o nó dela e apaga a rota velha da porta. */
    @GameTest(template = "empty")
    public static void noNetworkFacesLeaveNoMembership(GameTestHelper helper) {
        // A single network with one extracting face on the node and one inserting corner.
        var networkX = network(helper, "x");
        var node = middle(helper);
        face(node, Direction.UP, networkX, PortMode.EXTRACT);
        var target = chestRouter(helper, CORNER_B, networkX, PortMode.INSERT);

        helper.startSequence()
                .thenWaitUntil(() -> allLoaded(helper, node, target))
                .thenWaitUntil(() -> helper.assertTrue(NetworkManager.get().isMember(networkX, node),
                        "R fora da rede"))
                .thenExecute(() -> {
                    // The null shortcut clears every ITEM face of the node. The ten diamonds put
                    // in its chest right after must then have no route out.
                    node.setNetworkId(ResourceType.ITEM, null);
                    putDiamonds(helper, CHEST, 10);
                })
                .thenIdle(20)
                .thenExecute(() -> {
                    helper.assertFalse(NetworkManager.get().isMember(networkX, node), "R continua na rede");
                    // Besides leaving the network, the port must drop its route, and the diamonds
                    // must stay in the middle chest for 20 ticks.
                    helper.assertTrue(order(node, Direction.UP) == null, "a porta ficou com rota velha");
                    assertCount(helper, CHEST, 10);
                    assertCount(helper, CORNER_B, 0);
                })
                .thenSucceed();
    }

    // ====================================================================
    // comando
    // ====================================================================

    /** O comando `wa face` põe e tira a rede de uma única face e recusa redes inexistentes. */
    @GameTest(template = "empty")
    public static void faceCommandSetsNetwork(GameTestHelper helper) {
        // The test runs synchronously without a sequence: the command edits the block entity right
        // away and the asserts follow each call.
        var router = router(helper);
        // The command finds networks by name, so a random suffix keeps the name unique among
        // networks left in the world's saved data.
        var name = "Comando " + UUID.randomUUID();
        var net1 = network(helper, name);
        MinecraftServer server = helper.getLevel().getServer();
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        // Server-level source bound to the test level, with command feedback suppressed.
        var source = server.createCommandSourceStack().withLevel(helper.getLevel()).withSuppressedOutput();
        var pos = helper.absolutePos(ROUTER);
        // Command prefix for ITEM faces of this router at its world coordinates. Each call appends
        // the face and the action.
        var prefix = "wa face " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " item ";
        try {
            // Sets only ITEM/UP. The next asserts check that neither another face nor another type
            // was touched.
            dispatcher.execute(prefix + "up network " + name, source);
            assertNetwork(helper, router.faceNetwork(ResourceType.ITEM, Direction.UP), net1, "rede pelo comando");
            assertNetwork(helper, router.faceNetwork(ResourceType.ITEM, Direction.DOWN), null, "outra face");
            assertNetwork(helper, router.faceNetwork(ResourceType.FLUID, Direction.UP), null, "outro tipo");

            // Mode changes through the same command must still apply.
            dispatcher.execute(prefix + "down extract", source);
            helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.DOWN).mode(), PortMode.EXTRACT,
                    "o modo deixou de valer");

            // The literal "none" clears the face's network.
            dispatcher.execute(prefix + "up network none", source);
            assertNetwork(helper, router.faceNetwork(ResourceType.ITEM, Direction.UP), null, "none não tirou");

            // An unknown name must raise CommandSyntaxException. The inner catch turns that into a
            // flag so the outer catch only sees unexpected refusals.
            boolean refused = false;
            try {
                dispatcher.execute(prefix + "up network Inexistente " + UUID.randomUUID(), source);
            } catch (CommandSyntaxException e) {
                refused = true;
            }
            helper.assertTrue(refused, "aceitou uma rede que não existe");
        } catch (CommandSyntaxException e) {
            // Any other syntax error means a valid command was refused; rethrowing it unchecked
            // fails the test with the command's message.
            throw new IllegalStateException("comando recusado: " + e.getMessage(), e);
        } finally {
            // Removes the named network whatever the outcome, so later runs do not find it by
            // name.
            NetworkSavedData.get(server).remove(net1);
        }
        // Without a sequence, the test has to signal success itself.
        helper.succeed();
    }

    // ====================================================================
    // payloads da tela
    // ====================================================================

    /** Com o grupo escolhido na tela, a rede vai para o perfil e as máquinas a seguem sem exceção. */
    @GameTest(template = "empty")
    public static void groupProfileNetworkThroughPayload(GameTestHelper helper) {
        // Both furnaces are placed; openRangeMenu links them.
        var router = routerWithFurnaces(helper);

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    // openRangeMenu returns the menu and hands the player back through this
                    // one-element array.
                    var holder = new ServerPlayer[1];
                    RouterMenu menu = openRangeMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        // Created with the test player's UUID as owner, unlike network(), which
                        // uses a random owner. The last test shows that a private network of
                        // another owner is refused.
                        var own = NetworkSavedData.get(helper.getLevel().getServer())
                                .create(player.getUUID(), "Perfil");
                        var machines = router.remoteMachines();
                        int indexA = machines.index(helper.absolutePos(FURNACE_A));
                        int group = machines.machine(indexA).group();
                        // The furnace's registry key goes into the group selection payload along
                        // with the group id.
                        var type = BuiltInRegistries.BLOCK.getKey(Blocks.FURNACE);

                        // Selecting the group on the menu makes the following SetNetworkPayload
                        // edit that group's profile.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.group(menu.containerId, group, type)),
                                "não escolheu o grupo");
                        helper.assertTrue(ModPayloads.handleSetNetwork(player, setNetwork(
                                        menu, Direction.SOUTH, own.id())),
                                "recusou a rede no grupo");

                        assertNetwork(helper, router.faceNetwork(
                                        EditTarget.group(group), ResourceType.ITEM, Direction.SOUTH),
                                own.id(), "perfil");
                        assertNetwork(helper, router.faceNetwork(
                                        EditTarget.group(group), ResourceType.ITEM, Direction.NORTH),
                                null, "outra face do perfil");
                        // The router's own SOUTH face must stay untouched.
                        assertNetwork(helper, router.faceNetwork(ResourceType.ITEM, Direction.SOUTH),
                                null, "a presa mudou");
                        // Machine A must not gain an exception but must read the network through
                        // its profile.
                        helper.assertFalse(machines.machine(indexA).hasException(),
                                "mudar o perfil criou exceção");
                        assertNetwork(helper, router.faceNetwork(
                                        EditTarget.machine(indexA), ResourceType.ITEM, Direction.SOUTH),
                                own.id(), "a máquina não segue o perfil");

                        // A snapshot taken for the group target must show the network as
                        // Optional.of its id.
                        var snapshot = RouterSnapshot.capture(router,
                                player, EditTarget.group(group));
                        helper.assertTrue(
                                snapshot.network(ResourceType.ITEM, Direction.SOUTH)
                                        .equals(Optional.of(own.id())),
                                "snapshot do grupo sem a rede");

                        // Sending an empty Optional for the same face must clear the profile
                        // again.
                        helper.assertTrue(ModPayloads.handleSetNetwork(player, setNetwork(
                                        menu, Direction.SOUTH, null)),
                                "recusou tirar a rede do perfil");
                        assertNetwork(helper, router.faceNetwork(
                                        EditTarget.group(group), ResourceType.ITEM, Direction.SOUTH),
                                null, "o perfil continuou na rede");
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    /**
     * With machine B selected on the screen, setting a network on one face must create an
     * exception for B alone. That exception keeps the profile's mode, and the profile and machine
     * A stay unchanged. Sending no network afterwards must make B inherit from the profile again
     * and drop the exception.
     */
    @GameTest(template = "empty")
    public static void machineNetworkCreatesException(GameTestHelper helper) {
        var router = routerWithFurnaces(helper);

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    var holder = new ServerPlayer[1];
                    RouterMenu menu = openRangeMenu(helper, router, holder);
                    ServerPlayer player = holder[0];
                    try {
                        var own = NetworkSavedData.get(helper.getLevel().getServer())
                                .create(player.getUUID(), "Exceção");
                        var machines = router.remoteMachines();
                        var target = helper.absolutePos(FURNACE_B);
                        int indexB = machines.index(target);
                        int indexA = machines.index(helper.absolutePos(FURNACE_A));
                        int group = machines.machine(indexB).group();

                        // Machine selection carries both B's index and its world position.
                        helper.assertTrue(ModPayloads.handleSelectTarget(player,
                                SelectTargetPayload.machine(menu.containerId, indexB, target)),
                                "não escolheu a máquina");
                        helper.assertTrue(ModPayloads.handleSetNetwork(player, setNetwork(
                                        menu, Direction.NORTH, own.id())),
                                "recusou a rede na máquina");

                        helper.assertTrue(machines.machine(indexB).hasException(),
                                "a rede não criou a exceção");
                        assertNetwork(helper, router.faceNetwork(
                                        EditTarget.machine(indexB), ResourceType.ITEM, Direction.NORTH),
                                own.id(), "rede da exceção");
                        // The exception's mode must match the profile's, so the network is the
                        // only difference.
                        helper.assertValueEqual(router.face(
                                        EditTarget.machine(indexB), ResourceType.ITEM, Direction.NORTH).mode(),
                                router.face(EditTarget.group(group), ResourceType.ITEM, Direction.NORTH).mode(),
                                "a exceção mudou o modo");
                        assertNetwork(helper, router.faceNetwork(
                                        EditTarget.group(group), ResourceType.ITEM, Direction.NORTH),
                                null, "a rede foi para o perfil");
                        helper.assertFalse(machines.machine(indexA).hasException(),
                                "a outra máquina ganhou exceção");

                        // Sem rede na máquina volta a herdar do perfil e desfaz a exceção.
                        helper.assertTrue(ModPayloads.handleSetNetwork(player, setNetwork(
                                        menu, Direction.NORTH, null)),
                                "recusou tirar a rede da máquina");
                        helper.assertFalse(machines.machine(indexB).hasException(),
                                "a exceção ficou igual ao perfil");
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    /** Só o dono ou um membro tira a face de uma rede privada pela tela. */
    @GameTest(template = "empty")
    public static void leavingAForeignPrivateNetworkByTheScreenIsRefused(GameTestHelper helper) {
        // network() uses a random owner, so the test player is neither owner nor member of this
        // network.
        var router = router(helper);
        var foreign = network(helper, "alheia-privada-tela");
        router.setFaceNetwork(ResourceType.ITEM, Direction.DOWN, foreign);

        helper.startSequence()
                .thenWaitUntil(() -> loaded(helper, router))
                .thenExecute(() -> {
                    var player = TestPlayers.inLevel(helper);
                    player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
                    var menu = new RouterMenu(CONTAINER_ID, player.getInventory(),
                            router, RouterSnapshot.capture(router, player));
                    player.containerMenu = menu;
                    var data = NetworkSavedData.get(helper.getLevel().getServer());
                    try {
                        // The handler must return false and leave the face in the foreign network.
                        helper.assertFalse(ModPayloads.handleSetNetwork(player,
                                        setNetwork(menu, Direction.DOWN, null)),
                                "tirou a face de uma rede privada alheia");
                        assertNetwork(helper, router.faceNetwork(ResourceType.ITEM, Direction.DOWN),
                                foreign, "a face saiu da rede alheia");

                        // O jogador passa a ser membro da rede.
                        data.update(data.network(foreign).withMember(player.getUUID()));
                        // After data.update adds the player as a member, the same request must
                        // succeed and clear the face.
                        helper.assertTrue(ModPayloads.handleSetNetwork(player,
                                        setNetwork(menu, Direction.DOWN, null)),
                                "o convidado não tirou a face da rede dele");
                        assertNetwork(helper, router.faceNetwork(ResourceType.ITEM, Direction.DOWN),
                                null, "o convidado não limpou a face");
                    } finally {
                        // Restores the player's menu and deletes the network whatever the outcome.
                        player.containerMenu = player.inventoryMenu;
                        data.remove(foreign);
                    }
                })
                .thenSucceed();
    }

    // ====================================================================
    // montagem e asserts
    // ====================================================================

    private static RouterBlockEntity router(GameTestHelper helper) {
        // Places the chest first and the router above it facing UP, at ADVANCED tier.
        // openRangeMenu checks that the range upgrade is active at this tier.
        helper.setBlock(CHEST, Blocks.CHEST);
        helper.setBlock(ROUTER, ModBlocks.ROUTER.get()
                .defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        return (RouterBlockEntity) helper.getBlockEntity(ROUTER);
    }

    /**
     * Adds the two furnaces around the router. Their facings are fixed so every run links
     * identical machines.
     */
    private static RouterBlockEntity routerWithFurnaces(GameTestHelper helper) {
        var router = router(helper);
        helper.setBlock(FURNACE_A, Blocks.FURNACE.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        helper.setBlock(FURNACE_B, Blocks.FURNACE.defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.SOUTH));
        return router;
    }

    /** Baú com um roteador em cima, com a face de cima no modo dado e todas as faces de itens na rede. */
    private static RouterBlockEntity chestRouter(GameTestHelper helper, BlockPos pos, @Nullable UUID network,
                                                 PortMode mode) {
        // Tier is not set here, so these routers use the block's default state for it.
        helper.setBlock(pos, Blocks.CHEST);
        helper.setBlock(pos.above(), ModBlocks.ROUTER.get()
                .defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP));
        var router = (RouterBlockEntity) helper.getBlockEntity(pos.above());
        // setNetworkId applies the network to every ITEM face, or clears all of them on null,
        // before UP gets the given mode.
        router.setNetworkId(ResourceType.ITEM, network);
        router.setMode(ResourceType.ITEM, Direction.UP, mode);
        return router;
    }

    /**
     * The middle router over CHEST starts with no network and mode NONE. Tests then give single
     * faces a network and mode with face().
     */
    private static RouterBlockEntity middle(GameTestHelper helper) {
        return chestRouter(helper, CHEST, null, PortMode.NONE);
    }

    /**
     * Network first, then mode, on one ITEM face only.
     */
    private static void face(RouterBlockEntity router, Direction face, @Nullable UUID network, PortMode mode) {
        router.setFaceNetwork(ResourceType.ITEM, face, network);
        router.setMode(ResourceType.ITEM, face, mode);
    }

    /**
     * Sums every matching stack in the chest, so diamonds spread over slots still count. For
     * example, 7 in slot 0 plus 3 in slot 5 gives 10.
     */
    private static int count(GameTestHelper helper, BlockPos pos, Item item) {
        var chest = (ChestBlockEntity) helper.getBlockEntity(pos);
        int total = 0;
        for (int i = 0; i < chest.getContainerSize(); i++) {
            var stack = chest.getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Throws on mismatch, which inside thenWaitUntil means "retry next tick" until the test times
     * out.
     */
    private static void assertCount(GameTestHelper helper, BlockPos pos, int expected) {
        int actual = count(helper, pos, Items.DIAMOND);
        helper.assertTrue(actual == expected,
                "diamantes em " + pos.toShortString() + ": esperava " + expected + ", veio " + actual);
    }

    /**
     * Replaces whatever is in slot 0 and leaves other slots alone. The tests call it only when
     * slot 0 has been emptied or the chest is new.
     */
    private static void putDiamonds(GameTestHelper helper, BlockPos pos, int amount) {
        var chest = (ChestBlockEntity) helper.getBlockEntity(pos);
        chest.setItem(0, new ItemStack(Items.DIAMOND, amount));
    }

    /**
     * Stops at the first unregistered router, so a waiting step passes only once every router
     * listed is registered.
     */
    private static void allLoaded(GameTestHelper helper, RouterBlockEntity... routers) {
        for (var router : routers) {
            loaded(helper, router);
        }
    }

    /** Ordem de origens da porta de itens na face, ou null sem rota. */
    @Nullable
    private static Object order(RouterBlockEntity router, Direction face) {
        // Returns an opaque route object; the tests only check it for null or compare it by
        // identity.
        return NetworkManager.get().sourceOrderForTests(router, ResourceType.ITEM, face);
    }

    /**
     * Expects a router placed by routerWithFurnaces and already registered. It installs the range
     * upgrade, checks that it is active, links both furnaces, and opens a menu for a test player.
     * Callers must reset player.containerMenu in a finally block.
     */
    private static RouterMenu openRangeMenu(GameTestHelper helper, RouterBlockEntity router, ServerPlayer[] out) {
        router.setRangeUpgrade(new ItemStack(ModItems.RANGE_UPGRADE.get()));
        helper.assertTrue(router.rangeActive(), "o upgrade de alcance não vale no Avançado");
        helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_A)), "não vinculou a fornalha A");
        helper.assertTrue(router.linkMachine(helper.absolutePos(FURNACE_B)), "não vinculou a fornalha B");
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
        RouterMenu menu = new RouterMenu(CONTAINER_ID, player.getInventory(),
                router, RouterSnapshot.capture(router, player));
        player.containerMenu = menu;
        out[0] = player;
        return menu;
    }

    /**
     * Always targets ITEM. A null network becomes Optional.empty, which the handler treats as "no
     * network".
     */
    private static SetNetworkPayload setNetwork(RouterMenu menu, Direction face, @Nullable UUID network) {
        return new SetNetworkPayload(menu.containerId, ResourceType.ITEM, face,
                Optional.ofNullable(network));
    }

    /**
     * Creates a network with a random owner UUID, so no test player owns it, and returns its id.
     * Names need not be unique here; the command test adds its own suffix.
     */
    private static UUID network(GameTestHelper helper, String name) {
        return NetworkSavedData.get(helper.getLevel().getServer()).create(UUID.randomUUID(), name).id();
    }

    /**
     * Assertion form meant for thenWaitUntil: it throws until NetworkManager knows the router.
     */
    private static void loaded(GameTestHelper helper, RouterBlockEntity router) {
        helper.assertTrue(NetworkManager.get().contains(router), "roteador não registrado");
    }

    /**
     * Full-metadata save of the live router, using the level's registry access.
     */
    private static CompoundTag save(GameTestHelper helper, RouterBlockEntity router) {
        return router.saveWithFullMetadata(helper.getLevel().registryAccess());
    }

    /** Recarrega a tag numa instância separada. */
    private static RouterBlockEntity reload(GameTestHelper helper, RouterBlockEntity router, CompoundTag tag) {
        // The copy is never placed in the level; it exists only to read back the tag.
        var copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
        copy.loadWithComponents(tag, helper.getLevel().registryAccess());
        return copy;
    }

    /**
     * Objects.equals lets two nulls match, so null as the expected value asserts that a face has
     * no network.
     */
    private static void assertNetwork(GameTestHelper helper, @Nullable UUID actual, @Nullable UUID expected, String what) {
        helper.assertTrue(Objects.equals(actual, expected), what + ": esperava " + expected + ", veio " + actual);
    }

    /**
     * Checks the router's own faces in all six directions, adding type and face to the failure
     * message.
     */
    private static void assertAllAttached(GameTestHelper helper, RouterBlockEntity router, ResourceType type,
                                          @Nullable UUID expected, String what) {
        for (var face : Direction.values()) {
            assertNetwork(helper, router.faceNetwork(type, face), expected, what + " (" + type + ", " + face + ")");
        }
    }

    /**
     * Same check through an EditTarget, so it reads a group profile or a machine exception instead
     * of the router's own faces.
     */
    private static void assertAllRemote(GameTestHelper helper, RouterBlockEntity router, EditTarget target,
                                        ResourceType type, @Nullable UUID expected, String what) {
        for (var side : Direction.values()) {
            assertNetwork(helper, router.faceNetwork(target, type, side), expected,
                    what + " (" + type + ", " + side + ")");
        }
    }

}
