/*
 * Keeps one GPU texture per picture hash, created lazily the first time renderType asks for it.
 * Bytes are read from disk and decoded on the background executor, then handed back to the client
 * thread, where a full-size texture is allocated and queued. Each onFrame call uploads one band of
 * rows for the head of that queue; a finished picture becomes READY and, if animated, joins the
 * list whose current frame is copied in while seen keeps it recent. MISSING and FAILED entries can
 * be retried by arrived. Every SWEEP_TICKS ticks, sweep drops entries that no canvas, editor image
 * or thumbnail keeps.
 */
package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;

import io.github.sylelor.wirelessautomate.client.tv.image.TvImageDecoder;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageDisk;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPicture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Client-side cache of TV picture textures.
 *
 * <p>Pictures are read and decoded off the main thread; texture allocation,
 * banded uploads and animation frame switches happen on the render thread.
 * Animated pictures only advance while they are being drawn, and pictures
 * that no surface keeps alive are released on a periodic sweep.
 */
public final class TvPictureTextures {
    /**
     * Sweep period in client ticks; the counter only advances while the cache is non-empty.
     */
    private static final int SWEEP_TICKS = 100;
    /**
     * Pixel budget for one upload band, so rows per frame depend on width: a 2048-wide picture
     * uploads 256 rows per frame.
     */
    private static final int BAND_PIXELS = 512 * 1024;

    /**
     * LOADING covers the disk read and decode, UPLOADING the banded upload, and READY means the
     * whole texture and its mip chain are on the GPU.
     */
    private enum State { LOADING, MISSING, UPLOADING, READY, FAILED }

    private static final class Picture {
        final String hash;
        State state = State.LOADING;
        int texture = -1;
        @Nullable RenderType renderType;
        TvImageDecoder.@Nullable Decoded decoded;
        @Nullable TvGifAnimation animation;
        /**
         * Rows uploaded so far; doubles as the row offset of the next band.
         */
        int rows;
        long uploadNanos;
        /**
         * Compared with the static generation during a sweep; an entry not stamped with the new
         * value is released.
         */
        int generation;
        long gifBytes;        // estimated frame memory reserved for decode
        /**
         * Returned to the frame memory budget in loaded, whatever the outcome of the decode.
         */
        long reserved;        // bytes granted for this decode and not yet returned
        /**
         * Bytes delivered by arrived while LOADING, used only if the pending read yields nothing.
         */
        byte @Nullable [] arrived;

        Picture(String hash) {
            this.hash = hash;
        }
    }

    /**
     * Missing true means the disk had no bytes; decoded null with missing false means decoding
     * failed or the future completed with an error.
     */
    private record Loaded(TvImageDecoder.@Nullable Decoded decoded, boolean missing) {}

    private static final Map<String, Picture> PICTURES = new HashMap<>();
    /**
     * Head is the picture being uploaded; later entries wait their turn, one band per frame
     * overall.
     */
    private static final ArrayDeque<Picture> UPLOADS = new ArrayDeque<>();
    /**
     * Only READY entries with an animation are added, so animate can rely on a finished texture.
     */
    private static final List<Picture> ANIMATED = new ArrayList<>();
    /**
     * An animation advances only if seen was called within this many client ticks.
     */
    private static final int SEEN_TICKS = 2;

    private static int generation;
    private static int ticks;
    private static int clientTicks;
    /**
     * Counter bumped whenever drawn output may change, so callers can compare it with a stored
     * value.
     */
    private static int version;
    private static boolean serverOff;

    // Test observables.
    public static long lastDecodeNanosForTests;
    public static long lastUploadNanosForTests;

    private TvPictureTextures() {}

    /**
     * The per-render entry point. Starts loading a picture on a cache miss and
     * returns its RenderType once the texture is fully uploaded.
     */
    @Nullable
    static RenderType renderType(TvPicture picture) {
        // While the server side is off, nothing is returned and no new entry or load is started.
        if (serverOff) {
            return null;
        }
        var entry = PICTURES.get(picture.hash());
        if (entry == null) {
            entry = new Picture(picture.hash());
            entry.generation = generation;
            // Frame memory an animated picture needs, reserved while it decodes.
            entry.gifBytes = picture.animated()
                    ? (long) picture.width() * picture.height() * 4L * picture.frames() : 0L;
            PICTURES.put(picture.hash(), entry);
            // The entry is stored before the read starts, so later calls for the same hash reuse
            // it instead of starting a second load.
            load(entry, TvImageDisk.read(picture.hash()));
        }
        return entry.state == State.READY ? entry.renderType : null;
    }

    /**
     * Decoding runs on the background executor with the granted memory as its budget; the result
     * is posted back to the client thread, so the maps and GL state are only touched there. Any
     * error becomes Loaded(null, false) and so FAILED.
     */
    private static void load(Picture entry, CompletableFuture<byte @Nullable []> bytes) {
        entry.state = State.LOADING;
        entry.reserved = TvGifAnimation.RAM.reserve(entry.gifBytes);
        long room = entry.reserved;
        bytes.thenApplyAsync(data -> data == null
                        ? new Loaded(null, true)
                        : new Loaded(TvImageDecoder.decode(data, room), false),
                net.minecraft.Util.backgroundExecutor())
                .whenComplete((loaded, error) -> Minecraft.getInstance().execute(
                        () -> loaded(entry, loaded != null ? loaded : new Loaded(null, false))));
    }

