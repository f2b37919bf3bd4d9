/*
 * Game tests checking that the server-wide NodeIndex keeps an accurate copy of each router's
 * remote machines: positions, groups, labels, per-machine exceptions and the attached target's
 * group. Most tests build a router, wait until it is loaded, then run every step in one executed
 * block. After each step they re-read the entry and compare it with the live router, and they
 * check that the index dataVersion changed. They also save the index to a CompoundTag and reload
 * it, and read hand-edited node tags through the IndexRemotes test hooks. Shared helpers handle
 * the index lookup, the assertions and finding a node's compound in a saved tag.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.IndexRemotes;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * As máquinas remotas de cada roteador no índice da rede.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class IndexRemotesGameTests {
    /**
     * Every test and helper is static, so this private constructor only keeps the holder from
     * being instantiated.
     */
    private IndexRemotesGameTests() {
    }

    private static NodeIndex index(GameTestHelper helper) {
        // Resolved from the test level's server on every call; the tests call this again after
        // each change instead of keeping a reference.
        return NodeIndex.get(helper.getLevel().getServer());
    }

    private static NodeIndex.Entry entry(GameTestHelper helper, RouterBlockEntity router) {
        // The key is built from the router's own level and absolute position, the same
        // dimension-and-position pair that node() later matches in a saved tag.
        var entry = index(helper).entry(NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos()));
        // Failing here stops the test, so callers can dereference the returned entry directly.
        // Tests call entry() again after each change rather than reusing an older result.
        helper.assertTrue(entry != null, "roteador fora do índice");
        return entry;
    }

    private static void eq(GameTestHelper helper, Object actual, Object expected, String what) {
        // Objects.equals compares boxed numbers by value and accepts null. The order is actual
        // first, then expected, which is why same() passes b before a.
        helper.assertTrue(Objects.equals(actual, expected),
                what + ": esperado " + expected + ", veio " + actual);
    }

    private static int bumped(GameTestHelper helper, int before, String what) {
        // Only inequality is checked, not growth. Returning the new value lets the next step
        // compare against it, so every step in a chain has to change the version on its own.
        int now = index(helper).dataVersion();
        helper.assertTrue(now != before, what + " não subiu a dataVersion");
        return now;
    }

    private static ResourceLocation id(Block block) {
        // The registry key is the form groupBlock() reports, so group blocks are compared as
        // ResourceLocations.
        return BuiltInRegistries.BLOCK.getKey(block);
    }

    private static void same(GameTestHelper helper, IndexRemotes a, IndexRemotes b, String what) {
        // Sizes and group counts are asserted before the loops. A mismatch stops the test there,
        // so the loops below, which are bounded by a's counts, never index past b.
        eq(helper, b.size(), a.size(), what + ": máquinas");
        eq(helper, b.total(), a.total(), what + ": total");
        eq(helper, b.groupCount(), a.groupCount(), what + ": grupos");
        eq(helper, b.attachedGroup(), a.attachedGroup(), what + ": grupo da presa");
        eq(helper, b.attachedException(), a.attachedException(), what + ": exceção da presa");
        for (int i = 0; i < a.size(); i++) {
            // Positions are packed longs and groups are ints, so == is exact here, while labels
            // need equals.
            helper.assertTrue(a.pos(i) == b.pos(i)
                            && a.group(i) == b.group(i)
                            && a.label(i).equals(b.label(i))
                            && a.hasException(i) == b.hasException(i),
                    what + ": máquina " + i);
        }
        for (int g = 0; g < a.groupCount(); g++) {
            // Group slots are compared in order, so both snapshots must list the groups in the
            // same sequence and not merely hold the same set.
            helper.assertTrue(a.groupId(g) == b.groupId(g)
                            && a.groupBlock(g).equals(b.groupBlock(g))
                            && a.groupName(g).equals(b.groupName(g))
                            && a.groupMachines(g) == b.groupMachines(g),
                    what + ": grupo " + g);
        }
    }

    /**
     * Vincular, renomear máquina, nomear grupo, criar exceção, trocar o bloco
     * pelo Atualizar e desvincular — cada passo sobe a dataVersion do índice;
     * um aviso sem mudança não sobe. A ida e volta pela tag reencontra o
     * mesmo índice.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void linkRenameExceptionAndUnlinkReachTheIndex(GameTestHelper helper) {
        var router = RangeTestSupport.routerWithMachines(helper);

        // thenWaitUntil retries until the router is loaded. After that the whole scenario runs in
        // a single executed step.
        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The upgrade goes in before any link. The type-filter test shows that without
                    // it, roles and face modes read zero.
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());

                    eq(helper, entry(helper, router).remotes().total(), 0, "máquinas antes de vincular");

                    // Três máquinas: duas fornalhas e um barril.
                    int version = index(helper).dataVersion();
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_B);
                    RangeTestSupport.link(helper, router, RangeTestSupport.BARREL);
                    version = bumped(helper, version, "vincular");

                    // Machines are kept in link order, so slot 0 is FURNACE_A and slot 2 is
                    // BARREL. Both furnaces share a block, so slot 1 is expected in the furnace
                    // group.
                    var remotes = entry(helper, router).remotes();
                    eq(helper, remotes.total(), 3, "máquinas");
                    eq(helper, remotes.size(), 3, "máquinas guardadas");
                    eq(helper, remotes.pos(0), helper.absolutePos(RangeTestSupport.FURNACE_A).asLong(),
                            "primeira");
                    eq(helper, remotes.pos(2), helper.absolutePos(RangeTestSupport.BARREL).asLong(),
                            "terceira");
                    int furnaces = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    int barrels = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.BARREL));
                    eq(helper, remotes.group(1), furnaces, "grupo da segunda");
                    eq(helper, remotes.groupCount(), 3, "grupos");
                    // groupIndex maps a group id to its slot in the group arrays. A later step
                    // shows it returns -1 for a group that no longer has members.
                    int g = remotes.groupIndex(furnaces);
                    helper.assertTrue(g >= 0, "grupo das fornalhas fora do índice");
                    eq(helper, remotes.groupBlock(g), id(Blocks.FURNACE), "bloco do grupo");
                    eq(helper, remotes.groupMachines(g), 2, "fornalhas no grupo");
                    eq(helper, remotes.groupMachines(remotes.groupIndex(barrels)), 1, "barris no grupo");

                    // Renomeando a máquina: a versão sobe, papéis e modos não mudam,
                    // e a tag do nó é refeita com o rótulo.
                    int b = router.remoteMachines().index(helper.absolutePos(RangeTestSupport.FURNACE_B));
                    NodeIndex.NodeKey key = entry(helper, router).key();
                    // The node compound is captured before the rename, so the test can show that
                    // remote_labels was absent before and present after.
                    CompoundTag before = node(index(helper).save(new CompoundTag(), helper.getLevel().registryAccess()),
                            key);
                    // Roles and face modes are captured so the test can show that a label change
                    // bumps the version without touching them.
                    int roles = entry(helper, router).roles();
                    long modes = entry(helper, router).faceModes();
                    helper.assertTrue(router.renameTarget(EditTarget.machine(b), "Forno dois"),
                            "não renomeou a máquina");
                    version = bumped(helper, version, "o rótulo");
                    helper.assertTrue(entry(helper, router).roles() == roles
                                    && entry(helper, router).faceModes() == modes,
                            "o rótulo mudou papéis ou modos");
                    CompoundTag after = node(index(helper).save(new CompoundTag(), helper.getLevel().registryAccess()),
                            key);
                    // This compares references. It passes only if the second save returns a
                    // different node compound object, which the message ties to the stored tag
                    // being rebuilt.
                    helper.assertTrue(after != null && after != before,
                            "a tag guardada não foi refeita com o rótulo");
                    // Labels are stored under remote_labels, keyed by the machine index written as
                    // a decimal string.
                    eq(helper, after.getCompound("remote_labels").getString(Integer.toString(b)), "Forno dois",
                            "remote_labels na tag nova");
                    helper.assertTrue(!before.contains("remote_labels"), "rótulo na tag de antes");
                    eq(helper, entry(helper, router).remotes().label(b), "Forno dois", "rótulo no índice");
                    // A machine that was never named reads as the empty string, not null.
                    eq(helper, entry(helper, router).remotes().label(0), "", "rótulo de quem não tem");

                    // Nomeando o grupo.
                    helper.assertTrue(router.renameTarget(EditTarget.group(furnaces), "Fornos"),
                            "não renomeou o grupo");
                    version = bumped(helper, version, "o nome do grupo");
                    remotes = entry(helper, router).remotes();
                    eq(helper, remotes.groupName(remotes.groupIndex(furnaces)), "Fornos", "nome do grupo no índice");

                    // Exceção numa máquina: a versão sobe e o índice marca só ela.
                    router.configureFace(EditTarget.machine(0), ResourceType.FLUID, Direction.UP, PortMode.INSERT,
                            0, RedstoneMode.IGNORE);
                    version = bumped(helper, version, "a exceção");
                    remotes = entry(helper, router).remotes();
                    helper.assertTrue(remotes.hasException(0) && !remotes.hasException(1), "exceção no índice");

                    // Ida e volta pela tag.
                    CompoundTag saved = index(helper).save(new CompoundTag(), helper.getLevel().registryAccess());
                    // NodeIndex.load builds a separate index from the saved tag, and the entry is
                    // found through the same NodeKey as in the live index.
                    var loaded = NodeIndex.load(saved, helper.getLevel().registryAccess()).entry(entry(helper, router).key());
                    helper.assertTrue(loaded != null, "entrada perdida na ida e volta");
                    same(helper, remotes, loaded.remotes(), "ida e volta");
                    var tag = node(saved, entry(helper, router).key());
                    // With three stored machines no remote_total key is written. The cap test
                    // shows it is written when 600 machines exceed the 512 stored.
                    helper.assertTrue(tag != null && tag.contains("remote_pos") && !tag.contains("remote_total"),
                            "chaves das máquinas");

                    // O Atualizar: a fornalha A vira alto-forno e passa para outro grupo.
                    helper.setBlock(RangeTestSupport.FURNACE_A, Blocks.BLAST_FURNACE.defaultBlockState()
                            .setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
                    // After the update, FURNACE_A leaves the furnace group for a blast-furnace
                    // group, so the furnace count drops from 2 to 1.
                    router.updateReplaced(List.of(0), null);
                    version = bumped(helper, version, "mudar o grupo");
                    remotes = entry(helper, router).remotes();
                    int blasts = RangeTestSupport.groupOf(router, helper.absolutePos(RangeTestSupport.FURNACE_A));
                    helper.assertTrue(blasts != furnaces, "não mudou de grupo");
                    eq(helper, remotes.group(0), blasts, "grupo novo no índice");
                    eq(helper, remotes.groupBlock(remotes.groupIndex(blasts)), id(Blocks.BLAST_FURNACE), "bloco do grupo novo");
                    eq(helper, remotes.groupMachines(remotes.groupIndex(furnaces)), 1, "fornalhas depois do Atualizar");

                    // Desvinculando a única máquina do grupo dos barris: ele some da lista.
                    helper.assertTrue(router.unlinkMachine(helper.absolutePos(RangeTestSupport.BARREL)),
                            "não desvinculou");
                    // The returned version is not needed here, because the final check below reads
                    // dataVersion again.
                    bumped(helper, version, "desvincular");
                    remotes = entry(helper, router).remotes();
                    // Unlinking the barrel leaves 2 of the 3 machines. Its group had only that one
                    // member, so groupIndex for it becomes -1 instead of showing a zero count.
                    eq(helper, remotes.total(), 2, "máquinas depois de desvincular");
                    eq(helper, remotes.groupIndex(barrels), -1, "o grupo vazio ficou");

                    // Um aviso sem mudança não sobe a versão.
                    int still = index(helper).dataVersion();
                    // Re-tracking an unchanged router must leave dataVersion exactly as it was.
                    NodeIndex.track(router);
                    eq(helper, index(helper).dataVersion(), still, "aviso sem mudança");
                })
                .thenSucceed();
    }

    /**
     * O grupo da presa no índice: sem membro fica -1; com membro é o grupo
     * dela, com a exceção gravada nas chaves da tag. O índice gravado antes
     * dessas chaves lê sem presa, e um grupo que não existe lê como -1.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void attachedGroupReachesTheIndexAndOldIndexReadsNone(GameTestHelper helper) {
        // An advanced-tier router is used here. A second chest at a separate spot is added as a
        // remote machine later on.
        var router = RangeTestSupport.chestWithRouter(helper, RouterTier.ADVANCED);
        var otherChest = new BlockPos(0, 1, 0);
        helper.setBlock(otherChest, Blocks.CHEST);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    // Tracking first creates the entry. Before any upgrade or port mode, the
                    // attached group reads -1.
                    NodeIndex.track(router);
                    eq(helper, entry(helper, router).attachedGroup(), -1, "presa no índice sem membro");

                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // After the upgrade and an item extract mode on the north face, the index must
                    // report the same group that the router's remote machines give for the
                    // attached target.
                    router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
                    int group = router.remoteMachines().attached().group();
                    eq(helper, entry(helper, router).attachedGroup(), group, "o grupo da presa no índice");
                    eq(helper, entry(helper, router).remotes().attachedException(), false, "exceção sem exceção");

                    // Uma exceção na presa sobe a versão; o grupo dela conta só as remotas.
                    RangeTestSupport.link(helper, router, otherChest);
                    int version = index(helper).dataVersion();
                    router.configureFace(EditTarget.ATTACHED_TARGET, ResourceType.ITEM, Direction.SOUTH,
                            PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    bumped(helper, version, "a exceção da presa");
                    var remotes = entry(helper, router).remotes();
                    helper.assertTrue(remotes.attachedException(), "a exceção da presa fora do índice");
                    // The attached target's group is counted from remote machines only, so with
                    // the single linked chest the expected count is 1.
                    eq(helper, remotes.groupMachines(remotes.groupIndex(group)), 1, "a contagem do grupo é das remotas");

                    // A ida e volta pela tag nova.
                    NodeIndex.NodeKey key = entry(helper, router).key();
                    CompoundTag saved = index(helper).save(new CompoundTag(), helper.getLevel().registryAccess());
                    CompoundTag tag = node(saved, key);
                    // The attached target is saved as an int attached_group and a boolean
                    // attached_exception in the node compound.
                    helper.assertTrue(tag != null
                                    && tag.getInt("attached_group") == group
                                    && tag.getBoolean("attached_exception"),
                            "as chaves da presa: " + tag);
                    var loaded = NodeIndex.load(saved, helper.getLevel().registryAccess()).entry(key);
                    helper.assertTrue(loaded != null, "entrada perdida na ida e volta");
                    same(helper, remotes, loaded.remotes(), "ida e volta com a presa");
                    eq(helper, loaded.attachedGroup(), group, "o grupo da presa lido");

                    // Índice antigo, sem as chaves da presa: lê sem grupo e sem exceção.
                    CompoundTag old = tag.copy();
                    old.remove("attached_group");
                    old.remove("attached_exception");
                    var read = IndexRemotes.loadForTests(old);
                    helper.assertTrue(read.attachedGroup() == -1 && !read.attachedException(),
                            "o índice antigo leu presa");
                    // With no attached group read back, comparing with the router's live machines
                    // must report a difference.
                    helper.assertTrue(!read.matchesForTests(router.remoteMachines()),
                            "o índice antigo bate com a presa");

                    // Grupo que não existe mais lê como grupo nenhum.
                    CompoundTag unknown = tag.copy();
                    // 9999 is used only as a group id that none of this router's machines carry.
                    // The reader turns it into -1 instead of keeping it.
                    unknown.putInt("attached_group", 9999);
                    eq(helper, IndexRemotes.loadForTests(unknown).attachedGroup(), -1, "grupo que não existe");

                    // Voltando ao perfil, a exceção sai da tag e o grupo fica.
                    helper.assertTrue(router.revertAttachedToProfile(), "não voltou ao perfil");
                    tag = node(index(helper).save(new CompoundTag(), helper.getLevel().registryAccess()), key);
                    helper.assertTrue(tag.getInt("attached_group") == group && !tag.contains("attached_exception"),
                            "a exceção ficou gravada: " + tag);
                })
                .thenSucceed();
    }

    /**
     * Um nó sem máquinas não grava as chaves remotas, e a tag sem elas lê
     * vazia.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void oldFormatReadsWithoutMachines(GameTestHelper helper) {
        // A basic-tier router is given no range upgrade and no linked machines, so its node has
        // nothing remote to store.
        var router = RangeTestSupport.chestWithRouter(helper, RouterTier.BASIC);

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    NodeIndex.track(router);
                    CompoundTag saved = index(helper).save(new CompoundTag(), helper.getLevel().registryAccess());
                    var tag = node(saved, entry(helper, router).key());
                    helper.assertTrue(tag != null, "nó fora do arquivo");

                    // None of the six remote keys, including the optional labels and total, may be
                    // written for a node with no machines.
                    for (String key : List.of("remote_pos", "remote_group", "remote_exception", "remote_labels",
                            "remote_groups", "remote_total")) {
                        helper.assertTrue(!tag.contains(key), "nó sem máquinas gravou " + key);
                    }

                    // Reading a tag without those keys yields an empty snapshot with zero stored
                    // machines and zero groups.
                    var read = IndexRemotes.loadForTests(tag);
                    helper.assertTrue(read.isEmpty() && read.size() == 0 && read.groupCount() == 0,
                            "o formato antigo leu máquinas");
                })
                .thenSucceed();
    }

    /**
     * O teto: só as primeiras 512 máquinas ficam guardadas, mas o total e a
     * contagem dos grupos contam todas.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void capKeepsFirstMachinesAndTotal(GameTestHelper helper) {
        // A standalone RemoteMachines is used, so the cap is tested without a router or world
        // blocks.
        var machines = new RemoteMachines();
        var chest = id(Blocks.CHEST);
        var barrel = id(Blocks.BARREL);

        // 600 machines exceed the 512 stored. The first 10 are barrels and the remaining 590 are
        // chests.
        int count = 600;
        for (int i = 0; i < count; i++) {
            // As dez primeiras são barris, o resto baús.
            machines.link(new BlockPos(i, 64, 0), i < 10 ? barrel : chest, -1, null);
        }

        var remotes = IndexRemotes.ofForTests(machines);
        eq(helper, remotes.size(), 512, "guardadas");
        eq(helper, remotes.total(), count, "total");
        // Storage keeps link order, so the last stored slot, 511, holds the machine linked at x =
        // 511.
        eq(helper, remotes.pos(511), new BlockPos(511, 64, 0).asLong(),
                "a última guardada");
        // Machine 20 is a chest, so its group must count all 600 - 10 = 590 chests, including the
        // 88 beyond the 512 stored.
        eq(helper, remotes.groupMachines(
                        remotes.groupIndex(machines.machines().get(20).group())),
                count - 10, "baús no grupo, contando os de cima do teto");
        helper.assertTrue(remotes.matchesForTests(machines), "não bate com as próprias máquinas");

        var tag = new CompoundTag();
        // The round trip writes into the given tag and reads it back, so the raw keys can be
        // checked as well: remote_total holds 600 and remote_pos holds 512 longs.
        var back = IndexRemotes.roundTripForTests(remotes, tag);
        eq(helper, tag.getInt("remote_total"), count, "remote_total");
        eq(helper, tag.getLongArray("remote_pos").length, 512, "remote_pos");
        same(helper, remotes, back, "ida e volta acima do teto");

        // Trocar o grupo de uma máquina acima do teto tem de desfazer a igualdade.
        int above = 552;
        // Machine 552 lies beyond the stored 512, so the stored slots stay the same. Only the
        // group counts shift, with chests going from 590 to 589 and barrels from 10 to 11, and the
        // comparison must still catch that.
        machines.regroup(Map.of(above, barrel));
        eq(helper, machines.size(), count, "o total mudou no regroup");
        helper.assertTrue(!remotes.matchesForTests(machines), "a troca de grupo acima do teto passou");
        // Rebuilding from the regrouped machines must match again, which shows the mismatch came
        // from the group change alone.
        remotes = IndexRemotes.ofForTests(machines);
        helper.assertTrue(remotes.matchesForTests(machines), "não bate depois de remontar");

        // A saída de uma máquina acima do teto também tem de desfazer a igualdade.
        machines.unlink(count - 1);
        helper.assertFalse(remotes.matchesForTests(machines), "a saída de uma máquina acima do teto passou");

        helper.succeed();
    }

    /**
     * O filtro de tipo do tablet encontra o roteador que só tem máquinas
     * remotas; sem o upgrade de alcance, papéis e modos zeram e ele sai do
     * filtro.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void typeFilterSeesRemoteOnlyRouter(GameTestHelper helper) {
        var router = RangeTestSupport.routerWithMachines(helper);
        // The player is placed above the router and holds the network tablet in hotbar slot 0
        // before the menu is opened.
        var player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
        player.getInventory().setItem(0, new ItemStack(ModItems.NETWORK_TABLET.get()));
        var key = NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos());

        helper.startSequence()
                .thenWaitUntil(() -> RangeTestSupport.waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    // Uma fornalha vinculada com duas faces no perfil: cima
                    // extrai, leste insere.
                    RangeTestSupport.link(helper, router, RangeTestSupport.FURNACE_A);
                    // The assertions below expect the up face under RemoteSide.TOP and the east
                    // face under RemoteSide.LEFT, with RIGHT left at NONE.
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A,
                            Direction.UP, PortMode.EXTRACT);
                    RangeTestSupport.profile(helper, router, RangeTestSupport.FURNACE_A,
                            Direction.EAST, PortMode.INSERT);
                    NodeIndex.placedBy(router, player.getUUID());

                    var entry = entry(helper, router);
                    // role(ITEM, 0) selects one bit in the roles mask. The extract profile on a
                    // linked machine must set it.
                    helper.assertTrue((entry.roles() & NodeIndex.role(ResourceType.ITEM, 0)) != 0,
                            "o perfil não entrou nos papéis");
                    eq(helper, entry.faceMode(ResourceType.ITEM, RemoteSide.TOP), PortMode.EXTRACT,
                            "quadradinho de cima");
                    eq(helper, entry.faceMode(ResourceType.ITEM, RemoteSide.LEFT), PortMode.INSERT,
                            "quadradinho da Esquerda");
                    eq(helper, entry.faceMode(ResourceType.ITEM, RemoteSide.RIGHT), PortMode.NONE,
                            "quadradinho da Direita");

                    var menu = new TabletMenu(91, player.getInventory(), player);
                    // The menu is made the player's open container for the duration of the
                    // queries. The finally block restores the inventory menu even when an
                    // assertion fails.
                    player.containerMenu = menu;
                    try {
                        // A query change only shows up in snapshot() after pollSnapshot, so each
                        // filter switch is followed by a poll.
                        menu.setQuery(TabletSnapshot.Query.DEFAULT.withType(Optional.of(ResourceType.ITEM)));
                        menu.pollSnapshot();
                        var items = menu.snapshot();
                        helper.assertTrue(items.nodes().stream().anyMatch(node -> node.key().equals(key)),
                                "o roteador das remotas ficou fora do filtro de itens");

                        // The router only has item faces configured, so a fluid filter must leave
                        // it out.
                        menu.setQuery(TabletSnapshot.Query.DEFAULT.withType(Optional.of(ResourceType.FLUID)));
                        menu.pollSnapshot();
                        helper.assertFalse(menu.snapshot().nodes().stream().anyMatch(node -> node.key().equals(key)),
                                "o roteador das remotas entrou no filtro de fluidos");

                        // Sem o upgrade a máquina continua no índice, mas papéis
                        // e modos zeram.
                        router.setRangeUpgrade(ItemStack.EMPTY);
                        eq(helper, entry(helper, router).roles(), 0, "papéis sem o upgrade");
                        eq(helper, entry(helper, router).faceModes(), 0L, "modos sem o upgrade");
                        eq(helper, entry(helper, router).remotes().total(), 1, "a máquina saiu do índice sem o upgrade");
                        helper.assertFalse(listedItems(menu, key), "sem o upgrade ficou no filtro de itens");

                        // Com o upgrade de volta, o roteador volta ao filtro.
                        router.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        helper.assertTrue(listedItems(menu, key), "com o upgrade de volta ficou fora do filtro de itens");

                        // Uma exceção tira a face de cima da máquina.
                        router.configureFace(EditTarget.machine(0), ResourceType.ITEM, Direction.UP,
                                PortMode.NONE, 0, RedstoneMode.IGNORE);
                        var now = entry(helper, router);
                        helper.assertTrue((now.roles() & NodeIndex.role(ResourceType.ITEM, 0)) == 0,
                                "o perfil sem máquinas que o seguem contou nos papéis");
                        eq(helper, now.faceMode(ResourceType.ITEM, RemoteSide.TOP), PortMode.NONE,
                                "cima depois da exceção");
                        eq(helper, now.faceMode(ResourceType.ITEM, RemoteSide.LEFT), PortMode.INSERT,
                                "Esquerda da exceção");
                    } finally {
                        player.containerMenu = player.inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    private static boolean listedItems(TabletMenu menu, NodeIndex.NodeKey key) {
        // This repeats the item-filter query and poll, then reports whether the node key appears
        // in the fresh snapshot.
        menu.setQuery(TabletSnapshot.Query.DEFAULT.withType(Optional.of(ResourceType.ITEM)));
        menu.pollSnapshot();
        return menu.snapshot().nodes().stream().anyMatch(node -> node.key().equals(key));
    }

    private static CompoundTag node(CompoundTag saved, NodeIndex.NodeKey key) {
        // Type id 10 is the NBT compound type, so only compound entries of the nodes list are
        // read.
        var nodes = saved.getList("nodes", 10);
        for (int i = 0; i < nodes.size(); i++) {
            var tag = nodes.getCompound(i);
            // A node matches when both its packed position and its dimension id string agree with
            // the key.
            if (tag.getLong("pos") == key.pos().asLong()
                    && tag.getString("dim").equals(key.dimension().location().toString())) {
                return tag;
            }
        }
        // Returns null when no node matches, which callers assert against before reading the tag.
        return null;
    }
}
