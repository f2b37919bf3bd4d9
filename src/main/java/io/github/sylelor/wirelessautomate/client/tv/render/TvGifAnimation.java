package io.github.sylelor.wirelessautomate.client.tv.render;

import io.github.sylelor.wirelessautomate.client.tv.image.TvGifClock;
import io.github.sylelor.wirelessautomate.client.tv.image.TvGifReader;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageDecoder;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/// The rendering half of an animated screen image: a frame clock and the frame
/// pixels.
///
/// Two modes. *In full* every decoded frame is already in memory. *Streaming*
/// keeps one frame buffer, decoded on a background thread from the reader; one
/// decode runs at a time.
final class TvGifAnimation {
    /// Process-wide budget for decoded GIF memory.
    static final long RAM_BUDGET = 256 * 1024 * 1024L;

    /// Shared accounting against `RAM_BUDGET`.
    static final TvGifRam RAM = new TvGifRam(RAM_BUDGET);

    /**
     * Frame timing, built from the decoded per-frame delays.
     */
    final TvGifClock clock;
    final int width, height;
    /**
     * Four bytes per pixel, computed as a long; 640 by 480 gives 1,228,800.
     */
    private final long frameBytes;
    /**
     * Every decoded frame in full mode; null while streaming and after close.
     */
    private @Nullable TvImageDecoder.Decoded all;
    private final @Nullable TvGifReader stream;
    /**
     * The single streamed frame; null in full mode and after it is freed.
     */
    private @Nullable ByteBuffer ready;
    /**
     * Frame held in `ready`; -1 until a decode succeeds or after one fails.
     */
    private int readyIndex = -1;
    /// A decode is in flight (its thread reads `stream` and writes `ready`).
    private boolean decoding;
    private boolean failed;
    private boolean closed;
    /**
     * Index last passed to shown.
     */
    int shown;
    /// Client tick the animation was last seen in.
    int seenTick = Integer.MIN_VALUE;

    TvGifAnimation(TvImageDecoder.Decoded decoded) {
        clock = new TvGifClock(decoded.delays);
        width = decoded.width;
        height = decoded.height;
        frameBytes = (long) width * height * 4;
        if (decoded.stream == null) {
            all = decoded;
            // Counted with use, not reserve, so a full-mode animation is accounted even beyond the
            // budget.
            RAM.use(decoded.bytes());
            stream = null;
        } else {
            stream = decoded.stream;
            // The stream buffer is not counted against RAM.
            ready = MemoryUtil.memAlloc((int) frameBytes);
        }
    }

    /// Whether the animation holds all decoded frames rather than streaming.
    boolean ownsDecoded() {
        return all != null;
    }

    /// The pixel address of frame `index`, or 0 if it isn't available. In stream
    /// mode a missing frame starts decoding when no decode is running.
    long pixels(int index) {
        if (all != null) {
            // Frames lie back to back: with 1,228,800-byte frames, frame 2 starts 2,457,600 bytes
            // in.
            return index < all.frames ? all.address() + index * frameBytes : 0;
        }
        if (failed || ready == null) {
            return 0; // failed or released
        }
        // `ready` is only handed out while no decode is writing it.
        if (!decoding && readyIndex == index) {
            return MemoryUtil.memAddress(ready);
        }
        // A request for another frame while a decode runs returns 0; a later call asks again.
        if (!decoding) {
            decode(index);
        }
        return 0; // not decoded yet
    }

    /// The frame on screen: start decoding the one after it.
    void shown(int index) {
        shown = index;
        if (stream != null && !decoding && !failed) {
            // Prefetch the next frame, wrapping to 0 after the last.
            decode((index + 1) % clock.frames());
        }
    }

    /// Decodes frame `target` off-thread: rewinds when it lies behind the reader,
    /// reads forward to it and writes its canvas premultiplied into `ready`.
    private void decode(int target) {
        decoding = true;
        // Locals for the background thread, so it reads no fields.
        var reader = stream;
        var buffer = ready;
        CompletableFuture.supplyAsync(() -> {
            // The reader only moves forward, so an earlier frame needs a rewind.
            if (reader.frame() > target) {
                reader.rewind();
            }
            // Stops early when next reports no more frames.
            while (reader.frame() < target && reader.next()) {
            }
            // A target beyond the last frame ends the decode as failed.
            if (reader.frame() != target) {
                return false;
            }
            var canvas = reader.canvas();
            long dst = MemoryUtil.memAddress(buffer);
            for (int i = 0; i < canvas.length; i++) {
                MemoryUtil.memPutInt(dst + i * 4L, TvPremultiply.color(canvas[i]));
            }
            return true;
        }, Util.backgroundExecutor()).whenComplete((ok, error) -> Minecraft.getInstance().execute(() -> {
            decoding = false;
            if (closed) {
                free(); // close() couldn't free a buffer a decode was writing
            } else if (ok == null || !ok) {
                failed = true; // stop decoding this animation
                readyIndex = -1;
            } else {
                readyIndex = target;
            }
        }));
    }

    /// Frees everything; safe to call more than once. A buffer a decode is still
    /// writing is freed when that decode completes.
    void close() {
        if (all != null) {
            RAM.release(all.bytes());
            all.close();
            all = null;
        }
        // Set before the check, so a decode still running frees the buffer on completion.
        closed = true;
        if (!decoding) {
            free();
        }
    }

    private void free() {
        if (ready != null) {
            MemoryUtil.memFree(ready);
            ready = null;
        }
    }

    static long ramUsedForTests() {
        return RAM.used();
    }
}