    /**
     * Runs on the client thread after each load attempt.
     */
    private static void loaded(Picture entry, Loaded loaded) {
        TvGifAnimation.RAM.release(entry.reserved);
        entry.reserved = 0;
        var arrived = entry.arrived;
        entry.arrived = null;
        // Identity check: the entry was swept or cleared while decoding, and a new entry for the
        // same hash may exist.
        if (PICTURES.get(entry.hash) != entry) {
            if (loaded.decoded != null) {
                loaded.decoded.close();   // evicted while decoding
            }
            return;
        }
        if (loaded.decoded == null) {
            // A missing or failed read may have raced with bytes that arrived meanwhile;
            // decode those instead of settling on a miss or failure.
            if (arrived != null) {
                load(entry, CompletableFuture.completedFuture(arrived));
                return;
            }
            entry.state = loaded.missing ? State.MISSING : State.FAILED;
            return;
        }
        var decoded = loaded.decoded;
        lastDecodeNanosForTests = decoded.nanos;
        entry.animation = decoded.animated() ? new TvGifAnimation(decoded) : null;
        // Storage is allocated at full size now; pixels are filled in later by onFrame bands.
        entry.texture = TextureUtil.generateTextureId();
        TextureUtil.prepareImage(NativeImage.InternalGlFormat.RGBA, entry.texture, 0,
                decoded.width, decoded.height);
        entry.decoded = decoded;
        entry.rows = 0;
        entry.uploadNanos = 0;
        entry.state = State.UPLOADING;
        UPLOADS.add(entry);
    }

    /** New bytes for a picture: reloads a missing or failed entry, or holds them while a load is pending. */
    public static void arrived(String hash, byte[] data) {
        // Unknown hashes are ignored; a later renderType reads them from disk. Bytes for UPLOADING
        // or READY entries are also dropped.
        var entry = PICTURES.get(hash);
        if (entry == null) {
            return;
        }
        if (entry.state == State.MISSING || entry.state == State.FAILED) {
            load(entry, CompletableFuture.completedFuture(data));
        } else if (entry.state == State.LOADING) {
            // The read may miss before these bytes are stored: keep them
            // instead of caching a permanent miss.
            entry.arrived = data;
        }
    }

