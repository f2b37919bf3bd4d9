package io.github.sylelor.wirelessautomate.gametest;

import io.github.sylelor.wirelessautomate.packet.TvImageHavePayload;
import io.github.sylelor.wirelessautomate.packet.TvImageReplyPayload;
import io.github.sylelor.wirelessautomate.packet.TvImageUploadPayload;
import io.github.sylelor.wirelessautomate.registry.ModBlocks;
import io.github.sylelor.wirelessautomate.tv.TvBlock;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvImageStore;
import io.github.sylelor.wirelessautomate.tv.TvImageUploads;
import io.github.sylelor.wirelessautomate.tv.TvPictureSender;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Imagens nas telas em servidor de verdade: o armazém no mundo, o envio pelo
 * canal (começo, bytes, fim), a conferência dos tetos e dos bytes que não batem
 * com o que foi dito, o limite por minuto e a trava automática, a entrega uma vez
 * por jogador perto da Tela, a posse confiada só ao armazém, a biblioteca do
 * jogador e a limpeza.
 */
@GameTestHolder("wirelessautomate")
@PrefixGameTestTemplate(false)
public final class TvImageGameTests {

    private static final BlockPos SCREEN_POS = new BlockPos(1, 1, 1);

    /** O lote dos testes que mudam as travas pela config, para nada correr em paralelo com eles. */
    private static final String CONFIG = "wirelessautomate_config_tv";

    private TvImageGameTests() {}

    /** Um PNG de verdade — o mesmo tipo de entrada que o cliente lê de um arquivo. */
    static byte[] png(int w, int h, int seed) {
        var image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (var y = 0; y < h; y++) {
            for (var x = 0; x < w; x++) {
                // Alpha is forced opaque, and each channel is taken modulo 256 to stay within
                // 0..255. At x = 3 with seed 1, red is (21 + 1) % 256 = 22. Blue is seed % 256, so
                // seeds 0 to 255 give different pixels and so different hashes.
                image.setRGB(x, y, 0xFF000000 | (((x * 7 + seed) % 256) << 16)
                        | (((y * 5 + seed * 3) % 256) << 8) | (seed % 256));
            }
        }
        var out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            // Writing to memory; the IOException is wrapped as unchecked so the helpers and tests
            // need not declare it.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Um hash válido para uma imagem inexistente: os testes de rejeição não precisam do arquivo. */
    private static String fakeHash(String seed) {
        // The random UUID makes every call a fresh hash, so repeated runs on one server never
        // reuse an image already stored or an upload already open.
        return io.github.sylelor.wirelessautomate.tv.TvImageHash.of((seed + UUID.randomUUID()).getBytes());
    }

    /** O começo de um envio de PNG, com os campos declarados na ordem certa. */
    private static TvImageUploadPayload start(String hash, int size, int w, int h) {
        // Fields go as hash, size, format ordinal, width, height, frames, name. The format travels
        // as its enum ordinal, so reordering TvImageFormat changes what these tests send. A still
        // image has 1 frame.
        return TvImageUploadPayload.start(hash, size, io.github.sylelor.wirelessautomate.tv.TvImageFormat.PNG.ordinal(), w, h, 1, "Foto");
    }

    /** Conveniência: começa o envio de uma imagem de verdade a partir de seus bytes. */
    private static TvImageUploadPayload start(byte[] png, int w, int h) {
        return start(io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png), png.length, w, h);
    }

    /** O estado de uma resposta, nulo quando nenhuma chegou. */
    private static TvImageReplyPayload.Status status(TvImageReplyPayload reply) {
        return reply == null ? null : reply.status();
    }

    /** O motivo de uma recusa, vazio quando nada foi dito. */
    private static String reason(TvImageReplyPayload reply) {
        return reply == null ? "" : reply.reason();
    }

    /** Manda os bytes de uma ponta à outra, em pedaços de um terço, e fecha o envio. */
    private static void sendAll(net.minecraft.server.level.ServerPlayer player, byte[] data) {
        var hash = io.github.sylelor.wirelessautomate.tv.TvImageHash.of(data);
        // Chunks are a third of the data, rounded down, so there are three or four of them. For
        // 1000 bytes the part is 333, giving chunks at 0, 333 and 666 and a last 1-byte chunk at
        // 999. Math.max keeps the part at least 1 for data under 3 bytes; a part of 0 would never
        // advance the loop.
        var part = Math.max(1, data.length / 3);
        for (var at = 0; at < data.length; at += part) {
            // Each chunk carries its own offset. copyOfRange clips the last chunk at the end of
            // the data, so no chunk here runs past the declared size.
            TvImageUploads.handle(player, TvImageUploadPayload.chunk(hash, at,
                    java.util.Arrays.copyOfRange(data, at, Math.min(data.length, at + part))));
        }
        // The end is sent only after every chunk; the tests expect the whole file to be checked
        // against the declared header at this point.
        TvImageUploads.handle(player, TvImageUploadPayload.end(hash));
    }

