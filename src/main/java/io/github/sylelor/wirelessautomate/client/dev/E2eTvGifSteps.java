package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.GuiTheme;
import io.github.sylelor.wirelessautomate.client.tv.TvScreen;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvLibraryClient;
import io.github.sylelor.wirelessautomate.client.tv.image.TvGifReader;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageDecoder;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageUploader;
import io.github.sylelor.wirelessautomate.client.tv.render.TvPictureTextures;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvImageConfig;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.github.sylelor.wirelessautomate.tv.TvImageState;
import io.github.sylelor.wirelessautomate.tv.TvImageStore;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvLibrary;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Os GIFs do e2e: a medida da decodificação de um GIF grande, o envio de um
 * GIF animado e de um PNG com transparência para a Tela do mundo, e a parte
 * Imagens da biblioteca no editor da Tela.
 */
final class E2eTvGifSteps {

    private static final String GIF_NAME = "GIF do e2e";
    /** A distância da câmera para a foto reduzida. */
    private static final double FAR = 7.0;
    private static final int GIF_W = 64;
    private static final int GIF_H = 48;
    /** O layout da Tela antes do GIF entrar nele; devolvido no fim. */
    private static TvLayout original = TvLayout.EMPTY;
    private static String gifHash = "", ringHash = "";
    /** O resultado do envio: vazio enquanto o servidor não respondeu. */
    private static final String[] OUTCOME = {""};
    /** O primeiro quadro mostrado do GIF — o próximo tem de ser outro. */
    private static int firstFrame = -1;
    /** A medida da decodificação do GIF grande; vazia até medir. */
    private static String measured = "";

    private E2eTvGifSteps() {
    }

    /** A medida da decodificação, depois os passos no mundo e no editor. */
    static void gifSteps(List<DevEndToEnd.Step> steps, UUID playerId, Supplier<BlockPos> tv) {
        steps.add(new DevEndToEnd.Step("GIF: medir a decodificação de um GIF de 480 × 270 com 60 quadros", 20_000, E2eTvGifSteps::measure,
                () -> !measured.isEmpty(), () -> measured));
        worldSteps(steps, playerId, tv);
        editorSteps(steps, tv);
    }

