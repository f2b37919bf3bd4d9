package io.github.sylelor.wirelessautomate.client.tv.pixel;

import io.github.sylelor.wirelessautomate.tv.TvPixels;

import java.util.Arrays;

/**
 * A pixel-art drawing: a small index palette, one {@code width*height} index grid
 * per frame, and the animation parameters. The drawing surface of
 * {@link TvPixelSession}.
 *
 * <p>{@code pixels} is the working copy of the current frame; it is written back
 * into {@code frames[]} before the frame layout changes. {@code version} bumps on
 * every content change so caches refresh.
 */
public final class TvPixelCanvas {

    /** The sixteen colors a new picture starts with; index 0 is transparent. */
    private static final int[] DEFAULT_PALETTE = {
            0x00000000, 0xFF1B1920, 0xFF7A7366, 0xFFECE5D6,
            0xFF8E2A35, 0xFFC2442A, 0xFFF0603E, 0xFFFFB08A,
            0xFF1E5E4A, 0xFF2F9D5C, 0xFF5CC97A, 0xFFB9EBA3,
            0xFF2C2F7A, 0xFF4B4FB0, 0xFF7A80E0, 0xFFB8BEF5
    };

    /** Side length a brand-new picture starts at. */
    public static final int NEW_SIDE = 16;

    /**
     * The palette always has exactly 16 slots. Only the first 16 entries of a given palette are
     * read.
     */
    private final int[] palette = new int[16];
    private int width;
    private int height;
    /** Per-frame index grids; {@link #pixels} is the live slot of {@code current}. */
    private byte[][] frames;
    private int current;
    private byte[] pixels;
    private int fps = 6;
    private TvPixels.Mode mode = TvPixels.Mode.LOOP;
    private int version;

    public TvPixelCanvas(int width, int height, int[] palette, byte[] pixels) {
        this(width, height, palette, pixels, 1, 6, TvPixels.Mode.LOOP);
    }

    public TvPixelCanvas(int width, int height, int[] palette, byte[] frames, int frameCount,
                         int fps, TvPixels.Mode mode) {
        String problem = TvPixels.problem(width, height, palette, frames, frameCount, fps);
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
        this.width = width;
        this.height = height;
        System.arraycopy(palette, 0, this.palette, 0, 16);
        // Slot 0 is forced to 0 whatever the caller passed.
        this.palette[0] = 0; // index 0 is transparency
        int area = width * height;
        this.frames = new byte[frameCount][];
        // frames is width*height bytes per frame, back to back. For 16x16 with 3 frames that is
        // 768 bytes, and frame 1 spans 256..511.
        for (int f = 0; f < frameCount; f++) {
            this.frames[f] = Arrays.copyOfRange(frames, f * area, (f + 1) * area);
        }
        // pixels is a private copy. Edits reach frames[current] only when it is written back
        // before the frame layout changes.
        this.pixels = this.frames[0].clone();
        this.fps = fps;
        this.mode = mode;
    }

    /** An all-transparent picture with the default palette. */
    public static TvPixelCanvas blank(int width, int height) {
        // A zeroed grid is all index 0, i.e. transparent.
        return new TvPixelCanvas(width, height, DEFAULT_PALETTE, new byte[width * height]);
    }

