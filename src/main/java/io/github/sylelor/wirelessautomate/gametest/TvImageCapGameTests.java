/*
 * Game tests for how much picture data the delivery sender may hold in memory at once, and for
 * which pictures a saved component keeps. The first test stores sixteen pictures and adds all of
 * them to three players' libraries. It opens the sender for each player against a TV block entity
 * that is never placed, then ticks the sender by hand until no player has work pending. Along the
 * way it records the highest pinned bytes and the highest number of concurrent store reads. The
 * second test places a real screen block and opens its menu the way a player would. It then saves
 * components through the library action handler and checks the picture lists that get stored. The
 * helpers build image pieces, store test PNGs, look up saved components and open the menu.
 */
package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.github.sylelor.wirelessautomate.tv.TvImageModeration;
import io.github.sylelor.wirelessautomate.tv.TvImageStore;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvLibraryActions;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPictureSender;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * O teto de memória da entrega de imagens, e as imagens que um componente salvo
 * guarda consigo.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvImageCapGameTests {
    /**
     * Position relative to the test structure; each use goes through helper.absolutePos or
     * helper.absoluteVec to reach world coordinates.
     */
    private static final BlockPos A = new BlockPos(1, 1, 1);
    /**
     * The delivery test is given its own batch name, separate from the default batch of the other
     * test here.
     */
    private static final String DELIVERY = "wirelessautomate_tv_delivery";

    private TvImageCapGameTests() {
    }

    /**
     * A 32×32 image piece at the origin whose part style points at the given picture id, aligned
     * to the top; saving a component counts this reference as a use of that picture.
     */
    private static TvPiece image(UUID id) {
        return new TvPiece(TvPieceType.IMAGE, 0, 0, 32, 32, 0, "", Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withPart(TvPartStyle.DEFAULT.withImage(Optional.of(id), 0,
                        TvPartStyle.VAlign.TOP)));
    }

    /** Guarda {@code count} imagens para o autor, de {@code size} pixels de lado. */
    private static List<TvPicture> stored(MinecraftServer server, UUID author, int count, int size, int seed) {
        // Each loop uses seed + i for a different PNG, puts it in the store under the author, and
        // looks the picture up again by the hash of the same bytes.
        TvImageStore store = TvImageStore.get(server);
        List<TvPicture> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte[] png = TvImageGameTests.png(size, size, seed + i);
            store.putForTests(png, author);
            out.add(store.picture(TvImageHash.of(png)));
        }
        return out;
    }

    /**
     * A rajada: três jogadores pedindo todas as imagens ao mesmo tempo, com a memória
     * presa no teto. Ninguém fica pendurado e nada passa do que cabe.
     */
    @GameTest(template = "empty", timeoutTicks = 300, batch = DELIVERY)
    public static void muitosPedidosNaoPassamDoTetoDaEntrega(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        TvImageStore store = TvImageStore.get(server);
        List<ServerPlayer> players = List.of(TestPlayers.inLevel(helper), TestPlayers.inLevel(helper),
                TestPlayers.inLevel(helper));
        // All sixteen 120-pixel pictures are stored under the first player only; the other two
        // players reach them through library.addPicture below.
        List<TvPicture> pictures = stored(server, players.get(0).getUUID(), 16, 120, 500);
        // Worked example: if every entry were 10,000 bytes, requested = 16 × 10,000 × 3 = 480,000
        // and cap = 20,000, so requested is far above cap × 4 = 80,000 and the check below passes.
        long biggest = 0L;
        long requested = 0L;
        for (TvPicture picture : pictures) {
            long bytes = store.entry(picture.hash()).bytes;
            biggest = Math.max(biggest, bytes);
            requested += bytes * players.size();
        }
        // No máximo duas maiores presas por vez.
        long cap = biggest * 2L;
        helper.assertTrue(requested > cap * 4L, "os pedidos passam bem do teto do teste");
        // Both sender limits are set from the measured sizes, the second being the pinned-memory
        // cap checked later; the final step passes -1 for both.
        TvPictureSender.setCapsForTests(biggest, cap);
        TvLibrary library = TvLibrary.get(server);
        // Built directly rather than placed in the level; openForTests only receives this object.
        TvBlockEntity tv = new TvBlockEntity(helper.absolutePos(A), ((TvBlock) ModBlocks.SIGNAL_SCREEN.get())
                .defaultBlockState().setValue(TvBlock.FACING, Direction.NORTH));
        for (ServerPlayer player : players) {
            for (TvPicture picture : pictures) {
                library.addPicture(player.getUUID(), picture.hash(), "Foto");
            }
            TvPictureSender.openForTests(player, tv);
        }
        // The chunk counter keeps growing across tests, so only the difference from this baseline
        // is checked.
        long before = TvPictureSender.chunksSentForTests();
        // Index 0 holds peak pinned bytes and index 1 peak concurrent loads; an array is used
        // because the lambdas cannot reassign locals.
        long[] peak = {0L, 0L};
        helper.startSequence()
                .thenWaitUntil(() -> {
                    // thenWaitUntil reruns this block every tick until it stops throwing. Each run
                    // ticks the sender once, samples the peaks, and throws while any player is
                    // still pending.
                    TvPictureSender.tickForTests(server);
                    peak[0] = Math.max(peak[0], TvPictureSender.pinnedForTests());
                    peak[1] = Math.max(peak[1], store.loadingForTests());
                    for (ServerPlayer player : players) {
                        helper.assertFalse(TvPictureSender.pendingForTests(player.getUUID()),
                                "ainda entregando");
                    }
                })
                .thenExecute(() -> {
                    // Limits are cleared before any assertion in this step, so a failing check
                    // below does not leave them set.
                    TvPictureSender.setCapsForTests(-1L, -1L);
                    // A peak above zero shows memory was actually pinned; a peak at or below cap
                    // shows the limit held during the burst.
                    helper.assertTrue(peak[0] > 0L && peak[0] <= cap,
                            "a memória presa ficou no teto: " + peak[0] + " de " + cap);
                    helper.assertTrue(peak[1] <= 4L,
                            "no máximo 4 leituras em curso: " + peak[1]);
                    helper.assertValueEqual(TvPictureSender.pinnedForTests(), 0L,
                            "nada preso no fim");
                    // At least one chunk per picture per player: 16 × 3 = 48.
                    helper.assertTrue(TvPictureSender.chunksSentForTests() - before
                                    >= (long) pictures.size() * players.size(),
                            "todas as imagens saíram para os três");
                    for (ServerPlayer player : players) {
                        for (TvPicture picture : pictures) {
                            helper.assertTrue(
                                    TvPictureSender.knownForTests(player.getUUID(), picture.hash()),
                                    "cada imagem foi a cada um");
                        }
                    }
                })
                .thenSucceed();
    }

    /**
     * O componente salvo guarda só as imagens que as suas peças ou o fundo usam, passa
     * de 8 imagens e é recusado, e remover a imagem pelo comando a tira do componente.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void componenteSalvoGuardaSoAsImagensQueUsa(GameTestHelper helper) {
        // A test player able to open container menus; its UUID becomes the owner of both the
        // screen and the saved components.
        TestPlayers.MenuPlayer player = TestPlayers.menuOpener(helper);
        MinecraftServer server = helper.getLevel().getServer();
        UUID id = player.getUUID();
        // Nine 8-pixel pictures, one more than the limit checked at the end.
        List<TvPicture> pictures = stored(server, id, 9, 8, 600);
        helper.setBlock(A.south(), Blocks.STONE);
        helper.setBlock(A, ((TvBlock) ModBlocks.SIGNAL_SCREEN.get()).defaultBlockState()
                .setValue(TvBlock.FACING, Direction.NORTH));
        // The block entity may not exist on the same tick as setBlock, so the sequence waits for
        // it.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        helper.getBlockEntity(A) instanceof TvBlockEntity, "sem block entity"))
                .thenExecute(() -> {
                    ((TvBlockEntity) helper.getBlockEntity(A)).setOwner(id);
                    TvMenu menu = opened(helper, player);
                    TvLibrary library = TvLibrary.get(server);
                    // The component carries all nine pictures, but its only piece uses picture 0,
                    // so saving is expected to keep just that one.
                    TvComponent one = new TvComponent("Uma imagem",
                            List.of(image(pictures.get(0).id())), Optional.empty(), pictures);
                    TvLibraryActions.handle(player, TvLibraryActionPayload.saveComponent(
                            menu.containerId, one));
                    helper.assertValueEqual(saved(library, id, "Uma imagem").pictures(),
                            List.of(pictures.get(0)),
                            "as 8 imagens que nenhuma peça usa saíram");
                    // A tiled layout background referencing picture 2; the expected saved list is
                    // the piece's picture then the background's, in that order.
                    TvComponent layout = new TvComponent("Layout",
                            List.of(image(pictures.get(1).id())), Optional.of(
                            new TvComponent.Layout(64, 64, new TvBackground(
                                    TvBackground.Kind.TILED,
                                    0, 0, Optional.of(pictures.get(2).id()), 2, 100),
                                    false)), pictures);
                    // O layout salvo leva a imagem da peça e a do fundo.
                    TvLibraryActions.handle(player, TvLibraryActionPayload.saveComponent(
                            menu.containerId, layout));
                    helper.assertValueEqual(saved(library, id, "Layout").pictures(),
                            List.of(pictures.get(1), pictures.get(2)),
                            "o layout salvo leva a da peça e a do fundo");
                    // Nine pieces, each on a different picture, so nine pictures are in use and
                    // the save is refused with nothing stored under "Nove".
                    List<TvPiece> nine = new ArrayList<>();
                    for (TvPicture picture : pictures) {
                        nine.add(image(picture.id()));
                    }
                    TvLibraryActions.handle(player, TvLibraryActionPayload.saveComponent(
                            menu.containerId, new TvComponent("Nove", nine, Optional.empty(),
                                    pictures)));
                    helper.assertTrue(library.components(id).stream()
                                    .noneMatch(c -> c.name().equals("Nove")),
                            "9 imagens passam do teto de 8 e o componente é recusado");
                    // Moderation removal by hash must reach both the saved component's picture
                    // list and the library's hash set.
                    TvImageModeration.remove(server, pictures.get(0).hash());
                    helper.assertTrue(saved(library, id, "Uma imagem").pictures().isEmpty(),
                            "remover pelo comando tira a imagem do componente");
                    helper.assertFalse(library.pictureHashes(id).contains(pictures.get(0).hash()),
                            "e a biblioteca não a segura mais");
                })
                .thenSucceed();
    }

    /** O componente salvo com esse nome na biblioteca do jogador. */
    private static TvComponent saved(TvLibrary library, UUID player, String name) {
        // orElseThrow makes a missing name fail the test with an exception instead of returning
        // null.
        return library.components(player).stream()
                .filter(c -> c.name().equals(name)).findFirst().orElseThrow();
    }

    /** Abre o menu da tela usando o bloco sem item. */
    private static TvMenu opened(GameTestHelper helper, TestPlayers.MenuPlayer player) {
        // The player is moved to the block centre before use, and the hit result targets the north
        // face at the same absolute position.
        player.setPos(helper.absoluteVec(Vec3.atCenterOf(A)));
        BlockPos pos = helper.absolutePos(A);
        helper.getLevel().getBlockState(pos)
                .useWithoutItem(helper.getLevel(), player,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        helper.assertTrue(player.containerMenu instanceof TvMenu, "o menu não abriu");
        return (TvMenu) player.containerMenu;
    }
}