    /**
     * O GIF é enviado pelo cliente e o anel transparente entra no armazém e na
     * biblioteca; os dois vão para o layout da Tela. Com a interface escondida,
     * as fotos mostram o GIF animando, o anel reduzido de longe e a Tela com as
     * imagens desligadas na config.
     */
    private static void worldSteps(List<DevEndToEnd.Step> steps, UUID playerId, Supplier<BlockPos> tv) {
        steps.add(new DevEndToEnd.Step("GIF: enviar pelo cliente", 20_000, () -> {
            byte[] gif = gif();
            gifHash = TvImageHash.of(gif);
            // Cleared before each upload, so an "ok" left from an earlier run cannot pass this
            // step before the server answers.
            OUTCOME[0] = "";
            // The Tela's layout is read on the client before the GIF goes in. The last editor step
            // puts it back.
            original = entity(tv.get()).layout();
            TvImageUploader.upload(gif, GIF_NAME, outcome -> OUTCOME[0] = outcome.ok() ? "ok" : String.valueOf(outcome.refusal()));
        }, () -> "ok".equals(OUTCOME[0])
                && E2eWorld.onServer(server -> TvImageStore.get(server).contains(gifHash)), () -> "resposta " + OUTCOME[0]));
        steps.add(new DevEndToEnd.Step("GIF: a imagem transparente no armazém e na biblioteca, e o layout", 20_000, () -> {
            byte[] ring = encode(ring(256));
            ringHash = TvImageHash.of(ring);
            E2eWorld.onServer(server -> {
                TvImageStore store = TvImageStore.get(server);
                store.putForTests(ring, playerId);
                TvLibrary.get(server).addPicture(playerId, ringHash, "Anel alfa");
                TvImageStore.syncLibrary(server, playerId);
                ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(layout(store.picture(gifHash), store.picture(ringHash)));
                return null;
            });
        }, () -> TvPictureTextures.readyForTests(gifHash) && TvPictureTextures.readyForTests(ringHash)
                && TvPictureTextures.shownFrameForTests(gifHash) >= 0 && DevEndToEnd.stepTicks >= 10,
                () -> "GIF pronto " + TvPictureTextures.readyForTests(gifHash)
                        + ", anel pronto " + TvPictureTextures.readyForTests(ringHash)));
        steps.add(E2eTvSteps.hideGui(playerId, true));
        steps.add(E2eTvSteps.view("tela-imagem-gif-1", playerId, () -> E2eTvSteps.worldTarget().add(0, 0, -2.2), E2eTvSteps::worldTarget));
        steps.add(new DevEndToEnd.Step("GIF: o quadro da primeira foto", 20_000, () -> firstFrame = TvPictureTextures.shownFrameForTests(gifHash),
                () -> firstFrame >= 0, () -> "quadro " + firstFrame));
        // This passes only when the shown frame differs from the one recorded in the previous step
        // and at least 4 ticks have gone by. A frozen animation times out here.
        steps.add(new DevEndToEnd.Step("GIF: o quadro muda sozinho com a Tela à vista", 20_000, () -> { },
                () -> TvPictureTextures.shownFrameForTests(gifHash) != firstFrame && DevEndToEnd.stepTicks >= 4,
                () -> "quadro " + TvPictureTextures.shownFrameForTests(gifHash) + " (antes " + firstFrame + ")"));
        steps.add(E2eTvSteps.view("tela-imagem-gif-2", playerId, () -> E2eTvSteps.worldTarget().add(0, 0, -2.2), E2eTvSteps::worldTarget));
        // O anel transparente visto de longe, reduzido.
        steps.add(E2eTvSteps.view("tela-imagem-transparente-reduzida", playerId,
                () -> E2eTvSteps.worldTarget().add(0, 0, -FAR), E2eTvSteps::worldTarget));
        steps.add(new DevEndToEnd.Step("GIF: desligar as imagens na config, com o mundo rodando", 20_000,
                () -> E2eWorld.onServer(server -> {
                    TvImageConfig.enabledValue().set(false);
                    // Setting the value alone is not waited on. The step waits until the client
                    // reports the images as off.
                    TvImageState.configChanged();
                    return null;
                }), () -> TvPictureTextures.serverOff() && DevEndToEnd.stepTicks >= 6,
                () -> "desligadas no cliente " + TvPictureTextures.serverOff()));
        steps.add(E2eTvSteps.view("tela-imagem-desligada", playerId, () -> E2eTvSteps.worldTarget().add(0, 0, -2.2), E2eTvSteps::worldTarget));
        // Deixa o mundo como estava.
        steps.add(new DevEndToEnd.Step("GIF: religar as imagens", 20_000, () -> E2eWorld.onServer(server -> {
            TvImageConfig.enabledValue().set(true);
            TvImageState.configChanged();
            return null;
        }), () -> !TvPictureTextures.serverOff() && DevEndToEnd.stepTicks >= 4,
                () -> "desligadas no cliente " + TvPictureTextures.serverOff()));
        steps.add(E2eTvSteps.hideGui(playerId, false));
    }

