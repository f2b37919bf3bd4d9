/*
 * Game tests that drive a router block entity through face modes, face networks and the range
 * upgrade, then read the server-wide NodeIndex to check where per-type roles and network masks end
 * up: on the attached side, on each machine group's profile, or on a per-machine exception. Each
 * test places a router with machines, waits until it is loaded, and then runs all of its steps
 * inside one executed block, so the index is checked right after each router call. The second test
 * saves the index to NBT, loads it back, and strips the per-machine keys to load a file in the
 * earlier format. The third test follows the index's machine count through link, unlink and
 * breaking the router. The private helpers resolve the entry, role bits and network bits, so each
 * assertion reads as a question of role or network membership.
 */
package io.github.sylelor.wirelessautomate.gametest;

import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.BARREL;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.FURNACE_A;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.FURNACE_B;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.ROUTER;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.groupOf;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.link;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.rangeUpgrade;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.routerWithMachines;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.waitLoaded;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.IndexRemotes;
import io.github.sylelor.wirelessautomate.network.NetworkOrder;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Permissões por máquina chegando ao índice: o papel por tipo e a rede de cada
 * lado, por grupo ou exceção, viram o papel da máquina e a máscara das suas
 * redes no índice.
 *
 * Os helpers de upgrade, link e grupo são os de {@link RangeTestSupport}, para
 * o arquivo não duplicar o que o de alcance já resolve.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class MachineRolesGameTests {
    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private MachineRolesGameTests() {}

    /** Chaves de papéis por máquina. Sem nenhuma, o arquivo é o da geração anterior. */
    private static final List<String> NEW_KEYS = List.of(
            "remote_group_roles", "remote_group_nets",
            "remote_exception_roles", "remote_exception_nets",
            "attached_roles", "attached_nets");

    /**
     * Fetches the index from the server on every call instead of keeping a reference, so each read
     * reflects the index at that moment.
     */
    private static NodeIndex index(GameTestHelper helper) {
        return NodeIndex.get(helper.getLevel().getServer());
    }

    /**
     * Finds the router's entry by its level and block position. A missing entry fails the test
     * here, so callers can use the result without checking for null.
     */
    private static NodeIndex.Entry entry(GameTestHelper helper, RouterBlockEntity router) {
        NodeIndex.Entry e = index(helper).entry(NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos()));
        helper.assertTrue(e != null, "roteador fora do índice");
        return e;
    }

    /**
     * Objects.equals compares boxed values, so both sides must box to the same type: an Integer 1
     * never equals a Long 1. That is why the count check passes 1L and the long masks are compared
     * with long values.
     */
    private static void eq(GameTestHelper helper, Object actual, Object expected, String what) {
        helper.assertTrue(Objects.equals(actual, expected),
                what + ": esperado " + expected + ", veio " + actual);
    }

    /**
     * Turns a resource type and a role number into its bit in a role mask. In these tests role 0
     * goes with EXTRACT, 1 with INSERT and 2 with BOTH.
     */
    private static int bit(ResourceType type, int role) {
        return NodeIndex.role(type, role);
    }

    /**
     * True when the mask holds the bit for that type and role, whatever other bits are also set.
     */
    private static boolean has(int roles, ResourceType type, int role) {
        return (roles & bit(type, role)) != 0;
    }

    /**
     * Bit positions come from NetworkOrder for the given entry, so the mask and the entry must
     * come from the same read of the index. That is why the test reads the entry again before
     * checking a network added later.
     */
    private static boolean in(NodeIndex.Entry entry, long nets, UUID network) {
        return (nets & NetworkOrder.bits(entry, Set.of(network))) != 0;
    }

    /**
     * Creates a network with a random id under the given name and returns that id, so every call
     * gives a distinct network.
     */
    private static UUID network(GameTestHelper helper, String name) {
        return NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), name).id();
    }

    // -------------------------------------------------------------- o índice

    /**
     * Dois grupos e uma exceção, com papéis e redes, mais a presa: o índice põe
     * cada conjunto no lugar certo e segue a troca de papel e de rede.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rolesAndNetworksPerGroupExceptionAndAttached(GameTestHelper helper) {
        // Builds the router and the machines from RangeTestSupport at the template's fixed
        // positions.
        RouterBlockEntity router = routerWithMachines(helper);

        // Every step waits until the router is loaded, because the index entry and the links
        // depend on it.
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The router's own item network is captured before any edit and serves as the
                    // expected network on the attached side.
                    UUID attachedNet = router.networkId(ResourceType.ITEM);
                    UUID profileNet = network(helper, "perfil");
                    UUID exceptionNet = network(helper, "exceção");

                    // The upgrade is installed before any link is made. Removing it at the end of
                    // the test is what zeroes the remote roles.
                    router.setRangeUpgrade(rangeUpgrade());
                    link(helper, router, FURNACE_A);
                    link(helper, router, FURNACE_B);
                    link(helper, router, BARREL);
                    // Group ids are read only after linking and are looked up by absolute
                    // position. The group of furnace A becomes the profile, and the barrel's group
                    // is left without any mode.
                    int furnaces = groupOf(router, helper.absolutePos(FURNACE_A));
                    int barrels = groupOf(router, helper.absolutePos(BARREL));

                    // A presa: Extrai de Itens na face norte.
                    router.configureFace(ResourceType.ITEM, Direction.NORTH,
                            PortMode.EXTRACT, 0, RedstoneMode.IGNORE);

                    // Perfil do primeiro grupo: Extrai de Itens puxando do topo
                    // e Insere em Fluidos na leste, ambos na mesma rede.
                    EditTarget group = EditTarget.group(furnaces);
                    // A group target edits the profile shared by every machine in that group, not
                    // the router's own faces.
                    router.configureFace(group, ResourceType.ITEM, Direction.UP,
                            PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
                    router.configureFace(group, ResourceType.FLUID, Direction.EAST,
                            PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    // Both tabs get the same network, which sets up the check further down that it
                    // takes only one bit.
                    router.setFaceNetwork(group, ResourceType.ITEM, Direction.UP, profileNet);
                    router.setFaceNetwork(group, ResourceType.FLUID, Direction.EAST, profileNet);

                    // Exceção da segunda fornalha: energia nos dois sentidos, numa rede própria.
                    int b = router.remoteMachines().index(helper.absolutePos(FURNACE_B));
                    // A machine target takes the machine's index in the remote list, not a group
                    // id, and so creates an exception for that single machine.
                    EditTarget machine = EditTarget.machine(b);
                    // BOTH on energy is expected to show up as role 2 of ENERGY in the exception.
                    router.configureFace(machine, ResourceType.ENERGY, Direction.DOWN,
                            PortMode.BOTH, 0, RedstoneMode.IGNORE);
                    // The exception gets a network of its own, so it can be kept apart from the
                    // profile's network in both masks.
                    router.setFaceNetwork(machine, ResourceType.ENERGY, Direction.DOWN, exceptionNet);

                    // This entry is read after all the edits. machineRolesRead being true marks
                    // sets taken from the live router, unlike the entry loaded from NBT in the
                    // next test.
                    NodeIndex.Entry entry = entry(helper, router);
                    helper.assertTrue(entry.machineRolesRead(),
                            "papéis por máquina não lidos do roteador");

                    // A presa: o Extrai de Itens e a rede do item.
                    helper.assertTrue(has(entry.attachedRoles(), ResourceType.ITEM, 0),
                            "Extrai de itens fora dos papéis da presa");
                    // The fluid insert belongs only to the group profile, so it must not leak into
                    // the attached roles.
                    helper.assertFalse(has(entry.attachedRoles(), ResourceType.FLUID, 1),
                            "o perfil entrou nos papéis da presa");
                    helper.assertTrue(in(entry, entry.attachedNets(), attachedNet),
                            "a rede da presa fora da máscara");
                    // The attached mask may hold only the router's own network, not the profile's.
                    helper.assertFalse(in(entry, entry.attachedNets(), profileNet),
                            "a rede do perfil na máscara da presa");

                    // O perfil do grupo: os papéis e a rede das duas abas.
                    IndexRemotes remotes = entry.remotes();
                    // groupIndex maps a group id to a position in the remotes. groupRoles and
                    // groupNets take that position, not the id.
                    int g = remotes.groupIndex(furnaces);
                    int roles = remotes.groupRoles(g);
                    helper.assertTrue(has(roles, ResourceType.ITEM, 0)
                            && has(roles, ResourceType.FLUID, 1),
                            "papéis do perfil: " + roles);
                    // Fluid extract and energy BOTH are set nowhere on this profile, so either bit
                    // here would mean the exception leaked into the group.
                    helper.assertFalse(has(roles, ResourceType.FLUID, 0)
                            || has(roles, ResourceType.ENERGY, 2),
                            "papel a mais no perfil: " + roles);
                    // The group's network mask is checked the same way as its roles: the profile
                    // network must be in it and the exception's network must not.
                    long nets = remotes.groupNets(g);
                    helper.assertTrue(in(entry, nets, profileNet),
                            "a rede do perfil fora da máscara do grupo");
                    helper.assertFalse(in(entry, nets, exceptionNet),
                            "a rede da exceção na máscara do grupo");
                    // A mesma rede nas duas abas entra uma vez só na ordem e ocupa um bit.
                    eq(helper, entry.networkOrder().stream()
                                    .filter(profileNet::equals).count(), 1L,
                            "a rede das duas abas na ordem");
                    // The two tabs share one network, so ANDing the group mask with that network's
                    // bits must leave exactly one bit set.
                    eq(helper, Long.bitCount(nets & NetworkOrder.bits(entry, java.util.Set.of(profileNet))), 1,
                            "bits da rede");

                    // O segundo grupo, sem modo: sem papel.
                    eq(helper, remotes.groupRoles(remotes.groupIndex(barrels)), 0,
                            "papéis do grupo sem modo");

                    // A fornalha A não tem exceção: segue o grupo. B tem.
                    eq(helper, remotes.machineRoles(0), roles,
                            "a fornalha sem exceção segue o perfil");
                    // Machine 0 is the first link, furnace A. It has no exception, so its roles
                    // and nets must equal the group profile's exactly.
                    eq(helper, remotes.machineNets(0), nets,
                            "as redes da fornalha sem exceção");
                    // hasException takes the machine index b, the same index used to build the
                    // machine target.
                    helper.assertTrue(remotes.hasException(b), "a exceção não chegou ao índice");
                    // The exception set only energy on the bottom face, so its roles are read by
                    // machine index, not through the group.
                    int exception = remotes.machineRoles(b);
                    helper.assertTrue(has(exception, ResourceType.ENERGY, 2),
                            "o Armazém de energia fora dos papéis da exceção");
                    helper.assertTrue(in(entry, remotes.machineNets(b), exceptionNet),
                            "a rede da exceção fora da máscara");

                    // A edição do perfil sobe a versão do índice e reescreve
                    // os papéis e a máscara do grupo.
                    int version = index(helper).dataVersion();
                    // Switching the profile's item face from EXTRACT to INSERT must change
                    // dataVersion. The check uses != , so any change counts, not only an increase.
                    router.configureFace(group, ResourceType.ITEM, Direction.UP,
                            PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    // Changing a profile mode must bump the index version.
                    helper.assertTrue(index(helper).dataVersion() != version,
                            "o modo do perfil não subiu a dataVersion");
                    // The remotes are fetched again from a fresh entry, because the older object
                    // was read before the edit.
                    remotes = entry(helper, router).remotes();
                    helper.assertTrue(has(remotes.groupRoles(remotes.groupIndex(furnaces)),
                            ResourceType.ITEM, 1), "o modo novo fora dos papéis do grupo");

                    // The same version check is repeated for a network change alone, with no
                    // change of mode.
                    version = index(helper).dataVersion();
                    UUID moved = network(helper, "outra");
                    // Moving only the fluid tab to a new network is enough to change the group
                    // mask.
                    router.setFaceNetwork(group, ResourceType.FLUID, Direction.EAST, moved);
                    helper.assertTrue(index(helper).dataVersion() != version,
                            "a rede do perfil não subiu a dataVersion");
                    // The entry is re-read as well as the remotes, because in() takes bits from
                    // the entry's network order, and that order must now include the new network.
                    entry = entry(helper, router);
                    remotes = entry.remotes();
                    helper.assertTrue(in(entry, remotes.groupNets(remotes.groupIndex(furnaces)), moved),
                            "a rede nova fora da máscara do grupo");

                    // Sem o upgrade o alcance some: o grupo, a exceção e os
                    // papéis por máquina viram zero — a presa não.
                    router.setRangeUpgrade(ItemStack.EMPTY);
                    // Both the entry and the remotes are re-read after the upgrade is removed.
                    entry = entry(helper, router);
                    remotes = entry.remotes();
                    // Without the upgrade, the machine that follows the group and the exception
                    // machine both drop to zero roles.
                    eq(helper, remotes.machineRoles(0), 0, "papéis do grupo sem o upgrade");
                    // The exception loses its roles too, not only the machine that follows the
                    // group.
                    eq(helper, remotes.machineRoles(b), 0, "papéis da exceção sem o upgrade");
                    // A exceção ainda guarda a sua rede.
                    helper.assertTrue(in(entry, remotes.machineNets(b), exceptionNet),
                            "a rede da exceção sem o upgrade");
                    // The attached side does not depend on the upgrade, so its item extract role
                    // is still there.
                    helper.assertTrue(has(entry.attachedRoles(), ResourceType.ITEM, 0),
                            "os papéis da presa sem o upgrade");
                }).thenSucceed();
    }

    // --------------------------------------- a gravação e o formato antigo

    /**
     * Os conjuntos saem do arquivo do catálogo sem perder nada na ida e volta,
     * e o arquivo da geração anterior — sem as chaves — carrega com todo papel
     * por máquina zerado em vez de cair fora.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void rolesRoundTripAndOldFormat(GameTestHelper helper) {
        // Same setup as the first test, but the barrel is never linked, so only the two furnaces
        // are remote machines.
        RouterBlockEntity router = routerWithMachines(helper);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    link(helper, router, FURNACE_A);
                    link(helper, router, FURNACE_B);
                    // An attached mode makes sure the attached keys have something to write.
                    router.configureFace(ResourceType.ITEM, Direction.NORTH,
                            PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    int furnaces = groupOf(router, helper.absolutePos(FURNACE_A));
                    // The group profile gets item extract while the exception gets only fluid
                    // insert, so their role sets differ.
                    router.configureFace(EditTarget.group(furnaces), ResourceType.ITEM,
                            Direction.UP, PortMode.EXTRACT, 0, RedstoneMode.IGNORE);
                    // Machine index 1 is the second link, furnace B, which becomes an exception
                    // with a single role.
                    router.configureFace(EditTarget.machine(1), ResourceType.FLUID,
                            Direction.DOWN, PortMode.INSERT, 0, RedstoneMode.IGNORE);

                    NodeIndex.Entry entry = entry(helper, router);
                    // Saves the whole index into a new tag, and node() then picks out this
                    // router's compound from it.
                    CompoundTag saved = index(helper).save(new CompoundTag(),
                            helper.getLevel().registryAccess());
                    CompoundTag tag = node(saved, entry.key());
                    helper.assertTrue(tag != null, "nó fora do arquivo");
                    // With the attached side, a group and an exception all configured, each of the
                    // six per-machine keys must be written.
                    for (String key : NEW_KEYS) {
                        helper.assertTrue(tag.contains(key), "faltou a chave " + key);
                    }

                    // Loading the saved tag gives a separate index. Its entry must report that its
                    // roles were not read from the router.
                    NodeIndex.Entry loaded = NodeIndex.load(saved,
                            helper.getLevel().registryAccess()).entry(entry.key());
                    helper.assertTrue(loaded != null, "entrada perdida na ida e volta");
                    helper.assertFalse(loaded.machineRolesRead(),
                            "a entrada lida do arquivo se diz lida do roteador");
                    eq(helper, loaded.attachedRoles(), entry.attachedRoles(),
                            "papéis da presa na volta");
                    eq(helper, loaded.attachedNets(), entry.attachedNets(),
                            "redes da presa na volta");
                    IndexRemotes now = entry.remotes();
                    IndexRemotes back = loaded.remotes();
                    // Compares roles and nets machine by machine up to size(), so any difference
                    // after the round trip fails with that machine's index.
                    for (int i = 0; i < now.size(); i++) {
                        eq(helper, back.machineRoles(i), now.machineRoles(i),
                                "papéis da máquina " + i);
                        eq(helper, back.machineNets(i), now.machineNets(i),
                                "redes da máquina " + i);
                    }
                    // O grupo tem perfil e a exceção só um papel: conjuntos diferentes.
                    helper.assertTrue(now.machineRoles(0) != 0
                            && now.machineRoles(1) != now.machineRoles(0),
                            "papéis do grupo e da exceção iguais ou zero");

                    // O arquivo da geração anterior: sem aba nenhuma, sem presa.
                    CompoundTag old = saved.copy();
                    // Edits a copy, so the saved tag used above is left unchanged.
                    CompoundTag oldNode = node(old, entry.key());
                    for (String key : NEW_KEYS) {
                        // Removing all six keys turns the node into the earlier format, which had
                        // none of them.
                        oldNode.remove(key);
                    }
                    // The earlier format must still load to an entry instead of being dropped.
                    NodeIndex.Entry fromOld = NodeIndex.load(old,
                            helper.getLevel().registryAccess()).entry(entry.key());
                    helper.assertTrue(fromOld != null, "o formato da 3a perdeu a entrada");
                    eq(helper, fromOld.attachedRoles(), 0, "papéis da presa no formato da 3a");
                    // The machine total must survive in the earlier format, because it does not
                    // come from the six removed keys.
                    eq(helper, fromOld.remotes().total(), now.total(),
                            "máquinas no formato da 3a");
                    // With the keys gone, every machine's roles must load as zero.
                    for (int i = 0; i < fromOld.remotes().size(); i++) {
                        eq(helper, fromOld.remotes().machineRoles(i), 0,
                                "papéis da máquina " + i + " no formato da 3a");
                    }
                    // The node-level roles() must not change when the per-machine keys are
                    // removed.
                    eq(helper, fromOld.roles(), entry.roles(),
                            "papéis do nó no formato da 3a");

                    // E um nó sem aba nenhuma não inventa chave.
                    router.configureFace(ResourceType.ITEM, Direction.NORTH,
                            PortMode.NONE, 0, RedstoneMode.IGNORE);
                    // Clearing the network, setting the attached mode to NONE and removing the
                    // upgrade leaves the node with no per-machine data at all.
                    router.setNetworkId(null);
                    router.setRangeUpgrade(ItemStack.EMPTY);
                    // The save is done after clearing, so none of the six keys should be written
                    // for this node.
                    CompoundTag bare = node(index(helper).save(new CompoundTag(),
                            helper.getLevel().registryAccess()), entry.key());
                    for (String key : NEW_KEYS) {
                        helper.assertFalse(bare.contains(key),
                                "nó sem papéis por máquina gravou " + key);
                    }
                }).thenSucceed();
    }

    /**
     * A soma de máquinas anda com a lista: vincular e desvincular somam e
     * subtraem uma máquina cada, quebrar o roteador tira tudo o que era dele.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void machineSumFollowsLinksAndRemoval(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The index is kept in a local and read after each step, so the test expects
                    // this same instance to show every change.
                    NodeIndex index = index(helper);
                    router.setRangeUpgrade(rangeUpgrade());

                    // The baseline is taken with the upgrade installed but before any link.
                    int before = index.machines();
                    link(helper, router, FURNACE_A);
                    link(helper, router, FURNACE_B);
                    link(helper, router, BARREL);
                    // Each link adds one machine, so three links give before + 3.
                    eq(helper, index.machines(), before + 3, "soma depois de vincular");

                    // unlinkMachine returns true when the barrel was actually removed.
                    helper.assertTrue(router.unlinkMachine(helper.absolutePos(BARREL)),
                            "não desvinculou");
                    eq(helper, index.machines(), before + 2, "soma depois de desvincular");

                    // Setting the router's block to air breaks the router. Example: with before =
                    // 5, the three links give 8 and the unlink gives 7. Expecting 4 means breaking
                    // removes 3, so the router also counted for one in the baseline besides its
                    // two remaining links.
                    helper.setBlock(ROUTER, Blocks.AIR);
                    eq(helper, index.machines(), before - 1,
                            "soma depois de quebrar o roteador");
                }).thenSucceed();
    }

    /**
     * Finds a node's compound in a saved index by its position and dimension, or returns null when
     * none matches.
     */
    private static CompoundTag node(CompoundTag saved, NodeIndex.NodeKey key) {
        // Type 10 is NBT's compound tag, so the list holds only compound entries.
        ListTag nodes = saved.getList("nodes", 10);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag tag = nodes.getCompound(i);
            // A node matches when both its packed block position and its dimension id string are
            // equal to the key's.
            if (tag.getLong("pos") == key.pos().asLong()
                    && tag.getString("dim").equals(key.dimension().location().toString())) {
                return tag;
            }
        }
        // Callers assert on null, or use the result as they found it in the tag they just saved.
        return null;
    }
}
