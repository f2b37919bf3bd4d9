/*
 * Builds the end-to-end steps for uploaded TV pictures: a decode timing, a 512×512 photo sent by
 * the client uploader, a tile placed only on the server and delivered to the client, two screen
 * views, and a cleanup. The steps share static fields, so they must run in the order added. The
 * upload step records the photo hash and the original layout. The tile step reads the photo hash,
 * and the cleanup step restores the layout recorded earlier.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.tv.image.TvImageDecoder;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageDisk;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageReceiver;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageUploader;
import io.github.sylelor.wirelessautomate.client.tv.render.TvPictureTextures;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvColor;
import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.github.sylelor.wirelessautomate.tv.TvImageStore;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * As etapas de imagem do automatizado: foto enviada pelo cliente, ladrilho só no
 * servidor, vistas da tela e a medição de decodificação.
 */
final class E2eTvPictureSteps {
    /**
     * Side in pixels of the uploaded square photo, and the distance of the reduced view, which is
     * FAR along -z from the target versus 2.2 for the near view.
     */
    private static final int PHOTO = 512;
    private static final double FAR = 7.0;

    /**
     * Layout captured before the upload step changes anything; the cleanup step puts it back and
     * waits for the client to see it.
     */
    private static TvLayout original = TvLayout.EMPTY;
    private static byte[] photo = new byte[0];
    private static String photoHash = "";
    private static String tileHash = "";
    /**
     * A one-element array so the uploader callback can write to it; empty means no answer yet,
     * "ok" means success, and any other text is the refusal.
     */
    private static final String[] OUTCOME = {""};
    /**
     * Counter value taken before the tile is stored, so the condition needs a delivery that
     * happened during this step.
     */
    private static int receivedBefore;
    private static String measured = "";
    /**
     * Pending disk query; it starts completed with false so the first onDisk call launches a real
     * query.
     */
    private static CompletableFuture<Boolean> disk = CompletableFuture.completedFuture(false);

    private E2eTvPictureSteps() {
    }

    /** Acrescenta as etapas: medição, envio da foto, entrega do ladrilho, vistas e limpeza. */
    static void pictureSteps(List<DevEndToEnd.Step> steps, UUID uuid, Supplier<BlockPos> tv) {
        // Passes once measure has filled measured; the detail lambda then reports the timing text.
        steps.add(new DevEndToEnd.Step("Imagem enviada: medir a decodificação de PNG e JPG de 1024", 20_000,
                E2eTvPictureSteps::measure, () -> !measured.isEmpty(), () -> measured));

        // The action clears OUTCOME and disk so values from an earlier run cannot satisfy the
        // condition. The condition needs all three: the uploader answered ok, the server store
        // holds the hash, and the client disk has it.
        steps.add(new DevEndToEnd.Step("Imagem enviada: enviar a foto pelo cliente, em partes", 20_000, () -> {
            photo = encode(picture(PHOTO, PHOTO), "png");
            photoHash = TvImageHash.of(photo);
            OUTCOME[0] = "";
            disk = CompletableFuture.completedFuture(false);
            original = entity(tv.get()).layout();
            TvImageUploader.upload(photo, "Foto do e2e", outcome -> OUTCOME[0] = outcome.ok()
                    ? "ok" : String.valueOf(outcome.refusal()));
        }, () -> "ok".equals(OUTCOME[0])
                && E2eWorld.onServer(s -> TvImageStore.get(s).contains(photoHash))
                && onDisk(photoHash),
                () -> "resposta " + OUTCOME[0] + ", " + photo.length + " bytes"));

        // The tile goes straight into the server store and is never uploaded, so the client can
        // only get it through delivery. The condition also waits at least 10 step ticks after both
        // textures are ready.
        steps.add(new DevEndToEnd.Step("Imagem enviada: um ladrilho só no servidor, que vem pela entrega", 20_000, () -> {
            byte[] tile = encode(tile(), "png");
            tileHash = TvImageHash.of(tile);
            receivedBefore = TvImageReceiver.receivedForTests;
            // Stores the tile first; the layout below looks up both pictures in the store by hash,
            // so the tile must already be there.
            E2eWorld.<Void>onServer(s -> {
                TvImageStore.get(s).putForTests(tile, uuid);
                return null;
            });
            E2eWorld.<Void>onServer(s -> {
                TvImageStore store = TvImageStore.get(s);
                ((TvBlockEntity) s.overworld().getBlockEntity(tv.get()))
                        .setLayout(layout(store.picture(photoHash), store.picture(tileHash)));
                return null;
            });
        }, () -> TvImageReceiver.receivedForTests > receivedBefore
                && TvPictureTextures.readyForTests(photoHash)
                && TvPictureTextures.readyForTests(tileHash)
                && DevEndToEnd.stepTicks >= 10,
                () -> "entregues " + (TvImageReceiver.receivedForTests - receivedBefore)
                        + ", foto pronta " + TvPictureTextures.readyForTests(photoHash)
                        + ", ladrilho pronto " + TvPictureTextures.readyForTests(tileHash)));

        // The GUI is hidden only for the two views and shown again right after them.
        steps.add(E2eTvSteps.hideGui(uuid, true));
        steps.add(E2eTvSteps.view("tela-imagem-foto", uuid,
                () -> E2eTvSteps.worldTarget().add(0, 0, -2.2), E2eTvSteps::worldTarget));
        steps.add(E2eTvSteps.view("tela-imagem-foto-reduzida", uuid,
                () -> E2eTvSteps.worldTarget().add(0, 0, -FAR), E2eTvSteps::worldTarget));
        steps.add(E2eTvSteps.hideGui(uuid, false));

        // The condition needs the client copy of the layout to equal the original, and zero ready
        // picture textures, which shows the textures were released.
        steps.add(new DevEndToEnd.Step("Imagem enviada: layout de volta e as texturas soltas", 20_000, () -> E2eWorld.onServer(s -> {
            ((TvBlockEntity) s.overworld().getBlockEntity(tv.get())).setLayout(original);
            return null;
        }), () -> entity(tv.get()).layout().equals(original)
                && TvPictureTextures.readyForTests() == 0,
                () -> TvPictureTextures.readyForTests() + " textura(s) de imagem"));
    }

