/*
 * Game tests for the reverse index from a machine position to the routers that own it, read
 * through RouterOwners.otherRouter and RouterOwners.get().at. Each test places advanced-tier
 * routers on chests, waits in a sequence until RangeTestSupport.waitLoaded passes for both, and
 * only then links, unlinks, reloads or breaks. Router B asks about a machine to find A as its
 * other owner, and A asks to get null, because the asker itself is never its own other owner.
 * Relative positions pass through helper.absolutePos before reaching the index.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.range.RouterOwners;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O índice reverso: máquina → roteador dono. A máquina desvinculada sai do
 * índice, a máquina colada pertence ao roteador que encosta nela, e uma
 * máquina inativa continua pertencendo.
 *
 * <p>O NBT relido e o roteador quebrado também mexem no índice.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class RouterOwnersGameTests {
    private RouterOwnersGameTests() {}

    /**
     * The two chests each carry a router one block above them, and FURNACE is the machine that A
     * links in most tests.
     */
    private static final BlockPos CHEST_A = new BlockPos(1, 1, 1);
    private static final BlockPos CHEST_B = new BlockPos(5, 1, 1);
    private static final BlockPos FURNACE = new BlockPos(3, 1, 4);
    // fora do raio do roteador
    private static final BlockPos FAR_FURNACE = new BlockPos(3, 40, 4);

    /**
     * With FACING UP the router's attached machine is the block below it, as the attached-machine
     * test checks with machinePos, so each chest becomes its router's own machine and the furnace
     * stays free for linking.
     */
    private static RouterBlockEntity routerOn(GameTestHelper helper, BlockPos chest) {
        return chestRouter(helper, chest, Direction.UP);
    }

    private static RouterBlockEntity chestRouter(GameTestHelper helper, BlockPos chest, Direction facing) {
        // The chest goes in first and the router on chest.above(), and the block entity is read
        // back from that same position.
        helper.setBlock(chest, Blocks.CHEST);
        BlockPos at = chest.above();
        helper.setBlock(at, ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, facing)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        return (RouterBlockEntity) helper.getBlockEntity(at);
    }

    /**
     * Objects.equals lets an expected null mean "no other owner" without a NullPointerException;
     * the message prints both sides, e.g. "esperado null, veio" followed by router A.
     */
    private static void eq(GameTestHelper helper, Object actual, Object expected, String what) {
        helper.assertTrue(Objects.equals(actual, expected),
                what + ": esperado " + expected + ", veio " + actual);
    }

    private static RouterBlockEntity other(GameTestHelper helper, RouterBlockEntity chosen, BlockPos furnace) {
        // The index is asked with the world position, so the relative furnace position is
        // converted here; the assertions treat null as "only chosen owns it, or nobody does".
        return RouterOwners.otherRouter(helper.getLevel(), chosen, helper.absolutePos(furnace));
    }

    // --- O índice e o remote machines -------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void linkedMachineBelongsToTheRouterUntilUnlinked(GameTestHelper helper) {
        RouterBlockEntity a = routerOn(helper, CHEST_A);
        RouterBlockEntity b = routerOn(helper, CHEST_B);
        helper.setBlock(FURNACE, Blocks.FURNACE);

        // The first step polls until both routers are loaded; the step after it runs once, on the
        // tick that condition passes.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // The range upgrade is installed before the link, the order every linking test
                    // here keeps.
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, a, FURNACE);

                    // quem pergunta por B encontra A, e quem pergunta por A não vê nada
                    eq(helper, other(helper, b, FURNACE), a, "outro dono para B");
                    eq(helper, other(helper, a, FURNACE), null, "outro dono para A");

                    // unlinkMachine returns true only if the position was linked, so the following
                    // null comes from the unlink and not from a link that never happened.
                    helper.assertTrue(a.unlinkMachine(helper.absolutePos(FURNACE)), "não desvinculou");

                    eq(helper, other(helper, b, FURNACE), null, "depois de desvincular");
                    // e nada ficou para limpar: a desvinculada some do índice sozinha
                    helper.assertTrue(
                            RouterOwners.get().at(helper.getLevel(), helper.absolutePos(FURNACE)).isEmpty(),
                            "o índice guardou a desvinculada");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void inactiveMachinesStillBelong(GameTestHelper helper) {
        RouterBlockEntity a = routerOn(helper, CHEST_A);
        RouterBlockEntity b = routerOn(helper, CHEST_B);
        helper.setBlock(FAR_FURNACE, Blocks.FURNACE);
        helper.setBlock(FURNACE, Blocks.FURNACE);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // The finally clears FAR_FURNACE even when an assertion throws, so the block
                    // placed high above the structure does not outlive a failed run.
                    try {
                        a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                        // o vínculo aceita a máquina fora do raio, e a posse vem junto
                        RangeTestSupport.link(helper, a, FAR_FURNACE);
                        eq(helper, other(helper, b, FAR_FURNACE), a, "fora do raio");

                        // A second, in-range link, so that after the upgrade is removed both an
                        // in-range and an out-of-range machine are checked.
                        RangeTestSupport.link(helper, a, FURNACE);
                        // sem o upgrade: inativo, mas continua pertencendo
                        a.setRangeUpgrade(ItemStack.EMPTY);
                        // This proves the ownership checks below run with the range inactive.
                        helper.assertFalse(a.rangeActive(), "o upgrade ainda vale");
                        eq(helper, other(helper, b, FURNACE), a, "sem o upgrade");
                        eq(helper, other(helper, b, FAR_FURNACE), a, "fora do raio, sem o upgrade");
                    } finally {
                        helper.setBlock(FAR_FURNACE, Blocks.AIR);
                    }
                })
                .thenSucceed();
    }

    // --- A máquina colada -------------------------------------------------------------

    /**
     * Uma máquina colada pertence ao roteador que encosta nela; para ele mesmo
     * não há outro dono.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void attachedMachineBelongsToTheTouchingRouter(GameTestHelper helper) {
        helper.setBlock(FURNACE, Blocks.FURNACE);
        // A encosta na fornalha: o roteador da face de cima
        helper.setBlock(FURNACE.above(), ModBlocks.ROUTER.get().defaultBlockState()
                .setValue(RouterBlock.FACING, Direction.UP)
                .setValue(RouterBlock.TIER, RouterTier.ADVANCED));
        // Router A is placed above the furnace by hand instead of through routerOn, so that its
        // attached machine is the furnace and not a chest.
        RouterBlockEntity a = (RouterBlockEntity) helper.getBlockEntity(FURNACE.above());
        RouterBlockEntity b = routerOn(helper, CHEST_B);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // a colada pertence a A sem nenhum upgrade de raio
                    eq(helper, a.machinePos(), helper.absolutePos(FURNACE), "presa de A");
                    // No link and no upgrade were ever set on A, so B finding A shows ownership
                    // comes from touching alone.
                    eq(helper, other(helper, b, FURNACE), a, "outro dono para B");
                    eq(helper, other(helper, a, FURNACE), null, "outro dono para A");
                })
                .thenSucceed();
    }

    // --- Relido do NBT ----------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void nbtReloadedInTheWorldMovesTheIndex(GameTestHelper helper) {
        RouterBlockEntity a = routerOn(helper, CHEST_A);
        RouterBlockEntity b = routerOn(helper, CHEST_B);
        // The second furnace is one block east of FURNACE, at relative (4, 1, 4).
        BlockPos second = FURNACE.east();
        helper.setBlock(FURNACE, Blocks.FURNACE);
        helper.setBlock(second, Blocks.FURNACE);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // The same registry lookup serves the save and the reload, so the tag
                    // round-trips in this level.
                    HolderLookup.Provider registries = helper.getLevel().registryAccess();
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, a, second);
                    // guarda a tag com a segunda vinculada
                    CompoundTag withSecond = a.saveWithoutMetadata(registries);

                    // After this swap the live state has FURNACE linked and second unlinked, the
                    // opposite of the saved tag.
                    helper.assertTrue(a.unlinkMachine(helper.absolutePos(second)), "não desvinculou");
                    RangeTestSupport.link(helper, a, FURNACE);
                    eq(helper, other(helper, b, FURNACE), a, "antes de reler");
                    eq(helper, other(helper, b, second), null, "a outra antes de reler");

                    // Reloading the old tag brings back second and drops FURNACE; the checks below
                    // prove the index followed the reloaded list and not only the router's own
                    // state.
                    a.loadWithComponents(withSecond, registries);

                    // Both halves must hold, so a reload that merged the lists instead of
                    // replacing them fails here.
                    helper.assertTrue(a.remoteMachines().contains(helper.absolutePos(second))
                            && !a.remoteMachines().contains(helper.absolutePos(FURNACE)), "o NBT relido");
                    // o índice andou junto: a antiga sai, a nova entra
                    eq(helper, other(helper, b, FURNACE), null, "a antiga depois de reler");
                    // Reading the raw owner set via at() shows A was removed from the index, not
                    // just filtered out by otherRouter.
                    helper.assertFalse(RouterOwners.get()
                            .at(helper.getLevel(), helper.absolutePos(FURNACE)).contains(a), "a antiga ficou no índice");
                    eq(helper, other(helper, b, second), a, "a nova depois de reler");
                })
                .thenSucceed();
    }

    // --- O roteador quebrado sai sozinho ----------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void brokenRouterLeavesTheIndex(GameTestHelper helper) {
        RouterBlockEntity a = routerOn(helper, CHEST_A);
        RouterBlockEntity b = routerOn(helper, CHEST_B);
        helper.setBlock(FURNACE, Blocks.FURNACE);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    RangeTestSupport.waitLoaded(helper, a);
                    RangeTestSupport.waitLoaded(helper, b);
                })
                .thenExecute(() -> {
                    // Same setup as the first test: A owns FURNACE through a link before anything
                    // is broken.
                    a.setRangeUpgrade(RangeTestSupport.rangeUpgrade());
                    RangeTestSupport.link(helper, a, FURNACE);
                    eq(helper, other(helper, b, FURNACE), a, "antes de quebrar");
                    // Setting air on CHEST_A.above() removes router A's block and its block
                    // entity; the index is read again in the next step.
                    helper.setBlock(CHEST_A.above(), Blocks.AIR);
                })
                .thenExecuteAfter(1, () -> {
                    // a leitura espera um tick depois de quebrar
                    eq(helper, other(helper, b, FURNACE), null, "depois de quebrar");
                    // The raw owner set at FURNACE must no longer hold A, so breaking the router
                    // cleared its entry without any unlink call.
                    helper.assertFalse(RouterOwners.get()
                            .at(helper.getLevel(), helper.absolutePos(FURNACE)).contains(a), "A continua no índice");
                })
                .thenSucceed();
    }
}
