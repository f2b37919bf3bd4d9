/*
 * Uploads images one at a time. upload checks the header against hard size and frame limits and
 * hashes the bytes off the client thread, then queues a Job on the client thread. next takes the
 * head of the queue as current and sends START. onReply matches the hash and either marks the job
 * for sending, finishes it without transferring bytes (OK), or finishes it as refused.
 * onClientTick sends one chunk per tick while sending, then END, and otherwise fails the job after
 * 60 s without activity. finish reports the outcome through the job's callback and immediately
 * starts the next queued job.
 */
package io.github.sylelor.wirelessautomate.client.tv.image;

import io.github.sylelor.wirelessautomate.client.tv.render.TvPictureTextures;
import io.github.sylelor.wirelessautomate.packet.TvImageReplyPayload;
import io.github.sylelor.wirelessautomate.packet.TvImageUploadPayload;
import io.github.sylelor.wirelessautomate.tv.TvImageHash;
import io.github.sylelor.wirelessautomate.tv.TvImageHeader;
import io.github.sylelor.wirelessautomate.tv.TvImageRefusal;
import io.github.sylelor.wirelessautomate.tv.TvPicture;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Streams an image to the server behind a hash handshake: START sends the hash
 * and the header info, and the server answers OK (already stored, no file bytes
 * sent), SEND (one chunk per client tick, then END) or REFUSED. Uploads queue
 * one at a time; silence longer than the timeout fails the job.
 */
public final class TvImageUploader {

    /** Silence longer than this fails the job with TIMEOUT. */
    private static final long TIMEOUT_MS = 60_000L;

    /**
     * Jobs wait here until current is null; upload only adds to the queue from inside
     * Minecraft.execute.
     */
    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
    @Nullable
    private static Job current;

    private static final class Job {
        final byte[] data;
        final String name;
        final Consumer<Outcome> done;
        final String hash;
        final TvImageHeader.Info info;
        /**
         * sent is both the bytes already sent and the offset of the next chunk; sending is true
         * from a SEND reply until the last chunk; last is the latest activity time checked by the
         * timeout.
         */
        int sent;
        boolean sending;
        long last;

        Job(byte[] data, String name, Consumer<Outcome> done, String hash, TvImageHeader.Info info) {
            this.data = data;
            this.name = name;
            this.done = done;
            this.hash = hash;
            this.info = info;
        }
    }

    /** Receives the chosen file; runs validation + hashing off-thread, then queues. */
    public static void upload(byte[] data, String name, Consumer<Outcome> done) {
        CompletableFuture.supplyAsync(() -> {
            // A header that fails these limits yields null, reported as BAD_FORMAT with an empty
            // hash because none was computed.
            TvImageHeader.Result result = TvImageHeader.read(data, TvPicture.HARD_SIZE, TvPicture.HARD_FRAMES);
            return !result.ok() ? null : new Job(data, name, done,
                    TvImageHash.of(data), result.info());
        }, Util.backgroundExecutor()).thenAccept(job -> Minecraft.getInstance().execute(() -> {
            if (job == null) {
                done.accept(new Outcome("", false, TvImageRefusal.BAD_FORMAT));
                return;
            }
            QUEUE.add(job);
            // Only an idle uploader starts the job at once; otherwise it waits until finish calls
            // next.
            if (current == null) {
                next();
            }
        }));
    }

    private static void next() {
        current = QUEUE.poll();
        if (current == null) {
            return;
        }
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Fails as DISABLED, and because finish calls next, the remaining queued jobs each fail
        // the same way in turn.
        if (connection == null || !connection.hasChannel(TvImageUploadPayload.TYPE)) {
            finish(new Outcome(current.hash, false, TvImageRefusal.DISABLED));
            return;
        }
        // Timing starts at START, so a server that never answers triggers TIMEOUT after 60 s.
        current.last = Util.getMillis();
        TvImageHeader.Info info = current.info;
        PacketDistributor.sendToServer(TvImageUploadPayload.start(current.hash, current.data.length,
                info.format().ordinal(), info.width(), info.height(), info.frames(), current.name));
    }

    /** Server replies to the START (OK / SEND / REFUSED). */
    public static void onReply(TvImageReplyPayload reply) {
        Job job = current;
        // Replies for any other hash, such as a late answer to a job that already timed out, are
        // ignored.
        if (job == null || !job.hash.equals(reply.hash())) {
            return;
        }
        // Any reply resets the silence clock.
        job.last = Util.getMillis();
        switch (reply.status()) {
            case SEND -> job.sending = true;
            case OK -> {
                // The server already holds these bytes, so the image is stored and shown locally
                // and no chunks are sent.
                TvImageDisk.store(job.hash, job.data);
                TvPictureTextures.arrived(job.hash, job.data);
                finish(new Outcome(job.hash, true, null));
            }
            case REFUSED -> {
                TvImageRefusal refusal = TvImageRefusal.byName(reply.reason());
                // A reason name that maps to no TvImageRefusal becomes FAILED.
                finish(new Outcome(job.hash, false, refusal == null ? TvImageRefusal.FAILED : refusal));
            }
            default -> {
            }
        }
    }

    private static void finish(Outcome outcome) {
        Job job = current;
        // current is cleared before the callback runs, and the next job only starts afterwards.
        current = null;
        if (job != null) {
            job.done.accept(outcome);
        }
        next();
    }

    /** Per-tick chunk pump; also enforces the uploader's silence timeout. */
    public static void onClientTick() {
        Job job = current;
        if (job == null) {
            return;
        }
        if (job.sending) {
            // Each chunk is MAX_CHUNK bytes or whatever remains; 2.5 chunks' worth of data goes
            // out as two full chunks and one half chunk over three ticks.
            int length = Math.min(TvImageUploadPayload.MAX_CHUNK, job.data.length - job.sent);
            PacketDistributor.sendToServer(TvImageUploadPayload.chunk(job.hash, job.sent,
                    Arrays.copyOfRange(job.data, job.sent, job.sent + length)));
            job.sent += length;
            job.last = Util.getMillis();
            // After END the job waits with sending false, so the timeout applies again until OK or
            // REFUSED arrives.
            if (job.sent >= job.data.length) {
                job.sending = false;
                PacketDistributor.sendToServer(TvImageUploadPayload.end(job.hash));
            }
            return;
        }
        // Never reached while sending, since every sending tick refreshes last and returns early.
        if (Util.getMillis() - job.last > TIMEOUT_MS) {
            finish(new Outcome(job.hash, false, TvImageRefusal.TIMEOUT));
        }
    }

    /**
     * True while a job is active or still waiting in the queue.
     */
    public static boolean busy() {
        return current != null || !QUEUE.isEmpty();
    }

    /** Drops the active and queued transfers (cleanup). */
    public static void clear() {
        // Dropped jobs never have their done callbacks invoked.
        current = null;
        QUEUE.clear();
    }

    /**
     * Result of an upload attempt; {@code refusal} is null on success.
     */
    public record Outcome(String hash, boolean ok, @Nullable TvImageRefusal refusal) {
    }

    private TvImageUploader() {
    }

}
