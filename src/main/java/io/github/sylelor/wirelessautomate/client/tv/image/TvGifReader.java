/*
 * Decodes a GIF one frame at a time into a single canvas, and separately lists each frame's delay
 * without decoding anything. The constructor reads the screen size and global color table and
 * records where the blocks start. Each `next()` walks blocks until an image descriptor. Extensions
 * along the way supply the disposal method and transparent index. `draw` then undoes the previous
 * frame per its disposal, LZW-decodes the indices and paints them over the canvas. That canvas is
 * the only image state, so frames must be read in order, and `rewind()` is the only way back.
 */
package io.github.sylelor.wirelessautomate.client.tv.image;

import java.util.Arrays;

/** Lê um GIF um quadro de cada vez, montando a imagem num único canvas.
 *
 *  <p>Um quadro depende do anterior, então só dá para andar para a frente;
 *  para repetir, volta ao primeiro com {@link #rewind()}.</p> */
public final class TvGifReader {

    /**
     * 4096 is the largest code a 12-bit LZW stream can produce, so it sizes the dictionary tables.
     */
    private static final int MAX_CODES = 1 << 12;

    private final byte[] data;
    private final int width;
    private final int height;
    private final int[] globalTable;
    /**
     * Offset just past the header and global table; both `rewind()` and `delays` start walking
     * blocks here.
     */
    private final int firstBlock;
    /**
     * Painted in place by every frame; `canvas()` hands out this same array, so callers see each
     * new frame without copying.
     */
    private final int[] canvas;

    /**
     * Canvas snapshot taken before a disposal-3 frame paints; stays empty until the first such
     * frame.
     */
    private int[] saved = new int[0];
    private int pos;
    private int frame = -1;
    private boolean ended;

    /**
     * Disposal and rectangle of the frame just drawn, applied only when the following frame starts
     * drawing.
     */
    private int lastDisposal;
    private int lastX;
    private int lastY;
    private int lastW;
    private int lastH;

    // Tabelas do LZW, reaproveitadas entre quadros.
    private final short[] prefix = new short[MAX_CODES];
    private final byte[] suffix = new byte[MAX_CODES];
    /**
     * One slot more than the dictionary because the not-yet-defined code case pushes an extra
     * first byte before walking the chain.
     */
    private final byte[] stack = new byte[MAX_CODES + 1];