    /** Se a foto já está no disco; só consulta de novo quando a consulta anterior terminou sem ela. */
    private static boolean onDisk(String hash) {
        // The query is still running: report false now instead of blocking the tick.
        if (!disk.isDone()) {
            return false;
        }
        // join does not block here because the future is done.
        if (disk.join()) {
            return true;
        }
        // The last query did not find the file, so a new one starts; its answer is read on a later
        // poll.
        disk = TvImageDisk.hasForTests(hash);
        return false;
    }

    private static TvBlockEntity entity(BlockPos pos) {
        return (TvBlockEntity) Minecraft.getInstance().level.getBlockEntity(pos);
    }

    /** A foto esticada e em tamanho natural, um rótulo e o ladrilho como fundo. */
    private static TvLayout layout(TvPicture photo, TvPicture tile) {
        // Both pieces show the same photo. The first is a 64×64 square at the origin with scale 0;
        // the second is a 60×46 box beside it with scale 1.
        TvPiece stretched = image(photo.id(), 0, 0, 64, 64, 0);
        TvPiece natural = image(photo.id(), 66, 2, 60, 46, 1);
        TvPiece label = new TvPiece(TvPieceType.TEXT, 66, 50, 60, 12, 0, "", Optional.empty(),
                TvFormat.DEFAULT, TvStyle.DEFAULT.withText("foto 512").withSize(10)
                .withColor(TvColor.theme(3)));
        // The background tiles the server-only picture. Both pictures are also listed in the
        // layout so their ids resolve.
        return TvLayout.of(List.of(stretched, natural, label), TvTheme.GRAPHITE,
                new TvBackground(TvBackground.Kind.TILED, 0, 0, Optional.of(tile.id()), 1, 70),
                false, List.of(), List.of(photo, tile));
    }

    private static TvPiece image(UUID id, int x, int y, int w, int h, int scale) {
        TvStyle style = TvStyle.DEFAULT.withAlign(TvAlign.CENTER)
                .withBorder(TvColor.theme(4), 1)
                .withPart(TvPartStyle.DEFAULT.withImage(Optional.of(id), scale,
                        TvPartStyle.VAlign.MIDDLE));
        return new TvPiece(TvPieceType.IMAGE, x, y, w, h, 0, "", Optional.empty(),
                TvFormat.DEFAULT, style);
    }

