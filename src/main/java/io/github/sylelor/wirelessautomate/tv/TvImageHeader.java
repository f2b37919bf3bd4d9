package io.github.sylelor.wirelessautomate.tv;

import org.jetbrains.annotations.Nullable;

/**
 * The tolerant header reader: enough of each format to know the size and the
 * frame count, and to judge the file accepted or refused — any flavor of
 * corruption ends in {@link Problem#BAD_FORMAT}, never in an exception.
 */
public final class TvImageHeader {
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
    };

    private TvImageHeader() {
    }

    public record Info(TvImageFormat format, int width, int height, int frames) {
    }

    public enum Problem { BAD_FORMAT, TOO_LARGE, TOO_MANY_FRAMES }

    /** A size or frame problem still carries the info that was read. */
    public record Result(@Nullable Info info, @Nullable Problem problem) {
        public boolean ok() {
            return problem == null && info != null;
        }
    }

    private static final Result BAD = new Result(null, Problem.BAD_FORMAT);

    /**
     * The format comes from the magic bytes alone. Size is checked before frames, so a GIF that is
     * both too big and too long reports TOO_LARGE. A width or height of 0 also counts as
     * TOO_LARGE.
     */
    public static Result read(byte[] data, int maxSize, int maxFrames) {
        Info info;
        if (startsWith(data, PNG_SIGNATURE)) {
            info = png(data);
        } else if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
            info = jpg(data);
        } else if (data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F'
                && data[3] == '8' && (data[4] == '7' || data[4] == '9') && data[5] == 'a') {
            info = gif(data, maxFrames);
        } else {
            return BAD;
        }
        if (info == null) return BAD;
        if (info.width < 1 || info.height < 1 || info.width > maxSize || info.height > maxSize) {
            return new Result(info, Problem.TOO_LARGE);
        }
        if (info.frames > maxFrames) return new Result(info, Problem.TOO_MANY_FRAMES);
        return new Result(info, null);
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) return false;
        }
        return true;
    }

    private static int u8(byte[] d, int at) {
        return d[at] & 0xff;
    }

    private static int u16be(byte[] d, int at) {
        return (u8(d, at) << 8) | u8(d, at + 1);
    }

    private static int u16le(byte[] d, int at) {
        return u8(d, at) | (u8(d, at + 1) << 8);
    }

    private static long u32be(byte[] d, int at) {
        return ((long) u16be(d, at) << 16) | u16be(d, at + 2);
    }

    @Nullable
    private static Info png(byte[] d) {
        // Signature, one IHDR chunk: length, type, then its 13 data bytes.
        if (d.length < 8 + 4 + 4 + 13) return null;
        // The first chunk must be IHDR and declare exactly 13 data bytes. Width is at 16 and
        // height at 20.
        if (u32be(d, 8) != 13 || d[12] != 'I' || d[13] != 'H' || d[14] != 'D' || d[15] != 'R') {
            return null;
        }
        long w = u32be(d, 16);
        long h = u32be(d, 20);
        // These are u32 values, and a plain cast would turn anything at or above 2^31 negative.
        // Clamping keeps them huge, so they fail maxSize as TOO_LARGE.
        return new Info(TvImageFormat.PNG, (int) Math.min(w, Integer.MAX_VALUE),
                (int) Math.min(h, Integer.MAX_VALUE), 1);
    }

    @Nullable
    private static Info jpg(byte[] d) {
        int at = 2;
        // Four bytes are needed to read both the marker and its 16-bit length.
        while (at + 4 <= d.length) {
            if (u8(d, at) != 0xff) return null;
            int marker = u8(d, at + 1);
            if (marker == 0xff) {
                at++; // fill byte
                continue;
            }
            // Standalone markers carry no payload.
            if (marker == 0x01 || (marker >= 0xd0 && marker <= 0xd8)) {
                at += 2;
                continue;
            }
            // Reaching EOI or SOS with no SOF seen means no size can be known.
            if (marker == 0xd9 || marker == 0xda) return null; // EOI / scan before any frame
            int length = u16be(d, at + 2);
            if (length < 2) return null;
            // C4, C8 and CC sit in the SOF range but are not frames. Of the real SOFs, only C0, C1
            // and C2 are accepted.
            if (marker >= 0xc0 && marker <= 0xcf
                    && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                // SOFn: precision, height, width.
                if (marker > 0xc2 || length < 8 || at + 9 > d.length) return null;
                // Layout: marker (2), length (2), precision (1), then height at +5 and width at
                // +7. That is why at + 9 bytes must exist.
                return new Info(TvImageFormat.JPG, u16be(d, at + 7), u16be(d, at + 5), 1);
            }
            // The length counts its own two bytes but not the two marker bytes.
            at += 2 + length;
        }
        return null;
    }

    @Nullable
    private static Info gif(byte[] d, int maxFrames) {
        // Signature, logical screen descriptor, then the block stream.
        if (d.length < 13) return null;
        int width = u16le(d, 6);
        int height = u16le(d, 8);
        int packed = u8(d, 10);
        int at = 13;
        // The table holds 3 * 2^(n+1) bytes. For example, n = 7 gives 3 << 8 = 768.
        if ((packed & 0x80) != 0) at += 3 << ((packed & 0x07) + 1); // global color table
        int frames = 0;
        while (at < d.length) {
            int block = u8(d, at);
            if (block == 0x3b) break; // trailer
            if (block == 0x21) {
                // Extension: label byte, then sub-blocks.
                if (at + 2 > d.length) return null;
                at = skipSubBlocks(d, at + 2);
                if (at < 0) return null;
            } else if (block == 0x2c) {
                // Image descriptor: must fit the canvas.
                if (at + 10 > d.length) return null;
                int left = u16le(d, at + 1);
                int top = u16le(d, at + 3);
                int w = u16le(d, at + 5);
                int h = u16le(d, at + 7);
                int local = u8(d, at + 9);
                // Each value is at most 65535, so the sums cannot overflow an int.
                if (left + w > width || top + h > height) return null;
                at += 10;
                if ((local & 0x80) != 0) at += 3 << ((local & 0x07) + 1);
                at = skipSubBlocks(d, at + 1); // + the LZW minimum code size
                if (at < 0) return null;
                frames++;
                // The count stops at maxFrames + 1, which is enough for read() to refuse. A
                // missing trailer is accepted: the loop just ends at the end of the data.
                if (frames > maxFrames) break; // read() refuses these anyway
            } else {
                return null;
            }
        }
        // A GIF with no image descriptor is refused as BAD_FORMAT.
        if (frames == 0) return null;
        return new Info(TvImageFormat.GIF, width, height, frames);
    }

    /** Skips the length-prefixed sub-block chain, returns the offset after the 0. */
    private static int skipSubBlocks(byte[] d, int at) {
        while (at >= 0 && at < d.length) {
            int size = u8(d, at);
            at += 1 + size;
            // A length byte that runs past the end returns -1, and so does a chain with no 0
            // terminator.
            if (size == 0) return at <= d.length ? at : -1;
        }
        return -1;
    }
}
