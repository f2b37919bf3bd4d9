/*
 * Builds resonator structures in a test world and checks, in timed steps, that the Armillary
 * forms, refuses to form, breaks apart and forms again, as seen through block-state properties and
 * the core's block entity. Most tests place blocks with ResonatorTestSupport.build, then run a
 * sequence whose thenWaitUntil steps retry assertRevalidated or assertFormed each tick until the
 * core has evaluated the structure. assertCell, assertCasing, assertColumn and assertPart then
 * compare cells with the expected plan. rotate and outward turn the south-facing plan toward the
 * other fronts. Other tests cover the ResonatorPorts index, which is shared static state, and also
 * core drops, recipes, config defaults and the old glass id.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.BasePosition;
import io.github.sylelor.wirelessautomate.resonator.Corner;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreItem;
import io.github.sylelor.wirelessautomate.resonator.ResonatorCasingBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorColumnBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorCradleBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorFormation;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPorts;
import io.github.sylelor.wirelessautomate.resonator.StackPart;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A montagem do ressonador no mundo: cada teste monta os blocos e confere
 * em fases, esperando os ticks entre elas.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorFormationGameTests {

    // Posições relativas das peças de uma Armilar com a frente para o Sul.
    private static final UnaryOperator<BlockPos> ENERGY_PORT = o -> o.offset(4, 0, 2);
    /**
     * These offsets from the origin fit only the default south-facing build. The Crystal Port sits
     * at local (0, 0, 2) on the west side and the Tuner at (2, 0, 0) on the north side.
     */
    private static final UnaryOperator<BlockPos> CRYSTAL_PORT = o -> o.offset(0, 0, 2);
    private static final UnaryOperator<BlockPos> TUNER = o -> o.offset(2, 0, 0);

    /**
     * The class holds only static tests and helpers, so it is never instantiated.
     */
    private ResonatorFormationGameTests() {}

    // Sem a Porta de Cristais a Armilar não monta: cada peça fica solta e
    // o Núcleo guarda o tier.
    @GameTest(template = "empty7")
    public static void blocosNascemSoltos(GameTestHelper helper) {
        // The origin is relative to the test structure. build places the whole layout from it and
        // returns the core's relative position, which later steps pass to helper.absolutePos when
        // they need world coordinates.
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.ELITE);
        // Uma laje no lugar da Porta de Cristais.
        helper.setBlock(CRYSTAL_PORT.apply(origin), ModBlocks.RESONATOR_CASING.get());

        // The wait step retries assertRevalidated each tick until the core reports a last problem,
        // so the checks below run only after the core has evaluated the structure at least once.
        helper.startSequence()
                .thenWaitUntil(() -> assertRevalidated(helper, core))
                .thenExecute(() -> {
                    // The corner casing at the origin must report LOOSE rather than a base
                    // position, because the structure never formed.
                    BlockState casing = helper.getBlockState(origin);
                    helper.assertTrue(casing.is(ModBlocks.RESONATOR_CASING.get()), "laje no canto");
                    helper.assertTrue(casing.getValue(ResonatorCasingBlock.POSITION) == BasePosition.LOOSE,
                            "laje solta");
                    // For a LOOSE column only the part is compared, and assertColumn ignores the
                    // corner argument.
                    assertColumn(helper, origin.offset(1, 1, 1), StackPart.LOOSE, Corner.SE);

                    // The ports, the Tuner and the core all carry ResonatorPartBlock.FORMED, and
                    // each must be false when formation fails.
                    for (BlockPos pos : List.of(ENERGY_PORT.apply(origin), TUNER.apply(origin), core)) {
                        helper.assertTrue(!helper.getBlockState(pos).getValue(ResonatorPartBlock.FORMED),
                                "peça solta em " + pos);
                    }
                    // The tier is checked both on the block state and on the block entity, and
                    // both must survive a failed formation.
                    helper.assertTrue(helper.getBlockState(core).getValue(RouterBlock.TIER) == RouterTier.ELITE,
                            "tier do Núcleo");
                    helper.assertTrue(ResonatorTestSupport.core(helper, core).tier() == RouterTier.ELITE,
                            "tier pela entidade");
                })
                .thenSucceed();
    }

    // A Armilar monta com a frente para cada um dos quatro lados.
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void armilarMontaDeFrenteParaOSul(GameTestHelper helper) {
        // The four front tests share one body, and only the front passed to build and to the
        // checks changes.
        montaNaFrente(helper, ResonatorLayout.Face.SOUTH, ResonatorTestSupport.Layout.ARMILAR);
    }

    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void armilarMontaDeFrenteParaOOeste(GameTestHelper helper) {
        montaNaFrente(helper, ResonatorLayout.Face.WEST, ResonatorTestSupport.Layout.ARMILAR);
    }

    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void armilarMontaDeFrenteParaONorte(GameTestHelper helper) {
        montaNaFrente(helper, ResonatorLayout.Face.NORTH, ResonatorTestSupport.Layout.ARMILAR);
    }

    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void armilarMontaDeFrenteParaOLeste(GameTestHelper helper) {
        montaNaFrente(helper, ResonatorLayout.Face.EAST, ResonatorTestSupport.Layout.ARMILAR);
    }

    // Sem o Sintonizador, o lugar dele guarda uma Laje e a Armilar monta
    // mesmo assim.
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void armilarSemSintonizadorMonta(GameTestHelper helper) {
        montaNaFrente(helper, ResonatorLayout.Face.SOUTH, ResonatorTestSupport.Layout.SEM_SINTONIZADOR);
    }

    /**
     * Builds a BASIC-tier layout facing front and waits for it to form. It then walks every cell
     * of the 5x5x5 box and compares it with ResonatorLayout.expected, after rotating the
     * south-facing plan to the given front.
     */
    private static void montaNaFrente(GameTestHelper helper, ResonatorLayout.Face front, ResonatorTestSupport.Layout layout) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, front, layout, RouterTier.BASIC);
        // A estrutura gira em volta do próprio eixo vertical.
        Direction frontDirection = ResonatorTestSupport.direction(front, ResonatorLayout.Face.SOUTH);

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> {
                    // lx, ly and lz are local south-facing coordinates. Subtracting 2 centres them
                    // on the middle column so rotate turns the plan about that column, and adding
                    // 2 back returns the result to the box. For example, facing WEST, lx=4, lz=2
                    // gives (2, 0), which rotates to (0, 2), so the cell lands at origin + (2, ly,
                    // 4).
                    for (int lx = 0; lx < 5; lx++) {
                        for (int ly = 0; ly < 5; ly++) {
                            for (int lz = 0; lz < 5; lz++) {
                                int[] rotated = rotate(front, lx - 2, lz - 2);
                                BlockPos pos = origin.offset(2 + rotated[0], ly, 2 + rotated[1]);
                                assertCell(helper, pos, front, layout, lx, ly, lz);
                            }
                        }
                    }
                    // O Núcleo fica na casa padrão (2, 0, 4), girada.
                    int[] coreCell = rotate(front, 0, 2);
                    // The core's local offset (0, 2) rotates per front. Facing WEST it becomes
                    // (-2, 0), so the core must sit at origin + (0, 0, 2).
                    helper.assertTrue(core.equals(origin.offset(2 + coreCell[0], 0, 2 + coreCell[1])),
                            "o Núcleo na casa (2, 0, 4) girada");
                    // Checked on the position build returned, apart from the loop, with the core
                    // facing the rotated front.
                    assertPart(helper, core, frontDirection, true);

                    // The same count of 35 is required for both layouts, so leaving out the Tuner
                    // must not change the member total.
                    helper.assertValueEqual(
                            ResonatorTestSupport.core(helper, core).members().size(), 35,
                            "membros da Armilar");
                    // hasTuner must be true exactly for the ARMILAR layout and false when a Casing
                    // holds the Tuner slot.
                    helper.assertTrue(ResonatorTestSupport.core(helper, core).hasTuner()
                            == (layout == ResonatorTestSupport.Layout.ARMILAR),
                            "o Sintonizador conta só quando há um");
                })
                .thenSucceed();
    }

    /** Gira um deslocamento dado com a frente para o Sul até a frente dada. */
    private static int[] rotate(ResonatorLayout.Face front, int dx, int dz) {
        // Each case turns the south-facing offset a further quarter turn. WEST maps (dx, dz) to
        // (-dz, dx), NORTH negates both, and EAST maps to (dz, -dx). For example, the core offset
        // (0, 2) becomes (-2, 0) for WEST, (0, -2) for NORTH and (2, 0) for EAST, always pointing
        // toward the front. Any other Face value throws, which fails the test.
        return switch (front) {
            case SOUTH -> new int[] {dx, dz};
            case WEST -> new int[] {-dz, dx};
            case NORTH -> new int[] {-dx, -dz};
            case EAST -> new int[] {dz, -dx};
            default -> throw new IllegalArgumentException(front.name());
        };
    }

    /** Para onde está de frente a Porta da face dx/dz, em Sul. */
    private static Direction outward(ResonatorLayout.Face front, int dx, int dz) {
        // The direction is picked by the sign of the rotated offset, testing x before z. The
        // callers' offsets each have one zero axis, so each maps to one horizontal direction.
        // Facing SOUTH, (2, 0) gives EAST, (-2, 0) WEST and (0, -2) NORTH. Facing WEST, (2, 0)
        // turns into (0, 2), so the Energy Port faces SOUTH. A zero offset would fall through to
        // NORTH.
        int[] r = rotate(front, dx, dz);
        return r[0] > 0 ? Direction.EAST
                : r[0] < 0 ? Direction.WEST
                : r[1] > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** Confere uma casa da estrutura contra o esperado. */
    private static void assertCell(GameTestHelper helper, BlockPos pos, ResonatorLayout.Face front,
                                   ResonatorTestSupport.Layout layout, int lx, int ly, int lz) {
        // The expected role comes from the unrotated local cell while pos is the rotated world
        // cell, so every front is compared against the same south-facing plan.
        BlockState state = helper.getBlockState(pos);
        switch (ResonatorLayout.expected(lx, ly, lz)) {
            case CASING -> {
                // Casing position names are built from the local indices: lx=1, lz=0 gives p10,
                // the BasePosition.P10 that the piston and repair tests expect. Every casing must
                // also face the structure's front.
                helper.assertTrue(state.is(ModBlocks.RESONATOR_CASING.get()), "laje em " + pos + ": " + state);
                // A posição segue a casa local, não o mundo.
                helper.assertValueEqual(state.getValue(ResonatorCasingBlock.POSITION),
                        BasePosition.byName("p" + lx + lz), "posição da laje (" + lx + ", " + lz + ")");
                helper.assertValueEqual(state.getValue(ResonatorCasingBlock.FACING),
                        ResonatorTestSupport.direction(front, ResonatorLayout.Face.SOUTH), "frente da laje");
            }
            case COLUMN -> {
                // The corner is taken from the rotated world offset, not the local one, so it
                // names the world quadrant, with r[0] > 0 meaning east and r[1] > 0 meaning south.
                // For example, lx=3, lz=3 facing SOUTH gives (1, 1), which is SE. Facing WEST it
                // rotates to (-1, 1), which is SW.
                int[] r = rotate(front, lx - 2, lz - 2);
                Corner corner = r[0] > 0 ? (r[1] > 0 ? Corner.SE : Corner.NE)
                        : (r[1] > 0 ? Corner.SW : Corner.NW);
                // Row ly 1 must be the LOWER half, and any other row of a column cell must be
                // UPPER.
                assertColumn(helper, pos, ly == 1 ? StackPart.LOWER : StackPart.UPPER, corner);
            }
            // Cradle cells follow the same row rule as columns but have no corner.
            case CRADLE -> helper.assertTrue(
                    state.is(ModBlocks.RESONATOR_CRADLE.get())
                            && state.getValue(ResonatorCradleBlock.PART) == (ly == 1 ? StackPart.LOWER : StackPart.UPPER),
                    "berço em " + pos + ": " + state);
            case CORE -> assertPart(helper, pos, ResonatorTestSupport.direction(front, ResonatorLayout.Face.SOUTH), true);
            // Ports and the Tuner face outward from their side of the box. In the south-facing
            // plan the local offsets (2, 0), (-2, 0) and (0, -2) are the east, west and north
            // sides.
            case ENERGY_PORT -> assertPart(helper, pos, outward(front, 2, 0), true);
            case CRYSTAL_PORT -> assertPart(helper, pos, outward(front, -2, 0), true);
            // Sem Sintonizador, uma Laje ocupa o lugar dele.
            case TUNER -> {
                if (layout == ResonatorTestSupport.Layout.ARMILAR) {
                    assertPart(helper, pos, outward(front, 0, -2), true);
                } else {
                    // The filler Casing is checked only for P20, the name the casing rule gives
                    // local cell (2, 0). If the block lacked the casing POSITION property,
                    // getValue would throw and fail the test.
                    helper.assertValueEqual(state.getValue(ResonatorCasingBlock.POSITION), BasePosition.P20,
                            "Laje no lugar do Sintonizador");
                }
            }
            // Any cell the plan leaves unassigned must be air, which is how the interior and the
            // gaps around the frame are checked.
            default -> helper.assertTrue(state.isAir(), "ar em " + pos + ": " + state);
        }
    }

    // O interior precisa ficar vazio: terra nele impede a Armilar, e o
    // problema diz onde.
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void blocoNoArNaoMonta(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        // origin + (1, 1, 2) lies inside the box at local row 1, a cell the plan expects to hold
        // air.
        BlockPos dirt = origin.offset(1, 1, 2);
        helper.setBlock(dirt, Blocks.DIRT);

        helper.startSequence()
                .thenWaitUntil(() -> assertRevalidated(helper, core))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity entity = ResonatorTestSupport.core(helper, core);
                    helper.assertTrue(!entity.formed(), "montou com terra no ar");
                    ResonatorLayout.Broken problem = entity.lastProblem();
                    helper.assertTrue(problem.problem() == ResonatorLayout.Problem.INTERIOR_NOT_EMPTY,
                            "problema: " + problem);
                    // A posição é a da terra, em coordenada absoluta.
                    BlockPos at = helper.absolutePos(dirt);
                    // The problem's coordinates are compared with the absolute position, because
                    // the core reports world coordinates, not test-relative ones.
                    helper.assertTrue(problem.x() == at.getX() && problem.y() == at.getY()
                            && problem.z() == at.getZ(), "a posição do problema é a da terra: " + problem);
                })
                .thenSucceed();
    }

    // Uma Coluna arrancada desmonta a Armilar, e os blocos que ficaram
    // voltam ao estado solto.
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void quebrarUmaColunaDesmonta(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.ELITE);

        // Once formed, the column block at origin + (3, 2, 3) is broken. destroyBlock takes an
        // absolute position, and false suppresses drops.
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> helper.getLevel()
                        .destroyBlock(helper.absolutePos(origin.offset(3, 2, 3)), false))
                .thenWaitUntil(() -> assertFormed(helper, core, false))
                .thenExecute(() -> {
                    // Both the other column and the remaining lower half of the broken one at
                    // origin + (3, 1, 3) must revert to LOOSE.
                    assertColumn(helper, origin.offset(1, 1, 1), StackPart.LOOSE, Corner.SE);
                    assertColumn(helper, origin.offset(3, 1, 3), StackPart.LOOSE, Corner.SE);
                    helper.assertTrue(helper.getBlockState(origin.offset(2, 1, 2))
                            .getValue(ResonatorCradleBlock.PART) == StackPart.LOOSE,
                            "berço solto");
                    // assertCasing checks block and position together, here for the corner casing
                    // at the origin.
                    assertCasing(helper, origin, BasePosition.LOOSE);

                    // The parts keep their south-front facings after the breakdown, and only
                    // FORMED turns false.
                    assertPart(helper, ResonatorTestSupport.ENERGY_PORT, Direction.EAST, false);
                    assertPart(helper, core, Direction.SOUTH, false);
                    // O Núcleo guarda o tier ao desmontar.
                    helper.assertTrue(ResonatorTestSupport.core(helper, core).tier() == RouterTier.ELITE,
                            "tier do Núcleo");
                })
                .thenSucceed();
    }

    // Uma casca antiga, toda de Lajes, com um Núcleo na parede não monta,
    // e o Núcleo guarda tier, cristal e redstone.
    @GameTest(template = "empty7", timeoutTicks = 200)
    public static void mundoAntigoNaoMontaEGuardaOsItens(GameTestHelper helper) {
        // Uma casca 5x5x5 só de Lajes, oca por dentro.
        for (int x = 1; x <= 5; x++) {
            for (int y = 1; y <= 5; y++) {
                for (int z = 1; z <= 5; z++) {
                    // A cell belongs to the shell when any coordinate lies on the 1 or 5 face,
                    // which leaves the 3x3x3 block from 2 to 4 hollow.
                    if (x == 1 || x == 5 || y == 1 || y == 5 || z == 1 || z == 5) {
                        helper.setBlock(new BlockPos(x, y, z), ModBlocks.RESONATOR_CASING.get());
                    }
                }
            }
        }
        // Um Núcleo no meio da parede norte.
        BlockPos core = new BlockPos(3, 3, 1);
        // The core replaces the shell casing at the centre of the z = 1 wall. The tier is set on
        // the block state and FACING points out of the box.
        helper.setBlock(core, ModBlocks.RESONANCE_CORE.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.ELITE)
                .setValue(ResonatorPartBlock.FACING, Direction.NORTH));

        // The crystal and the redstone go in before the sequence starts, so the core holds them
        // before any revalidation can run.
        ResonanceCoreBlockEntity entity = ResonatorTestSupport.core(helper, core);
        ResonatorTestSupport.assertInserted(helper, entity, ResonatorTestSupport.crystal(false, 500));
        entity.addRedstone(7);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    assertRevalidated(helper, core);
                })
                // Alguns ticks a mais para uma montagem tardia aparecer.
                .thenIdle(5)
                .thenExecute(() -> {
                    // The entity is fetched again rather than reused, so the checks see whatever
                    // block entity sits at the core position after revalidation.
                    ResonanceCoreBlockEntity after = ResonatorTestSupport.core(helper, core);
                    helper.assertTrue(!after.formed(), "o mundo antigo montou: " + after.lastProblem());
                    helper.assertTrue(after.tier() == RouterTier.ELITE, "o Núcleo perdeu o tier");
                    // Slot 0 of crystals must still hold the crystal inserted before the sequence.
                    helper.assertTrue(!after.crystals().get(0).isEmpty(), "o Núcleo perdeu o cristal");
                    helper.assertValueEqual(after.redstone(), 7, "a redstone do Núcleo");
                    // A Laje do chão continua solta.
                    helper.assertTrue(helper.getBlockState(new BlockPos(3, 1, 3))
                            .getValue(ResonatorCasingBlock.POSITION) == BasePosition.LOOSE,
                            "a Laje do chão antigo segue solta");
                })
                .thenSucceed();
    }

    // O bloco e o item antigos do vidro do ressonador viram a Laje.
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void vidroAntigoViraLaje(GameTestHelper helper) {
        // The registry lookup of this old id must return the Casing itself, compared by identity,
        // in both the block and the item registries.
        ResourceLocation old = ResourceLocation.parse("wirelessautomate:resonator_glass");
        helper.assertTrue(BuiltInRegistries.BLOCK.get(old) == ModBlocks.RESONATOR_CASING.get(),
                "o bloco antigo não vira a Laje");
        helper.assertTrue(BuiltInRegistries.ITEM.get(old) == ModItems.RESONATOR_CASING.get(),
                "o item antigo não vira a Laje");
        helper.succeed();
    }

    // Uma Laje arrancada desmonta a estrutura, e as Portas, o Sintonizador
    // e o próprio Núcleo voltam a ser blocos soltos.
    @GameTest(template = "empty7")
    public static void quebrarUmaLajeDesmonta(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        BlockPos energy = ENERGY_PORT.apply(origin);

        // Breaking the edge casing at origin + (1, 0, 0), the P10 cell, must tear down the whole
        // structure.
        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> helper.getLevel()
                        .destroyBlock(helper.absolutePos(origin.offset(1, 0, 0)), false))
                .thenWaitUntil(() -> assertFormed(helper, core, false))
                .thenExecute(() -> {
                    // Até as Lajes que não quebraram viram soltas.
                    assertCasing(helper, origin, BasePosition.LOOSE);
                    // A column above the unbroken part must also revert to LOOSE, which shows the
                    // breakdown reaches members other than the broken one.
                    assertColumn(helper, origin.offset(1, 2, 1), StackPart.LOOSE, Corner.SE);

                    // In the south-facing build the Energy Port, Crystal Port and Tuner face EAST,
                    // WEST and NORTH, the outward sides that outward gives.
                    assertPart(helper, energy, Direction.EAST, false);
                    assertPart(helper, CRYSTAL_PORT.apply(origin), Direction.WEST, false);
                    assertPart(helper, TUNER.apply(origin), Direction.NORTH, false);
                    assertPart(helper, core, Direction.SOUTH, false);

                    // A busca e o índice das Portas acompanham.
                    helper.assertTrue(ResonatorPorts.core(helper.getLevel(), helper.absolutePos(energy)) == null,
                            "a Porta de Energia não acha mais o Núcleo");
                    // ResonatorPorts takes the dimension key and absolute positions. A null owner
                    // after the breakdown shows the port was removed from the index.
                    helper.assertTrue(ResonatorPorts.registered(
                            helper.getLevel().dimension(), helper.absolutePos(energy)) == null,
                            "a Porta de Energia sai do índice");
                })
                .thenSucceed();
    }

    // O Núcleo é peça como as outras: quebrá-lo desmonta o conjunto, às
    // Portas restantes junto.
    @GameTest(template = "empty7")
    public static void quebrarONucleoDesmonta(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        BlockPos energy = ENERGY_PORT.apply(origin);

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> {
                    // No wait follows destroyBlock, and the checks below run in the same step, so
                    // the breakdown must happen while the core block is being removed.
                    helper.getLevel().destroyBlock(helper.absolutePos(core), false);

                    // The casing at the P10 cell and a column must already be LOOSE.
                    assertCasing(helper, origin.offset(1, 0, 0), BasePosition.LOOSE);
                    assertColumn(helper, origin.offset(1, 2, 1), StackPart.LOOSE, Corner.SE);

                    assertPart(helper, energy, Direction.EAST, false);
                    assertPart(helper, CRYSTAL_PORT.apply(origin), Direction.WEST, false);
                    assertPart(helper, TUNER.apply(origin), Direction.NORTH, false);

                    // The index entry must be gone as well, even though the core that owned it no
                    // longer exists.
                    helper.assertTrue(ResonatorPorts.registered(
                            helper.getLevel().dimension(), helper.absolutePos(energy)) == null,
                            "a Porta de Energia sai do índice");
                })
                .thenSucceed();
    }

    // O índice guarda um dono por Porta: tirar a Porta em nome de outro
    // Núcleo não a remove.
    @GameTest(template = "empty")
    public static void unregisterNaoTiraAPortaDeOutroNucleo(GameTestHelper helper) {
        // The index is keyed by dimension and absolute port position, with the owning core's
        // absolute position as the value.
        ResourceKey<Level> dimension = helper.getLevel().dimension();
        BlockPos port = helper.absolutePos(new BlockPos(1, 1, 1));
        BlockPos first = helper.absolutePos(new BlockPos(0, 1, 1));
        BlockPos second = helper.absolutePos(new BlockPos(2, 1, 1));
        try {
            // The second register call replaces the first owner of the same port.
            ResonatorPorts.register(dimension, port, first);
            ResonatorPorts.register(dimension, port, second);
            // Unregistering with the first core as owner must be ignored, since that core no
            // longer owns the port.
            ResonatorPorts.unregister(dimension, port, first);
            // A Porta é do segundo agora: a saída do primeiro é obsoleta.
            helper.assertTrue(second.equals(ResonatorPorts.registered(dimension, port)),
                    "a Porta continua do segundo Núcleo");
            // Unregistering with the matching owner removes the entry, so registered returns null.
            ResonatorPorts.unregister(dimension, port, second);
            helper.assertTrue(ResonatorPorts.registered(dimension, port) == null, "o dono tira a Porta");
        } finally {
            // The finally block clears the entry even when an assertion throws, so a failed run
            // does not leave this port in the shared index for later tests.
            ResonatorPorts.unregister(dimension, port, second);
        }
        helper.succeed();
    }

    // O pistão não empurra as Lajes de uma estrutura montada.
    @GameTest(template = "empty7")
    public static void pistaoNaoEmpurraACarcaca(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        // Um pistão ao norte de uma Laje da borda, voltado para ela.
        BlockPos edge = origin.offset(1, 0, 0);
        // The piston sits one block north of the P10 edge casing, outside the box, and faces south
        // into it.
        BlockPos piston = edge.north();

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> {
                    // The piston is placed only after formation, so it acts on a formed structure.
                    // The redstone block to its west powers it.
                    helper.setBlock(piston, Blocks.PISTON.defaultBlockState()
                            .setValue(PistonBaseBlock.FACING, Direction.SOUTH));
                    helper.setBlock(piston.west(), Blocks.REDSTONE_BLOCK);
                })
                .thenIdle(10)
                .thenExecute(() -> {
                    // A Laje não saiu do lugar e a Armilar segue montada.
                    assertCasing(helper, edge, BasePosition.P10);
                    // The far end of the row at origin + (1, 0, 4) must still be casing and the
                    // cell one beyond it, origin + (1, 0, 5), must still be air, so no casing has
                    // left the box.
                    helper.assertTrue(helper.getBlockState(edge.south(4))
                            .is(ModBlocks.RESONATOR_CASING.get()), "a fila de Lajes andou");
                    helper.assertTrue(helper.getBlockState(edge.south(5)).isAir(),
                            "uma Laje saiu da caixa");
                    // assertFormed is called directly here, so it fails at once instead of
                    // waiting.
                    assertFormed(helper, core, true);
                })
                .thenSucceed();
    }

    // Revalidar uma estrutura intacta não marca o chunk como modificado.
    @GameTest(template = "empty7")
    public static void revalidarIntactoNaoSujaOChunk(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> {
                    // The unsaved flag of the chunk holding the core is cleared first, so any flag
                    // set afterwards can only come from the revalidate call.
                    LevelChunk chunk = helper.getLevel().getChunkAt(helper.absolutePos(core));
                    chunk.setUnsaved(false);

                    ResonatorFormation.revalidate(helper.getLevel(), ResonatorTestSupport.core(helper, core));
                    assertFormed(helper, core, true);
                    helper.assertFalse(chunk.isUnsaved(), "a revalidação sem mudança marcou o chunk");
                })
                .thenSucceed();
    }

    // Repor a Laje quebrada remonta a Armilar com a mesma estação.
    @GameTest(template = "empty7")
    public static void repararRemonta(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        BlockPos edge = origin.offset(1, 0, 0);
        // A one-element array carries the station value from one lambda to a later one, since
        // lambdas can capture only effectively final locals.
        double[] station = new double[1];

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> {
                    // The station is read before the casing is broken.
                    station[0] = ResonatorTestSupport.core(helper, core).station();
                    helper.getLevel().destroyBlock(helper.absolutePos(edge), false);
                })
                .thenWaitUntil(() -> assertFormed(helper, core, false))
                .thenExecute(() -> helper.setBlock(edge, ModBlocks.RESONATOR_CASING.get()))
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> {
                    // After the repair, the replaced casing must take its P10 position again and
                    // the station must match the earlier value exactly.
                    assertCasing(helper, edge, BasePosition.P10);
                    helper.assertValueEqual(ResonatorTestSupport.core(helper, core).station(), station[0],
                            "remontar mantém a estação");
                })
                .thenSucceed();
    }

    // Sem a Porta de Cristais a Armilar não monta, e o problema diz o motivo.
    @GameTest(template = "empty7")
    public static void semPortaDeCristaisNaoMonta(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        // Replacing the Crystal Port cell with a plain casing leaves the layout otherwise
        // complete, so MISSING_CRYSTAL_PORT is the expected problem.
        helper.setBlock(CRYSTAL_PORT.apply(origin), ModBlocks.RESONATOR_CASING.get());

        helper.startSequence()
                .thenWaitUntil(() -> assertRevalidated(helper, core))
                .thenExecute(() -> {
                    ResonanceCoreBlockEntity entity = ResonatorTestSupport.core(helper, core);
                    helper.assertTrue(entity.lastProblem().problem()
                                    == ResonatorLayout.Problem.MISSING_CRYSTAL_PORT,
                            "problema: " + entity.lastProblem());
                    helper.assertTrue(!entity.formed(), "não montou");
                })
                .thenSucceed();
    }

    // A estação nasce dentro da faixa de 88.5 a 107.5 e não muda depois.
    @GameTest(template = "empty7")
    public static void estacaoNasceNaFaixa(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        BlockPos core = ResonatorTestSupport.build(
                helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);
        double[] station = new double[1];

        helper.startSequence()
                .thenWaitUntil(() -> assertFormed(helper, core, true))
                .thenExecute(() -> {
                    station[0] = ResonatorTestSupport.core(helper, core).station();
                    // Both bounds of the range are inclusive.
                    helper.assertTrue(station[0] >= 88.5 && station[0] <= 107.5,
                            "estação fora da faixa: " + station[0]);
                    // A revalidação seguinte não muda a estação.
                    ResonatorFormation.revalidate(
                            helper.getLevel(), ResonatorTestSupport.core(helper, core));
                    // Exact equality is required, so the second revalidation must leave the value
                    // untouched.
                    helper.assertValueEqual(ResonatorTestSupport.core(helper, core).station(),
                            station[0], "a estação não muda numa segunda revalidação");
                })
                .thenSucceed();
    }

    /**
     * Used as a wait condition, it fails while the entity is missing or has no last problem yet,
     * and thenWaitUntil retries it each tick.
     */
    private static void assertRevalidated(GameTestHelper helper, BlockPos core) {
        ResonanceCoreBlockEntity entity = ResonatorTestSupport.core(helper, core);
        helper.assertTrue(entity != null && entity.lastProblem() != null, "o Núcleo ainda não revalidou");
    }

    /**
     * Fails unless the core entity exists and its formed flag matches. When an entity is present
     * the message adds lastProblem, so a timeout shows why.
     */
    private static void assertFormed(GameTestHelper helper, BlockPos core, boolean formed) {
        ResonanceCoreBlockEntity entity = ResonatorTestSupport.core(helper, core);
        helper.assertTrue(entity != null && entity.formed() == formed,
                (formed ? "não montou" : "não desmontou") + (entity == null ? "" : ": " + entity.lastProblem()));
    }

    /**
     * Block type and casing position are checked together. The && stops before POSITION is read on
     * a block that is not a casing.
     */
    private static void assertCasing(GameTestHelper helper, BlockPos pos, BasePosition expected) {
        BlockState state = helper.getBlockState(pos);
        helper.assertTrue(state.is(ModBlocks.RESONATOR_CASING.get())
                            && state.getValue(ResonatorCasingBlock.POSITION) == expected,
                "laje em " + pos + ": " + state + ", esperado " + expected);
    }

    /**
     * The corner is compared only for parts other than LOOSE, so callers may pass any corner with
     * LOOSE. The && chain stops before reading column properties on another block.
     */
    private static void assertColumn(GameTestHelper helper, BlockPos pos, StackPart part, Corner corner) {
        BlockState state = helper.getBlockState(pos);
        helper.assertTrue(state.is(ModBlocks.RESONATOR_COLUMN.get())
                            && state.getValue(ResonatorColumnBlock.PART) == part
                            && (part == StackPart.LOOSE || state.getValue(ResonatorColumnBlock.CORNER) == corner),
                "coluna em " + pos + ": " + state + ", esperado " + part + " " + corner);
    }

    /**
     * Only FACING and FORMED are checked, not the block type, so the same check serves the core,
     * the ports and the Tuner. A block without these properties makes getValue throw, which also
     * fails the test.
     */
    private static void assertPart(GameTestHelper helper, BlockPos pos, Direction facing, boolean formed) {
        BlockState state = helper.getBlockState(pos);
        helper.assertTrue(state.getValue(ResonatorPartBlock.FACING) == facing
                            && state.getValue(ResonatorPartBlock.FORMED) == formed,
                "peça em " + pos + ": " + state);
    }

    // O Núcleo quebrado solta o item com o tier dele.
    @GameTest(template = "empty7")
    public static void nucleoQuebradoVoltaComOTier(GameTestHelper helper) {
        // The core is placed with only the EMERALD tier set, and its other properties keep their
        // defaults.
        BlockPos rel = new BlockPos(3, 3, 3);
        helper.setBlock(rel, ModBlocks.RESONANCE_CORE.get().defaultBlockState()
                .setValue(RouterBlock.TIER, RouterTier.EMERALD));
        BlockState state = helper.getBlockState(rel);

        // Block.getDrops runs the block's loot with no entity and no block entity, using an iron
        // pickaxe as the tool, so the tier can come only from the block state.
        List<ItemStack> drops = Block.getDrops(state, helper.getLevel(), helper.absolutePos(rel), null,
                null, new ItemStack(Items.IRON_PICKAXE));
        helper.assertTrue(drops.size() == 1, "um drop: " + drops);
        ItemStack drop = drops.get(0);
        helper.assertTrue(drop.is(ModItems.RESONANCE_CORE.get()), "o item do Núcleo: " + drop);
        // ResonanceCoreItem.tierOf reads the tier back from the dropped stack.
        helper.assertTrue(ResonanceCoreItem.tierOf(drop) == RouterTier.EMERALD, "o tier volta no item");
        helper.succeed();
    }

    // As receitas resolvem num grid 3x3 e entregam o item e a quantidade
    // certos.

    private static CraftingInput grid(ItemLike... items) {
        // Items fill the 3x3 grid row by row from the top left. A null gives an empty slot, and
        // missing trailing slots are padded with EMPTY. For example, grid(casing, Items.HOPPER)
        // puts the casing top left and the hopper top middle, and leaves seven slots empty.
        List<ItemStack> stacks = new ArrayList<>(9);
        for (ItemLike item : items) {
            stacks.add(item == null ? ItemStack.EMPTY : new ItemStack(item));
        }
        while (stacks.size() < 9) {
            stacks.add(ItemStack.EMPTY);
        }
        return CraftingInput.of(3, 3, stacks);
    }

    private static void assertCrafts(GameTestHelper helper, String id, CraftingInput input, Item result, int count) {
        // The recipe is looked up only by the grid contents. If none matches, orElseThrow raises a
        // GameTestAssertException so the test fails with the recipe name.
        RecipeHolder<CraftingRecipe> holder = helper.getLevel().getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, helper.getLevel())
                .orElseThrow(() -> new GameTestAssertException("nenhuma receita para " + id));
        // The matched recipe's id must be the mod id for the given name, so a different recipe
        // matching the same grid also fails.
        helper.assertValueEqual(holder.id(), WirelessAutomate.id(id), "receita de " + id);

        // assemble builds the actual output, which is then checked for item and count.
        ItemStack out = holder.value().assemble(input, helper.getLevel().registryAccess());
        helper.assertTrue(out.is(result), "resultado de " + id + ": " + out);
        helper.assertValueEqual(out.getCount(), count, "quantidade de " + id);
    }

    @GameTest(template = "empty")
    public static void receitasDoRessonador(GameTestHelper helper) {
        Item casing = ModItems.RESONATOR_CASING.get();
        Item crystal = ModItems.SIGNAL_CRYSTAL.get();
        Item cut = ModItems.CUT_SIGNAL_CRYSTAL.get();
        Item terracotta = Items.WHITE_TERRACOTTA;
        Item iron = Items.IRON_INGOT;

        // Terracota nos cantos, ferro na cruz e o cristal no centro.
        assertCrafts(helper, "resonator_casing", grid(
                terracotta, iron, terracotta,
                iron, crystal, iron,
                terracotta, iron, terracotta), casing, 4);

        // Parede de laje, cristal lapidado no centro, e o Coração do Básico.
        assertCrafts(helper, "resonance_core", grid(
                casing, casing, casing,
                casing, cut, casing,
                casing, ModItems.RESONATOR_HEARTS.get(RouterTier.BASIC).get(), casing),
                ModItems.RESONANCE_CORE.get(), 1);

        // The small recipes fill only the first slots of the top row and leave the rest of the
        // grid empty.
        assertCrafts(helper, "resonator_energy_port", grid(casing, Items.REDSTONE_BLOCK),
                ModItems.RESONATOR_ENERGY_PORT.get(), 1);
        assertCrafts(helper, "resonator_crystal_port", grid(casing, Items.HOPPER),
                ModItems.RESONATOR_CRYSTAL_PORT.get(), 1);
        assertCrafts(helper, "resonator_tuner", grid(casing, Items.CLOCK, Items.COMPARATOR),
                ModItems.RESONATOR_TUNER.get(), 1);
        helper.succeed();
    }

    // Os valores padrão da config do ressonador.
    @GameTest(template = "empty", batch = "wirelessautomate_config")
    public static void configDoRessonadorTemOsPadroes(GameTestHelper helper) {
        // Each value is compared as a long with the config default, so changing a default in
        // Config needs a matching change here. The separate batch keeps this test apart from the
        // other batches.
        helper.assertValueEqual(Config.resonatorFePerCrystal(RouterTier.BASIC), 216L, "FE por cristal, Básico");
        helper.assertValueEqual(Config.resonatorFePerCrystal(RouterTier.ULTIMATE), 268_435_456L, "FE por cristal, Ultimate");
        helper.assertValueEqual(Config.resonatorFePerCrystal(RouterTier.UNOBTAINIUM), 10_700_000L, "FE por cristal, Unobtainium");
        helper.assertValueEqual(Config.resonatorFePerCrystal(RouterTier.ELITE), 10_000L, "FE por cristal, Elite");
        helper.assertValueEqual(Config.crystalLifeTicks(false), 12_000L, "vida do Cristal de Sinal");
        helper.assertValueEqual(Config.crystalLifeTicks(true), 24_000L, "vida do Lapidado");
        helper.assertValueEqual(Config.rechargeTicks(), 600L, "recarga");
        helper.succeed();
    }
}