    /** Uma foto sintética: céu em degradê, sol, ondas, faixas embaixo e um quadriculado no centro. */
    private static BufferedImage picture(int w, int h) {
        // Each pixel's colour comes from u and v, its position as a fraction of the width and
        // height. For example, the top row (v=0) starts as r=40, g=190, b=200, and later layers
        // overwrite it.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double u = x / (double) w;
                double v = y / (double) h;
                int r = (int) (40 + 180 * v);
                int g = (int) (90 + 100 * (1 - v));
                int b = (int) (200 - 120 * v);
                // The sun is a disc of radius 0.14 around (0.7, 0.3). t ramps from 0 at its edge
                // to 1 at 0.02 inside it, which softens the rim.
                double sun = Math.hypot(u - 0.7, v - 0.3);
                if (sun < 0.14) {
                    double t = Math.min(1.0, (0.14 - sun) / 0.02);
                    r = (int) (r + (255 - r) * t);
                    g = (int) (g + (210 - g) * t);
                    b = (int) (b + (90 - b) * t);
                }
                // The wave line moves between v=0.58 and 0.66. Below it, green stays in 40..100
                // because the sine is scaled by 60×0.5.
                double ridge = 0.62 + 0.04 * Math.sin(u * 18);
                if (v > ridge) {
                    r = 20; g = (int) (70 + 60 * Math.sin(u * 40 + v * 30) * 0.5); b = 110;
                }
                if (v > 0.8) {
                    // One pixel in four is light, and the pattern shifts by one every four rows,
                    // which gives diagonal stripes in the bottom fifth.
                    boolean line = ((x + y / 4) & 3) < 1;
                    r = line ? 240 : 30; g = line ? 240 : 30; b = line ? 240 : 40;
                }
                // The centre box uses 2×2 checker cells, with a dark diagonal where x−y is 0 or 1.
                // For a 512 image the box spans x of about 220..291.
                if (Math.abs(u - 0.5) < 0.07 && Math.abs(v - 0.5) < 0.06) {
                    boolean light = (((x >> 1) + (y >> 1)) & 1) == 0;
                    r = light ? 250 : 200; g = light ? 230 : 40; b = light ? 120 : 60;
                    if ((x - y) == 0 || (x - y) == 1) {
                        r = 20; g = 20; b = 30;
                    }
                }
                // Every channel stays within 0..255, so the three shifted values never overlap.
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        return image;
    }

    private static BufferedImage tile() {
        // The image is opaque ARGB. Lines at 15 and 16 form a light cross, and the top-left and
        // bottom-right quadrants share the darker fill.
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                boolean seam = x == 15 || x == 16 || y == 15 || y == 16;
                boolean noise = (x < 16) == (y < 16);
                image.setRGB(x, y, seam ? 0xFF7FB8E8 : noise ? 0xFF14283F : 0xFF1C3A5C);
            }
        }
        return image;
    }

    /**
     * An IOException is rethrown unchecked, so a failed encode ends the step instead of being
     * hidden.
     */
    private static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Mede a decodificação de PNG e JPG e estima a VRAM de uma textura de 1024×1024 com mipmaps. */
    private static void measure() {
        // The JPG source is a separate 1024×768 image, and both images are TYPE_INT_RGB.
        BufferedImage big = picture(1024, 1024);
        byte[] png = encode(big, "png");
        BufferedImage rgb = picture(1024, 768);
        byte[] jpg = encode(rgb, "jpg");
        long pngNanos = decode(png);
        long jpgNanos = decode(jpg);
        // 1024×1024×4 bytes is 4 MiB, and a full mip chain adds about a third. That gives 5 592
        // 405 bytes, which prints as 5.3 MB.
        long vram = 1024L * 1024L * 4L * 4L / 3L;
        measured = String.format(Locale.ROOT,
                "PNG 1024×1024 de %d KB em %.1f ms; JPG 1024×768 de %d KB em %.1f ms; "
                        + "VRAM de 1024×1024 com mipmaps %.1f MB",
                png.length / 1024, pngNanos / 1e6, jpg.length / 1024, jpgNanos / 1e6,
                vram / (1024.0 * 1024.0));
    }

    /** O menor tempo de três decodificações. */
    private static long decode(byte[] data) {
        // The best of three runs reduces noise from warm-up and garbage collection. Each Decoded
        // is closed by the try block, and a null result stops the measurement.
        long best = Long.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            try (TvImageDecoder.Decoded decoded = TvImageDecoder.decode(data)) {
                if (decoded == null) {
                    throw new IllegalStateException("o leitor recusou a imagem de teste");
                }
                best = Math.min(best, decoded.nanos);
            }
        }
        return best;
    }
}
