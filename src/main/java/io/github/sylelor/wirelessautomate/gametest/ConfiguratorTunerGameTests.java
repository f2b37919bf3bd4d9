/*
 * These game tests cover the configurator's two-click tuning. A first click on a machine probes
 * what its faces accept and give, and stores a proposal keyed by the player's UUID in TunerPending
 * without touching the router. A second click on the same machine, made after a gap of several
 * ticks, writes the proposed port modes into the router. Without shift, the modes go onto that one
 * machine. With shift, they go onto its group profile. The tests build routers and machines with
 * RangeTestSupport, wait until the router is loaded, and then drive ConfiguratorTuner directly or
 * through onItemUseFirst. Each test checks the returned translation key, the pending proposal and
 * the face modes, and many clear the proposal at the end.
 */
package io.github.sylelor.wirelessautomate.gametest;

import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.BARREL;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.FURNACE_A;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.FURNACE_B;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.ROUTER;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.container;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.groupOf;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.link;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.linkInNetwork;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.profile;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.rangeUpgrade;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.routerWithMachines;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.swapUnseen;
import static io.github.sylelor.wirelessautomate.gametest.RangeTestSupport.waitLoaded;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.item.tuner.ConfiguratorTuner;
import io.github.sylelor.wirelessautomate.item.tuner.TunerPending;
import io.github.sylelor.wirelessautomate.item.tuner.TunerPlan;
import io.github.sylelor.wirelessautomate.item.tuner.TunerProbe;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteSide;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.storage.StorageBlock;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * O sintonizador por toque no configurador.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ConfiguratorTunerGameTests {
    /**
     * Direction ordinals follow the enum order DOWN, UP, NORTH, SOUTH, WEST, EAST, so DOWN is 0
     * and UP is 1. Proposal arrays are indexed by these ordinals, so items[UP] is the top face.
     */
    private static final int DOWN = Direction.DOWN.ordinal();
    private static final int UP = Direction.UP.ordinal();

    /**
     * Prefix of every feedback key the tuner returns. Tests append a suffix such as proposal,
     * applied, applied_group, not_linked, no_access, protected, failed or nothing, and compare the
     * result with key() of the click's message.
     */
    private static final String KEY = "item.wirelessautomate.configurator.tuner.";

    /**
     * Creates a player through TestPlayers and puts it at the centre of the block just above the
     * router. The tuner's access and ownership checks then run for a player standing at that spot.
     */
    private static ServerPlayer player(GameTestHelper helper, RouterBlockEntity router) {
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.moveTo(Vec3.atCenterOf(router.getBlockPos().above()));
        return player;
    }

    /**
     * Reads the item-port mode of one face of an edit target. RemoteSide.canonical() is used as an
     * index into Direction.values(), which turns the relative side into an absolute Direction
     * before router.face is asked.
     */
    private static PortMode mode(RouterBlockEntity router, EditTarget target, RemoteSide side) {
        return router.face(target, ResourceType.ITEM, Direction.values()[side.canonical()]).mode();
    }

    /**
     * Converts a template-relative position to an absolute one and looks up its index among the
     * router's remote machines. It then wraps that index as a single-machine EditTarget, so it is
     * meant for positions that have already been linked.
     */
    private static EditTarget machine(GameTestHelper helper, RouterBlockEntity router, BlockPos relative) {
        return EditTarget.machine(router.remoteMachines().index(helper.absolutePos(relative)));
    }

    /**
     * Reduces a feedback component to its translation key so that assertions compare keys rather
     * than rendered text. A null message becomes the string "null" and a non-translatable one
     * becomes its toString, and neither matches a KEY-based expectation.
     */
    private static String key(@Nullable Component message) {
        if (message != null && message.getContents() instanceof TranslatableContents contents) {
            return contents.getKey();
        }
        return String.valueOf(message);
    }

    /** Põe o bloco com um roteador preso em cima dele, numa rede nova. */
    private static RouterBlockEntity attached(GameTestHelper helper, Block block) {
        var level = helper.getLevel();
        // The machine sits at relative (1, 1, 1). The tests that use this helper click
        // helper.absolutePos(new BlockPos(1, 1, 1)), so the two positions must stay in step.
        BlockPos machine = new BlockPos(1, 1, 1);
        helper.setBlock(machine, block);
        // The router goes directly on top of the machine with FACING set to UP, which makes the
        // block underneath the router's attached machine rather than a linked remote one.
        helper.setBlock(machine.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(machine.above());
        // Creates a fresh network with a random UUID and assigns its id to the router, so each
        // test that uses this helper starts on its own network.
        router.setNetworkId(NetworkSavedData.get(level.getServer()).create(UUID.randomUUID(), "presa").id());
        return router;
    }

    /** Usa o item da mão principal na face de cima do bloco. */
    private static net.minecraft.world.InteractionResult use(ServerPlayer player, BlockPos pos) {
        // Calls onItemUseFirst on whatever is in the main hand, with a hit at the block centre on
        // the top face. This bypasses the normal interaction pipeline, so callers must first put
        // the configurator in the main hand.
        ItemStack stack = player.getMainHandItem();
        return stack.getItem().onItemUseFirst(stack, new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    /**
     * The layout expected after tuning a furnace: input on top, fuel from the back, output
     * extracted from the bottom, and nothing on the front, left or right. Sides are relative, so
     * this holds whichever way the furnace faces.
     */
    private static void assertFurnaceModes(GameTestHelper helper, RouterBlockEntity router, EditTarget target) {
        helper.assertValueEqual(mode(router, target, RemoteSide.TOP), PortMode.INSERT, "Cima");
        helper.assertValueEqual(mode(router, target, RemoteSide.BACK), PortMode.INSERT, "Trás (o combustível)");
        helper.assertValueEqual(mode(router, target, RemoteSide.BOTTOM), PortMode.EXTRACT, "Baixo");
        helper.assertValueEqual(mode(router, target, RemoteSide.FRONT), PortMode.NONE, "Frente");
        helper.assertValueEqual(mode(router, target, RemoteSide.LEFT), PortMode.NONE, "Esquerda");
        helper.assertValueEqual(mode(router, target, RemoteSide.RIGHT), PortMode.NONE, "Direita");
    }

    /**
     * O caminho feliz inteiro: o primeiro clique só analisa, o segundo aplica, e a rede que a
     * máquina já tem não é tocada.
     */
    @GameTest(template = "empty")
    public static void furnaceProposalThenSecondClickApplies(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);
        // A one-element array lets the first step store the network id and a later lambda read it,
        // since captured locals must be effectively final.
        UUID[] network = new UUID[1];

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                // Installs the range upgrade before linking. Every test here that uses remote
                // machines does this first.
                router.setRangeUpgrade(rangeUpgrade());
                linkInNetwork(helper, router, FURNACE_A);
                // Captures the item network the furnace joined, so the end of the test can show
                // that applying the modes leaves it unchanged.
                network[0] = router.networkId(ResourceType.ITEM);

                // The first click only analyses the machine and answers with the proposal key.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false)),
                    KEY + "proposal", "aviso do primeiro clique");

                TunerPending.Proposal proposal = TunerPending.get(player.getUUID());
                helper.assertTrue(proposal != null, "sem proposta");
                PortMode[] items = proposal.modes().get(ResourceType.ITEM);
                helper.assertTrue(items != null, "a proposta não tem itens");
                // The assertion labels put FURNACE_A facing east: west is its back and receives
                // fuel, north is right, south is left and east is the front.
                helper.assertValueEqual(items[UP], PortMode.INSERT, "proposta em Cima");
                helper.assertValueEqual(items[DOWN], PortMode.EXTRACT, "proposta em Baixo");
                helper.assertValueEqual(items[Direction.WEST.ordinal()], PortMode.INSERT, "proposta em Trás");
                helper.assertValueEqual(items[Direction.NORTH.ordinal()], PortMode.NONE, "proposta na Direita");
                helper.assertValueEqual(items[Direction.SOUTH.ordinal()], PortMode.NONE, "proposta na Esquerda");
                helper.assertValueEqual(items[Direction.EAST.ordinal()], PortMode.NONE, "proposta na Frente");
                // A furnace exposes no energy handler, so the proposal map must have no ENERGY
                // entry at all rather than an all-NONE array.
                helper.assertFalse(proposal.modes().containsKey(ResourceType.ENERGY), "energia numa fornalha");
                // The machine's top face is still NONE, which shows that the first click wrote
                // nothing into the router.
                helper.assertValueEqual(mode(router, machine(helper, router, FURNACE_A), RemoteSide.TOP),
                    PortMode.NONE, "o primeiro clique mudou a máquina");
            })
            .thenIdle(6)
            .thenExecute(() -> {
                // This step runs six idle ticks after the first click. The quick-second-click test
                // shows that a click one tick later is ignored, so the gap is what lets this click
                // count as a confirmation.
                EditTarget target = machine(helper, router, FURNACE_A);
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false)),
                    KEY + "applied", "aviso do segundo clique");

                // A proposal that has been applied is removed from TunerPending.
                helper.assertTrue(TunerPending.get(player.getUUID()) == null, "a proposta ficou depois de aplicar");
                assertFurnaceModes(helper, router, target);
                // Without shift, the modes are stored on this one remote machine, which is
                // therefore marked as an exception to its group's profile.
                helper.assertTrue(router.remoteMachines().machine(target.id()).hasException(),
                    "a máquina devia ter ficado com exceção");

                // nada disso muda a rede
                for (Direction side : Direction.values()) {
                    // All six faces still carry the network id captured before tuning, because
                    // tuning sets modes only.
                    helper.assertTrue(
                        Objects.equals(router.face(target, ResourceType.ITEM, side).network(), network[0]),
                        "a rede da face " + side + " mudou");
                }
            })
            .thenSucceed();
    }

    /** O segundo clique logo depois do primeiro não aplica nem avisa. */
    @GameTest(template = "empty")
    public static void quickSecondClickDoesNotApply(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
                // The first click creates the proposal. Its result is not checked here because the
                // focus is on the click that follows it.
                ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false);
            })
            .thenIdle(1)
            .thenExecute(() -> {
                // A click one tick after the first returns a null message, so it is neither
                // applied nor reported.
                helper.assertTrue(ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false) == null,
                    "o clique cedo demais teve aviso");
                helper.assertValueEqual(mode(router, machine(helper, router, FURNACE_A), RemoteSide.TOP),
                    PortMode.NONE, "o clique cedo demais aplicou");
                // The early click leaves the pending proposal in place instead of discarding it.
                helper.assertTrue(TunerPending.get(player.getUUID()) != null, "a proposta sumiu");
                // Clears the proposal by hand, since the test ends before it would be applied or
                // expire.
                TunerPending.forget(player.getUUID());
            })
            .thenSucceed();
    }

    /** Barril guarda e não tem porta certa: vira armazenamento numa face e nada nas outras. */
    @GameTest(template = "empty")
    public static void barrelGetsStorageOnOneFaceAndTheOthersNone(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, BARREL);
                // Extrai de Baixo: é o que a análise tem de desfazer
                profile(helper, router, BARREL, Direction.DOWN, PortMode.EXTRACT);

                // Analysis of the barrel. Its result is read from TunerPending rather than from
                // the returned message.
                ConfiguratorTuner.click(player, helper.absolutePos(BARREL), false);
                TunerPending.Proposal proposal = TunerPending.get(player.getUUID());
                helper.assertTrue(proposal != null && proposal.modes().containsKey(ResourceType.ITEM), "sem proposta de itens");

                PortMode[] items = proposal.modes().get(ResourceType.ITEM);
                // A storage block gets BOTH on the UP index only and NONE on the other five faces,
                // including the bottom face that had been profiled as EXTRACT.
                for (int face = 0; face < items.length; face++) {
                    helper.assertTrue(items[face] == (face == UP ? PortMode.BOTH : PortMode.NONE),
                        "proposta na face " + face + ": " + items[face]);
                }
            })
            .thenIdle(6)
            .thenExecute(() -> {
                EditTarget target = machine(helper, router, BARREL);
                // The confirming click after six idle ticks writes the proposal.
                ConfiguratorTuner.click(player, helper.absolutePos(BARREL), false);

                helper.assertValueEqual(mode(router, target, RemoteSide.TOP), PortMode.BOTH, "Cima");
                // Bottom drops from EXTRACT to NONE, so applying replaces the modes that were
                // there before rather than merging with them.
                helper.assertValueEqual(mode(router, target, RemoteSide.BOTTOM), PortMode.NONE, "Baixo devia sair do Extrai");
                helper.assertValueEqual(mode(router, target, RemoteSide.FRONT), PortMode.NONE, "Frente");
            })
            .thenSucceed();
    }

    /** Bateria presa só tem energia: armazenamento na face de cima e nada nas outras. */
    @GameTest(template = "empty")
    public static void energyOnlyMachineGetsStorageOnTheAttached(GameTestHelper helper) {
        var level = helper.getLevel();
        BlockPos machine = new BlockPos(1, 1, 1);
        // The same setup as attached(), but with a battery storage block as the machine below a
        // router facing UP.
        helper.setBlock(machine, ModBlocks.STORAGE.get(StorageKind.BATTERY).get().defaultBlockState());
        helper.setBlock(machine.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(machine.above());
        // The router is put on a new network of its own.
        router.setNetworkId(NetworkSavedData.get(level.getServer()).create(UUID.randomUUID(), "bateria").id());
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                // An attached machine needs no range upgrade or link, so the router can tune it
                // straight away.
                ConfiguratorTuner.click(player, helper.absolutePos(machine), false);
                TunerPending.Proposal proposal = TunerPending.get(player.getUUID());
                // A battery offers energy only, so the proposal has an ENERGY entry and no ITEM
                // entry.
                helper.assertTrue(proposal != null && proposal.modes().containsKey(ResourceType.ENERGY), "sem proposta de energia");
                helper.assertFalse(proposal.modes().containsKey(ResourceType.ITEM), "itens numa bateria");

                PortMode[] energy = proposal.modes().get(ResourceType.ENERGY);
                for (int face = 0; face < energy.length; face++) {
                    helper.assertTrue(energy[face] == (face == UP ? PortMode.BOTH : PortMode.NONE),
                        "proposta na face " + face + ": " + energy[face]);
                }
            })
            .thenIdle(6)
            .thenExecute(() -> {
                ConfiguratorTuner.click(player, helper.absolutePos(machine), false);

                // router.face without an EditTarget reads the faces of the attached machine. After
                // applying, its top is BOTH and its bottom stays NONE.
                helper.assertValueEqual(router.face(ResourceType.ENERGY, Direction.UP).mode(), PortMode.BOTH, "Cima da presa");
                helper.assertValueEqual(router.face(ResourceType.ENERGY, Direction.DOWN).mode(), PortMode.NONE, "Baixo da presa");

                MachineGroup group = router.remoteMachines().attachedGroup();
                helper.assertTrue(group != null, "a presa ficou sem grupo");
                // Because the attached machine is alone in its group, a plain click changes the
                // group profile itself.
                helper.assertValueEqual(group.profile().face(ResourceType.ENERGY, RemoteSide.TOP).mode(),
                    PortMode.BOTH, "a presa sozinha devia mudar o perfil");
                // The attached machine therefore gets no exception, unlike the remote furnace in
                // the first test.
                helper.assertFalse(router.remoteMachines().attached().hasException(), "a presa ficou com exceção");
            })
            .thenSucceed();
    }

    /** Shift-clique configura o grupo inteiro e apaga as exceções dele. */
    @GameTest(template = "empty")
    public static void shiftAppliesToTheWholeGroup(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);
        UUID[] network = new UUID[1];

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                // FURNACE_A is linked into the network and FURNACE_B is simply linked. The
                // assertion below requires that both land in the same group.
                linkInNetwork(helper, router, FURNACE_A);
                link(helper, router, FURNACE_B);
                network[0] = router.networkId(ResourceType.ITEM);

                helper.assertValueEqual(groupOf(router, helper.absolutePos(FURNACE_B)),
                    groupOf(router, helper.absolutePos(FURNACE_A)), "as fornalhas em grupos diferentes");

                // A plain first click is enough. The shift flag only matters on the confirming
                // click.
                ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false);
            })
            .thenIdle(6)
            .thenExecute(() -> {
                // Reads the group id from FURNACE_A before applying, so the group profile can be
                // addressed as a target.
                int group = groupOf(router, helper.absolutePos(FURNACE_A));
                // Passing true as the last argument is the shift-click, and the reply is the group
                // key rather than applied.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), true)),
                    KEY + "applied_group", "aviso do grupo");

                assertFurnaceModes(helper, router, EditTarget.group(group));
                // FURNACE_B was never clicked, but it shows the furnace layout because it reads
                // its modes from the shared group profile.
                assertFurnaceModes(helper, router, machine(helper, router, FURNACE_B));
                // Shift-applying clears the clicked machine's exception, so FURNACE_A follows the
                // profile too.
                helper.assertFalse(router.remoteMachines().machine(machine(helper, router, FURNACE_A).id())
                    .hasException(), "a fornalha A ficou com exceção");

                // The profile's faces keep the network id captured before the shift-click.
                for (Direction side : Direction.values()) {
                    helper.assertTrue(Objects.equals(router.face(EditTarget.group(group), ResourceType.ITEM, side).network(),
                            network[0]),
                        "a rede da face " + side + " do perfil mudou");
                }
            })
            .thenSucceed();
    }

    /** Shift-clique na máquina presa muda o perfil do grupo dela. */
    @GameTest(template = "empty")
    public static void shiftOnTheAttachedChangesItsGroupProfile(GameTestHelper helper) {
        var level = helper.getLevel();
        BlockPos machine = new BlockPos(1, 1, 1);
        // The furnace faces east, so its back is west. That is why the checks at the end expect
        // INSERT on WEST and EXTRACT on DOWN.
        helper.setBlock(machine, Blocks.FURNACE.defaultBlockState().setValue(AbstractFurnaceBlock.FACING, Direction.EAST));
        helper.setBlock(machine.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP));
        RouterBlockEntity router = (RouterBlockEntity) helper.getBlockEntity(machine.above());
        // The router gets a fresh network, as in attached().
        router.setNetworkId(NetworkSavedData.get(level.getServer()).create(UUID.randomUUID(), "presa").id());
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> ConfiguratorTuner.click(player, helper.absolutePos(machine), false))
            .thenIdle(6)
            .thenExecute(() -> {
                // A shift-click on the attached machine after the six-tick gap reports a group
                // application.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(machine), true)),
                    KEY + "applied_group", "aviso do grupo");

                MachineGroup group = router.remoteMachines().attachedGroup();
                helper.assertTrue(group != null, "a presa ficou sem grupo");
                assertFurnaceModes(helper, router, EditTarget.group(group.id()));
                helper.assertFalse(router.remoteMachines().attached().hasException(), "a presa ficou com exceção");

                // The router's direct face lookup shows the profile reaching the attached furnace:
                // fuel inserted from the west back face and output taken from below.
                helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.WEST).mode(),
                    PortMode.INSERT, "Trás da presa");
                helper.assertValueEqual(router.face(ResourceType.ITEM, Direction.DOWN).mode(),
                    PortMode.EXTRACT, "Baixo da presa");
            })
            .thenSucceed();
    }

    /** Proposta vencida não é aplicada: o clique refaz a análise. */
    @GameTest(template = "empty", timeoutTicks = 300)
    public static void expiredProposalDoesNotApply(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        // The sequence idles 201 ticks between the clicks so the proposal is stale by the second
        // one. The annotation raises timeoutTicks to 300 because GameTest's default of 100 ticks
        // would end the test first.
        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
                ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false);
                helper.assertTrue(TunerPending.get(player.getUUID()) != null, "sem proposta");
            })
            .thenIdle(201)
            .thenExecute(() -> {
                // After the wait, the click behaves like a first click again and returns the
                // proposal key.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false)),
                    KEY + "proposal", "o clique depois do prazo devia refazer a análise");
                // The stale proposal was not written: the top face is still NONE.
                helper.assertValueEqual(mode(router, machine(helper, router, FURNACE_A), RemoteSide.TOP),
                    PortMode.NONE, "a proposta vencida foi aplicada");
                // Clears the fresh proposal that the re-analysis just created.
                TunerPending.forget(player.getUUID());
            })
            .thenSucceed();
    }

    /** Clicar em outra máquina analisa ela em vez de aplicar a proposta da primeira. */
    @GameTest(template = "empty")
    public static void clickingAnotherMachineAnalyzesIt(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
                // Both machines are linked, so clicking the barrel is a valid analysis of its own
                // and not a not_linked refusal.
                link(helper, router, BARREL);
                ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false);
            })
            .thenIdle(6)
            .thenExecute(() -> {
                BlockPos barrel = helper.absolutePos(BARREL);
                // Clicking a different machine while a proposal is pending analyses that machine
                // instead of confirming.
                ConfiguratorTuner.click(player, barrel, false);

                TunerPending.Proposal proposal = TunerPending.get(player.getUUID());
                // The pending proposal now records the barrel's position, so it replaced the
                // furnace's proposal.
                helper.assertTrue(proposal != null && proposal.machine().equals(barrel), "a proposta não é do barril");
                // The furnace's top face is still NONE, so the furnace proposal was not applied.
                helper.assertValueEqual(mode(router, machine(helper, router, FURNACE_A), RemoteSide.TOP),
                    PortMode.NONE, "o clique no barril aplicou na fornalha");

                // cancelar esquece a proposta
                ConfiguratorTuner.cancel(player);
                // After cancel there is no pending proposal for the player.
                helper.assertTrue(TunerPending.get(player.getUUID()) == null, "o clique no ar não esqueceu a proposta");
            })
            .thenSucceed();
    }

    /** O bloco mudou entre os dois cliques: a análise é refeita. */
    @GameTest(template = "empty")
    public static void replacedBlockBetweenClicksIsAnalyzedAgain(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
            })
            .thenIdle(1)
            .thenExecute(() -> {
                // The furnace is analysed first, and then its block is replaced in the same tick
                // using swapUnseen.
                ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false);
                swapUnseen(helper, router, FURNACE_A, Blocks.BARREL.defaultBlockState());
            })
            .thenIdle(6)
            .thenExecute(() -> {
                // The second click on the same position re-analyses instead of applying, because
                // the block there no longer matches the one that was analysed.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false)),
                    KEY + "proposal", "o segundo clique no bloco trocado devia refazer a análise");

                TunerPending.Proposal proposal = TunerPending.get(player.getUUID());
                // The new proposal records the barrel as its block, which shows that a proposal
                // keeps the block it was made for.
                helper.assertTrue(proposal != null && proposal.block() == Blocks.BARREL, "a proposta não é do barril");
                // The furnace's EXTRACT bottom was not written onto the barrel.
                helper.assertValueEqual(mode(router, machine(helper, router, FURNACE_A), RemoteSide.BOTTOM),
                    PortMode.NONE, "a proposta da fornalha foi aplicada no barril");
                TunerPending.forget(player.getUUID());
            })
            .thenSucceed();
    }

    /** Máquina não ligada a um roteador é recusada, sem proposta. */
    @GameTest(template = "empty")
    public static void machineWithoutRouterIsRefused(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                // Only FURNACE_A is linked, so FURNACE_B has no router.
                link(helper, router, FURNACE_A);

                // Clicking the unlinked FURNACE_B gives not_linked and produces no proposal.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_B), false)),
                    KEY + "not_linked", "aviso sem roteador");
                helper.assertTrue(TunerPending.get(player.getUUID()) == null, "analisou uma máquina sem roteador");
            })
            .thenSucceed();
    }

    /** Roteador protegido ou jogador que não pode construir são recusados. */
    @GameTest(template = "empty")
    public static void protectedRouterOrPlayerIsRefused(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);
        BlockPos routerPos = helper.absolutePos(ROUTER);

        // This listener cancels right-click-block events by this player at the router's position,
        // in the way a claim protection would. The no_access result below shows that the tuner's
        // access check goes through such an event.
        var claim = (Consumer<PlayerInteractEvent.RightClickBlock>)
            event -> {
                if (event.getEntity() == player && event.getPos().equals(routerPos)) {
                    event.setCanceled(true);
                }
            };

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
                BlockPos furnace = helper.absolutePos(FURNACE_A);

                // Registers the listener only for this check. The finally block calls unregister
                // even when an assertion throws, so later steps and tests do not inherit the
                // cancellation.
                try {
                    NeoForge.EVENT_BUS.addListener(claim);
                    helper.assertValueEqual(key(ConfiguratorTuner.click(player, furnace, false)),
                        KEY + "no_access", "aviso do roteador protegido");
                    helper.assertTrue(TunerPending.get(player.getUUID()) == null, "analisou pelo roteador protegido");
                } finally {
                    NeoForge.EVENT_BUS.unregister(claim);
                }

                // Calls leave for the player before the next attempt, so the following click is
                // judged on its own rather than as a repeat of the refused one.
                TunerPending.leave(player.getUUID());

                // A player whose abilities forbid building is refused with the protected key. The
                // flag is set back right after the check.
                player.getAbilities().mayBuild = false;
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, furnace, false)),
                    KEY + "protected", "aviso de quem não constrói");
                helper.assertTrue(TunerPending.get(player.getUUID()) == null, "analisou sem poder construir");
                player.getAbilities().mayBuild = true;

                // sem nenhuma proteção a análise acontece
                TunerPending.leave(player.getUUID());
                // With no listener and building allowed, the same click produces a proposal.
                ConfiguratorTuner.click(player, furnace, false);
                helper.assertTrue(TunerPending.get(player.getUUID()) != null, "sem a proteção devia analisar");
                TunerPending.forget(player.getUUID());
            })
            .thenSucceed();
    }

    /**
     * A classificação das faces pela sonda e a decisão dos modos, sem mundo por baixo.
     */
    @GameTest(template = "empty")
    public static void testMachineFacesAreClassified(GameTestHelper helper) {
        // Three sample items that the probe offers to each handler to see what it accepts.
        List<ItemStack> probes = List.of(new ItemStack(Items.COBBLESTONE),
            new ItemStack(Items.COAL), new ItemStack(Items.IRON_ORE));

        // saída cheia que recusa qualquer item, até o próprio conteúdo
        ItemStackHandler fullOutput = new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return false;
            }
        };
        // A full slot of 64 ingots that rejects even ingots reads as a real output, so its role is
        // OUT and weakOut is false.
        fullOutput.setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 64));
        TunerPlan.Face full = TunerProbe.items(fullOutput, probes);
        helper.assertValueEqual(full.role(), TunerPlan.Role.OUT, "saída cheia que recusa o próprio item");
        helper.assertFalse(full.weakOut(), "a saída cheia é de verdade");

        // o mesmo slot cheio, mas agora aceita o próprio conteúdo: isso é armazenamento
        ItemStackHandler fullStorage = new ItemStackHandler(1);
        fullStorage.setStackInSlot(0, new ItemStack(Items.IRON_INGOT, 64));
        // The same full slot read as accepting its own item becomes BOTH and open, which is how
        // storage is recognised.
        TunerPlan.Face stored = TunerProbe.items(fullStorage, probes);
        helper.assertValueEqual(stored.role(), TunerPlan.Role.BOTH, "slot cheio que aceita o próprio item");
        helper.assertTrue(stored.open(), "o slot cheio que aceita o próprio item é aberto");

        // entrada restrita e saída cheia na mesma face: é máquina, não armazenamento
        ItemStackHandler mekanism = new ItemStackHandler(2) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Slot 0 accepts only cobblestone and slot 1 accepts anything. Filling slot 1
                // gives a face that both takes and gives, but the restricted slot 0 keeps it from
                // being open.
                return slot == 1 || stack.is(Items.COBBLESTONE);
            }
        };
        mekanism.setStackInSlot(1, new ItemStack(Items.IRON_INGOT, 64));
        TunerPlan.Face machineFace = TunerProbe.items(mekanism, probes);
        helper.assertValueEqual(machineFace.role(), TunerPlan.Role.BOTH, "entrada e saída na mesma face");
        helper.assertFalse(machineFace.open(), "a face com entrada restrita não é aberta");

        // decidida como máquina: entra por cima e sai por baixo
        TunerPlan.Face[] faces = new TunerPlan.Face[6];
        // All six faces are given this machine-like face. decide is called with -1 as its second
        // argument, and the expected result is INSERT on top and EXTRACT at the bottom instead of
        // storage.
        Arrays.fill(faces, machineFace);
        PortMode[] modes = TunerPlan.decide(faces, -1);
        helper.assertTrue(modes[DOWN] == PortMode.EXTRACT && modes[UP] == PortMode.INSERT,
            "a máquina virou armazenamento: " + Arrays.toString(modes));

        // slot vazio que recusa tudo é saída fraca
        ItemStackHandler refuses = new ItemStackHandler(1) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return false;
            }
        };
        // An empty slot that rejects all three probes can only be read as an output. It is flagged
        // weak because there is nothing in it to prove that it gives items.
        TunerPlan.Face empty = TunerProbe.items(refuses, probes);
        helper.assertValueEqual(empty.role(), TunerPlan.Role.OUT, "slot vazio que recusa tudo");
        helper.assertTrue(empty.weakOut(), "o slot vazio é saída fraca");

        // nenhum slot recusou nada: é guarda de verdade
        TunerPlan.Face open = TunerProbe.items(new ItemStackHandler(2), probes);
        helper.assertValueEqual(open.role(), TunerPlan.Role.BOTH, "slots livres");
        helper.assertTrue(open.open(), "slots livres são abertos");

        // energia que não recebe nem dá não tem papel, mas a capability está lá
        TunerPlan.Face dead = TunerProbe.energy(new EnergyStorage(1000, 0, 0));
        // EnergyStorage(1000, 0, 0) has capacity 1000 but receives and extracts 0. It has no role,
        // yet present() is still true because the handler exists.
        helper.assertValueEqual(dead.role(), TunerPlan.Role.NONE, "energia que não recebe nem dá");
        helper.assertTrue(dead.present(), "a face tem a capability");
        // The one-argument EnergyStorage constructor uses the capacity as both the receive and
        // extract limit, so this handler reads as BOTH.
        TunerPlan.Face naive = TunerProbe.energy(new EnergyStorage(1000));
        helper.assertValueEqual(naive.role(), TunerPlan.Role.BOTH, "energia ingênua");

        // There is no sequence here, so the test succeeds directly once every assertion has
        // passed.
        helper.succeed();
    }

    /** Barril com uma pilha cheia ainda é armazenamento. */
    @GameTest(template = "empty")
    public static void barrelWithAFullStackIsStillStorage(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, BARREL);
                // Filling slot 0 with 64 cobblestone leaves the barrel's other slots free, and the
                // proposal is still storage on the UP index only.
                container(helper, BARREL).setItem(0, new ItemStack(Items.COBBLESTONE, 64));

                ConfiguratorTuner.click(player, helper.absolutePos(BARREL), false);
                TunerPending.Proposal proposal = TunerPending.get(player.getUUID());
                helper.assertTrue(proposal != null && proposal.modes().containsKey(ResourceType.ITEM), "sem proposta de itens");

                PortMode[] items = proposal.modes().get(ResourceType.ITEM);
                for (int face = 0; face < items.length; face++) {
                    helper.assertTrue(items[face] == (face == UP ? PortMode.BOTH : PortMode.NONE),
                        "proposta na face " + face + ": " + items[face]);
                }
                // Clears the proposal, since this test never confirms it.
                TunerPending.forget(player.getUUID());
            })
            .thenSucceed();
    }

    /** Fornalha com a saída cheia ainda extrai por baixo. */
    @GameTest(template = "empty")
    public static void furnaceWithAFullOutputExtractsBelow(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
                // Slot 2 of a vanilla furnace is the result slot. Filling it with 64 ingots still
                // leaves an EXTRACT proposal at the bottom.
                container(helper, FURNACE_A).setItem(2, new ItemStack(Items.IRON_INGOT, 64));

                ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false);
                TunerPending.Proposal proposal = TunerPending.get(player.getUUID());
                helper.assertTrue(proposal != null && proposal.modes().containsKey(ResourceType.ITEM), "sem proposta de itens");
                PortMode[] items = proposal.modes().get(ResourceType.ITEM);
                helper.assertValueEqual(items[DOWN], PortMode.EXTRACT, "Baixo");
                helper.assertValueEqual(items[UP], PortMode.INSERT, "Cima");
                helper.assertValueEqual(items[Direction.WEST.ordinal()], PortMode.INSERT, "Trás");
                // Clears the proposal, since this test never confirms it.
                TunerPending.forget(player.getUUID());
            })
            .thenSucceed();
    }

    /** Botão segurado não confirma a proposta. */
    @GameTest(template = "empty")
    public static void heldButtonNeverConfirms(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);
        // The configurator goes in the main hand because use() calls onItemUseFirst on that stack.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURATOR.get()));
        BlockPos furnace = helper.absolutePos(FURNACE_A);

        GameTestSequence sequence = helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
                // The first use on the furnace creates the proposal.
                use(player, furnace);
                helper.assertTrue(TunerPending.get(player.getUUID()) != null, "sem proposta");
            });

        // vinte e quatro ticks de botão segurado, repetindo o uso a cada quatro
        for (int tick = 1; tick <= 24; tick++) {
            // Computed outside the lambda so that each step captures its own effectively final
            // flag. It is true on ticks 4, 8, 12, 16, 20 and 24, which gives six repeated uses one
            // tick apart per step.
            boolean repeat = tick % 4 == 0;
            sequence = sequence.thenExecuteAfter(1, () -> {
                if (repeat) {
                    use(player, furnace);
                }
            });
        }

        sequence.thenExecute(() -> {
            // None of the six repeats confirmed the proposal, and it is still pending.
            helper.assertValueEqual(mode(router, machine(helper, router, FURNACE_A), RemoteSide.TOP),
                PortMode.NONE, "o botão segurado aplicou");
            helper.assertTrue(TunerPending.get(player.getUUID()) != null, "a proposta sumiu");
        })
            .thenIdle(6)
            .thenExecute(() -> {
                // After six idle ticks with no use in between, a fresh use confirms the proposal
                // and writes the full furnace layout.
                use(player, furnace);
                assertFurnaceModes(helper, router, machine(helper, router, FURNACE_A));
            })
            .thenSucceed();
    }

    /** Uso segurado no ar mantém a proposta; um clique no ar mais tarde a apaga. */
    @GameTest(template = "empty")
    public static void heldUseInAirKeepsTheProposal(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
                // The first click creates the proposal that the later air uses act on.
                ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false);
            })
            .thenIdle(4)
            .thenExecute(() -> {
                // An air use four ticks after the click is treated as part of a held button and
                // keeps the proposal.
                ConfiguratorTuner.useInAir(player);
                helper.assertTrue(TunerPending.get(player.getUUID()) != null, "o uso segurado no ar apagou");
            })
            .thenIdle(6)
            .thenExecute(() -> {
                // An air use after a further six-tick gap counts as a separate click in the air
                // and clears the proposal.
                ConfiguratorTuner.useInAir(player);
                helper.assertTrue(TunerPending.get(player.getUUID()) == null, "o clique no ar não apagou");
            })
            .thenSucceed();
    }

    /** O descarte vindo do cliente apaga a proposta só quando é da máquina dela. */
    @GameTest(template = "empty")
    public static void clientDismissDiscardsTheProposal(GameTestHelper helper) {
        RouterBlockEntity router = routerWithMachines(helper);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                router.setRangeUpgrade(rangeUpgrade());
                link(helper, router, FURNACE_A);
                ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false);

                // descartar outra máquina não apaga a proposta
                ConfiguratorTuner.discard(player, helper.absolutePos(BARREL));
                helper.assertTrue(TunerPending.get(player.getUUID()) != null, "o aviso de outra máquina descartou a proposta");

                // A discard for the proposal's own machine removes it from the server.
                ConfiguratorTuner.discard(player, helper.absolutePos(FURNACE_A));
                helper.assertTrue(TunerPending.get(player.getUUID()) == null, "a proposta ficou no servidor");
            })
            .thenIdle(6)
            .thenExecute(() -> {
                // With the proposal gone, the next click re-analyses and returns the proposal key.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(FURNACE_A), false)),
                    KEY + "proposal", "o clique depois do descarte devia refazer a análise");
                // The discarded proposal was not written: the top face is still NONE.
                helper.assertValueEqual(mode(router, machine(helper, router, FURNACE_A), RemoteSide.TOP),
                    PortMode.NONE, "a proposta descartada foi aplicada");
                // Clears the fresh proposal created by the re-analysis.
                TunerPending.forget(player.getUUID());
            })
            .thenSucceed();
    }

    /** Máquina que lança exceção na sonda é recusada, e a repetição não refaz a análise. */
    @GameTest(template = "empty")
    public static void throwingMachineIsRefused(GameTestHelper helper) {
        // TestMachines.THROWING_SLOT is placed as the attached machine under a new router.
        RouterBlockEntity router = attached(helper, TestMachines.THROWING_SLOT);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                // A probe that throws is caught and reported with the failed key, and no proposal
                // is left.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(new BlockPos(1, 1, 1)), false)),
                    KEY + "failed", "aviso da análise que falhou");
                helper.assertTrue(TunerPending.get(player.getUUID()) == null, "proposta da análise que falhou");

                // Clicking the same machine again returns null, so the failure is not analysed or
                // reported a second time.
                helper.assertTrue(ConfiguratorTuner.click(player, helper.absolutePos(new BlockPos(1, 1, 1)), false) == null,
                    "a repetição refez a análise que falhou");
            })
            .thenSucceed();
    }

    /** Sem nada a configurar, o aviso sai uma vez e a repetição não refaz a análise. */
    @GameTest(template = "empty")
    public static void nothingToConfigureRests(GameTestHelper helper) {
        // TestMachines.INERT_CELL is placed as the attached machine under a new router.
        RouterBlockEntity router = attached(helper, TestMachines.INERT_CELL);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                // The first click reports nothing to configure.
                helper.assertValueEqual(key(ConfiguratorTuner.click(player, helper.absolutePos(new BlockPos(1, 1, 1)), false)),
                    KEY + "nothing", "aviso de nada a configurar");

                // A repeated click on the same machine returns null instead of repeating the
                // analysis and the message.
                helper.assertTrue(ConfiguratorTuner.click(player, helper.absolutePos(new BlockPos(1, 1, 1)), false) == null,
                    "a repetição refez a análise de nada a configurar");
            })
            .thenSucceed();
    }

    /** Máquina que só consome energia recebe Insere na face presa e nada nas outras. */
    @GameTest(template = "empty")
    public static void energyOnlyConsumerInserts(GameTestHelper helper) {
        // Resets TestMachines' state for the absolute position before the cell is placed there.
        TestMachines.reset(helper.absolutePos(new BlockPos(1, 1, 1)));
        RouterBlockEntity router = attached(helper, TestMachines.SILENT_CELL);
        ServerPlayer player = player(helper, router);

        helper.startSequence()
            .thenWaitUntil(() -> waitLoaded(helper, router))
            .thenExecute(() -> {
                ConfiguratorTuner.click(player, helper.absolutePos(new BlockPos(1, 1, 1)), false);
                TunerPending.Proposal proposal = TunerPending.get(player.getUUID());
                helper.assertTrue(proposal != null && proposal.modes().containsKey(ResourceType.ENERGY),
                    "sem proposta de energia");

                PortMode[] energy = proposal.modes().get(ResourceType.ENERGY);
                for (int face = 0; face < energy.length; face++) {
                    // A machine that only takes energy gets INSERT on the UP index and NONE on
                    // every other face.
                    helper.assertTrue(energy[face] == (face == UP ? PortMode.INSERT : PortMode.NONE),
                        "proposta na face " + face + ": " + energy[face]);
                }
                // Clears the proposal, since this test never confirms it.
                TunerPending.forget(player.getUUID());
            })
            .thenSucceed();
    }

    /** Bloco sem capability deixa o clique passar. */
    @GameTest(template = "empty")
    public static void blockWithoutCapabilityPassesTheClick(GameTestHelper helper) {
        // No router is built in this test. The player just holds the configurator.
        ServerPlayer player = TestPlayers.inLevel(helper);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURATOR.get()));
        BlockPos lectern = new BlockPos(0, 1, 0);
        BlockPos table = new BlockPos(2, 1, 0);
        helper.setBlock(lectern, Blocks.LECTERN);
        helper.setBlock(table, Blocks.ENCHANTING_TABLE);
        // Confirms that the lectern really has a block entity, so the PASS below is not explained
        // by a missing block entity.
        helper.assertTrue(helper.getLevel().getBlockEntity(helper.absolutePos(lectern)) != null, "atril sem block entity");

        // Both blocks expose no capability the tuner can use, so onItemUseFirst returns PASS and
        // lets normal interaction go ahead.
        helper.assertValueEqual(use(player, helper.absolutePos(lectern)), InteractionResult.PASS, "o atril");
        helper.assertValueEqual(use(player, helper.absolutePos(table)), InteractionResult.PASS, "a mesa de encantamento");
        helper.succeed();
    }
}