    /**
     * Per-frame work: advances seen animations, then uploads one band of rows
     * of the next pending picture.
     */
    static void onFrame() {
        if (!ANIMATED.isEmpty()) {
            animate();
        }
        var entry = UPLOADS.peekFirst();
        if (entry == null) {
            return;
        }
        long start = System.nanoTime();
        var decoded = entry.decoded;
        int w = decoded.width;
        // Example: 1000x2000 gives 524288 / 1000 = 524 rows per band, so four bands, the last 428
        // rows. A width above BAND_PIXELS would give 0, hence the floor of one row.
        int rows = Math.max(1, Math.min(decoded.height - entry.rows, BAND_PIXELS / w));
        GlStateManager._bindTexture(entry.texture);
        // Resets the unpack state so GL reads tightly packed rows from the given address
        // regardless of what other code left set.
        GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
        GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, entry.rows, w, rows,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, decoded.address() + (long) entry.rows * w * 4L);
        entry.rows += rows;
        if (entry.rows >= decoded.height) {
            mipmaps(w, decoded.height);
            // An animation that owns the decoded pixels keeps them for its frames, so only then
            // are they left open.
            if (entry.animation == null || !entry.animation.ownsDecoded()) {
                decoded.close();
            }
            entry.decoded = null;
            entry.renderType = TvRenderTypes.art(entry.texture);
            entry.state = State.READY;
            UPLOADS.pollFirst();
            if (entry.animation != null) {
                ANIMATED.add(entry);
            }
            // The version bump and canvas mark let surfaces showing this hash redraw now that the
            // texture exists.
            version++;
            TvCanvases.markPicture(entry.hash);
        }
        // Upload time accumulates over all bands, and the total is published only once the picture
        // is READY.
        entry.uploadNanos += System.nanoTime() - start;
        if (entry.state == State.READY) {
            lastUploadNanosForTests = entry.uploadNanos;
        }
    }

    /** Builds the full mip chain of the bound texture and sets its sampling parameters. */
    static void mipmaps(int width, int height) {
        // Levels is floor(log2) of the larger side: 300x200 gives 8, ending at a 1x1 level.
        int levels = 31 - Integer.numberOfLeadingZeros(Math.max(width, height));
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, levels);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, levels);
        // Mipmaps are generated only after the last band, because earlier levels would be built
        // from a partly uploaded base.
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR_MIPMAP_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D,
                GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
    }

    /** Copies the current frame of each recently seen animation into its
     * texture and regenerates the mip chain; no decode work. */
    private static void animate() {
        long now = net.minecraft.Util.getMillis();
        for (int i = 0; i < ANIMATED.size(); i++) {
            var picture = ANIMATED.get(i);
            var animation = picture.animation;
            // Unseen animations are skipped without losing their place; the clock picks the right
            // frame once they are drawn again.
            if (clientTicks - animation.seenTick > SEEN_TICKS) {
                continue;
            }
            int index = animation.clock.frameAt(now);
            if (index == animation.shown) {
                continue;
            }
            long address = animation.pixels(index);
            // A zero address means the frame's pixels are not available; shown stays unchanged, so
            // the frame is tried again next call.
            if (address == 0) {
                continue;
            }
            GlStateManager._bindTexture(picture.texture);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GlStateManager._pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
            GlStateManager._texSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0,
                    animation.width, animation.height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, address);
            // The base level was replaced wholesale, so the mip chain is rebuilt to match.
            GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
            animation.shown(index);
            TvTimed.gifChanged(picture.hash);
        }
    }

    /** Marks an animated picture as drawn, keeping its animation running. */
    static void seen(String hash) {
        // Has no effect until the picture is loaded far enough to have an animation.
        var entry = PICTURES.get(hash);
        if (entry != null && entry.animation != null) {
            entry.animation.seenTick = clientTicks;
        }
    }

    /**
     * Marks every animated picture of a layout as drawn.
     */
    static void seen(TvLayout layout) {
        var pictures = layout.pictures();
        for (int i = 0; i < pictures.size(); i++) {
            if (pictures.get(i).animated()) {
                seen(pictures.get(i).hash());
            }
        }
    }

    public static void setServerOff(boolean off) {
        // Only a real change bumps the version and marks all pictures, so repeated calls with the
        // same value are free.
        if (off != serverOff) {
            serverOff = off;
            version++;
            TvCanvases.markAllPictures();
        }
    }

    static void changed() {
        version++;
    }

    public static boolean serverOff() {
        return serverOff;
    }

    static int version() {
        return version;
    }

    static void onClientTick() {
        // Counted even with an empty cache, since seen stamps compare against it.
        clientTicks++;
        if (PICTURES.isEmpty()) {
            return;
        }
        if (++ticks >= SWEEP_TICKS) {
            sweep();
        }
    }

    static void keep(TvLayout layout) {
        var pictures = layout.pictures();
        for (int i = 0; i < pictures.size(); i++) {
            keep(pictures.get(i));
        }
    }

    /**
     * Stamps the entry with the current generation so the sweep in progress keeps it; unknown
     * hashes are ignored.
     */
    static void keep(TvPicture picture) {
        var entry = PICTURES.get(picture.hash());
        if (entry != null) {
            entry.generation = generation;
        }
    }

    static void sweep() {
        ticks = 0;
        if (PICTURES.isEmpty()) {
            return;
        }
        // The generation is bumped before the keep calls, so only pictures kept during this sweep
        // match it.
        generation++;
        TvCanvases.keepPictures();
        TvEditorImage.keepPictures();
        TvPictureThumbs.keepPictures();
        var it = PICTURES.values().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            if (entry.generation != generation) {
                // Removal goes through the iterator, since the map is being iterated.
                release(entry);
                it.remove();
            }
        }
    }

    /**
     * Frees the GL texture, animation frames and any still-open decoded pixels, and drops the
     * entry from both work lists. When the animation owns the decoded pixels, the field is cleared
     * first so they are closed once, by the animation.
     */
    private static void release(Picture entry) {
        if (entry.texture >= 0) {
            TextureUtil.releaseTextureId(entry.texture);
            entry.texture = -1;
        }
        if (entry.animation != null) {
            if (entry.animation.ownsDecoded()) {
                entry.decoded = null;   // closed by the animation
            }
            entry.animation.close();
            entry.animation = null;
            ANIMATED.remove(entry);
        }
        if (entry.decoded != null) {
            entry.decoded.close();
            entry.decoded = null;
        }
        UPLOADS.remove(entry);
    }

    /**
     * In-flight loads for cleared entries fail the identity check in loaded and close their
     * decoded pixels there.
     */
    public static void clear() {
        for (var entry : PICTURES.values()) {
            release(entry);
        }
        PICTURES.clear();
        UPLOADS.clear();
        ANIMATED.clear();
        serverOff = false;
        ticks = 0;
    }

    public static int readyForTests() {
        int ready = 0;
        for (var entry : PICTURES.values()) {
            if (entry.state == State.READY) {
                ready++;
            }
        }
        return ready;
    }

    public static boolean readyForTests(String hash) {
        var entry = PICTURES.get(hash);
        return entry != null && entry.state == State.READY;
    }

    public static int shownFrameForTests(String hash) {
        var entry = PICTURES.get(hash);
        // Returns -1 for unknown, static or not yet READY pictures.
        return entry == null || entry.animation == null || entry.state != State.READY
                ? -1 : entry.animation.shown;
    }

    /** Frame RAM currently in use by GIF decodes and animations. */
    public static long gifRamForTests() {
        return TvGifAnimation.ramUsedForTests();
    }
}
