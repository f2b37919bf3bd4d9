package io.github.sylelor.wirelessautomate.client.tv.image;

import static org.lwjgl.stb.STBImage.nstbi_image_free;
import static org.lwjgl.stb.STBImage.stbi_image_free;
import static org.lwjgl.stb.STBImage.stbi_info_from_memory;
import static org.lwjgl.stb.STBImage.stbi_load_from_memory;
import static org.lwjgl.stb.STBImage.stbi_load_gif_from_memory;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memAlloc;
import static org.lwjgl.system.MemoryUtil.memFree;
import static org.lwjgl.system.MemoryUtil.memIntBuffer;

import io.github.sylelor.wirelessautomate.client.tv.render.TvPremultiply;
import io.github.sylelor.wirelessautomate.tv.TvImageHeader;
import io.github.sylelor.wirelessautomate.tv.TvPicture;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;

/** Decodifica imagens com o stb.
 *
 *  <p>GIF animado vai inteiro para a memória quando cabe; senão, o primeiro
 *  quadro vem pronto e os outros saem um a um do {@link TvGifReader}.</p> */
public final class TvImageDecoder {

    private TvImageDecoder() {
    }

    /** Pixels RGBA pré-multiplicados, em memória nativa do stb.
     *
     *  <p>Quem recebe tem de chamar {@link #close()}.</p> */
    public static final class Decoded implements AutoCloseable {
        public final int width;
        public final int height;
        public final long nanos;

        /** Quantos quadros estão nos pixels. */
        public final int frames;
        /** Milissegundos por quadro. Vazio: imagem parada. */
        public final int[] delays;
        /** Leitor dos quadros quando o GIF não coube inteiro na memória;
         *  {@code null} nos outros casos. */
        public final @Nullable TvGifReader stream;

        @Nullable
        private ByteBuffer pixels;

        Decoded(final int width, final int height, final ByteBuffer pixels,
                final long nanos, final int frames, final int[] delays,
                final @Nullable TvGifReader stream) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
            this.nanos = nanos;
            this.frames = frames;
            this.delays = delays;
            this.stream = stream;
        }

        /** Tem mais de um quadro. */
        public boolean animated() {
            // A streamed GIF has frames = 1 but several delays, so this checks delays, not frames.
            return delays.length > 1;
        }

        /** Endereço dos RGBA; 0 depois de fechada. */
        public long address() {
            return pixels == null ? 0L : memAddress(pixels);
        }

        /** Bytes dos pixels na memória nativa, todos os quadros juntos. */
        public long bytes() {
            // Equals all frames only when every frame is in memory; a streamed GIF holds one frame
            // here. Example: 100 x 100 x 4 x 10 = 400,000 bytes.
            return (long) width * height * 4L * frames;
        }

        /** Libera os pixels; chamar de novo não faz nada. */
        @Override
        public void close() {
            if (pixels != null) {
                // The buffer came from stb, so stb's free must release it.
                stbi_image_free(pixels);
                pixels = null;
            }
        }
    }

    /** @see #decode(byte[], long) */
    public static @Nullable Decoded decode(final byte[] bytes) {
        // ramRoom 0 keeps every animated GIF on the streaming path.
        return decode(bytes, 0L);
    }

    /** Confere o cabeçalho e as medidas antes de decodificar.
     *
     *  <p>{@code ramRoom} é quantos bytes um GIF animado pode ocupar com todos
     *  os quadros na memória; acima disso os quadros saem do
     *  {@link TvGifReader}. {@code null}: imagem recusada.</p> */
    public static @Nullable Decoded decode(final byte[] bytes, final long ramRoom) {
        final TvImageHeader.Result head = TvImageHeader.read(bytes, TvPicture.HARD_SIZE, TvPicture.HARD_FRAMES);
        if (!head.ok()) {
            return null;
        }
        final TvImageHeader.Info info = head.info();
        final long start = System.nanoTime();

        // o stb lê de memória nativa: cópia própria, liberada no fim
        final ByteBuffer in = memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            in.put(bytes).flip();

            final IntBuffer w = stack.mallocInt(1);
            final IntBuffer h = stack.mallocInt(1);
            final IntBuffer comp = stack.mallocInt(1);
            // stb has to agree with the header parse on both sides; any mismatch rejects the
            // image.
            if (!stbi_info_from_memory(in, w, h, comp) || w.get(0) != info.width()
                    || h.get(0) != info.height()) {
                return null;
            }

            // GIF animado que cabe em ramRoom: todos os quadros de uma vez
            final long all = (long) info.width() * info.height() * 4L * info.frames();
            if (info.frames() > 1 && all <= ramRoom) {
                return allFrames(in, info, start, stack);
            }

            // Imagem parada, ou GIF que não cabe: só o primeiro quadro.
            final ByteBuffer pixels = stbi_load_from_memory(in, w, h, comp, 4);
            if (pixels == null) {
                return null;
            }
            if (w.get(0) != info.width() || h.get(0) != info.height()) {
                stbi_image_free(pixels);
                return null;
            }
            // Premultiplied in place. The count is in pixels, not bytes.
            TvPremultiply.rgba(memAddress(pixels), (long) info.width() * info.height());

            int[] delays = new int[0];
            TvGifReader stream = null;
            if (info.frames() > 1) {
                // os outros quadros saem do leitor, um a um
                delays = TvGifReader.delays(bytes, info.frames());
                // With one delay or none, the image is treated as still and delays stay empty.
                if (delays.length > 1) {
                    stream = new TvGifReader(bytes);
                    // The reader moves past frame 0, which pixels already hold, so its next call
                    // decodes frame 1.
                    stream.next();
                }
            }

            return new Decoded(info.width(), info.height(), pixels, System.nanoTime() - start, 1,
                    stream == null ? new int[0] : delays, stream);
        } finally {
            memFree(in);
        }
    }

    /** Todos os quadros do GIF de uma vez, pelo stb. */
    private static @Nullable Decoded allFrames(final ByteBuffer in, final TvImageHeader.Info info,
            final long start, final MemoryStack stack) {
        // o stb devolve os tempos num vetor próprio, liberado logo após a cópia
        final PointerBuffer delaysOut = stack.mallocPointer(1);
        // Zeroed so that a failed load leaves nothing to free. These buffers live on the caller's
        // stack frame and are released when decode pops it.
        delaysOut.put(0, 0L);
        final IntBuffer w = stack.mallocInt(1);
        final IntBuffer h = stack.mallocInt(1);
        final IntBuffer z = stack.mallocInt(1);
        final IntBuffer comp = stack.mallocInt(1);
        final ByteBuffer pixels = stbi_load_gif_from_memory(in, delaysOut, w, h, z, comp, 4);

        // The delays are copied and freed before the null check, so they are released even when
        // the pixels fail.
        final long delaysAddress = delaysOut.get(0);
        final int frames = z.get(0);
        final int[] delays = new int[Math.max(0, frames)];
        if (delaysAddress != 0L) {
            memIntBuffer(delaysAddress, delays.length).get(delays);
            nstbi_image_free(delaysAddress);
        }

        if (pixels == null) {
            return null;
        }
        // medidas e quadros têm de bater com o cabeçalho
        if (w.get(0) != info.width() || h.get(0) != info.height()
                || frames < 1 || frames > info.frames()) {
            stbi_image_free(pixels);
            return null;
        }
        // This covers every frame, since the frames sit back to back.
        TvPremultiply.rgba(memAddress(pixels), (long) info.width() * info.height() * frames);

        return new Decoded(info.width(), info.height(), pixels,
                System.nanoTime() - start, frames, frames > 1 ? delays : new int[0], null);
    }
}