    /**
     * A parte Imagens da biblioteca no editor da Tela: o GIF aparece na lista,
     * é fotografado nos dois temas, vira uma Imagem arrastando-o até a
     * miniatura e é desfeito. No fim o layout de antes volta à Tela e as
     * texturas saem.
     */
    private static void editorSteps(List<DevEndToEnd.Step> steps, Supplier<BlockPos> tv) {
        steps.add(E2eTvSteps.open("GIF: abrir a tela"));
        steps.add(E2eTvSteps.tab("GIF: aba Editar", TvScreen.Tab.EDIT));
        steps.add(new DevEndToEnd.Step("GIF: a parte Imagens da aba Artes", 20_000,
                () -> clickAt(editor().probe().librarySegmentCenter("PICTURES")),
                () -> editor().probe().libraryPart().equals("PICTURES")
                        && picture(GIF_NAME) != null && editor().probe().pictureRowCenter(GIF_NAME) != null,
                () -> "parte " + editor().probe().libraryPart() + ", imagens " + TvLibraryClient.pictures().size()));
        steps.add(new DevEndToEnd.Step("GIF: escolher o GIF na lista", 20_000,
                () -> clickAt(editor().probe().pictureRowCenter(GIF_NAME)),
                () -> DevEndToEnd.stepTicks >= 10, () -> ""));
        E2eTvSteps.shot(steps, "tela-imagens-aba");
        E2eTvGifSteps.dark(steps, "tela-imagens-aba-escuro");

        // O GIF dentro da tela: arrastado da lista até a miniatura,
        // vira uma Imagem que aponta para o MESMO identificador.
        steps.add(new DevEndToEnd.Step("GIF: arrastar o GIF até a miniatura cria a Imagem", 20_000, () -> {
            int[] from = editor().probe().pictureRowCenter(GIF_NAME);
            int[] to = editor().probe().canvasCenter();
            E2eUi.drag(screen(), from[0], from[1], to[0], to[1]);
        }, () -> {
            TvPicture gif = picture(GIF_NAME);
            // This checks that the draft holds a picture with the library entry's id and an IMAGE
            // piece pointing at that same id.
            return gif != null && editor().draft().picture(gif.id()) != null
                    && editor().draft().pieces().stream().anyMatch(p -> p.type() == TvPieceType.IMAGE
                            && p.style().part().image().filter(gif.id()::equals).isPresent());
        }, () -> "rascunho " + editor().draft().pieces().size() + " peças"));
        steps.add(new DevEndToEnd.Step("GIF: aba Estilo com a grade", 20_000,
                () -> clickAt(editor().probe().propsTabCenter("STYLE")),
                () -> editor().probe().propCenter("image.arts") != null && DevEndToEnd.stepTicks >= 10,
                () -> editor().probe().propsTab()));
        E2eTvSteps.shot(steps, "tela-imagens-grade");
        E2eTvGifSteps.dark(steps, "tela-imagens-grade-escuro");
        // Desfaz a Imagem: o rascunho volta ao de antes; Esc solta a escolha que sobrar.
        steps.add(new DevEndToEnd.Step("GIF: desfazer a Imagem e soltar a escolha", 20_000,
                () -> { clickAt(editor().probe().barCenter("UNDO")); if (!editor().selection().isEmpty()) screen().keyPressed(256, 0, 0); },
                () -> !editor().dirty() && editor().selection().isEmpty(),
                () -> "rascunho " + editor().draft().pieces().size() + " peças, não salvo " + editor().dirty()));
        steps.add(E2eSteps.close("GIF: fechar sem salvar"));
        // O layout de antes volta à Tela; as texturas do GIF e do anel têm de sair.
        steps.add(new DevEndToEnd.Step("GIF: o layout de antes volta e as texturas saem", 30_000,
                () -> E2eWorld.onServer(server -> {
                    ((TvBlockEntity) server.overworld().getBlockEntity(tv.get())).setLayout(original);
                    return null;
                }), () -> entity(tv.get()).layout().equals(original) && TvPictureTextures.readyForTests() == 0
                        && TvPictureTextures.gifRamForTests() == 0,
                () -> TvPictureTextures.readyForTests() + " textura(s), " + TvPictureTextures.gifRamForTests() + " bytes de GIF"));
    }

    /** Uma foto no tema escuro, entre os cliques de tema, dentro de {@link E2eVariants#escuro}. */
    private static void dark(List<DevEndToEnd.Step> steps, String file) {
        E2eVariants.escuro(steps, () -> {
            steps.add(E2eDarkSteps.themeClick("GIF: escuro", GuiTheme.DARK));
            E2eTvSteps.shot(steps, file);
            // This goes back to light so the steps after this one start in the light theme.
            steps.add(E2eDarkSteps.themeClick("GIF: claro de novo", GuiTheme.LIGHT));
        });
    }

