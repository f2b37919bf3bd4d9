/*
 * Game tests for the signal screen block and its block entity: placement against a wall, breaking
 * when the wall goes, NBT and update-tag contents, the revision counter and EXPANDED state, edit
 * permission, and the world position of each area cell. Screens sit at A with their support one
 * block behind them. Tests that need the entity from a placed block wait in a sequence until it
 * exists, either through withScreen or inline. The NBT, update-tag and permission tests build
 * TvBlockEntity directly, off the level.
 */
package io.github.sylelor.wirelessautomate.gametest;

import com.mojang.authlib.GameProfile;

import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvBlockGameTests {
    private TvBlockGameTests() {}

    /** A tela vai em A; a parede fica atrás dela, ao sul. */
    private static final BlockPos A = new BlockPos(1, 1, 1);
    /**
     * One block south of A, so a screen at A facing north has WALL behind it.
     */
    private static final BlockPos WALL = new BlockPos(1, 1, 2);

    private static TvPiece text(int x, int y, int width, int height) {
        // Builds a TEXT piece with fixed label and defaults. Only its pixel rectangle varies,
        // which is what the area-shrink test inspects.
        return new TvPiece(TvPieceType.TEXT, x, y, width, height, 0,
                "t", Optional.empty(), TvFormat.DEFAULT, TvStyle.DEFAULT);
    }

    private static BlockState screen(Direction facing) {
        return ModBlocks.SIGNAL_SCREEN.get().defaultBlockState().setValue(TvBlock.FACING, facing);
    }

    private static BlockPlaceContext placing(GameTestHelper helper, ServerPlayer player, Direction face) {
        // Simulates a click on the given face of WALL at its centre while holding the screen item.
        // A click on the NORTH face targets A, the neighbour on that side.
        BlockHitResult hit = new BlockHitResult(
                Vec3.atCenterOf(helper.absolutePos(WALL)), face,
                helper.absolutePos(WALL), false);
        return new BlockPlaceContext(helper.getLevel(), player, InteractionHand.MAIN_HAND,
                new ItemStack(ModItems.SIGNAL_SCREEN.get()), hit);
    }

    private static void withScreen(GameTestHelper helper, Direction facing, Consumer<TvBlockEntity> body) {
        // Puts stone on the side opposite the facing, which is behind the screen. For NORTH this
        // is WALL.
        helper.setBlock(A.relative(facing.getOpposite()), Blocks.STONE);
        helper.setBlock(A, screen(facing));

        // The body only runs after the block entity check passes, so the cast to TvBlockEntity
        // does not fail inside it.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(helper.getBlockEntity(A) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> body.accept((TvBlockEntity) helper.getBlockEntity(A)))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public static void colocaContraParedeEOlhaParaFora(GameTestHelper helper) {
        helper.setBlock(WALL, Blocks.STONE);
        ServerPlayer player = TestPlayers.inLevel(helper);

        // A click on the wall's north face should give a screen looking north, away from the wall
        // it hangs on.
        BlockState north = ModBlocks.SIGNAL_SCREEN.get()
                .getStateForPlacement(placing(helper, player, Direction.NORTH));
        helper.assertTrue(north != null && north.getValue(TvBlock.FACING) == Direction.NORTH, "olha para o norte");

        // A click on a top face gives a null state, so the screen can't be placed on a floor.
        helper.assertTrue(ModBlocks.SIGNAL_SCREEN.get().getStateForPlacement(placing(helper, player, Direction.UP)) == null,
                "no chão não se coloca");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void semParedeNaoSobrevive(GameTestHelper helper) {
        helper.setBlock(WALL, Blocks.STONE);
        BlockState state = screen(Direction.NORTH);
        helper.assertTrue(state.canSurvive(helper.getLevel(), helper.absolutePos(A)), "com parede sobrevive");

        helper.setBlock(A, state);
        // Once the wall is removed, the sequence waits for the level to replace the screen with
        // air and drop its item within 2 blocks of A.
        helper.setBlock(WALL, Blocks.AIR);
        helper.assertFalse(state.canSurvive(helper.getLevel(), helper.absolutePos(A)), "sem parede não sobrevive");

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertBlock(A, b -> b == Blocks.AIR, () -> "a Tela devia sumir"))
                .thenWaitUntil(() -> helper.assertItemEntityPresent(ModItems.SIGNAL_SCREEN.get(), A, 2.0))
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public static void nbtGuardaTudo(GameTestHelper helper) {
        BlockState state = screen(Direction.NORTH);
        // Built off-level and saved and loaded into a second fresh instance. Area, layout, owner
        // and revision must all come back equal.
        TvBlockEntity original = new TvBlockEntity(helper.absolutePos(A), state);
        UUID owner = UUID.randomUUID();
        original.setOwner(owner);
        original.setArea(new TvArea(4, 2, 3, 0));
        original.setLayout(TvLayout.of(List.of(text(4, 4, 40, 10), text(60, 30, 30, 12))));

        CompoundTag tag = original.saveWithFullMetadata(helper.getLevel().registryAccess());
        TvBlockEntity back = new TvBlockEntity(helper.absolutePos(A), state);
        back.loadWithComponents(tag, helper.getLevel().registryAccess());

        helper.assertTrue(back.area().equals(original.area()), "área");
        helper.assertTrue(back.layout().equals(original.layout()), "layout");
        helper.assertTrue(owner.equals(back.owner()), "dono");
        helper.assertTrue(back.revision() == original.revision(), "revisão");
        helper.succeed();
    }

    /** O dono fica no salvamento do servidor e não vai no update tag. */
    @GameTest(template = "empty")
    public static void updateTagSemDono(GameTestHelper helper) {
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(A), screen(Direction.NORTH));
        tv.setOwner(UUID.randomUUID());
        tv.setArea(new TvArea(2, 1, 0, 0));

        // The client update tag leaves out "owner" but carries width, layout and revision. Width 2
        // comes from the first argument of TvArea(2, 1, 0, 0).
        CompoundTag tag = tv.getUpdateTag(helper.getLevel().registryAccess());
        helper.assertFalse(tag.contains("owner"), "o update tag não leva o dono");
        helper.assertTrue(tag.contains("width") && tag.contains("layout") && tag.contains("revision"),
                "faltam chaves");
        helper.assertTrue(tag.getInt("width") == 2, "largura");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void revisaoSobeACadaMudanca(GameTestHelper helper) {
        withScreen(helper, Direction.NORTH, tv -> {
            // A freshly placed 1 x 1 screen starts with EXPANDED off.
            helper.assertFalse(helper.getBlockState(A).getValue(TvBlock.EXPANDED), "1 x 1 não é expandida");
            tv.setArea(new TvArea(4, 2, 0, 0));
            // One setArea on the fresh screen gives revision 1, and a larger area turns EXPANDED
            // on.
            helper.assertTrue(tv.revision() == 1, "setArea sobe a revisão");
            helper.assertTrue(helper.getBlockState(A).getValue(TvBlock.EXPANDED),
                    "área maior liga o expanded");

            tv.setLayout(TvLayout.of(List.of(text(100, 40, 20, 10))));
            helper.assertTrue(tv.revision() == 2, "setLayout sobe a revisão");

            // Encolher traz as peças para dentro da nova área.
            tv.setArea(TvArea.SINGLE);
            helper.assertTrue(tv.revision() == 3, "setArea menor sobe a revisão");
            helper.assertFalse(helper.getBlockState(A).getValue(TvBlock.EXPANDED), "1 x 1 desliga o expanded");

            TvPiece piece = tv.layout().pieces().get(0);
            helper.assertTrue(piece.x() + piece.width() <= TvArea.SINGLE.pixelWidth()
                    && piece.y() + piece.height() <= TvArea.SINGLE.pixelHeight(), "a peça veio para dentro");

            // Setting the same area again leaves the revision at 3.
            tv.setArea(TvArea.SINGLE);
            helper.assertTrue(tv.revision() == 3, "sem mudança não sobe");
        });
    }

    @GameTest(template = "empty")
    public static void quemEdita(GameTestHelper helper) {
        ServerPlayer owner = TestPlayers.inLevel(helper);
        ServerPlayer other = TestPlayers.inLevel(helper);
        // Operador: nível de permissão 2.
        ServerPlayer operator =
                new ServerPlayer(helper.getLevel().getServer(), helper.getLevel(),
                        new GameProfile(UUID.randomUUID(), "test-mock-operator"),
                        ClientInformation.createDefault()) {
                    protected int getPermissionLevel() {
                        return 2;
                    }
                };

        // Sem dono, só o operador edita.
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(A), screen(Direction.NORTH));
        // Before setOwner the screen has no owner, so the "owner" player is still an ordinary
        // player here.
        helper.assertFalse(tv.canEdit(owner), "sem dono, um jogador comum não edita");
        helper.assertTrue(tv.canEdit(operator), "sem dono, o operador edita");

        tv.setOwner(owner.getUUID());
        helper.assertTrue(tv.canEdit(owner), "o dono edita");
        helper.assertFalse(tv.canEdit(other), "outro jogador não edita");
        helper.assertTrue(tv.canEdit(operator), "o operador edita");
        helper.succeed();
    }

    /**
     * A posição no mundo de cada célula, vista pela <i>frente</i> da tela.
     */
    @GameTest(template = "empty")
    public static void celulaNoMundoPelaFrente(GameTestHelper helper) {
        // Stone south of (2,1,1) supports a north-facing screen there.
        helper.setBlock(new BlockPos(2, 1, 2), Blocks.STONE);
        helper.setBlock(new BlockPos(2, 1, 1), screen(Direction.NORTH));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(helper.getBlockEntity(new BlockPos(2, 1, 1)) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(new BlockPos(2, 1, 1));
                    tv.setArea(new TvArea(3, 2, 0, 0));

                    // De frente, a ÂNCORA é a célula 0 e a crescida fica para a DIREITA de quem olha.
                    helper.assertTrue(tv.cellPos(0).equals(helper.absolutePos(new BlockPos(2, 1, 1))), "célula 0");
                    helper.assertTrue(tv.cellPos(1).equals(helper.absolutePos(new BlockPos(1, 1, 1))), "célula 1 a oeste");
                    helper.assertTrue(tv.cellPos(3).equals(helper.absolutePos(new BlockPos(2, 2, 1))), "célula 3 em cima");
                })
                // Virada para o leste, a direita de quem olha é o NORTE.
                .thenExecute(() -> helper.setBlock(new BlockPos(2, 1, 1), Blocks.AIR))
                .thenExecute(() -> helper.setBlock(WALL, Blocks.STONE))
                .thenExecute(() -> helper.setBlock(A, screen(Direction.EAST)))
                .thenExecute(() -> helper.setBlock(new BlockPos(0, 1, 1), Blocks.STONE))
                .thenWaitUntil(() -> helper.assertTrue(helper.getBlockEntity(A) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    TvBlockEntity tv = (TvBlockEntity) helper.getBlockEntity(A);
                    tv.setArea(new TvArea(2, 1, 0, 0));
                    // For an east-facing screen, cell 1 lands one step north at (1,1,0), since the
                    // viewer looking west has north on the right.
                    helper.assertTrue(tv.cellPos(1).equals(helper.absolutePos(new BlockPos(1, 1, 0))),
                            "virada para o leste, a direita é o norte");
                })
                .thenSucceed();
    }
}