    public TvGifReader(final byte[] data) {
        // 13 bytes cover the 6-byte signature plus the 7-byte logical screen descriptor read
        // below.
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IllegalArgumentException("não é um GIF");
        }
        this.data = data;
        this.width = u16(data, 6);
        this.height = u16(data, 8);
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("GIF sem tamanho");
        }
        final int packed = data[10] & 0xFF;
        int at = 13;
        if ((packed & 0x80) != 0) {
            // The low three bits give the table size as 2 << n: n = 7 gives 256 colors, 768 bytes.
            final int size = 2 << (packed & 0x07);
            if (at + size * 3 > data.length) {
                throw new IllegalArgumentException("GIF cortado na tabela de cores");
            }
            this.globalTable = table(data, at, size);
            at += size * 3;
        } else {
            this.globalTable = null;
        }
        this.firstBlock = at;
        this.pos = at;
        this.canvas = new int[width * height];
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** O quadro na tela. 0 é o primeiro. */
    public int frame() {
        return frame;
    }

    /** A imagem montada. */
    public int[] canvas() {
        return canvas;
    }

    /** Volta ao começo do GIF. */
    public void rewind() {
        this.pos = firstBlock;
        this.frame = -1;
        this.ended = false;
        this.lastDisposal = 0;
        // `saved` is left as is, but with `frame` at -1 the first `dispose()` returns before using
        // it.
        Arrays.fill(canvas, 0);
    }

    /** Decodifica o próximo quadro. Falso no fim ou com o arquivo cortado. */
    public boolean next() {
        if (ended) {
            return false;
        }
        try {
            // Running past the end of the data throws inside `readFrame`. The frame count then
            // stays put, and the canvas keeps whatever was painted before the throw.
            if (readFrame()) {
                frame++;
                return true;
            }
        } catch (final ArrayIndexOutOfBoundsException truncated) {
            // arquivo cortado: fica o que já foi desenhado
        }
        ended = true;
        return false;
    }

    private boolean readFrame() {
        // Reset for every frame, so a frame without its own graphic control extension gets
        // disposal 0 and no transparent index.
        int disposal = 0;
        int transparent = -1;

        while (pos < data.length) {
            final int block = data[pos++] & 0xFF;
            if (block == 0x3B) { // ponto final
                return false;
            }
            if (block == 0x21) { // extensão
                final int label = data[pos++] & 0xFF;
                // `data[pos]` is the block size (at least 4); `pos + 1` holds the packed flags and
                // `pos + 4` the transparent index. `skipSubBlocks` then skips from that size byte
                // through the terminator.
                if (label == 0xF9 && (data[pos] & 0xFF) >= 4) {
                    final int packed = data[pos + 1] & 0xFF;
                    disposal = (packed >> 2) & 0x07;
                    transparent = (packed & 0x01) != 0 ? data[pos + 4] & 0xFF : -1;
                }
                skipSubBlocks();
                continue;
            }
            if (block == 0x2C) { // quadro
                draw(disposal, transparent);
                return true;
            }
            return false; // bloco desconhecido: para no que já desenhei
        }
        return false;
    }

    private void draw(final int disposal, final int transparent) {
        // Image descriptor: left, top, width, height as little-endian 16-bit values, then one
        // packed byte, 9 bytes in all.
        final int fx = u16(data, pos);
        final int fy = u16(data, pos + 2);
        final int fw = u16(data, pos + 4);
        final int fh = u16(data, pos + 6);
        final int packed = data[pos + 8] & 0xFF;
        pos += 9;

        int[] colors = globalTable;
        if ((packed & 0x80) != 0) {
            // A local table replaces the global one only for this frame; the next frame falls back
            // to `globalTable`.
            final int size = 2 << (packed & 0x07);
            colors = table(data, pos, size);
            pos += size * 3;
        }
        final boolean interlaced = (packed & 0x40) != 0;

        // aplica o disposal do quadro anterior antes de guardar o estado:
        // "volta ao de antes" quer dizer o quadro anterior, não o primeiro.
        dispose();
        // Taken after `dispose()` so that a later restore returns to the canvas as it was just
        // before this frame.
        if (disposal == 3) {
            saved = Arrays.copyOf(canvas, canvas.length);
        }

        // `lzw` consumes the code size byte and all data sub-blocks, leaving `pos` at the next
        // block.
        final byte[] indices = lzw(fw * fh);
        paint(indices, colors, transparent, fx, fy, fw, fh, interlaced);

        this.lastDisposal = disposal;
        this.lastX = fx;
        this.lastY = fy;
        this.lastW = fw;
        this.lastH = fh;
    }

    private void dispose() {
        if (frame < 0) {
            return;
        }
        if (lastDisposal == 2) { // limpa a região que o quadro usou
            // Only the right and bottom edges are clamped to the canvas.
            final int x0 = Math.min(width, lastX);
            final int x1 = Math.min(width, lastX + lastW);
            final int y1 = Math.min(height, lastY + lastH);
            for (int y = lastY; y < y1; y++) {
                Arrays.fill(canvas, y * width + x0, y * width + x1, 0);
            }
        } else if (lastDisposal == 3 && saved.length == canvas.length) {
            System.arraycopy(saved, 0, canvas, 0, canvas.length);
        }
    }

    private void paint(final byte[] indices, final int[] colors, final int transparent,
            final int fx, final int fy, final int fw, final int fh, final boolean interlaced) {
        for (int row = 0; row < fh; row++) {
            final int y = fy + (interlaced ? interlacedRow(row, fh) : row);
            // Rows past the canvas are skipped; columns past it end the row since every later
            // column is also outside.
            if (y >= height) {
                continue;
            }
            for (int col = 0; col < fw; col++) {
                final int x = fx + col;
                if (x >= width) {
                    break;
                }
                // If the stream ended early, the rest of `indices` is zero, so those pixels take
                // color 0.
                final int index = indices[row * fw + col] & 0xFF;
                if (index == transparent) {
                    continue; // totalmente transparente: passa o quadro de baixo
                }
                // An index outside the table, or no table at all, paints opaque black.
                canvas[y * width + x] = colors != null && index < colors.length
                        ? colors[index] : 0xFF000000;
            }
        }
    }

    /** Linha real de cada linha lida num GIF entrelaçado: de 8 em 8, depois
     *  de 8 em 8 a partir da 4, de 4 em 4 a partir da 2 e de 2 em 2 a partir
     *  da 1. */
    static int interlacedRow(final int row, final int height) {
        // Example with height 10: pass 1 has 2 rows (0, 8), pass 2 has 1 (4), pass 3 has 2 (2, 6),
        // pass 4 the other 5. Read row 3 skips 2 and 1 rows and lands on 0 * 4 + 2 = 2.
        int left = row;
        int pass1 = (height + 7) / 8;
        if (left < pass1) {
            return left * 8;
        }
        left -= pass1;

        int pass2 = (height + 3) / 8;
        if (left < pass2) {
            return left * 8 + 4;
        }
        left -= pass2;

        int pass3 = (height + 1) / 4;
        if (left < pass3) {
            return left * 4 + 2;
        }
        left -= pass3;

        return left * 2 + 1;
    }

    private byte[] lzw(final int count) {
        final byte[] out = new byte[count];
        int minSize = data[pos++] & 0xFF;
        // Outside 1 to 11, the data is skipped and every index in the frame stays 0.
        if (minSize < 1 || minSize > 11) {
            skipSubBlocks();
            return out;
        }

        // For minSize 8: clear is 256, end 257, the first new code 258, and codes start 9 bits
        // wide.
        final int clear = 1 << minSize;
        final int end = clear + 1;
        int bits = minSize + 1;
        int nextCode = clear + 2;
        int oldCode = -1;
        int first = 0;

        for (int i = 0; i < clear; i++) {
            prefix[i] = -1;
            suffix[i] = (byte) i;
        }

        int written = 0;
        int acc = 0;
        int accBits = 0;
        // Bytes still unread in the current sub-block; a new size byte is read when it hits zero.
        int blockLeft = 0;
        boolean done = false;

        while (!done) {
            // Bits are packed least significant first, so each new byte goes above the bits
            // already held. A zero-size sub-block before the end code returns what was decoded so
            // far.
            while (accBits < bits) {
                if (blockLeft == 0) {
                    blockLeft = data[pos++] & 0xFF;
                    if (blockLeft == 0) {
                        return out;
                    }
                }
                acc |= (data[pos++] & 0xFF) << accBits;
                accBits += 8;
                blockLeft--;
            }
            int code = acc & ((1 << bits) - 1);
            acc >>>= bits;
            accBits -= bits;

            if (code == clear) {
                bits = minSize + 1;
                nextCode = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == end) {
                done = true;
                continue;
            }

            int top = 0;
            int inCode = code;
            // The first code after a clear must be a literal. It is emitted directly and adds no
            // dictionary entry.
            if (oldCode == -1) {
                if (code >= clear) {
                    done = true;
                    continue;
                }
                first = code;
                if (written < count) {
                    out[written++] = (byte) code;
                }
                oldCode = code;
                continue;
            }

            // código ainda fora do dicionário: é o último emitido mais o seu
            // próprio primeiro byte
            if (code >= nextCode) {
                // A code beyond the next free slot cannot be resolved, so decoding stops with what
                // was written.
                if (code > nextCode) {
                    done = true;
                    continue;
                }
                // For code == nextCode the string is the previous one plus its own first byte:
                // push that byte, then expand `oldCode`.
                stack[top++] = (byte) first;
                code = oldCode;
            }

            // Walks the prefix chain back to a root, pushing bytes last to first; the pop loop
            // below reverses them.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte) first;
            // Output past `count` pixels is dropped, but the dictionary is still updated.
            while (top > 0 && written < count) {
                out[written++] = stack[--top];
            }

            // Once 4096 entries exist, no more are added until a clear code.
            if (nextCode < MAX_CODES) {
                prefix[nextCode] = (short) oldCode;
                suffix[nextCode] = (byte) first;
                nextCode++;
                // The width grows when the next free code no longer fits: at 9 bits, reaching 512
                // switches to 10. It stops at 12.
                if (nextCode == (1 << bits) && bits < 12) {
                    bits++;
                }
            }
            // The code as read, not the one swapped in for the not-yet-defined case, becomes the
            // prefix of the next entry.
            oldCode = inCode;
        }

        // pula o resto dos sub-blocos do quadro
        skipSubBlocksFrom(blockLeft);
        return out;
    }

    private void skipSubBlocksFrom(final int left) {
        pos += left;
        skipSubBlocks();
    }

    private void skipSubBlocks() {
        while (pos < data.length) {
            final int size = data[pos++] & 0xFF;
            if (size == 0) {
                return;
            }
            pos += size;
        }
    }

    /** Só o tempo de cada quadro, em milissegundos, sem desenhar nada. */
    public static int[] delays(final byte[] data, final int maxFrames) {
        final TvGifReader reader;
        try {
            // The reader is built only to check the header and find `firstBlock`; no frame is
            // decoded.
            reader = new TvGifReader(data);
        } catch (final IllegalArgumentException notAGif) {
            return new int[0];
        }
        // Starts at no more than 64 slots and doubles as needed, never past `maxFrames`. With
        // `maxFrames` at 0 or less the loop never runs and the result is empty.
        int[] out = new int[Math.max(1, Math.min(maxFrames, 64))];
        int count = 0;
        int delay = 0;
        int at = reader.firstBlock;

        try {
            while (at < data.length && count < maxFrames) {
                final int block = data[at++] & 0xFF;
                if (block == 0x21) {
                    final int label = data[at++] & 0xFF;
                    if (label == 0xF9 && (data[at] & 0xFF) >= 4) {
                        // The graphic control delay is in hundredths of a second, so 5 becomes 50
                        // ms. It is kept as read, even when 0.
                        delay = u16(data, at + 2) * 10;
                    }
                    at = afterSubBlocks(data, at);
                } else if (block == 0x2C) {
                    final int packed = data[at + 8] & 0xFF;
                    at += 9;
                    if ((packed & 0x80) != 0) {
                        at += (2 << (packed & 0x07)) * 3;
                    }
                    // `+ 1` skips the LZW code size byte before the data sub-blocks.
                    at = afterSubBlocks(data, at + 1);
                    if (count == out.length) {
                        out = Arrays.copyOf(out, Math.min(maxFrames, out.length * 2));
                    }
                    out[count++] = delay;
                    // Cleared so a frame with no graphic control extension of its own records 0.
                    delay = 0;
                } else {
                    break;
                }
            }
        } catch (final ArrayIndexOutOfBoundsException cut) {
            // GIF cortado: vale o que já foi lido
        }
        return Arrays.copyOf(out, count);
    }

    private static int afterSubBlocks(final byte[] data, int at) {
        while (at < data.length) {
            final int size = data[at++] & 0xFF;
            if (size == 0) {
                return at;
            }
            at += size;
        }
        return at;
    }

    private static int[] table(final byte[] data, final int at, final int size) {
        final int[] colors = new int[size];
        for (int i = 0; i < size; i++) {
            final int r = data[at + i * 3] & 0xFF;
            final int g = data[at + i * 3 + 1] & 0xFF;
            final int b = data[at + i * 3 + 2] & 0xFF;
            // Opaque pixel with red in the low byte, so its little-endian bytes read R, G, B, A.
            colors[i] = 0xFF000000 | (b << 16) | (g << 8) | r;
        }
        return colors;
    }

    private static int u16(final byte[] data, final int at) {
        // GIF stores 16-bit fields little-endian, low byte first.
        return (data[at] & 0xFF) | ((data[at + 1] & 0xFF) << 8);
    }
}