    public static int[] defaultPalette() {
        return DEFAULT_PALETTE.clone();
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /** Content version; bumps on every change. */
    public int version() {
        return version;
    }

    /**
     * This returns the live array. Writes through it bypass version.
     */
    public int[] palette() {
        return palette;
    }

    /** The live index grid of the current frame. */
    public byte[] pixels() {
        return pixels;
    }

    public int frames() {
        return frames.length;
    }

    public int current() {
        return current;
    }

    /** Frame {@code i} (the current one reads the live array). */
    public byte[] frame(int i) {
        // frames[current] may hold stale content, so readers go through frame(i) rather than the
        // array.
        return i == current ? pixels : frames[i];
    }

    public int fps() {
        return fps;
    }

    public TvPixels.Mode mode() {
        return mode;
    }

    /** Jumps to frame {@code i}; view-state only. */
    public void select(int i) {
        if (i == current || i < 0 || i >= frames.length) {
            return;
        }
        // The working copy is stored back before switching, or edits to the old frame would be
        // lost. The target is then cloned so the stored array is never written.
        frames[current] = pixels;
        current = i;
        pixels = frames[current].clone();
    }

    /** Inserts a frame right after the current one and selects it. */
    void insertAfterCurrent(byte[] grid) {
        // Example: with frames [A,B,C] and current 1, the result is [A,B,new,C] with current 2.
        frames[current] = pixels;
        byte[][] out = new byte[frames.length + 1][];
        System.arraycopy(frames, 0, out, 0, current + 1);
        out[current + 1] = grid;
        System.arraycopy(frames, current + 1, out, current + 2, frames.length - current - 1);
        frames = out;
        current++;
        pixels = grid.clone();
        version++;
    }

    /** Removes the current frame (the last one cannot go). */
    void removeCurrent() {
        if (frames.length == 1) {
            return;
        }
        // pixels is not written back because the current frame is discarded. The previous frame
        // becomes current. Removing frame 0 keeps index 0, which is now the former frame 1.
        byte[][] out = new byte[frames.length - 1][];
        System.arraycopy(frames, 0, out, 0, current);
        System.arraycopy(frames, current + 1, out, current, frames.length - current - 1);
        frames = out;
        current = Math.max(0, current - 1);
        pixels = frames[current].clone();
        version++;
    }

    /** Moves frame {@code from} to {@code to}; the current frame follows its content. */
    void move(int from, int to) {
        if (from == to || from < 0 || to < 0 || from >= frames.length || to >= frames.length) {
            return;
        }
        // Example: with [A,B,C,D], current 2 (C) and move(0,3), the result is [B,C,D,A] and
        // current becomes 1, still C.
        frames[current] = pixels;
        byte[] grid = frames[from];
        // Remember the current frame by identity before the splice shifts indices.
        int follow = current == from ? to : current;
        if (from < to) {
            System.arraycopy(frames, from + 1, frames, from, to - from);
            if (current > from && current <= to) {
                follow = current - 1;
            }
        } else {
            System.arraycopy(frames, to, frames, to + 1, from - to);
            if (current >= to && current < from) {
                follow = current + 1;
            }
        }
        frames[to] = grid;
        current = follow;
        pixels = frames[current].clone();
        version++;
    }

    /** Sets the frame rate. */
    void setFps(int value) {
        if (value != fps) {
            fps = value;
            version++;
        }
    }

    /** Sets the play mode. */
    void setMode(TvPixels.Mode next) {
        if (next != mode) {
            mode = next;
            version++;
        }
    }

    /** All frames concatenated in order (result assembly, navigation-independent). */
    public byte[] allFrames() {
        int area = width * height;
        byte[] out = new byte[area * frames.length];
        for (int f = 0; f < frames.length; f++) {
            // Going through frame(f) includes unsaved edits of the current frame.
            System.arraycopy(frame(f), 0, out, f * area, area);
        }
        return out;
    }

    public boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    /** Palette index under the cell ({@code (x, y)} must be {@link #inside}). */
    public int get(int x, int y) {
        // There is no bounds check. With x == width the read lands on the first cell of the next
        // row, or throws past the last row.
        return pixels[y * width + x];
    }

    public void set(int x, int y, int index) {
        int i = y * width + x;
        if (pixels[i] != index) {
            // The index is cast to byte without checking. It must be a palette slot 0..15 for
            // color() to work.
            pixels[i] = (byte) index;
            version++;
        }
    }

    /** ARGB of a palette index (0 = transparent). */
    public int color(int index) {
        return palette[index];
    }

    /** Recolors one slot; index 0 (transparent) is fixed forever. */
    public void setColor(int index, int argb) {
        if (index == 0 || palette[index] == argb) {
            return;
        }
        palette[index] = argb;
        version++;
    }

    /** Changes the logical size (top-left anchored); no-op when unchanged or invalid. */
    public void resize(int toWidth, int toHeight) {
        // Example: going from 16x16 to 8x24 keeps the left 8 columns of all 16 rows and leaves
        // rows 16..23 transparent.
        if (!TvPixels.validSize(toWidth, toHeight) || (toWidth == width && toHeight == height)) {
            return;
        }
        frames[current] = pixels;
        // Every frame keeps the same top-left crop: one loop serves them all.
        int copyRows = Math.min(height, toHeight);
        int copyCols = Math.min(width, toWidth);
        byte[][] out = new byte[frames.length][];
        for (int f = 0; f < frames.length; f++) {
            out[f] = new byte[toWidth * toHeight];
            for (int y = 0; y < copyRows; y++) {
                // The source rows step by the old width and the destination rows by the new one.
                System.arraycopy(frames[f], y * width, out[f], y * toWidth, copyCols);
            }
        }
        width = toWidth;
        height = toHeight;
        frames = out;
        pixels = frames[current].clone();
        version++;
    }

    /** Flips/rotates every frame; a rotation swaps width and height. */
    void transformAll(TvPixelTransform transform) {
        frames[current] = pixels;
        boolean rotating = transform == TvPixelTransform.ROTATE;
        byte[][] out = new byte[frames.length][];
        for (int f = 0; f < frames.length; f++) {
            // Every frame is transformed with the pre-rotation size. The swap happens once, after
            // the loop.
            out[f] = transform.apply(frames[f], width, height);
        }
        if (rotating) {
            int swap = width;
            width = height;
            height = swap;
        }
        frames = out;
        pixels = frames[current].clone();
        version++;
    }

    /** Overwrites the current frame's grid wholesale. */
    void copyFrom(byte[] grid) {
        // The copy goes into the existing array, so a reference from pixels() stays current. grid
        // must hold at least width*height bytes.
        System.arraycopy(grid, 0, pixels, 0, pixels.length);
        version++;
    }

    /** Clears the current frame only. */
    public void clear() {
        Arrays.fill(pixels, (byte) 0);
        version++;
    }

    /** Point-in-time copy of the whole picture. */
    public Snapshot snapshot() {
        // Non-current frame arrays are shared, not copied. This class only ever writes the live
        // pixels array, which is always its own clone.
        byte[][] copy = frames.clone();
        copy[current] = pixels.clone();
        return new Snapshot(width, height, palette.clone(), copy, current, fps, mode);
    }

    public void restore(Snapshot s) {
        width = s.width;
        height = s.height;
        System.arraycopy(s.palette, 0, palette, 0, 16);
        // The outer array is cloned because move() and write-backs change frames in place, which
        // would otherwise alter the snapshot.
        frames = s.frames.clone();
        current = s.current;
        pixels = frames[current].clone();
        fps = s.fps;
        mode = s.mode;
        version++;
    }

    /** True when size, palette, timing and every frame already equal the snapshot. */
    public boolean same(Snapshot s) {
        if (s.width != width || s.height != height || s.frames.length != frames.length
                || s.fps != fps || s.mode != mode || !Arrays.equals(s.palette, palette)) {
            return false;
        }
        for (int f = 0; f < frames.length; f++) {
            byte[] mine = frame(f);
            byte[] theirs = s.frames[f];
            // The identity test skips the byte compare for frames still shared with a snapshot.
            if (mine != theirs && !Arrays.equals(mine, theirs)) {
                return false;
            }
        }
        return true;
    }

    public record Snapshot(int width, int height, int[] palette, byte[][] frames, int current,
                           int fps, TvPixels.Mode mode) {
        /** Convenience: the snapshot's current-frame grid. */
        public byte[] pixels() {
            return frames[current];
        }
    }
}