    /**
     * Faces north; the tests put the stone on the south side, behind it.
     */
    private static BlockState screen() {
        return ModBlocks.SIGNAL_SCREEN.get().defaultBlockState().setValue(TvBlock.FACING, Direction.NORTH);
    }

    /** Uma peça de imagem apontando para a imagem indicada. */
    private static io.github.sylelor.wirelessautomate.tv.TvPiece image(UUID id) {
        return new io.github.sylelor.wirelessautomate.tv.TvPiece(
                io.github.sylelor.wirelessautomate.tv.TvPieceType.IMAGE, 0, 0, 32, 32, 0, "",
                java.util.Optional.empty(),
                io.github.sylelor.wirelessautomate.tv.TvFormat.DEFAULT,
                io.github.sylelor.wirelessautomate.tv.TvStyle.DEFAULT.withPart(
                        io.github.sylelor.wirelessautomate.tv.TvPartStyle.DEFAULT.withImage(
                                java.util.Optional.of(id), 0,
                                io.github.sylelor.wirelessautomate.tv.TvPartStyle.VAlign.TOP)));
    }

    /** Um layout com as imagens dadas e uma peça para cada uma. */
    private static io.github.sylelor.wirelessautomate.tv.TvLayout withPictures(
            java.util.List<io.github.sylelor.wirelessautomate.tv.TvPicture> pictures) {
        var pieces = new java.util.ArrayList<io.github.sylelor.wirelessautomate.tv.TvPiece>();
        for (var picture : pictures) {
            // One piece per picture, in the same order, so piece i points at picture i. The save
            // test relies on piece 1 being the unknown picture.
            pieces.add(image(picture.id()));
        }
        return io.github.sylelor.wirelessautomate.tv.TvLayout.of(pieces,
                io.github.sylelor.wirelessautomate.tv.TvTheme.DEFAULT,
                io.github.sylelor.wirelessautomate.tv.TvBackground.DEFAULT, false,
                java.util.List.of(), pictures);
    }

