/*
 * Game tests for the FACING value each resonator part gets when placed by clicking the top of a
 * stone support. place asks the block's getStateForPlacement directly, and one test goes through
 * the item's useOn instead. With a loose core at CORE facing north, the expected facings follow
 * the part's position or the player's position; with no core nearby, the part faces the player
 * horizontally. The last test builds a whole structure and checks that assembly overrides facings
 * set by hand. Positions are relative to the test structure and turned absolute by the helper.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlock;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A orientação de cada peça ao ser POSTA — clique na tampa de um bloco do chão, como o jogador faz de
 * verdade.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class ResonatorPlacementGameTests {

    /** Onde fica o núcleo solto, um andar acima do chão. */
    private static final BlockPos CORE = new BlockPos(3, 2, 1);

    private ResonatorPlacementGameTests() {}

    @GameTest(template = "empty7")
    public static void portaNaParedeOlhaParaFora(GameTestHelper helper) {
        // The core sits at CORE, (3, 2, 1), facing north. The part itself lands one block above
        // its support.
        looseCore(helper, Direction.NORTH);
        BlockPos support = new BlockPos(5, 1, 3);   // a leste do núcleo
        // Yaw 180 looks north. An EAST result therefore cannot come from the player's view
        // direction.
        Player player = player(helper, new Vec3(3.5, 4.0, 8.0), 180.0F, 30.0F);

        BlockState state = place(helper, player, ModBlocks.RESONATOR_ENERGY_PORT.get(), support);

        // The placed port is at (5, 2, 3), east of the core's x. The expected EAST points away
        // from the core.
        assertFacing(helper, state, Direction.EAST, "Porta na parede leste");
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void portaPostaPeloItemOlhaParaFora(GameTestHelper helper) {
        // O mesmo caso, mas pelo item, passando pelo useOn.
        looseCore(helper, Direction.NORTH);
        BlockPos support = new BlockPos(5, 1, 3);
        // useOn needs a real support block in the world, which place would otherwise set.
        helper.setBlock(support, Blocks.STONE);

        Player player = player(helper, new Vec3(3.5, 4.0, 8.0), 180.0F, 30.0F);
        ItemStack stack = new ItemStack(ModBlocks.RESONATOR_CRYSTAL_PORT.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Unlike place, this goes through the item and writes the block into the level at the
        // position above the clicked top face.
        stack.useOn(new UseOnContext(
                player, InteractionHand.MAIN_HAND, hitTop(helper, support)));

        BlockState placed = helper.getBlockState(support.above());
        helper.assertTrue(placed.is(ModBlocks.RESONATOR_CRYSTAL_PORT.get()), "a Porta foi posta: " + placed);
        assertFacing(helper, placed, Direction.EAST, "Porta posta pelo item");
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void sintonizadorNoCantoOlhaParaOJogador(GameTestHelper helper) {
        looseCore(helper, Direction.NORTH);
        BlockPos support = new BlockPos(5, 1, 1);
        Block tuner = ModBlocks.RESONATOR_TUNER.get();

        // Block centre is (5.5, 2.5, 1.5) and the eye is at (10.5, 2.0, -0.5). The offset is +5
        // east and 2 north, and the expected EAST matches the larger offset.
        Player east = player(helper, new Vec3(10.5, 2.0, -0.5), 90.0F, 0.0F);
        assertFacing(helper, place(helper, east, tuner, support), Direction.EAST, "jogador mais para o leste");

        // Here the offset is +2 east and 5 north, so the larger offset, and the expected side, is
        // NORTH.
        Player north = player(helper, new Vec3(7.5, 2.0, -3.5), 0.0F, 0.0F);
        assertFacing(helper, place(helper, north, tuner, support), Direction.NORTH, "jogador mais para o norte");
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void portaNoCantoOlhaParaOJogador(GameTestHelper helper) {
        looseCore(helper, Direction.NORTH);
        BlockPos support = new BlockPos(1, 1, 5);

        // Block centre is (1.5, 2.5, 5.5). This eye is 4 blocks south with no east-west offset,
        // giving SOUTH.
        Player south = player(helper, new Vec3(1.5, 4.0, 9.5), 180.0F, 20.0F);
        assertFacing(helper, place(helper, south, ModBlocks.RESONATOR_ENERGY_PORT.get(), support),
                Direction.SOUTH, "jogador ao sul do canto");

        // This eye is 6 blocks west at the same z, giving WEST. Two different blocks share the
        // support, since each place call only computes a state.
        Player west = player(helper, new Vec3(-4.5, 4.0, 5.5), -90.0F, 20.0F);
        assertFacing(helper, place(helper, west, ModBlocks.RESONATOR_CRYSTAL_PORT.get(), support),
                Direction.WEST, "jogador a oeste do canto");
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void semNucleoOlhaParaOJogador(GameTestHelper helper) {
        // Sem núcleo por perto, a peça olha para o jogador.
        BlockPos support = new BlockPos(3, 1, 3);
        Block port = ModBlocks.RESONATOR_ENERGY_PORT.get();

        // Block centre is (3.5, 2.5, 3.5). The eye is 4 blocks south of it, giving SOUTH.
        Player south = player(helper, new Vec3(3.5, 2.0, 7.5), 180.0F, 10.0F);
        assertFacing(helper, place(helper, south, port, support), Direction.SOUTH, "olhando para o norte");

        // Mesmo olhando direto para baixo, a Porta fica na horizontal.
        Player down = player(helper, new Vec3(3.5, 4.0, 3.5), 180.0F, 90.0F);
        assertFacing(helper, place(helper, down, port, support), Direction.SOUTH, "olhando para baixo segue horizontal");
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void nucleoOlhaParaOJogador(GameTestHelper helper) {
        BlockPos support = new BlockPos(3, 1, 3);
        // The eye is 5 blocks west of the block centre, and yaw -90 looks east, back at it.
        Player west = player(helper, new Vec3(-1.5, 2.5, 3.5), -90.0F, 0.0F);

        BlockState state = place(helper, west, ModBlocks.RESONANCE_CORE.get(), support);

        assertFacing(helper, state, Direction.WEST, "Núcleo de frente para o jogador");
        helper.succeed();
    }

    @GameTest(template = "empty7")
    public static void montarContinuaVirandoParaFora(GameTestHelper helper) {
        BlockPos origin = new BlockPos(1, 1, 1);
        // build returns the core's position for the chosen layout and tier.
        BlockPos core = ResonatorTestSupport.build(helper, origin, ResonatorTestSupport.Layout.ARMILAR, RouterTier.BASIC);

        // Vira as quatro peças à mão antes de a estrutura montar.
        BlockPos energy = ResonatorTestSupport.ENERGY_PORT;
        BlockPos crystal = ResonatorTestSupport.CRYSTAL_PORT;
        BlockPos tuner = ResonatorTestSupport.TUNER;
        // Every hand-set value differs from the one asserted after assembly, so the later checks
        // pass only if assembly rewrites FACING.
        helper.setBlock(core, helper.getBlockState(core)
                .setValue(ResonatorPartBlock.FACING, Direction.WEST));
        helper.setBlock(energy, helper.getBlockState(energy).setValue(ResonatorPartBlock.FACING, Direction.SOUTH));
        helper.setBlock(crystal, helper.getBlockState(crystal).setValue(ResonatorPartBlock.FACING, Direction.SOUTH));
        helper.setBlock(tuner, helper.getBlockState(tuner).setValue(ResonatorPartBlock.FACING, Direction.SOUTH));

        // A montagem não é imediata, por isso a espera.
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // core may give null before the block entity exists, hence the null check
                    // before formed().
                    ResonanceCoreBlockEntity entity = ResonatorTestSupport.core(helper, core);
                    // thenWaitUntil retries this assertion each tick until it passes or the test
                    // times out.
                    helper.assertTrue(entity != null && entity.formed(), "a estrutura montou");
                })
                .thenExecute(() -> {
                    // Montada, cada peça fica com a orientação da estrutura, não a posta à mão.
                    assertFacing(helper, helper.getBlockState(core), Direction.SOUTH, "Núcleo montado");
                    assertFacing(helper, helper.getBlockState(energy), Direction.EAST, "Porta de Energia montada");
                    assertFacing(helper, helper.getBlockState(crystal), Direction.WEST, "Porta de Cristais montada");
                    assertFacing(helper, helper.getBlockState(tuner), Direction.NORTH, "Sintonizador montado");
                })
                .thenSucceed();
    }

    /** Põe um núcleo solto, sem estrutura, virado para {@code facing}. */
    private static void looseCore(GameTestHelper helper, Direction facing) {
        // The default state is used with only FACING changed, and no structure is built around it.
        helper.setBlock(CORE, ((ResonanceCoreBlock)
                ModBlocks.RESONANCE_CORE.get()).defaultBlockState()
                .setValue(ResonatorPartBlock.FACING, facing));
    }

    /** Um jogador de teste com o olho em {@code eye} e a cabeça num ângulo exato. */
    private static Player player(GameTestHelper helper, Vec3 eye, float yaw, float pitch) {
        // The mock player is never added to a level; it only carries the position and angles read
        // from the placement context.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A posição é a dos pés: desce do olho pela altura dos olhos.
        Vec3 abs = helper.absoluteVec(eye);
        // Entity position is the feet, so the eye height is subtracted to put the eye exactly at
        // the given point.
        player.setPos(abs.x, abs.y - player.getEyeHeight(), abs.z);
        player.setYRot(yaw);
        player.setXRot(pitch);
        // The previous-tick rotations are set equal to the current ones, so any read that blends
        // old and new angles gets the exact value.
        player.yRotO = yaw;
        player.xRotO = pitch;
        // Head yaw is kept in line with body yaw.
        player.setYHeadRot(yaw);
        return player;
    }

    /**
     * Pede ao bloco o estado de colocação, pelo mesmo {@code getStateForPlacement} que o servidor usa,
     * clicando na tampa do apoio.
     */
    private static BlockState place(GameTestHelper helper, Player player, Block block, BlockPos support) {
        // The support is reset to stone on every call, so the clicked top face always belongs to a
        // solid block.
        helper.setBlock(support, Blocks.STONE);
        ItemStack stack = new ItemStack(block);
        BlockPlaceContext context =
                new BlockPlaceContext(
                        player, InteractionHand.MAIN_HAND, stack, hitTop(helper, support));

        // Clicking the UP face of stone places into the block above. This checks the context
        // resolved to support.above() before the state is asked for.
        helper.assertTrue(context.getClickedPos().equals(helper.absolutePos(support.above())),
                "posição de colocar");
        // Only the computed state is returned; nothing is written into the level here.
        BlockState state = block.getStateForPlacement(context);
        helper.assertTrue(state != null, "o bloco aceita ser posto");
        return state;
    }

    /** O clique no centro da tampa do apoio. */
    private static BlockHitResult hitTop(GameTestHelper helper, BlockPos support) {
        BlockPos abs = helper.absolutePos(support);
        // Block centre plus 0.5 in y is the middle of the top face. The last argument marks the
        // hit as not inside the block.
        return new BlockHitResult(Vec3.atCenterOf(abs).add(0.0, 0.5, 0.0), Direction.UP, abs, false);
    }

    private static void assertFacing(GameTestHelper helper, BlockState state, Direction expected, String what) {
        // getValue throws when the state has no FACING property, so only states of blocks with
        // that property can be passed here.
        Direction facing = state.getValue(ResonatorPartBlock.FACING);
        helper.assertTrue(facing == expected, what + ": esperado " + expected + ", veio " + facing);
    }
}