    /** O layout do mundo enquanto o GIF está nele: o GIF, o anel em três tamanhos e um texto. */
    private static TvLayout layout(TvPicture gif, TvPicture ring) {
        List<TvPiece> pieces = new ArrayList<>();
        // The GIF gets a piece of exactly its 64 × 48 size. The 256-pixel ring is drawn at 32, 16
        // and 8 so its alpha edges go through downscaling.
        pieces.add(image(gif.id(), 4, 8, 64, 48, 1));
        pieces.add(image(ring.id(), 74, 8, 32, 32, 0));
        pieces.add(image(ring.id(), 108, 8, 16, 16, 0));
        pieces.add(image(ring.id(), 108, 28, 8, 8, 0));
        pieces.add(new TvPiece(TvPieceType.TEXT, 72, 44, 54, 12, 0, "",
                Optional.empty(), TvFormat.DEFAULT,
                TvStyle.DEFAULT.withText("GIF + alfa").withSize(9).withColor(TvColor.theme(3))));
        return TvLayout.of(pieces, TvTheme.PORCELAIN, TvBackground.DEFAULT, false, List.of(), List.of(gif, ring));
    }

    private static TvPiece image(UUID picture, int x, int y, int w, int h, int scale) {
        TvStyle style = TvStyle.DEFAULT.withAlign(TvAlign.CENTER).withPart(TvPartStyle.DEFAULT
                .withImage(Optional.of(picture), scale, TvPartStyle.VAlign.MIDDLE));
        return new TvPiece(TvPieceType.IMAGE, x, y, w, h, 0, "", Optional.empty(), TvFormat.DEFAULT, style);
    }

    /**
     * Mede o tempo de decodificar um GIF de 480 × 270 com 60 quadros: todo de
     * uma vez pelo STB e quadro a quadro pelo leitor.
     */
    private static void measure() {
        // That is 129,600 pixels per frame, 7,776,000 over 60 frames, or about 29.7 MB at 4 bytes
        // per pixel.
        int w = 480, h = 270, frames = 60;
        int[] palette = new int[16];
        for (int i = 0; i < palette.length; i++) {
            // Red climbs by 16 and green falls by 16 per entry; blue is i * 37 kept to a byte. For
            // i = 1 this gives 0x10EF25.
            palette[i] = (i * 16) << 16 | (255 - i * 16) << 8 | (i * 37 & 0xFF);
        }
        List<E2eGif.Frame> list = new ArrayList<>();
        for (int f = 0; f < frames; f++) {
            int[] indices = new int[w * h];
            for (int i = 0; i < indices.length; i++) {
                // The index is (column / 6 + row / 6 + frame) & 15: diagonal bands 6 pixels wide
                // that shift one colour per frame. The & 15 keeps it inside the 16-entry palette.
                // For example, pixel 485 is column 5, row 1, and in frame 0 it gets index 0.
                indices[i] = ((i % w / 6) + (i / w / 6) + f) & 15;
            }
            list.add(E2eGif.Frame.full(w, h, indices, 4));
        }
        byte[] gif = E2eGif.write(w, h, palette, list);

        long t = System.nanoTime();
        try (TvImageDecoder.Decoded all = TvImageDecoder.decode(gif, Long.MAX_VALUE)) {
            // Taken right after decode, so the time excludes closing the decoded result.
            long allNanos = System.nanoTime() - t;
            t = System.nanoTime();
            TvGifReader reader = new TvGifReader(gif);
            int streamed = 0;
            while (reader.next()) {
                streamed++;
            }
            long streamNanos = System.nanoTime() - t;
            // A null decode prints 0 frames and 0 MB. With no frames streamed, the per-frame
            // figure is a double division and prints NaN rather than throwing.
            measured = String.format(Locale.ROOT,
                    "GIF de %d KB, %d quadros: todos pelo STB em %.1f ms (%.1f MB na memória); "
                            + "%d quadros um a um pelo leitor em %.1f ms (%.2f ms por quadro)",
                    gif.length / 1024, all == null ? 0 : all.frames, allNanos / 1e6,
                    all == null ? 0 : all.bytes() / (1024.0 * 1024.0),
                    streamed, streamNanos / 1e6, streamNanos / 1e6 / streamed);
        }
    }

