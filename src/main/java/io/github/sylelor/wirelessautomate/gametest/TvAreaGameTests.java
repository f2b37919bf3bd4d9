/*
 * Game tests that check where a signal screen's area may go, against a 5 x 3 stone wall built
 * behind a screen facing south. Each area test places a screen at anchor A, builds or changes its
 * surroundings, runs TvAreaCheck.check through the local check helper, and matches the reported
 * kind and position with expect. The checks cover a missing wall block, a torch in front, an
 * overlapping screen, a size cap and a bare 1 x 1 screen. The last test follows a screen entity
 * into the TvLoaded set of its level and out again once the block is removed.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvAreaCheck;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvLoaded;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvAreaGameTests {
    private TvAreaGameTests() {}

    /** Tela voltada para o sul; a parede fica atrás dela, ao norte. */
    private static final Direction FACING = Direction.SOUTH;

    /** (1,1,3) é a âncora. A parede fica em z=2. */
    private static final BlockPos A = new BlockPos(1, 1, 3);
    /**
     * A 4 x 3 area grown up and to the right from the anchor. The overlap test expects no clash
     * with a single-cell screen at x=5, so BIG is expected to stay within x=1..4.
     */
    private static final TvArea BIG = TvArea.grown(4, 3, TvArea.Grow.UP_RIGHT);

    /** Parede de pedra 5 x 3 em z=2, atrás das telas. */
    private static void wall(GameTestHelper helper) {
        // Fills x=1..5 and y=1..3 at z=2, which is 15 stone blocks directly behind the row of
        // screen cells at z=3.
        for (int x = 1; x <= 5; x++) {
            for (int y = 1; y <= 3; y++) {
                helper.setBlock(new BlockPos(x, y, 2), Blocks.STONE);
            }
        }
    }

    private static TvBlockEntity screenAt(GameTestHelper helper, BlockPos pos) {
        // Facing SOUTH puts the screen's back against the stone at z=2, which is the side the area
        // check looks at for the wall.
        helper.setBlock(pos, ModBlocks.SIGNAL_SCREEN.get().defaultBlockState().setValue(TvBlock.FACING, FACING));
        return (TvBlockEntity) helper.getBlockEntity(pos);
    }

    private static TvAreaCheck.Problem check(
            GameTestHelper helper, TvArea area, int max, List<TvBlockEntity> others) {
        // The same max goes into both limit arguments. The anchor is turned into an absolute
        // position, so the positions in reported problems are absolute as well.
        return TvAreaCheck.check(helper.getLevel(), helper.absolutePos(A), FACING, area, max, max, others);
    }

    private static void expect(GameTestHelper helper, TvAreaCheck.Problem got,
            TvAreaCheck.Kind kind, BlockPos relative) {
        helper.assertTrue(got.kind() == kind, "esperava " + kind + " e veio " + got);
        // A null relative position skips the position check. The NONE and TOO_BIG cases use it
        // because they don't assert a position.
        if (relative != null) {
            helper.assertTrue(helper.absolutePos(relative).equals(got.pos()), "posição " + got.pos());
        }
    }

    /**
     * Uma área 4 x 3 inteira grudada na parede fica livre.
     */
    @GameTest(template = "empty7")
    public static void areaLivreContraParede(GameTestHelper helper) {
        wall(helper);
        screenAt(helper, A);
        expect(helper, check(helper, BIG, 32, List.of()), TvAreaCheck.Kind.NONE, null);
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void faltaParede(GameTestHelper helper) {
        wall(helper);
        // Tira um bloco da parede, no meio da área.
        helper.setBlock(new BlockPos(3, 2, 2), Blocks.AIR);
        screenAt(helper, A);

        // The problem is reported at the screen cell (3,2,3) in front of the gap, not at the
        // missing stone (3,2,2).
        expect(helper, check(helper, BIG, 32, List.of()), TvAreaCheck.Kind.NO_WALL, new BlockPos(3, 2, 3));
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void tochaNaFrenteBloqueia(GameTestHelper helper) {
        wall(helper);
        // Dirt under (2,1,3) gives the grass and the torch a block to stand on.
        helper.setBlock(new BlockPos(2, 0, 3), Blocks.DIRT);
        // Grama na frente não bloqueia a área.
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.SHORT_GRASS);
        screenAt(helper, A);
        expect(helper, check(helper, BIG, 32, List.of()), TvAreaCheck.Kind.NONE, null);

        // Tocha na frente bloqueia.
        helper.setBlock(new BlockPos(2, 1, 3), Blocks.TORCH);
        // The cell that held grass and passed is now reported as BLOCKED once it holds a torch.
        expect(helper, check(helper, BIG, 32, List.of()), TvAreaCheck.Kind.BLOCKED, new BlockPos(2, 1, 3));
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void outraTelaSobrepoe(GameTestHelper helper) {
        wall(helper);
        screenAt(helper, A);
        // Outra tela cuja área invade a da primeira.
        BlockPos otherPos = new BlockPos(5, 1, 3);
        TvBlockEntity other = screenAt(helper, otherPos);
        // Grown up and to the left from x=5, this area reaches back toward x=4, inside BIG.
        other.setArea(TvArea.grown(2, 1, TvArea.Grow.UP_LEFT));

        // OVERLAP points at the anchor of the other screen, not at the shared cell.
        expect(helper, check(helper, BIG, 32, List.of(other)), TvAreaCheck.Kind.OVERLAP, otherPos);

        // Shrinking the other screen to its own cell at x=5 clears the overlap.
        other.setArea(TvArea.SINGLE);
        expect(helper, check(helper, BIG, 32, List.of(other)), TvAreaCheck.Kind.NONE, null);
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void tamanhoAcimaDoTeto(GameTestHelper helper) {
        wall(helper);
        screenAt(helper, A);
        expect(helper,
                check(helper, TvArea.grown(5, 1, TvArea.Grow.UP_RIGHT), 4, List.of()), TvAreaCheck.Kind.TOO_BIG, null);
        helper.succeed();
    }

    /** 1 x 1 só ocupa a própria âncora: basta a parede atrás dela. */
    @GameTest(template = "empty7")
    public static void umPorUmSempreLivre(GameTestHelper helper) {
        // Only the single stone behind the anchor is placed, with no full wall.
        helper.setBlock(new BlockPos(1, 1, 2), Blocks.STONE);
        screenAt(helper, A);
        expect(helper, check(helper, TvArea.SINGLE, 32, List.of()), TvAreaCheck.Kind.NONE, null);
        helper.succeed();
    }

    /**
     * A entidade entra no TvLoaded ao carregar e sai quando o bloco é removido.
     */
    @GameTest(template = "empty7", timeoutTicks = 100)
    public static void entraESaiDoTvLoaded(GameTestHelper helper) {
        wall(helper);
        TvBlockEntity tv = screenAt(helper, A);

        // The sequence polls each condition tick by tick, within timeoutTicks = 100. Registration
        // is waited for rather than asserted right away, and the removal is then checked the same
        // way.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(TvLoaded.of(helper.getLevel()).contains(tv), "não entrou"))
                .thenExecute(() -> helper.setBlock(A, Blocks.AIR))
                .thenWaitUntil(() -> helper.assertFalse(TvLoaded.of(helper.getLevel()).contains(tv), "não saiu"))
                .thenSucceed();
    }
}
