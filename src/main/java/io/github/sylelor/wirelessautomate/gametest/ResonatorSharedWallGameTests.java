/*
 * Game tests for two Armilars that share one wall column. The first is built facing east from
 * (5,1,1) and the second facing west from (1,1,1), leaving out the blocks at x=5 so that the first
 * one's wall closes it. Each test waits for the first to form, builds the second and waits until
 * it reports a `SHARED_WALL` problem. The tests then check that the wall stays with the first and
 * that the status line names the owning core. They also check that breaking a piece of the first
 * hands the wall to the second, and that an unload, reload and revalidation keeps the first as
 * owner. Ownership is read from `ResonatorMembers.owner`, keyed by dimension and absolute
 * position, and compared with the owning core's absolute position.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorCasingBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;
import io.github.sylelor.wirelessautomate.resonator.ResonatorMembers;
import io.github.sylelor.wirelessautomate.resonator.ResonatorStatus;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Parede compartilhada: duas Armilares Ressonantes que dividem uma parede. A primeira a montar fica
 * com a parede, a segunda não monta e a linha de status mostra a posição do Núcleo dono.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorSharedWallGameTests {

    /**
     * Holds only static test methods and is never instantiated.
     */
    private ResonatorSharedWallGameTests() {}

    /** A primeira, virada ao leste; a parede dividida fica em x=5. */
    private static final BlockPos FIRST_ORIGIN = new BlockPos(5, 1, 1);
    /** A segunda, virada ao oeste, usando a parede da primeira. */
    private static final BlockPos SECOND_ORIGIN = new BlockPos(1, 1, 1);
    /**
     * The second core's position in structure coordinates, derived from its origin and west
     * facing; `core` and `assertFormed` take it in that form.
     */
    private static final BlockPos SECOND_CORE =
            ResonatorTestSupport.coreOf(SECOND_ORIGIN, ResonatorLayout.Face.WEST);
    /** Uma peça da parede dividida. */
    private static final BlockPos SHARED = new BlockPos(5, 1, 3);

    /**
     * O segundo não monta sobre a parede do primeiro, e a linha de status traz a posição do Núcleo dono.
     */
    @GameTest(template = "empty11")
    public static void paredeDivididaNaoMonta(GameTestHelper helper) {
        BlockPos first = ResonatorTestSupport.build(helper, FIRST_ORIGIN, ResonatorLayout.Face.EAST,
                ResonatorTestSupport.Layout.SEM_SINTONIZADOR, RouterTier.BASIC);
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, first, true))
                .thenExecute(() -> buildSecond(helper))
                .thenWaitUntil(() -> assertSharedWall(helper))
                .thenExecute(() -> {
                    // By the time `assertSharedWall` passed, the second had already reported its
                    // problem; here it must also be unformed.
                    ResonanceCoreBlockEntity second = ResonatorTestSupport.core(helper, SECOND_CORE);
                    helper.assertTrue(!second.formed(), "o segundo montou com a parede do primeiro");
                    assertFormed(helper, first, true);
                    BlockPos owner = helper.absolutePos(first);
                    // For a shared wall, the problem's coordinates must be the absolute position
                    // of the core that owns the wall, not the contested block.
                    ResonatorLayout.Broken problem = second.lastProblem();
                    helper.assertTrue(problem.x() == owner.getX() && problem.y() == owner.getY()
                                    && problem.z() == owner.getZ(),
                            "a posição do problema é a do Núcleo dono: " + problem);
                    // The status line must be a translatable component whose first argument is the
                    // owner's position, formatted as "x y z".
                    ComponentContents statusLine = ResonatorStatus.line(second).getContents();
                    if (!(statusLine instanceof TranslatableContents t)) {
                        throw new GameTestAssertException("a linha do status não é traduzível");
                    }
                    helper.assertValueEqual(t.getKey(),
                            "block.wirelessautomate.resonance_core.problem.shared_wall", "linha do status");
                    helper.assertValueEqual(String.valueOf(t.getArgs()[0]),
                            owner.getX() + " " + owner.getY() + " " + owner.getZ(), "a posição na linha");
                    // The shared piece's owner in the member index must still be the first core.
                    helper.assertTrue(owner.equals(ResonatorMembers.owner(helper.getLevel().dimension(),
                            helper.absolutePos(SHARED))), "a parede continua do primeiro");
                    // The casing's `FACING` shows which Armilar's frame the slab belongs to; east
                    // is the first.
                    helper.assertTrue(helper.getBlockState(SHARED).getValue(ResonatorCasingBlock.FACING) == Direction.EAST,
                            "a Laje da parede segue no quadro do primeiro");
                })
                .thenSucceed();
    }

    /**
     * Quebrar uma peça do primeiro o desmonta, e o segundo monta e fica com a parede.
     */
    @GameTest(template = "empty11")
    public static void desmontarOPrimeiroLiberaOSegundo(GameTestHelper helper) {
        BlockPos first = ResonatorTestSupport.build(helper, FIRST_ORIGIN, ResonatorLayout.Face.EAST,
                ResonatorTestSupport.Layout.SEM_SINTONIZADOR, RouterTier.BASIC);
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, first, true))
                .thenExecute(() -> buildSecond(helper))
                .thenWaitUntil(() -> assertSharedWall(helper))
                .thenExecute(() -> helper.getLevel().destroyBlock(helper.absolutePos(new BlockPos(9, 1, 1)), false))
                .thenWaitUntil(() -> assertFormed(helper, SECOND_CORE, true))
                .thenExecute(() -> {
                    // Once the second has formed, the first must be unformed after losing its
                    // piece at (9,1,1).
                    assertFormed(helper, first, false);
                    // The new owner is compared as an absolute position, the form
                    // `ResonatorMembers.owner` returns.
                    BlockPos owner = helper.absolutePos(SECOND_CORE);
                    helper.assertTrue(owner.equals(ResonatorMembers.owner(helper.getLevel().dimension(),
                            helper.absolutePos(SHARED))), "a parede passou ao segundo");
                    // The slab's facing must have switched to the second's west frame.
                    helper.assertTrue(helper.getBlockState(SHARED).getValue(ResonatorCasingBlock.FACING) == Direction.WEST,
                            "a Laje da parede no quadro do segundo");
                })
                .thenSucceed();
    }

    /**
     * Descarregar e recarregar o primeiro, revalidando o segundo antes dele, não troca o dono da parede.
     */
    @GameTest(template = "empty11")
    public static void recarregarNaoTrocaODono(GameTestHelper helper) {
        BlockPos first = ResonatorTestSupport.build(helper, FIRST_ORIGIN, ResonatorLayout.Face.EAST,
                ResonatorTestSupport.Layout.SEM_SINTONIZADOR, RouterTier.BASIC);
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, first, true))
                .thenExecute(() -> buildSecond(helper))
                .thenWaitUntil(() -> assertSharedWall(helper))
                // simula a recarga do chunk do primeiro, e os dois se revalidam
                .thenExecute(() -> {
                    // `a` is the first, which owns the wall, and `b` is the second, which reported
                    // the shared wall.
                    ResonanceCoreBlockEntity a = ResonatorTestSupport.core(helper, first);
                    ResonanceCoreBlockEntity b = ResonatorTestSupport.core(helper, SECOND_CORE);
                    // Unloading the first must drop its entries from the member index, leaving the
                    // wall with no owner.
                    a.onChunkUnloaded();
                    helper.assertTrue(ResonatorMembers.owner(helper.getLevel().dimension(),
                            helper.absolutePos(SHARED)) == null, "o descarregamento solta o índice");
                    // The second is revalidated before the first, so it gets the first chance to
                    // form while the first is still restoring itself; the checks below require it
                    // still to fail.
                    a.onLoad();
                    ResonatorFormation.revalidate(helper.getLevel(), b);
                    ResonatorFormation.revalidate(helper.getLevel(), a);
                    // o primeiro continua dono da parede
                    helper.assertTrue(!b.formed(), "o segundo montou na recarga");
                    // The first must have re-formed and taken back the wall, with no change of
                    // owner.
                    helper.assertTrue(a.formed(), "o primeiro desmontou na recarga");
                    helper.assertTrue(helper.absolutePos(first).equals(ResonatorMembers.owner(
                            helper.getLevel().dimension(), helper.absolutePos(SHARED))), "a parede trocou de dono");
                })
                .thenSucceed();
    }

    /**
     * Monta a segunda Armilar, virada ao oeste, sem os blocos da coluna x da primeira: no lugar deles fica
     * a parede da primeira.
     */
    private static void buildSecond(GameTestHelper helper) {
        // The predicate leaves out positions whose x equals the first origin's x, so the second
        // Armilar's wall there is the first one's existing wall.
        ResonatorTestSupport.build(helper, SECOND_ORIGIN, ResonatorLayout.Face.WEST,
                ResonatorTestSupport.Layout.SEM_SINTONIZADOR, RouterTier.BASIC,
                p -> p.getX() == FIRST_ORIGIN.getX());
    }

    /**
     * Used as a wait condition: it throws until the second core exists and reports `SHARED_WALL`,
     * and it guards against a null block entity while the second is still being placed.
     */
    private static void assertSharedWall(GameTestHelper helper) {
        ResonanceCoreBlockEntity second = ResonatorTestSupport.core(helper, SECOND_CORE);
        helper.assertTrue(second != null && second.lastProblem() != null
                        && second.lastProblem().problem() == ResonatorLayout.Problem.SHARED_WALL,
                "o segundo ainda não acusou a parede: " + (second == null ? null : second.lastProblem()));
    }

    /**
     * Throws unless the core exists and its formed state matches; the message adds the core's last
     * problem to help explain a failure.
     */
    private static void assertFormed(GameTestHelper helper, BlockPos core, boolean formed) {
        ResonanceCoreBlockEntity entity = ResonatorTestSupport.core(helper, core);
        helper.assertTrue(entity != null && entity.formed() == formed,
                (formed ? "não montou" : "não desmontou")
                        + (entity == null ? "" : ": " + entity.lastProblem()));
    }
}