    /** Um GIF de 64 × 48 com 4 quadros: listras que andam, um quadrado que se move e uma moldura. */
    static byte[] gif() {
        int w = 64, h = 48;
        int[] palette = {0x1C2B3A, 0xE8654A, 0x3FA7D6, 0xF2C14E, 0x7BC67E, 0xF4F1EA, 0x101216, 0x000000};
        List<E2eGif.Frame> frames = new ArrayList<>();
        for (int f = 0; f < 4; f++) {
            int[] indices = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // floorMod keeps the band in 0..3 even when (x + y) / 8 - f is negative, so
                    // stripes use palette 1..4. For x = y = 0 and f = 3, floorMod(-3, 4) is 1,
                    // giving stripe 2.
                    int stripe = 1 + Math.floorMod((x + y) / 8 - f, 4);
                    // The 12 × 16 square moves 12 pixels per frame. It spans x 8..19 in frame 0
                    // and 44..55 in frame 3, so it stays inside the 64-pixel width.
                    boolean square = x >= 8 + f * 12 && x < 20 + f * 12 && y >= 16 && y < 32;
                    boolean frame = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    // The border wins over the square, and the square wins over the stripes.
                    indices[y * w + x] = frame ? 6 : square ? 5 : stripe;
                }
            }
            frames.add(E2eGif.Frame.full(w, h, indices, 40));
        }
        return E2eGif.write(w, h, palette, frames);
    }

    /**
     * Um anel com um disco branco no centro, separados por um vão
     * transparente. As bordas do anel e do vão têm alfa parcial, que é onde um
     * decodificador que mexe no alfa erra.
     */
    static BufferedImage ring(int size) {
        var image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        double c = size / 2.0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // This is the distance of the pixel's centre from the image centre, scaled so 1.0
                // is the middle of an edge.
                double d = Math.hypot(x + 0.5 - c, y + 0.5 - c) / c;
                // Fora do 0.95 e entre o 0.30 e o 0.45: transparente, com uma
                // faixa de alfa parcial nas bordas.
                double outer = Math.min(1.0, Math.max(0.0, (0.95 - d) * c / 3.0));
                double inner = Math.min(1.0, Math.max(0.0, (d - 0.45) * c / 3.0));
                // Alpha is the ring ramp capped by the outer ramp. Below d 0.30 the disc is fully
                // opaque, and between 0.30 and 0.45 it is 0. The disc's own edge at 0.30 is a hard
                // step from 1 to 0, with no partial alpha.
                double alpha = Math.min(outer, Math.max(inner, d < 0.30 ? 1.0 : 0.0));
                int a = (int) Math.round(alpha * 255);
                // White reaches 0.40, but alpha is already 0 from 0.30 to 0.45. So only the disc
                // shows white, and the ring is always 0xE8654A.
                int rgb = d < 0.40 ? 0xFFFFFF : 0xE8654A;
                // Fully transparent pixels are written as 0, so they carry no colour. The others
                // keep their full RGB with alpha in the top byte, not premultiplied.
                image.setRGB(x, y, a == 0 ? 0 : a << 24 | rgb);
            }
        }
        return image;
    }

    private static byte[] encode(java.awt.image.BufferedImage image) {
        var out = new java.io.ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(image, "png", out);
        } catch (java.io.IOException e) {
            // ImageIO.write declares IOException, which is rethrown unchecked so encode can be
            // used inside step lambdas.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A imagem pelo nome, na biblioteca do cliente. */
    private static TvPicture picture(String name) {
        // This returns the first entry with that name, or null until the client library has it.
        // The step conditions treat null as not ready yet.
        for (TvLibraryPicture entry : TvLibraryClient.pictures()) {
            if (entry.name().equals(name)) {
                return entry.picture();
            }
        }
        return null;
    }

    private static TvBlockEntity entity(BlockPos pos) {
        // This reads the client's world and expects a TvBlockEntity at pos.
        return (TvBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
    }

    private static TvScreen screen() throws DevEndToEnd.StepFailure {
        return E2eTvSteps.screen();
    }

    private static TvEditorTab editor() throws DevEndToEnd.StepFailure {
        return screen().editor();
    }

    private static void clickAt(int[] point) throws DevEndToEnd.StepFailure {
        // A null point means the probe found no such control on screen, and the step fails with
        // that message.
        if (point == null) {
            throw new DevEndToEnd.StepFailure("o controle não está à vista");
        }
        E2eUi.click(screen(), point[0], point[1]);
    }
}
