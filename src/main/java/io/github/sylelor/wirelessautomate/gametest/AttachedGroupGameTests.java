/*
 * Runs NeoForge game tests on how a router keeps the machine beneath it, the attached member, in a
 * group of same-block machines alongside the remote machines it links over range. Most tests start
 * from RangeTestSupport.chestWithRouter, which leaves a chest at CHEST and the router at
 * CHEST.above(). They then drive the router through setMode, configureFace, link, unlinkMachine
 * and block swaps, and read member, group, profile and exception state back from remoteMachines().
 * Every test that links remotes does so inside a sequence, after waitLoaded passes. The later
 * tests build router NBT in an older layout, with faces and cards keyed by relative side. They
 * check how loading turns it into an attached member, or keeps it as a working draft while no
 * machine is present.
 */
package io.github.sylelor.wirelessautomate.gametest;

import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.CHEST;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.chestWithRouter;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.container;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.count;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.groupOf;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.link;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.openMenu;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.rangeUpgrade;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.waitLoaded;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RedstoneMode;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Testes da máquina presa sob o roteador e do grupo em que ela entra.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class AttachedGroupGameTests {
    /**
     * Second chest, linked as a remote. Being a chest like the one under the router, it is
     * expected to share the attached member's group.
     */
    private static final BlockPos OTHER_CHEST = new BlockPos(0, 1, 0);
    /**
     * Barrel spot for remotes in a group apart from the chests. inPlaceUpgradeKeepsConfigAndMoves
     * puts a dropper here instead.
     */
    private static final BlockPos BARREL_A = new BlockPos(2, 1, 0);
    /**
     * Another barrel spot. In linkedMachineInConfiguredGroupMoves it is linked after the barrel
     * group is configured; in the snapshot test it forms the barrel group by itself.
     */
    private static final BlockPos BARREL_B = new BlockPos(0, 1, 2);
    /**
     * Registry key of the vanilla chest, which group.block() reports for a group built around a
     * chest.
     */
    private static final ResourceLocation CHEST_ID = BuiltInRegistries.BLOCK.getKey(Blocks.CHEST);

    /**
     * Reads the item face the attached member uses at an absolute direction. Assertions therefore
     * see the result of profile, exception or draft as the router applies it, rather than one of
     * them directly.
     */
    private static FaceConfig attachedFace(RouterBlockEntity router, Direction face) {
        return router.face(EditTarget.ATTACHED_TARGET, ResourceType.ITEM, face);
    }

    /**
     * A first write to the attached member creates it alone in a group keyed by the chest block,
     * and the write goes straight into the group profile. A chest linked later joins that same
     * group and reads its faces from the profile, so the group counts two members.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void attachedJoinsBlockGroupAndRemoteFollows(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);
        var remotes = router.remoteMachines();
        // Before any write the router holds no attached member at all, even with a chest beneath
        // it.
        helper.assertTrue(remotes.attached() == null, "a presa nasceu sem escrita");

        // esta edição já cria o membro
        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
        // setMode on the router targets the attached member, and this one call created it.
        helper.assertTrue(remotes.attached() != null, "a escrita não criou o membro presa");
        var group = remotes.attachedGroup();
        helper.assertValueEqual(group.block(), CHEST_ID, "bloco do grupo da presa");
        // The absolute NORTH edit is expected on the profile's FRONT side, so profile sides are
        // not the router's absolute directions.
        helper.assertValueEqual(group.profile().face(ResourceType.ITEM, RemoteSide.FRONT).mode(),
                PortMode.EXTRACT, "sozinha, a edição não foi para o perfil");
        // With no other member, nothing can differ from the profile, so the edit leaves no
        // exception.
        helper.assertFalse(remotes.attached().hasException(), "sozinha, ganhou exceção");

        // a remota vinculada entra no mesmo grupo e segue o perfil
        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // The range upgrade goes in before linking, and linking waits until waitLoaded
                    // has passed.
                    router.setRangeUpgrade(rangeUpgrade());
                    link(helper, router, OTHER_CHEST);
                    // Remote machines are addressed by the index of their absolute position, which
                    // machine() and EditTarget.machine() take below.
                    int index = remotes.index(helper.absolutePos(OTHER_CHEST));
                    helper.assertValueEqual(remotes.machine(index).group(), group.id(),
                            "a remota foi para outro grupo");
                    helper.assertFalse(remotes.machine(index).hasException(), "a remota ganhou exceção");
                    // The remote never got an edit of its own, so EXTRACT on its NORTH face shows
                    // it draws that face from the shared profile.
                    helper.assertValueEqual(router.face(EditTarget.machine(index),
                            ResourceType.ITEM, Direction.NORTH).mode(), PortMode.EXTRACT,
                            "a remota não segue o perfil da presa");
                    // Two members: the linked chest plus the attached member, which memberCount
                    // includes.
                    helper.assertValueEqual(remotes.memberCount(group.id()), 2,
                            "o grupo não conta a presa");
                })
                .thenSucceed();
    }

    /**
     * Once the group holds a remote, an edit aimed at the attached member becomes an exception for
     * it alone. Group edits then skip it until revertAttachedToProfile drops the exception. The
     * group also outlives its last remote, because the attached member stays in it.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void editingAttachedWithRemoteMakesException(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);
        var remotes = router.remoteMachines();

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    // Written while the attached member is still alone, so this EXTRACT lands in
                    // the group profile before the remote arrives.
                    router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
                    link(helper, router, OTHER_CHEST);
                    // With the remote now linked, this SOUTH INSERT must stay off the profile and
                    // off the remote; the assertions below check both.
                    router.configureFace(EditTarget.ATTACHED_TARGET, ResourceType.ITEM,
                            Direction.SOUTH, PortMode.INSERT, 0, RedstoneMode.IGNORE);

                    helper.assertTrue(remotes.attached().hasException(),
                            "a presa não ganhou exceção");
                    var group = remotes.attachedGroup();
                    // SOUTH corresponds to the profile's BACK side here, which must still be NONE.
                    helper.assertValueEqual(group.profile().face(ResourceType.ITEM, RemoteSide.BACK).mode(),
                            PortMode.NONE, "a edição da presa mudou o perfil");
                    int index = remotes.index(helper.absolutePos(OTHER_CHEST));
                    helper.assertValueEqual(router.face(EditTarget.machine(index),
                            ResourceType.ITEM, Direction.SOUTH).mode(), PortMode.NONE,
                            "a edição da presa chegou à remota");
                    helper.assertValueEqual(attachedFace(router, Direction.SOUTH).mode(),
                            PortMode.INSERT, "a presa");
                    // The exception starts as a copy of the profile, which is why NORTH still
                    // reads the EXTRACT written before linking.
                    helper.assertValueEqual(attachedFace(router, Direction.NORTH).mode(),
                            PortMode.EXTRACT, "a exceção não partiu do perfil");

                    // com exceção, a edição do grupo não chega à presa
                    router.configureFace(EditTarget.group(group.id()), ResourceType.ITEM,
                            Direction.EAST, PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    // EAST stays NONE on the attached member because its exception, not the
                    // profile, now supplies its faces.
                    helper.assertValueEqual(attachedFace(router, Direction.EAST).mode(),
                            PortMode.NONE, "o grupo passou por cima da exceção");

                    // revertAttachedToProfile returns true when it had an exception to remove.
                    // Afterwards the member reads the profile again, so SOUTH drops to NONE and
                    // EAST shows the group's INSERT.
                    helper.assertTrue(router.revertAttachedToProfile(),
                            "o Voltar ao perfil não tirou a exceção");
                    helper.assertValueEqual(attachedFace(router, Direction.SOUTH).mode(),
                            PortMode.NONE, "voltou com a exceção");
                    helper.assertValueEqual(attachedFace(router, Direction.EAST).mode(),
                            PortMode.INSERT, "de volta ao perfil, a presa não segue o grupo");

                    // The test treats a non-negative result from this index overload as a
                    // successful unlink.
                    helper.assertTrue(router.unlinkMachine(index, null) >= 0,
                            "não desvinculou");
                    // The removed chest was the group's only remote, yet the group must remain
                    // because the attached member still belongs to it.
                    helper.assertTrue(remotes.group(group.id()) != null,
                            "o grupo da presa saiu com a última remota");
                })
                .thenSucceed();
    }

    /**
     * A machine linked into a group that is already configured takes the group's faces at once.
     * BARREL_B is linked after the barrel group got NORTH INSERT, and must still receive
     * cobblestone extracted from the chest under the router.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void linkedMachineInConfiguredGroupMoves(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        // A new network in the server's saved data, set as the router's network so the transfer in
        // this test runs within it.
        UUID network = NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "presa-grupo").id();
        helper.setBlock(BARREL_A, Blocks.BARREL);
        helper.setBlock(BARREL_B, Blocks.BARREL);
        var full = container(helper, BARREL_A);
        // Each slot of BARREL_A gets 64 dirt, so BARREL_A has no room left and any cobblestone
        // that moves can only reach BARREL_B.
        for (int slot = 0; slot < full.getContainerSize(); slot++) {
            full.setItem(slot, new ItemStack(Items.DIRT, 64));
        }

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    link(helper, router, BARREL_A);
                    router.setNetworkId(network);
                    // o grupo dos barris insere pelo norte
                    int barrels = groupOf(router, helper.absolutePos(BARREL_A));
                    // Configured before BARREL_B is a member, so BARREL_B can only get INSERT
                    // through the profile.
                    router.configureFace(EditTarget.group(barrels), ResourceType.ITEM,
                            Direction.NORTH, PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    // a presa extrai por cima
                    router.setMode(ResourceType.ITEM, Direction.UP, PortMode.EXTRACT);
                    // Linked last; as a barrel it joins the group built around BARREL_A.
                    link(helper, router, BARREL_B);
                    // Cobblestone goes in only after all configuration is done, so the attached
                    // member's UP EXTRACT face is what starts the transfer.
                    container(helper, CHEST).setItem(0, new ItemStack(Items.COBBLESTONE, 64));
                })
                .thenWaitUntil(() -> helper.assertTrue(count(helper, BARREL_B) > 0,
                        "a segunda vinculada não recebeu"))
                .thenSucceed();
    }

    /**
     * Swapping the block under the router moves the attached member in one of two ways. Alone, its
     * group is rekeyed to the new block and keeps its id and config. With a remote in the group,
     * it leaves for a new group of the new block that copies the profile and carries its
     * exception, while the old group stays with the remote.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void swappedBlockMovesAttachedToNewGroup(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);
        var remotes = router.remoteMachines();
        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
        // Group id taken while the chest is there; every later check compares against it.
        int chests = remotes.attached().group();

        // sozinha no grupo, a presa leva o grupo para o bloco novo
        helper.setBlock(CHEST, Blocks.BARREL);
        // Same id after the swap: with no other member, the whole group follows the new block
        // instead of a new group being made.
        helper.assertValueEqual(remotes.attached().group(), chests,
                "sozinha, a presa mudou de grupo");
        helper.assertValueEqual(remotes.attachedGroup().block(),
                BuiltInRegistries.BLOCK.getKey(Blocks.BARREL), "o grupo não passou para o barril");
        helper.assertValueEqual(attachedFace(router, Direction.NORTH).mode(),
                PortMode.EXTRACT, "o barril perdeu a configuração");
        // Swapping back restores the chest key on the same group, leaving one chest group for the
        // remote to join.
        helper.setBlock(CHEST, Blocks.CHEST);
        helper.assertValueEqual(remotes.attachedGroup().block(), CHEST_ID,
                "o grupo não voltou ao baú");

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    link(helper, router, OTHER_CHEST);
                    // With the remote in the group, this edit becomes an exception, which the
                    // later swap must carry.
                    router.setMode(ResourceType.ITEM, Direction.SOUTH, PortMode.INSERT);
                    helper.assertTrue(remotes.attached().hasException(),
                            "com a remota, não virou exceção");

                    // com a remota no grupo, a presa vai para um grupo novo
                    helper.setBlock(CHEST, Blocks.BARREL);
                    var barrels = remotes.attachedGroup();
                    // A different id shows that a new group was made, rather than the shared group
                    // being rekeyed to barrel.
                    helper.assertTrue(barrels.id() != chests,
                            "com a remota no grupo, o grupo inteiro mudou de bloco");
                    helper.assertValueEqual(barrels.block(),
                            BuiltInRegistries.BLOCK.getKey(Blocks.BARREL), "bloco do grupo novo");
                    // FRONT EXTRACT came from the old profile, so the new group starts from a copy
                    // of it.
                    helper.assertValueEqual(barrels.profile()
                            .face(ResourceType.ITEM, RemoteSide.FRONT).mode(),
                            PortMode.EXTRACT, "o grupo novo não copiou o perfil");
                    // a exceção acompanha a presa
                    helper.assertTrue(remotes.attached().hasException(),
                            "a exceção não acompanhou a presa");
                    helper.assertValueEqual(attachedFace(router, Direction.SOUTH).mode(),
                            PortMode.INSERT, "perdeu a exceção");
                    // machine(0) is read as the single linked remote, which must stay in the chest
                    // group.
                    helper.assertValueEqual(remotes.machine(0).group(), chests,
                            "a remota saiu do grupo do baú");
                    helper.assertTrue(remotes.group(chests) != null,
                            "o grupo do baú com a remota sumiu");
                })
                .thenSucceed();
    }

    /**
     * Replacing the machine under the router in place keeps its configuration and network. The
     * chest becomes a barrel that still extracts upward, and exactly the 5 cobblestone put in it
     * end up in the dropper.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void inPlaceUpgradeKeepsConfigAndMoves(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        UUID network = NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "upgrade-no-lugar").id();
        // A dropper in the BARREL_A spot, so its group is keyed by the dropper and the attached
        // member stays alone in the chest group.
        helper.setBlock(BARREL_A, Blocks.DROPPER);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    // extrai por cima, na Presa, numa rede configurada
                    router.configureFace(EditTarget.ATTACHED_TARGET, ResourceType.ITEM,
                            Direction.UP, PortMode.EXTRACT, 0, RedstoneMode.IGNORE, network);
                    // Linked after the attached face was written, so the member was alone when UP
                    // EXTRACT went into its profile.
                    link(helper, router, BARREL_A);
                    // o grupo do dropper insere pelo norte
                    router.configureFace(EditTarget.group(groupOf(router, helper.absolutePos(BARREL_A))),
                            ResourceType.ITEM, Direction.NORTH, PortMode.INSERT, 0,
                            RedstoneMode.IGNORE, network);

                    // troca o baú por um barril no mesmo lugar
                    helper.setBlock(CHEST, Blocks.BARREL);
                    // Being alone, the member takes its group to the barrel along with UP EXTRACT.
                    // Items go into the new barrel, so a count of 5 in the dropper can only come
                    // from it extracting.
                    container(helper, CHEST).setItem(0, new ItemStack(Items.COBBLESTONE, 5));
                })
                .thenWaitUntil(() -> helper.assertValueEqual(count(helper, BARREL_A), 5,
                        "o barril no lugar do baú não extraiu"))
                .thenSucceed();
    }

    /**
     * Removing the machine beneath the router keeps the attached member in its group and lets it
     * take writes. When a chest returns, it is the same group with both the old and the new faces.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void airKeepsAttachedGroup(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        var remotes = router.remoteMachines();
        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
        int group = remotes.attached().group();

        // The chest is removed through the level with explicit flags rather than helper.setBlock,
        // and the router is then told by a direct machineNeighborChanged call.
        helper.getLevel().setBlock(helper.absolutePos(CHEST), Blocks.AIR.defaultBlockState(), 18);
        router.machineNeighborChanged();
        // sem a máquina, a presa continua no grupo
        helper.assertTrue(helper.getBlockEntity(CHEST.above()) == router,
                "o roteador caiu com o ar");
        // The group id taken before the removal must survive it.
        helper.assertValueEqual(remotes.attached().group(), group,
                "o ar tirou a presa do grupo");

        // a escrita no ar vale, e a máquina de volta fica no mesmo grupo
        router.setMode(ResourceType.ITEM, Direction.SOUTH, PortMode.INSERT);
        // Unlike a write with no member at all (writeWithoutMachineIsIgnored), a write to an
        // existing member over air is kept.
        helper.assertValueEqual(attachedFace(router, Direction.SOUTH).mode(),
                PortMode.INSERT, "a escrita no ar se perdeu");
        helper.getLevel().setBlock(helper.absolutePos(CHEST), Blocks.CHEST.defaultBlockState(), 18);
        router.machineNeighborChanged();
        // After the chest is restored and the router told again, the member must still be in the
        // original group.
        helper.assertValueEqual(remotes.attached().group(), group,
                "a máquina de volta mudou de grupo");
        helper.assertValueEqual(attachedFace(router, Direction.NORTH).mode(),
                PortMode.EXTRACT, "perdeu a configuração");
        helper.succeed();
    }

    /**
     * With air beneath the router from the start, a write creates neither member nor group, and
     * the face still reads NONE.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void writeWithoutMachineIsIgnored(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        // sem máquina embaixo desde o início, a escrita não cria nada
        helper.getLevel().setBlock(helper.absolutePos(CHEST), Blocks.AIR.defaultBlockState(), 18);
        // No member exists yet, so this is a creating write like the one in the first test, but
        // with no machine to build the member from.
        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
        helper.assertTrue(router.remoteMachines().attached() == null,
                "a escrita no ar criou o membro");
        // An empty groups() confirms no group was made for a block that is not there.
        helper.assertTrue(router.remoteMachines().groups().isEmpty(),
                "a escrita no ar criou grupo");
        helper.assertValueEqual(attachedFace(router, Direction.NORTH).mode(),
                PortMode.NONE, "a escrita no ar valeu");
        // Restores the chest before succeeding, as the other air tests here do.
        helper.getLevel().setBlock(helper.absolutePos(CHEST), Blocks.CHEST.defaultBlockState(), 18);
        helper.succeed();
    }

    /**
     * Changing the router's spin must leave the attached configuration tied to absolute
     * directions. The NORTH face and the card placed at EAST stay put for spins 1, 2 and 3.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void spinKeepsAbsoluteConfig(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
        // setCard here takes a relative side, so fromAbsolute turns EAST into the RelativeSide
        // that faces east at the current facing and spin; the card goes in slot 0.
        router.setCard(ResourceType.ITEM,
                RelativeSide.fromAbsolute(router.facing(), router.spin(), Direction.EAST), 0,
                RangeTestSupport.itemCard());
        // girar não muda a configuração das faces absolutas
        for (int spin = 1; spin < 4; spin++) {
            // Each pass spins to the next value and then rechecks both faces.
            router.spinTo(spin);
            helper.assertValueEqual(router.spin(), spin, "não girou");
            helper.assertValueEqual(attachedFace(router, Direction.NORTH).mode(),
                    PortMode.EXTRACT, "a face norte, giro " + spin);
            // cardCount is read by absolute direction, so a count of 1 at EAST shows the card did
            // not turn with the spin.
            helper.assertValueEqual(router.cardCount(ResourceType.ITEM, Direction.EAST), 1,
                    "o cartão leste, giro " + spin);
        }
        helper.succeed();
    }

    /**
     * Saving and reloading into a fresh block entity keeps the attached member, its exception and
     * its group. The saved tag must use neither of the older top-level keys.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void saveAndLoadKeepsMember(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
        // The exception is a copy of the profile, so it equals the profile, yet the reload must
        // still report hasException.
        router.remoteMachines().attached().setException(
                router.remoteMachines().attachedGroup().profile().copy());

        var tag = router.saveWithoutMetadata(registries);
        // faces and cards are the older layout's keys; the current save must write neither.
        helper.assertFalse(tag.contains("faces") || tag.contains("cards"),
                "gravou as chaves antigas");
        // A second block entity at the same position and state, loaded from the tag, shows what
        // the tag alone carries.
        var copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
        copy.loadWithComponents(tag, registries);
        var remotes = copy.remoteMachines();
        helper.assertTrue(remotes.attached() != null && remotes.attached().hasException(),
                "perdeu o membro ou a exceção");
        // Group ids survive the round trip unchanged.
        helper.assertValueEqual(remotes.attached().group(),
                router.remoteMachines().attached().group(), "outro grupo");
        helper.assertValueEqual(attachedFace(copy, Direction.NORTH).mode(),
                PortMode.EXTRACT, "perdeu a configuração");
        helper.succeed();
    }

    // --- o formato anterior -------------------------------------------------

    /**
     * O NBT do roteador no formato antigo: faces e cartões por lado relativo,
     * sem o membro da presa.
     */
    private static CompoundTag legacy(GameTestHelper helper, RouterBlockEntity router,
                                      boolean withCard) {
        // Defaults the legacy face and card to the BOTTOM relative side, which bottom() below maps
        // to an absolute direction for the checks.
        return legacy(helper, router, RelativeSide.BOTTOM, withCard);
    }

    private static CompoundTag legacy(GameTestHelper helper, RouterBlockEntity router,
                                      RelativeSide at, boolean withCard) {
        var registries = helper.getLevel().registryAccess();
        // Starts from the router's current save so the rest of the tag stays as the router wrote
        // it. It then strips the attached member, so loading has to build it from the older keys.
        CompoundTag tag = router.saveWithoutMetadata(registries);
        tag.remove("attached");

        FaceConfig face = new FaceConfig();
        face.setMode(PortMode.EXTRACT);
        // EXTRACT with priority 4 are the values assertConverted looks for, so a converted face
        // can be told apart from a default one.
        face.setPriority(4);
        CompoundTag item = new CompoundTag();
        // The old layout nests faces by resource key, then by relative side key, then the saved
        // FaceConfig.
        item.put(at.key(), face.save(registries));
        CompoundTag faces = new CompoundTag();
        faces.put(ResourceType.ITEM.key(), item);
        tag.put("faces", faces);

        if (withCard) {
            CompoundTag slot = new CompoundTag();
            // Each card in the old layout is a saved item stack carrying a slot byte, here slot 0,
            // in a list under cards, resource key and side key.
            slot.putByte("slot", (byte) 0);
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            list.add(RangeTestSupport.itemCard().save(registries, slot));
            CompoundTag side = new CompoundTag();
            side.put(at.key(), list);
            CompoundTag cards = new CompoundTag();
            cards.put(ResourceType.ITEM.key(), side);
            tag.put("cards", cards);
        }
        return tag;
    }

    // a direção absoluta do lado de baixo do roteador
    private static Direction bottom(RouterBlockEntity router) {
        // Maps the relative BOTTOM side to an absolute direction using the router's current facing
        // and spin. This is where the converted face is expected.
        return RelativeSide.BOTTOM.toAbsolute(router.facing(), router.spin());
    }

    private static void assertConverted(GameTestHelper helper, RouterBlockEntity router,
                                        String what) {
        // Check used by several conversion tests. A missing member means the legacy keys were not
        // converted.
        helper.assertTrue(router.remoteMachines().attached() != null, what + ": não converteu");
        var face = attachedFace(router, bottom(router));
        // Both the mode and priority 4 written by legacy must show up at the absolute bottom
        // direction, so the face kept its place through conversion.
        helper.assertTrue(face.mode() == PortMode.EXTRACT && face.priority() == 4,
                what + ": a face mudou de lugar");
    }

    /**
     * With no remotes around, converting the legacy tag makes a new group for the attached member
     * and moves the draft card there. A save afterwards leaves the legacy keys out.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyWithoutGroupMakesGroup(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        // Loading replaces the router's state with the legacy tag; with a chest beneath,
        // conversion happens during this call.
        router.loadWithComponents(legacy(helper, router, true), helper.getLevel().registryAccess());

        assertConverted(helper, router, "sem grupo");
        var remotes = router.remoteMachines();
        // sozinha no grupo novo, a presa não tem exceção
        helper.assertFalse(remotes.attached().hasException(), "o rascunho virou exceção");
        // o cartão do rascunho vai para o grupo
        helper.assertValueEqual(router.cardCount(ResourceType.ITEM, bottom(router)), 1,
                "o cartão não foi para o grupo");
        // convertido, uma gravação não devolve o rascunho de volta
        var saved = router.saveWithoutMetadata(helper.getLevel().registryAccess());
        // Saving right after conversion must not bring back faces or cards.
        helper.assertFalse(saved.contains("faces") || saved.contains("cards"),
                "gravou o rascunho depois de converter");
        helper.succeed();
    }

    /**
     * A legacy draft whose faces differ from an existing chest group still joins it, because the
     * cards match (neither has any). The face difference is kept as an exception.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyJoinsGroupAsException(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    link(helper, router, OTHER_CHEST);
                    // The group OTHER_CHEST was put in; the attached member is expected to join
                    // this one.
                    int chests = groupOf(router, helper.absolutePos(OTHER_CHEST));

                    // o rascunho difere do perfil do grupo do baú
                    router.loadWithComponents(legacy(helper, router, false),
                            helper.getLevel().registryAccess());

                    assertConverted(helper, router, "com grupo");
                    var remotes = router.remoteMachines();
                    helper.assertValueEqual(remotes.attached().group(), chests,
                            "não entrou no grupo do baú");
                    // The group profile was never configured while the draft extracts at the
                    // bottom, so joining needs an exception to keep that face.
                    helper.assertTrue(remotes.attached().hasException(),
                            "a configuração diferente não virou exceção");
                })
                .thenSucceed();
    }

    /**
     * When the draft carries a card and the existing chest group has none, conversion makes a
     * second chest group instead of joining. The new group holds no exception and keeps the card.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyWithOtherCardsMakesSecondGroup(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    link(helper, router, OTHER_CHEST);
                    int chests = groupOf(router, helper.absolutePos(OTHER_CHEST));

                    router.loadWithComponents(legacy(helper, router, true),
                            helper.getLevel().registryAccess());

                    assertConverted(helper, router, "cartões diferentes");
                    var remotes = router.remoteMachines();
                    // o rascunho tem cartão e o grupo do baú não: vai para outro grupo
                    helper.assertTrue(remotes.attached().group() != chests,
                            "entrou no grupo de cartões diferentes");
                    var group = remotes.attachedGroup();
                    // The new group is also keyed by the chest block, so two groups of the same
                    // block exist side by side.
                    helper.assertValueEqual(group.block(), CHEST_ID, "o grupo novo não é do baú");
                    helper.assertFalse(remotes.attached().hasException(),
                            "o rascunho virou exceção");
                    // One card at the absolute bottom shows the draft card went with the member
                    // into its new group.
                    helper.assertValueEqual(router.cardCount(ResourceType.ITEM, bottom(router)),
                            1, "perdeu o cartão");
                })
                .thenSucceed();
    }

    /**
     * When the existing chest group already holds the same card as the draft, the member joins
     * that group, and the draft's duplicate card is dropped as an item entity.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacySameCardsDropsDraftCard(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    link(helper, router, OTHER_CHEST);
                    int chests = groupOf(router, helper.absolutePos(OTHER_CHEST));
                    // o grupo já tem o mesmo cartão do rascunho
                    router.setCard(EditTarget.group(chests), ResourceType.ITEM, Direction.NORTH, 0,
                            RangeTestSupport.itemCard());

                    // Loaded with a card only after the group got its matching one.
                    router.loadWithComponents(legacy(helper, router, true),
                            helper.getLevel().registryAccess());

                    assertConverted(helper, router, "cartões iguais");
                    // Unlike legacyWithOtherCardsMakesSecondGroup, equal cards let the member
                    // join. The extra card is then looked for within 2 blocks of CHEST.above(),
                    // the router's position.
                    helper.assertValueEqual(router.remoteMachines().attached().group(), chests,
                            "não entrou no grupo");
                    // o cartão repetido do rascunho cai no mundo
                    helper.assertItemEntityPresent(ModItems.FILTER_CARD.get(),
                            CHEST.above(), 2.0);
                })
                .thenSucceed();
    }

    /**
     * The reverse case: the group has a card and the draft has none, so the member goes to another
     * group and gains no card.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyWithoutCardsAvoidsGroupWithCards(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    link(helper, router, OTHER_CHEST);
                    int chests = groupOf(router, helper.absolutePos(OTHER_CHEST));
                    // Only the group gets a card; the draft built with withCard false has none.
                    router.setCard(EditTarget.group(chests), ResourceType.ITEM, Direction.NORTH, 0,
                            RangeTestSupport.itemCard());

                    router.loadWithComponents(legacy(helper, router, false),
                            helper.getLevel().registryAccess());

                    assertConverted(helper, router, "sem cartões");
                    var remotes = router.remoteMachines();
                    // o grupo tem cartão e o rascunho não: a presa não entra nele
                    helper.assertTrue(remotes.attached().group() != chests,
                            "entrou no grupo com cartões");
                    // Zero cards at the bottom shows the group's card was not shared with the
                    // member.
                    helper.assertValueEqual(router.cardCount(ResourceType.ITEM, bottom(router)),
                            0, "a presa ganhou cartão");
                })
                .thenSucceed();
    }

    /**
     * With no machine beneath, the legacy tag stays a draft, and the face's filter set is built
     * from the draft's card. A diamond whitelist must pass diamond and refuse cobblestone.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void draftFilterSetHasCards(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        // sem máquina, nada converte: o rascunho continua
        helper.getLevel().setBlock(helper.absolutePos(CHEST), Blocks.AIR.defaultBlockState(), 18);

        // Built with a card so the cards compound exists; its BOTTOM list is then overwritten
        // below.
        CompoundTag tag = legacy(helper, router, true);
        ItemStack diamonds = new ItemStack(ModItems.FILTER_CARD.get());
        // A whitelist filter card for the item resource with a single diamond entry.
        FilterCardItem.setContents(diamonds, new FilterCardItem.Contents(ResourceType.ITEM,
                new Filter(Filter.ListMode.WHITELIST, false,
                        List.of(new FilterEntry.ItemEntry(new ItemStack(Items.DIAMOND), 0L)))));
        CompoundTag slot = new CompoundTag();
        slot.putByte("slot", (byte) 0);
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        list.add(diamonds.save(registries, slot));
        // Replaces the list at the BOTTOM key, so the draft holds only the diamond card.
        tag.getCompound("cards").getCompound(ResourceType.ITEM.key())
                .put(RelativeSide.BOTTOM.key(), list);

        // o filtro da face usa o cartão do rascunho
        router.loadWithComponents(tag, registries);
        // Air is beneath, so nothing converted.
        helper.assertTrue(router.remoteMachines().attached() == null, "converteu sem máquina");
        var filters = router.filterSet(ResourceType.ITEM, bottom(router));
        helper.assertTrue(filters.testItem(new ItemStack(Items.DIAMOND)),
                "o rascunho recusou o diamante");
        // Refusing cobblestone shows the draft card takes part in the filter, not only the face
        // mode.
        helper.assertFalse(filters.testItem(new ItemStack(Items.COBBLESTONE)),
                "o cartão do rascunho ficou de fora");

        helper.getLevel().setBlock(helper.absolutePos(CHEST), Blocks.CHEST.defaultBlockState(), 18);
        helper.succeed();
    }

    /**
     * A router beside the chest instead of above it, facing north with spin 1, converts a legacy
     * face stored at the TOP relative side. The resulting profile has EXTRACT on BACK and NONE on
     * every other side.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyLateralSpunRouterConverts(GameTestHelper helper) {
        // roteador ao norte do baú, virado para o norte e girado uma vez
        helper.setBlock(CHEST, Blocks.CHEST.defaultBlockState()
                .setValue(net.minecraft.world.level.block.ChestBlock.FACING, Direction.EAST));
        BlockPos at = CHEST.north();
        // FACING, SPIN and TIER are set on the block state directly, so the block entity converts
        // with this orientation.
        helper.setBlock(at, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.NORTH)
                .setValue(RouterBlock.SPIN, 1)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(at);

        // Uses TOP rather than the default BOTTOM, so the conversion has to carry a side through a
        // non-default facing and spin.
        router.loadWithComponents(legacy(helper, router, RelativeSide.TOP, false),
                helper.getLevel().registryAccess());

        var group = router.remoteMachines().attachedGroup();
        helper.assertTrue(group != null, "não converteu");
        // o lado de cima antigo vira o lado de trás no perfil
        for (RemoteSide side : RemoteSide.values()) {
            // Every RemoteSide is checked, so EXTRACT must land on BACK and nowhere else.
            var expected = side == RemoteSide.BACK ? PortMode.EXTRACT : PortMode.NONE;
            helper.assertValueEqual(group.profile().face(ResourceType.ITEM, side).mode(),
                    expected, "lado " + side);
        }
        helper.succeed();
    }

    /**
     * A legacy face with default config holds nothing to convert. Loading it creates no member or
     * group, and a later save leaves faces out.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyEmptyDraftVanishes(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        // o formato antigo, com uma face sem configuração
        CompoundTag tag = router.saveWithoutMetadata(helper.getLevel().registryAccess());
        // A single BOTTOM entry with a fresh FaceConfig, and no cards key.
        CompoundTag item = new CompoundTag();
        item.put(RelativeSide.BOTTOM.key(),
                new FaceConfig().save(helper.getLevel().registryAccess()));
        CompoundTag faces = new CompoundTag();
        faces.put(ResourceType.ITEM.key(), item);
        tag.put("faces", faces);

        router.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(router.remoteMachines().attached() == null,
                "o rascunho vazio criou o membro");
        helper.assertTrue(router.remoteMachines().groups().isEmpty(),
                "o rascunho vazio criou grupo");
        // e não volta a ser gravado
        var saved = router.saveWithoutMetadata(helper.getLevel().registryAccess());
        // The empty draft is dropped instead of being kept for a later conversion.
        helper.assertFalse(saved.contains("faces"), "o rascunho vazio continuou salvo");
        helper.succeed();
    }

    /**
     * With air beneath, the legacy tag becomes a draft that already takes effect and is saved
     * back. It stays on its absolute direction through a spin, and converts once a chest returns
     * and the router is told.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyWaitsForMachine(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.getLevel().setBlock(helper.absolutePos(CHEST), Blocks.AIR.defaultBlockState(), 18);

        // sem máquina, o rascunho fica guardado e vale
        router.loadWithComponents(legacy(helper, router, false),
                helper.getLevel().registryAccess());
        // No member while air is beneath.
        helper.assertTrue(router.remoteMachines().attached() == null, "converteu com ar");
        // The draft is read at the absolute bottom, just as a member's face would be.
        helper.assertValueEqual(attachedFace(router, bottom(router)).mode(), PortMode.EXTRACT,
                "o rascunho não vale");
        CompoundTag saved = router.saveWithoutMetadata(helper.getLevel().registryAccess());
        // Unlike after conversion, the faces key is saved back while the draft waits.
        helper.assertTrue(saved.contains("faces"), "o rascunho não ficou salvo");

        // girar não tira o rascunho da face absoluta
        Direction where = bottom(router);
        // where was recorded before this spin, so the checks that follow look at the draft's
        // original absolute direction.
        router.spinTo(1);
        helper.assertValueEqual(attachedFace(router, where).mode(), PortMode.EXTRACT,
                "o giro mexeu no rascunho");

        // com a máquina de volta, o rascunho converte
        helper.getLevel().setBlock(helper.absolutePos(CHEST), Blocks.CHEST.defaultBlockState(), 18);
        // machineNeighborChanged is called straight after the level edit, and the conversion
        // follows from it.
        router.machineNeighborChanged();
        helper.assertTrue(router.remoteMachines().attached() != null,
                "não converteu com a máquina de volta");
        // The converted member keeps the face at the direction the draft had before the spin.
        helper.assertValueEqual(attachedFace(router, where).mode(), PortMode.EXTRACT,
                "a face mudou de lugar");
        helper.succeed();
    }

    /**
     * A network id stored at the top of a legacy tag is applied to every face after conversion.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyTabNetworkGoesToDraft(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        // a rede no formato antigo, guardada no roteador
        UUID network = UUID.randomUUID();
        var tag = legacy(helper, router, false);
        // A random id never registered in NetworkSavedData; only its value is compared.
        tag.putUUID("network", network);

        router.loadWithComponents(tag, helper.getLevel().registryAccess());
        assertConverted(helper, router, "rede antiga");
        // a rede antiga vale para todas as faces
        for (Direction face : Direction.values()) {
            // All six directions must report it, not only the bottom face the draft configured.
            helper.assertTrue(network.equals(router.faceNetwork(ResourceType.ITEM, face)),
                    "a face " + face + " sem a rede");
        }
        helper.succeed();
    }

    /**
     * A write equal to the chest group's profile still creates the attached member. It joins that
     * group with no exception, is saved, and makes the chest beneath extract all its cobblestone
     * into the barrel.
     */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void createdMemberWithoutChangeCounts(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        UUID network = NetworkSavedData.get(helper.getLevel().getServer())
                .create(UUID.randomUUID(), "presa-sem-mudar").id();
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);
        helper.setBlock(BARREL_A, Blocks.BARREL);
        // OTHER_CHEST stays empty, so the 16 that BARREL_A must end with can only come from this
        // chest.
        container(helper, CHEST).setItem(0, new ItemStack(Items.COBBLESTONE, 16));

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    // Both remotes are linked before the attached member exists, giving one chest
                    // group and one barrel group.
                    link(helper, router, OTHER_CHEST);
                    link(helper, router, BARREL_A);
                    int chests = groupOf(router, helper.absolutePos(OTHER_CHEST));
                    int barrels = groupOf(router, helper.absolutePos(BARREL_A));
                    // These group edits share the network and configure the remotes, but, as the
                    // next check shows, they do not create the attached member.
                    router.configureFace(EditTarget.group(chests), ResourceType.ITEM,
                            Direction.NORTH, PortMode.EXTRACT, 0, RedstoneMode.IGNORE, network);
                    router.configureFace(EditTarget.group(barrels), ResourceType.ITEM,
                            Direction.NORTH, PortMode.INSERT, 0, RedstoneMode.IGNORE, network);
                    helper.assertTrue(router.remoteMachines().attached() == null,
                            "a presa já tinha membro");

                    // uma escrita igual ao perfil do grupo do baú
                    router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
                    // The write changes nothing against the profile, yet it still creates the
                    // member.
                    helper.assertTrue(router.remoteMachines().attached() != null,
                            "a escrita sem mudança não criou o membro");
                    // The member joins the chest group because the machine beneath is a chest.
                    helper.assertValueEqual(router.remoteMachines().attached().group(),
                            chests, "outro grupo");
                    // igual ao perfil, não vira exceção
                    helper.assertFalse(router.remoteMachines().attached().hasException(),
                            "exceção igual ao perfil");
                    // o membro criado é salvo
                    var registries = helper.getLevel().registryAccess();
                    // A round trip through a fresh block entity shows that a member created this
                    // way is in the saved tag.
                    var copy = new RouterBlockEntity(router.getBlockPos(), router.getBlockState());
                    copy.loadWithComponents(router.saveWithoutMetadata(registries), registries);
                    helper.assertTrue(copy.remoteMachines().attached() != null,
                            "o membro não foi salvo");
                })
                .thenWaitUntil(() -> helper.assertValueEqual(count(helper, BARREL_A), 16,
                        "a presa não extraiu"))
                .thenSucceed();
    }

    /**
     * When a remote leaves and the attached member is alone again, its next edit folds the
     * exception into the group profile together with the new change.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void soleAttachedFoldsExceptionIntoProfile(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);
        var remotes = router.remoteMachines();

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    router.setRangeUpgrade(rangeUpgrade());
                    // Linked before any write, so the next setMode creates the member already
                    // sharing its group with the remote.
                    link(helper, router, OTHER_CHEST);
                    // com a remota, a edição vira exceção
                    router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
                    helper.assertTrue(remotes.attached().hasException(),
                            "com a remota, não virou exceção");

                    // sem a remota, a próxima edição funde a exceção no perfil
                    helper.assertTrue(router.unlinkMachine(helper.absolutePos(OTHER_CHEST)),
                            "não desvinculou");
                    // The first edit after unlinking. It clears the exception, and both faces end
                    // up in the profile.
                    router.setMode(ResourceType.ITEM, Direction.SOUTH, PortMode.INSERT);
                    helper.assertFalse(remotes.attached().hasException(),
                            "a exceção ficou");
                    var group = remotes.attachedGroup();
                    // FRONT EXTRACT comes from the exception set while the remote was linked.
                    helper.assertValueEqual(group.profile()
                            .face(ResourceType.ITEM, RemoteSide.FRONT).mode(),
                            PortMode.EXTRACT, "a exceção não foi para o perfil");
                    helper.assertValueEqual(group.profile()
                            .face(ResourceType.ITEM, RemoteSide.BACK).mode(),
                            PortMode.INSERT, "a edição não foi para o perfil");
                })
                .thenSucceed();
    }

    /**
     * With the menu open, the attached member's card slot refuses a card while no machine is
     * beneath, and accepts one again once the chest returns.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cardSlotRefusesWithoutMachine(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // One-element array that openMenu fills with the player who opened the menu.
                    ServerPlayer[] holder = new ServerPlayer[1];
                    RouterMenu menu = openMenu(helper, router, holder);
                    try {
                        // sem máquina, o slot recusa cartões
                        helper.getLevel().setBlock(helper.absolutePos(CHEST),
                                Blocks.AIR.defaultBlockState(), 18);
                        // attachedCanHold reports false while air is beneath.
                        helper.assertFalse(router.attachedCanHold(), "a presa sem máquina guarda");
                        // This test treats slot 0 as the attached member's card slot.
                        helper.assertFalse(menu.getSlot(0).mayPlace(RangeTestSupport.itemCard()),
                                "o slot aceitou o cartão sem máquina");

                        // e volta a aceitar quando a máquina volta
                        helper.getLevel().setBlock(helper.absolutePos(CHEST),
                                Blocks.CHEST.defaultBlockState(), 18);
                        // No machineNeighborChanged call is made; the slot check sees the restored
                        // chest directly.
                        helper.assertTrue(menu.getSlot(0).mayPlace(RangeTestSupport.itemCard()),
                                "o slot recusou o cartão com a máquina");
                    } finally {
                        // Points the player back at its own inventory menu, even when an assertion
                        // above throws.
                        holder[0].containerMenu = holder[0].inventoryMenu;
                    }
                })
                .thenSucceed();
    }

    /**
     * Snapshots and the node index report groups with the attached member counted. count includes
     * it, attached marks its group, exceptions counts it when it has one, and machines lists only
     * remotes.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void snapshotGroupCountsTheAttached(GameTestHelper helper) {
        var router = chestWithRouter(helper, RouterTier.ADVANCED);
        helper.setBlock(OTHER_CHEST, Blocks.CHEST);
        helper.setBlock(BARREL_B, Blocks.BARREL);
        var remotes = router.remoteMachines();

        helper.startSequence()
                .thenWaitUntil(() -> waitLoaded(helper, router))
                .thenExecute(() -> {
                    // A player in the level, which RouterSnapshot.capture takes.
                    ServerPlayer player = TestPlayers.inLevel(helper);
                    router.setRangeUpgrade(rangeUpgrade());
                    // Written before linking, so the member is created alone and the chest remote
                    // then joins its group.
                    router.setMode(ResourceType.ITEM, Direction.NORTH, PortMode.EXTRACT);
                    link(helper, router, OTHER_CHEST);
                    link(helper, router, BARREL_B);
                    int chests = remotes.attached().group();
                    int barrels = groupOf(router, helper.absolutePos(BARREL_B));

                    RangeView range = RouterSnapshot.capture(router, player).range();
                    var chestGroup = range.group(chests);
                    // count 2 is the attached member plus OTHER_CHEST, with no exception yet.
                    helper.assertTrue(chestGroup != null && chestGroup.attached()
                                    && chestGroup.count() == 2 && chestGroup.exceptions() == 0,
                            "o grupo da presa: " + chestGroup);
                    var barrelGroup = range.group(barrels);
                    // BARREL_B alone, with attached false because the attached member sits in the
                    // chest group.
                    helper.assertTrue(barrelGroup != null && !barrelGroup.attached()
                                    && barrelGroup.count() == 1,
                            "o grupo do barril: " + barrelGroup);
                    helper.assertValueEqual(range.attachedGroup(), chests,
                            "o grupo da presa no snapshot");
                    // The member still matches its profile, so no exception shows. The machine
                    // list that follows holds only OTHER_CHEST and BARREL_B.
                    helper.assertFalse(range.attachedException(), "exceção sem exceção");
                    // a lista de remotas não inclui a presa
                    helper.assertValueEqual(range.machines().size(), 2, "a presa entrou nas remotas");

                    // With a remote in its group, this edit gives the attached member an
                    // exception.
                    router.configureFace(EditTarget.ATTACHED_TARGET, ResourceType.ITEM,
                            Direction.SOUTH, PortMode.INSERT, 0, RedstoneMode.IGNORE);
                    // snapshot com a presa em edição
                    RouterSnapshot snapshot = RouterSnapshot.capture(router, player,
                            EditTarget.ATTACHED_TARGET);
                    // Captured with ATTACHED_TARGET as the edit target, the range view also
                    // reports which profile sides the member differs on.
                    range = snapshot.range();
                    helper.assertTrue(range.attachedException(),
                            "a exceção da presa não chegou ao snapshot");
                    helper.assertValueEqual(range.group(chests).exceptions(), 1,
                            "a exceção da presa no grupo");
                    // SOUTH was edited, so BACK differs; FRONT still equals the profile's EXTRACT.
                    helper.assertTrue(range.differs(ResourceType.ITEM, RemoteSide.BACK),
                            "a face que difere");
                    helper.assertFalse(range.differs(ResourceType.ITEM, RemoteSide.FRONT),
                            "a Frente igual ao perfil");
                    // The snapshot is encoded into a fresh buffer and decoded back, and the result
                    // must equal the original.
                    var buf = new RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(),
                            helper.getLevel().registryAccess());
                    RouterSnapshot.STREAM_CODEC.encode(buf, snapshot);
                    helper.assertTrue(RouterSnapshot.STREAM_CODEC.decode(buf).equals(snapshot),
                            "o snapshot pelo codec");

                    // sem a remota, trocar o bloco leva a presa ao grupo do barril
                    helper.assertTrue(router.unlinkMachine(helper.absolutePos(OTHER_CHEST)),
                            "não desvinculou");
                    // The member is now alone in the chest group. Unlike the lone swap in
                    // swappedBlockMovesAttachedToNewGroup, a barrel group already exists, and the
                    // member moves into it instead of rekeying its own group.
                    helper.setBlock(CHEST, Blocks.BARREL);
                    range = RouterSnapshot.capture(router, player).range();
                    chestGroup = range.group(chests);
                    // The chest group stays listed with no members and no exceptions after the
                    // member leaves.
                    helper.assertTrue(chestGroup != null && !chestGroup.attached()
                                    && chestGroup.count() == 0 && chestGroup.exceptions() == 0,
                            "o grupo deixado pela presa: " + chestGroup);
                    barrelGroup = range.group(barrels);
                    // count 2 is BARREL_B plus the attached member, which keeps its exception in
                    // the new group.
                    helper.assertTrue(barrelGroup.attached() && barrelGroup.count() == 2
                                    && range.attachedException(),
                            "a presa no grupo do barril: " + barrelGroup);
                    // o índice do nó concorda com o snapshot
                    var index = NodeIndex.get(helper.getLevel().getServer())
                            .entry(NodeIndex.NodeKey.of(router.getLevel(), router.getBlockPos()))
                            .remotes();
                    // The node index for this router must agree: the emptied chest group keeps an
                    // entry with zero machines, and the attached group is the barrel group.
                    int g = index.groupIndex(chests);
                    helper.assertTrue(g >= 0 && index.groupMachines(g) == 0,
                            "o grupo deixado fora do índice");
                    helper.assertValueEqual(index.attachedGroup(), barrels,
                            "o grupo da presa no índice");
                })
                .thenSucceed();
    }
}
