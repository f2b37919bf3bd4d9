package io.github.sylelor.wirelessautomate.client.dev;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * A GIF89a writer with no external dependencies: a global palette, optional
 * interlacing, and per-frame transparency and disposal.
 */
public final class E2eGif {

    private E2eGif() {
    }

    /**
     * A frame, as a rectangle positioned within the canvas.
     */
    public record Frame(int x, int y, int w, int h, int[] indices, int delayCs, int disposal, int transparent, boolean interlaced) {

        /** A full-canvas frame. */
        public static Frame full(int w, int h, int[] indices, int delayCs) {
            return new Frame(0, 0, w, h, indices, delayCs, 1, -1, false);
        }
    }

    /** Encodes the frames into a GIF that loops forever. */
    public static byte[] write(int w, int h, int[] palette, List<Frame> frames) {
        // Smallest table exponent covering the palette, at least 1: five colours give bits 3 and
        // an eight-entry table.
        int bits = 1;
        while ((1 << bits) < palette.length) {
            bits++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("GIF89a".getBytes());
        u16(out, w);
        u16(out, h);
        out.write(0xF0 | (bits - 1)); // global palette, power-of-two table
        out.write(0); // background colour
        out.write(0); // pixel aspect ratio
        for (int i = 0; i < (1 << bits); i++) {
            int colour = i < palette.length ? palette[i] : 0;
            out.write((colour >> 16) & 0xFF);
            out.write((colour >> 8) & 0xFF);
            out.write(colour & 0xFF);
        }
        // The loop-forever extension, so the animation never stops at the end.
        out.writeBytes(new byte[]{'!', (byte) 0xFF, 11});
        out.writeBytes("NETSCAPE2.0".getBytes());
        // Sub-block length 3, sub-id 1, loop count 0 meaning forever, then the block terminator.
        out.writeBytes(new byte[]{3, 1, 0, 0, 0});
        for (Frame frame : frames) {
            // The graphic control extension: disposal, transparency and delay.
            out.writeBytes(new byte[]{'!', (byte) 0xF9, 4});
            // Disposal sits in bits 2 to 4, so it must fit in three bits; bit 0 flags
            // transparency.
            out.write((frame.disposal << 2) | (frame.transparent >= 0 ? 1 : 0));
            u16(out, frame.delayCs);
            // Without transparency a 0 is written here, and the cleared flag makes the decoder
            // ignore it.
            out.write(Math.max(0, frame.transparent));
            out.write(0);
            out.write(',');
            u16(out, frame.x);
            u16(out, frame.y);
            u16(out, frame.w);
            u16(out, frame.h);
            out.write(frame.interlaced ? 0x40 : 0);
            // GIF requires a minimum code size of at least 2, even for a two-colour palette.
            int minSize = Math.max(2, bits);
            out.write(minSize);
            lzw(out, ordered(frame), minSize);
        }
        out.write(';');
        return out.toByteArray();
    }

    /** The frame's pixels, reordered into the GIF interlaced row sequence. */
    private static int[] ordered(Frame frame) {
        if (!frame.interlaced) {
            return frame.indices;
        }
        int[] out = new int[frame.indices.length];
        int at = 0;
        int[][] passes = {{0, 8}, {4, 8}, {2, 4}, {1, 2}};
        for (int[] pass : passes) {
            for (int row = pass[0]; row < frame.h; row += pass[1]) {
                System.arraycopy(frame.indices, row * frame.w, out, at, frame.w);
                at += frame.w;
            }
        }
        return out;
    }

    /**
     * GIF's LZW stream with fixed-width codes packed LSB-first, written as
     * sub-blocks of at most 255 bytes.
     */
    private static void lzw(ByteArrayOutputStream out, int[] indices, int minSize) {
        int clear = 1 << minSize;
        int end = clear + 1;
        int size = minSize + 1;
        // A clear code every run codes keeps the decoder's dictionary from
        // growing past the fixed code width.
        int run = clear - 2;
        Bits bits = new Bits();
        for (int i = 0; i < indices.length; i++) {
            if (i % run == 0) {
                bits.put(clear, size);
            }
            bits.put(indices[i], size);
        }
        bits.put(end, size);
        byte[] packed = bits.bytes();
        // Length-prefixed sub-blocks: 600 bytes go out as 255, 255 and 90, then a zero-length
        // block ends the data.
        for (int at = 0; at < packed.length; at += 255) {
            int n = Math.min(255, packed.length - at);
            out.write(n);
            out.write(packed, at, n);
        }
        out.write(0);
    }

    /** Packs variable-width codes LSB-first, as the GIF stream wants them. */
    private static final class Bits {

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int buffer;
        private int count;

        void put(int code, int size) {
            // Fewer than 8 bits stay pending between calls, so codes up to 24 bits fit in the int.
            buffer |= code << count;
            count += size;
            while (count >= 8) {
                out.write(buffer & 0xFF);
                buffer >>>= 8;
                count -= 8;
            }
        }

        byte[] bytes() {
            // The last partial byte is flushed with its unused high bits zero.
            if (count > 0) {
                out.write(buffer & 0xFF);
            }
            return out.toByteArray();
        }
    }

    private static void u16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >> 8) & 0xFF);
    }
}