    // ---------------------------------------------------------------------
    // O envio pelos três tipos de pacote.
    // ---------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void envioCompletoGuardaOArquivoEEntraNaBiblioteca(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var server = helper.getLevel().getServer();
        var png = png(40, 20, 1);
        var hash = io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png);

        // Começo: o arquivo não existe, então o servidor pede os bytes.
        var reply = TvImageUploads.handle(player, start(png, 40, 20));
        helper.assertValueEqual(status(reply), TvImageReplyPayload.Status.SEND, "o servidor pede os bytes");

        // Os bytes e o fim.
        sendAll(player, png);

        // The test waits for the store instead of asserting right after sendAll, so it holds
        // whether the file is written on the same tick or later.
        helper.startSequence().thenWaitUntil(() -> helper.assertTrue(
                TvImageStore.get(server).contains(hash), "a imagem no armazém"))
            .thenExecute(() -> {
                var store = TvImageStore.get(server);
                // Virou arquivo, entrou na biblioteca do dono e na conta do uso.
                helper.assertTrue(io.github.sylelor.wirelessautomate.tv.TvLibrary.get(server)
                        .hasPicture(player.getUUID(), hash), "na biblioteca");
                var picture = store.picture(hash);
                helper.assertValueEqual(picture.width(), 40, "a largura do cabeçalho");
                helper.assertValueEqual(picture.author(), java.util.Optional.of(player.getUUID()), "o autor");
                // libraries() is 1 because the upload itself put the image in the sender's
                // library.
                helper.assertValueEqual(store.entry(hash).libraries(), 1, "o uso da biblioteca conta");
                helper.assertTrue(java.nio.file.Files.exists(server.getWorldPath(
                        net.minecraft.world.level.storage.LevelResource.ROOT)
                        .resolve("data").resolve("wirelessautomate").resolve("images").resolve(hash + ".png")),
                        "o arquivo");
                // O dono já tem os bytes: não recebe de volta a própria imagem.
                helper.assertTrue(TvPictureSender.knownForTests(player.getUUID(), hash),
                        "quem enviou não recebe de volta");
                helper.assertFalse(TvImageUploads.uploadingForTests(player.getUUID()), "o envio terminou");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void envioRepetidoNaoPedeOsBytes(GameTestHelper helper) {
        var first = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var second = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var server = helper.getLevel().getServer();
        var png = png(16, 16, 2);
        var hash = io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png);

        // Stored before the second player starts, so the start below finds the hash and answers OK
        // without opening an upload.
        helper.assertTrue(TvImageStore.get(server).putForTests(png, first.getUUID()), "a imagem guardada");

        // O arquivo já existe: o servidor diz OK e a imagem entra na biblioteca de quem enviou.
        var reply = TvImageUploads.handle(second, start(png, 16, 16));
        helper.assertValueEqual(status(reply), TvImageReplyPayload.Status.OK, "já existe: OK sem bytes");
        helper.assertFalse(TvImageUploads.uploadingForTests(second.getUUID()), "nenhum envio aberto");
        helper.assertTrue(io.github.sylelor.wirelessautomate.tv.TvLibrary.get(server)
                .hasPicture(second.getUUID(), hash), "entrou na biblioteca");
        // O autor continua o primeiro.
        helper.assertValueEqual(TvImageStore.get(server).picture(hash).author(),
                java.util.Optional.of(first.getUUID()), "o autor continua o primeiro");
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // A conferência dos tetos e o limite por minuto.
    // ---------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void limitePorMinutoETravaAutomatica(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        // O teste usa um teto de bytes baixo para provar o limite sem mandar byte nenhum.
        var before = io.github.sylelor.wirelessautomate.tv.TvImageConfig.bytesPerMinuteValue().get();
        try {
            // 1 MiB is 1,048,576 bytes. The first start declares 700,000, which counts against the
            // minute even though no byte is sent. Any further 700,000 would bring the total to
            // 1,400,000, so each is refused.
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.bytesPerMinuteValue().set(1024 * 1024L);
            // Um arquivo que cabe no minuto: passa.
            helper.assertValueEqual(status(TvImageUploads.handle(player, start(fakeHash("a"), 700_000, 10, 10))),
                    TvImageReplyPayload.Status.SEND, "o primeiro cabe no minuto");
            // Os seguintes ultrapassariam o teto: recusa pelo limite, três vezes.
            for (var i = 0; i < 3; i++) {
                var refused = TvImageUploads.handle(player, start(fakeHash("b" + i), 700_000, 10, 10));
                helper.assertValueEqual(reason(refused), "RATE", "passaria de 1 MB no minuto (" + i + ")");
            }
            // A trava automática: depois das três batidas o jogador fica sem enviar.
            var locked = TvImageUploads.handle(player, start(fakeHash("c"), 10, 10, 10));
            helper.assertValueEqual(reason(locked), "COOLDOWN", "três batidas em 10 minutos travam");
            // Three RATE refusals plus this COOLDOWN one make at least 4.
            helper.assertTrue(TvImageUploads.refusals().getOrDefault(player.getUUID(), 0) >= 4,
                    "as recusas contam na lista");
        } finally {
            // Restored in finally so a failed assertion cannot leave the low cap in place for the
            // rest of the batch. forget drops the upload opened by the first start.
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.bytesPerMinuteValue().set(before);
            TvImageUploads.forget(player.getUUID());
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void tetoDoMundoRecusaEnvioNovo(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var server = helper.getLevel().getServer();
        var before = io.github.sylelor.wirelessautomate.tv.TvImageConfig.maxWorldBytesValue().get();
        try {
            // O teto é aplicado em servidor dedicado; o teste o liga e põe o teto pouco acima do
            // que já há no mundo, para um envio de 2000 bytes não caber.
            io.github.sylelor.wirelessautomate.tv.TvImageStore.dedicatedForTests = true;
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.maxWorldBytesValue()
                    .set(io.github.sylelor.wirelessautomate.tv.TvImageStore.get(server).totalBytes() + 1000L);
            var reply = TvImageUploads.handle(player, start(fakeHash("w"), 2000, 10, 10));
            helper.assertValueEqual(reason(reply), "WORLD_FULL", "acima do teto do mundo");
            // Em servidor integrado não há teto: o mesmo envio passa.
            io.github.sylelor.wirelessautomate.tv.TvImageStore.dedicatedForTests = false;
            var okReply = TvImageUploads.handle(player, start(fakeHash("w2"), 2000, 10, 10));
            helper.assertValueEqual(status(okReply), TvImageReplyPayload.Status.SEND,
                    "no servidor integrado não há teto");
        } finally {
            io.github.sylelor.wirelessautomate.tv.TvImageStore.dedicatedForTests = false;
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.maxWorldBytesValue().set(before);
            TvImageUploads.forget(player.getUUID());
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void cotaPorJogadorQuandoLigada(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var before = io.github.sylelor.wirelessautomate.tv.TvImageConfig.maxBytesPerPlayerValue().get();
        try {
            // Desligada por padrão: um arquivo grande passa.
            var off = TvImageUploads.handle(player, start(fakeHash("q0"), 5_000, 10, 10));
            helper.assertValueEqual(status(off), TvImageReplyPayload.Status.SEND, "a cota vem desligada");
            // Ligada e abaixo do que o arquivo ocupa: recusa.
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.maxBytesPerPlayerValue().set(4_000L);
            // 5,000 bytes declared against a 4,000-byte cap.
            var full = TvImageUploads.handle(player, start(fakeHash("q1"), 5_000, 10, 10));
            helper.assertValueEqual(reason(full), "QUOTA", "acima da cota ligada");
        } finally {
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.maxBytesPerPlayerValue().set(before);
            TvImageUploads.forget(player.getUUID());
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void soOperadoresComUploadersOps(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var before = io.github.sylelor.wirelessautomate.tv.TvImageConfig.uploadersValue().get();
        try {
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.uploadersValue().set("ops");
            // O jogador de teste não é operador.
            var reply = TvImageUploads.handle(player, start(fakeHash("o"), 100, 10, 10));
            helper.assertValueEqual(reason(reply), "NOT_ALLOWED", "quem não é operador não envia");
        } finally {
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.uploadersValue().set(before);
            TvImageUploads.forget(player.getUUID());
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void desligadoRecusaTudo(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var before = io.github.sylelor.wirelessautomate.tv.TvImageConfig.enabledValue().get();
        try {
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.enabledValue().set(false);
            var reply = TvImageUploads.handle(player, start(fakeHash("d"), 100, 10, 10));
            helper.assertValueEqual(reason(reply), "DISABLED", "imagens desligadas");
        } finally {
            io.github.sylelor.wirelessautomate.tv.TvImageConfig.enabledValue().set(before);
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void banidoNaoEnviaEDesbanidoVolta(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var store = TvImageStore.get(helper.getLevel().getServer());
        helper.assertTrue(store.ban(player.getUUID()), "banido");
        // The store belongs to the server and outlives this test, so unban runs in finally; a
        // failed assertion must not leave the player banned.
        try {
            var reply = TvImageUploads.handle(player, start(fakeHash("x"), 100, 10, 10));
            helper.assertValueEqual(reason(reply), "BANNED", "banido não envia");
        } finally {
            store.unban(player.getUUID());
        }
        // Desbanido, a porta volta a abrir.
        var reply = TvImageUploads.handle(player, start(fakeHash("y"), 100, 10, 10));
        helper.assertValueEqual(status(reply), TvImageReplyPayload.Status.SEND, "desbanido volta a enviar");
        // The SEND above opened an upload; forget closes it so it does not stay open.
        TvImageUploads.forget(player.getUUID());
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cabecalhoDeclaradoForaDosTetosERecusado(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        // Lado acima do teto: recusa antes de pedir byte nenhum.
        var big = TvImageUploads.handle(player, start(fakeHash("big"), 100, 4096, 10));
        // 4096 is the width; the height of 10 is within the side cap.
        helper.assertValueEqual(reason(big), "TOO_LARGE", "lado acima de 1024");
        // Mais de 8 MB de arquivo.
        var fat = TvImageUploads.handle(player, start(fakeHash("fat"), 9 * 1024 * 1024, 10, 10));
        helper.assertValueEqual(reason(fat), "FILE_TOO_BIG", "arquivo acima de 8 MB");
        // GIF com quadros demais.
        var gif = TvImageUploads.handle(player, TvImageUploadPayload.start(fakeHash("gif"), 100,
                io.github.sylelor.wirelessautomate.tv.TvImageFormat.GIF.ordinal(), 10, 10, 241, "g"));
        helper.assertValueEqual(reason(gif), "TOO_MANY_FRAMES", "GIF com 241 quadros");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void bytesQueNaoBatemComODeclaradoSaoRecusados(GameTestHelper helper) {
        var liar = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        // A second player is used because each player has one upload of their own, and the liar's
        // is still open.
        var wrongSize = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var server = helper.getLevel().getServer();
        var png = png(32, 16, 3);
        var hash = io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png);

        // Declara 64×64 mandando um PNG de 32×16: os bytes contradizem o cabeçalho.
        helper.assertValueEqual(status(TvImageUploads.handle(liar, start(png, 64, 64))),
                TvImageReplyPayload.Status.SEND, "declarou 64 × 64");
        // Os bytes de verdade e o fim: a conferência recusa no fim e nada entra no arquivo.
        sendAll(liar, png);

        // O tamanho mentiroso: mais bytes do que o declarado aborta na hora.
        var sneaky = png(16, 16, 4);
        var sneakyHash = io.github.sylelor.wirelessautomate.tv.TvImageHash.of(sneaky);
        // The declared size is sneaky.length; the chunk below is sneaky.length + 10 bytes at
        // offset 0.
        TvImageUploads.handle(wrongSize, start(sneaky, 16, 16));
        // Manda um pedaço maior que o tamanho declarado: o servidor recusa na hora.
        var overflow = TvImageUploads.handle(wrongSize,
                TvImageUploadPayload.chunk(sneakyHash, 0, new byte[sneaky.length + 10]));
        helper.assertValueEqual(reason(overflow), "MISMATCH", "pedaço além do tamanho declarado");

        // The 10-tick idle gives a late store write time to appear, so "nothing stored" below
        // means never stored, not merely not stored yet.
        helper.startSequence().thenIdle(10).thenWaitUntil(() -> helper.assertFalse(
                TvImageUploads.uploadingForTests(liar.getUUID()), "o envio mentiroso terminou"))
            .thenExecute(() -> {
                helper.assertFalse(TvImageStore.get(server).contains(hash), "o cabeçalho mentiu: nada guardado");
                helper.assertFalse(TvImageStore.get(server).contains(sneakyHash), "nada guardado");
                helper.assertFalse(io.github.sylelor.wirelessautomate.tv.TvLibrary.get(server)
                        .hasPicture(liar.getUUID(), hash), "nem na biblioteca");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void envioAbandonadoEDescartado(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        // A fake clock starting at 1,000,000 ms. Timeouts are read from it, so the test moves time
        // forward without waiting.
        var now = new java.util.concurrent.atomic.AtomicLong(1_000_000L);
        TvImageUploads.setClockForTests(now::get);
        try {
            // Começa e não manda pedaço nenhum: o envio fica aberto.
            TvImageUploads.handle(player, start(fakeHash("z"), 1000, 10, 10));
            helper.assertTrue(TvImageUploads.uploadingForTests(player.getUUID()), "envio aberto");
            // 29 s depois ainda não expirou.
            now.addAndGet(29_000L);
            TvImageUploads.timeoutNowForTests(helper.getLevel().getServer());
            helper.assertTrue(TvImageUploads.uploadingForTests(player.getUUID()), "29 s ainda espera");
            // Aos 30 s o prazo se cumpre e o envio é descartado.
            now.addAndGet(1000L);
            TvImageUploads.timeoutNowForTests(helper.getLevel().getServer());
            helper.assertFalse(TvImageUploads.uploadingForTests(player.getUUID()), "30 s sem pedaço: descartado");
            // Sair do servidor perde o envio na hora.
            TvImageUploads.handle(player, start(fakeHash("z2"), 1000, 10, 10));
            TvImageUploads.forget(player.getUUID());
            helper.assertFalse(TvImageUploads.uploadingForTests(player.getUUID()), "quem sai perde o envio");
        } finally {
            // Cleared in finally so the fake clock does not stay in place for other tests.
            TvImageUploads.setClockForTests(null);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // O que vai e o que fica: salvar, a entrega e a remoção.
    // ---------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void salvarConfiaSoNoArmazemENoTetoPorTela(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.menuOpener(helper);
        var server = helper.getLevel().getServer();
        var png = png(24, 12, 5);
        var hash = io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png);
        helper.assertTrue(TvImageStore.get(server).putForTests(png, player.getUUID()), "guardada");

        helper.setBlock(SCREEN_POS.south(), Blocks.STONE);
        helper.setBlock(SCREEN_POS, screen());
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(
                    helper.getBlockEntity(SCREEN_POS) instanceof TvBlockEntity, "sem a Tela"))
            .thenExecute(() -> {
                var be = (TvBlockEntity) helper.getBlockEntity(SCREEN_POS);
                // The player is made owner before applyLayout saves in their name.
                be.setOwner(player.getUUID());
                // O jogador manda a referência com w/h/frames inventados e mais uma imagem
                // que não existe no armazém: o servidor usa o cabeçalho do armazém e tira a outra.
                var lie = new io.github.sylelor.wirelessautomate.tv.TvPicture(hash,
                        io.github.sylelor.wirelessautomate.tv.TvImageFormat.GIF, 999, 999, 50,
                        java.util.Optional.empty());
                var unknown = new io.github.sylelor.wirelessautomate.tv.TvPicture(fakeHash("u"),
                        io.github.sylelor.wirelessautomate.tv.TvImageFormat.PNG, 8, 8, 1,
                        java.util.Optional.empty());
                var applied = TvEditing.applyLayout(player, be, withPictures(java.util.List.of(lie, unknown)));
                helper.assertTrue(applied.ok(), "salvou");
                var saved = be.layout();
                // The saved list is exactly the store's picture. Format, size and frames come from
                // the store, not from the 999 × 999 GIF that was sent.
                helper.assertValueEqual(saved.pictures(), java.util.List.of(TvImageStore.get(server).picture(hash)),
                        "a imagem é a do armazém; a desconhecida saiu");
                helper.assertValueEqual(saved.pieces().size(), 2, "nenhuma peça saiu");
                // Index 1 is the unknown picture's piece because withPictures keeps order.
                helper.assertValueEqual(saved.pieces().get(1).style().part().image(), java.util.Optional.empty(),
                        "a peça da desconhecida ficou sem imagem");
                // A Tela entrou na conta de telas da imagem.
                helper.assertValueEqual(TvImageStore.get(server).entry(hash).screens(), 1, "a Tela conta");

                // Nove imagens diferentes passam do teto de 8 por Tela: recusa inteira, a Tela fica como estava.
                var many = new java.util.ArrayList<io.github.sylelor.wirelessautomate.tv.TvPicture>();
                for (var i = 0; i < 9; i++) {
                    var each = png(8, 8, 100 + i);
                    TvImageStore.get(server).putForTests(each, player.getUUID());
                    many.add(TvImageStore.get(server).picture(
                            io.github.sylelor.wirelessautomate.tv.TvImageHash.of(each)));
                }
                // Nine different images against a cap of 8 per Tela: the whole layout is refused,
                // not trimmed.
                helper.assertFalse(TvEditing.applyLayout(player, be, withPictures(many)).ok(),
                        "9 imagens passam do teto de 8 por Tela");
                // saved is the layout from the first apply, so equality shows nothing was partly
                // applied.
                helper.assertValueEqual(be.layout(), saved, "a Tela não mudou");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void entregaUmaVezENadaAQuemJaTem(GameTestHelper helper) {
        var near = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var cached = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var server = helper.getLevel().getServer();
        var png = png(300, 300, 6);
        var hash = io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png);
        TvImageStore.get(server).putForTests(png, near.getUUID());

        // O segundo diz que já tem a imagem (o outro hash nem existe); o primeiro não diz nada.
        TvPictureSender.onHave(cached,
                new TvImageHavePayload(java.util.List.of(hash, fakeHash("nao-existe"))));
        // The unknown hash in the same list does not stop the known one from being recorded.
        helper.assertTrue(TvPictureSender.knownForTests(cached.getUUID(), hash), "o cliente disse que tem");
        // Uma lista vazia não apaga o que veio antes.
        TvPictureSender.onHave(cached, new TvImageHavePayload(java.util.List.of()));

        // Uma Tela montada com a imagem nova, perto dos dois.
        var be = new TvBlockEntity(helper.absolutePos(SCREEN_POS), screen());
        // The block entity is built here and never placed; visitForTests is given the players
        // directly.
        be.setLayout(withPictures(java.util.List.of(TvImageStore.get(server).picture(hash))));

        // The counter is shared across tests, so only the difference from before counts.
        var before = TvPictureSender.chunksSentForTests();
        TvPictureSender.visitForTests(be, java.util.List.of(near, cached));
        // O primeiro está anotado para receber; o outro já tinha.
        helper.assertTrue(TvPictureSender.knownForTests(near.getUUID(), hash), "anotado para quem está perto");
        // A volta do servidor manda os pedaços.
        helper.startSequence()
            .thenWaitUntil(() -> {
                // Sending happens on the tick, so each poll ticks once before checking.
                TvPictureSender.tickForTests(server);
                helper.assertTrue(TvPictureSender.chunksSentForTests() > before, "os pedaços saíram");
            })
            .thenIdle(5)
            .thenExecute(() -> {
                var sent = TvPictureSender.chunksSentForTests() - before;
                // Um pedaço a cada 256 KB, arredondado para cima.
                var expected = (png.length + 262144 - 1) / 262144;
                helper.assertValueEqual((long) sent, (long) expected, "um pedaço por 256 KB, só para quem não tinha");
                // Passar pela Tela de novo não manda nada: a entrega é uma vez por jogador.
                TvPictureSender.visitForTests(be, java.util.List.of(near, cached));
                TvPictureSender.tickForTests(server);
                helper.assertValueEqual(TvPictureSender.chunksSentForTests() - before, (long) expected,
                        "a segunda volta não manda de novo");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void removerPeloComandoTiraDeTudo(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var server = helper.getLevel().getServer();
        var png = png(20, 20, 7);
        var hash = io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png);
        TvImageStore.get(server).putForTests(png, player.getUUID());
        io.github.sylelor.wirelessautomate.tv.TvLibrary.get(server).addPicture(player.getUUID(), hash, "Foto");
        // The store's usage counts follow the library only after syncLibrary.
        TvImageStore.syncLibrary(server, player.getUUID());

        helper.setBlock(SCREEN_POS.south(), Blocks.STONE);
        helper.setBlock(SCREEN_POS, screen());
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(
                    helper.getBlockEntity(SCREEN_POS) instanceof TvBlockEntity, "sem a Tela"))
            .thenExecute(() -> {
                var be = (TvBlockEntity) helper.getBlockEntity(SCREEN_POS);
                var picture = TvImageStore.get(server).picture(hash);
                be.setLayout(io.github.sylelor.wirelessautomate.tv.TvLayout.of(
                        java.util.List.of(image(picture.id())),
                        io.github.sylelor.wirelessautomate.tv.TvTheme.DEFAULT,
                        new io.github.sylelor.wirelessautomate.tv.TvBackground(
                                io.github.sylelor.wirelessautomate.tv.TvBackground.Kind.TILED,
                                0, 0, java.util.Optional.of(picture.id()), 2, 100),
                        false, java.util.List.of(), java.util.List.of(picture)));
                // The piece and the tiled background point at the same picture on one Tela and
                // count as a single use; the library supplies the second.
                helper.assertValueEqual(TvImageStore.get(server).entry(hash).uses(), 2, "Tela e biblioteca");
            })
            .thenIdle(2)
            .thenExecute(() -> {
                var be = (TvBlockEntity) helper.getBlockEntity(SCREEN_POS);
                // Pelo comando: tira do arquivo, da Tela e da biblioteca.
                server.getCommands().performPrefixedCommand(server.createCommandSourceStack()
                        .withSuppressedOutput(),
                        "wa screen image remove " + io.github.sylelor.wirelessautomate.tv.TvImageHash.brief(hash));
                helper.assertFalse(TvImageStore.get(server).contains(hash), "saiu do armazém");
                helper.assertFalse(io.github.sylelor.wirelessautomate.tv.TvLibrary.get(server)
                        .hasPicture(player.getUUID(), hash), "e da biblioteca");
                helper.assertTrue(be.layout().pictures().isEmpty(), "e da Tela carregada");
                // A peça sobrou, mas sem imagem; o mosaico voltou ao padrão.
                helper.assertValueEqual(be.layout().pieces().get(0).style().part().image(),
                        java.util.Optional.empty(), "a peça fica sem imagem");
                // The background pointed at the removed picture, so it falls back to DEFAULT.
                helper.assertValueEqual(be.layout().background(),
                        io.github.sylelor.wirelessautomate.tv.TvBackground.DEFAULT, "o mosaico volta ao tema");
            })
            .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100, batch = CONFIG)
    public static void limpezaSoDepoisDoPrazo(GameTestHelper helper) {
        var player = io.github.sylelor.wirelessautomate.gametest.TestPlayers.inLevel(helper);
        var server = helper.getLevel().getServer();
        // Starts from the real time, so images stored now get ordinary timestamps, and is then
        // moved by hand.
        var now = new java.util.concurrent.atomic.AtomicLong(System.currentTimeMillis());
        TvImageStore.setClockForTests(now::get);
        try {
            var store = TvImageStore.get(server);
            // Uma avulsa e uma da biblioteca: só a avulsa conta para a limpeza.
            var loose = png(10, 10, 8);
            var kept = png(10, 10, 9);
            store.putForTests(loose, player.getUUID());
            store.putForTests(kept, player.getUUID());
            io.github.sylelor.wirelessautomate.tv.TvLibrary.get(server).addPicture(player.getUUID(),
                    io.github.sylelor.wirelessautomate.tv.TvImageHash.of(kept), "Fica");
            TvImageStore.syncLibrary(server, player.getUUID());

            // Um milissegundo antes dos 10 minutos: a avulsa ainda não pode ir.
            now.addAndGet(10 * 60 * 1000L - 1L);
            store.cleanupNowForTests();
            helper.assertTrue(store.contains(io.github.sylelor.wirelessautomate.tv.TvImageHash.of(loose)),
                    "antes do prazo fica");
            // O instante exato do prazo: a limpeza apaga a avulsa.
            now.addAndGet(1L);
            store.cleanupNowForTests();
            helper.assertFalse(store.contains(io.github.sylelor.wirelessautomate.tv.TvImageHash.of(loose)),
                    "sem uso há 10 minutos: apagada");
            helper.assertTrue(store.contains(io.github.sylelor.wirelessautomate.tv.TvImageHash.of(kept)),
                    "a da biblioteca fica");
            // Tira a outra da biblioteca de novo.
            io.github.sylelor.wirelessautomate.tv.TvLibrary.get(server).removePicture(player.getUUID(),
                    io.github.sylelor.wirelessautomate.tv.TvImageHash.of(kept));
            TvImageStore.syncLibrary(server, player.getUUID());
        } finally {
            TvImageStore.setClockForTests(null);
        }
        helper.succeed();
    }

    // ---------------------------------------------------------------------
    // Retrocompatibilidade e as superfícies que carregam a imagem.
    // ---------------------------------------------------------------------

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void nbtAntigoLeSemImagensEALeituraLarga(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();
        // Um layout sem imagens não grava a lista: telas salvas sem imagens leem certo.
        var old = io.github.sylelor.wirelessautomate.tv.TvLayout.of(
                java.util.List.of(image(UUID.randomUUID())));
        var encoded = (net.minecraft.nbt.CompoundTag) io.github.sylelor.wirelessautomate.tv.TvLayout.CODEC
                .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, old).getOrThrow();
        // The reverse holds too: a tag without the key decodes to an empty list, as the Tela below
        // shows.
        helper.assertFalse(encoded.contains("pictures"), "o layout sem imagens não grava a chave");
        // E uma Tela inteira montada com esse NBT: lê sem imagens.
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putInt("width", 1);
        tag.putInt("height", 1);
        tag.put("layout", encoded);
        var be = new TvBlockEntity(helper.absolutePos(SCREEN_POS), screen());
        be.loadWithComponents(tag, registries);
        helper.assertTrue(be.layout().pictures().isEmpty(), "a Tela antiga lê sem imagens");

        // Uma imagem inválida no NBT é descartada na leitura; a válida fica.
        var png = png(8, 8, 10);
        var valid = new io.github.sylelor.wirelessautomate.tv.TvPicture(
                io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png),
                io.github.sylelor.wirelessautomate.tv.TvImageFormat.PNG, 8, 8, 1, java.util.Optional.empty());
        var withPictures = (net.minecraft.nbt.CompoundTag) io.github.sylelor.wirelessautomate.tv.TvLayout.CODEC
                .encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, withPictures(java.util.List.of(valid))).getOrThrow();
        // 10 is the NBT type id for compound tags, so this reads the list of picture compounds.
        var list = withPictures.getList("pictures", 10);
        var broken = list.getCompound(0).copy();
        // A copy of the valid entry with only the hash replaced by a string that is not a hash;
        // decoding drops just this entry.
        broken.putString("hash", "../../nada");
        list.add(broken);
        var read = io.github.sylelor.wirelessautomate.tv.TvLayout.CODEC
                .parse(net.minecraft.nbt.NbtOps.INSTANCE, withPictures).getOrThrow();
        // Parsing succeeds rather than failing the whole layout; only the valid picture is kept.
        helper.assertValueEqual(read.pictures(), java.util.List.of(valid), "a imagem inválida sai, a boa fica");
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void updateTagLevaSoOResumoDaImagem(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();
        // Uma imagem grande de verdade: o que vai na Tela é só a referência.
        var png = png(512, 512, 11);
        var picture = new io.github.sylelor.wirelessautomate.tv.TvPicture(
                io.github.sylelor.wirelessautomate.tv.TvImageHash.of(png),
                io.github.sylelor.wirelessautomate.tv.TvImageFormat.PNG, 512, 512, 1,
                java.util.Optional.of(UUID.randomUUID()));
        var be = new TvBlockEntity(helper.absolutePos(SCREEN_POS), screen());
        be.setLayout(withPictures(java.util.List.of(picture)));

        var update = be.getUpdateTag(registries);
        var layout = update.getCompound("layout");
        helper.assertValueEqual(layout.getList("pictures", 10).size(), 1, "a referência vai");
        // pictures_off is false because pictures are enabled here.
        helper.assertFalse(update.getBoolean("pictures_off"), "ligadas: sem o quadro neutro");
        // Menos de 4 KB para uma tela com uma imagem de um quarto de megapixel: a Tela não
        // carrega os bytes da imagem.
        helper.assertTrue(update.sizeInBytes() < 4096,
                "o update tag fica pequeno: " + update.sizeInBytes()
                        + " bytes com uma imagem de " + png.length);

        // Do outro lado, o cliente lê o mesmo resumo quando a sincronia chega.
        var client = new TvBlockEntity(helper.absolutePos(SCREEN_POS), screen());
        // The client reads the same tag, including the picture's author UUID.
        client.handleUpdateTag(update, registries);
        helper.assertValueEqual(client.layout().pictures(), java.util.List.of(picture), "o cliente lê a imagem igual");
        helper.succeed();
    }
}
