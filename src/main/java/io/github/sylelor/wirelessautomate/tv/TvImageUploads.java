/*
 * Receives picture uploads from players in chunks, checks them against config, permission, ban,
 * cooldown, library, storage, memory and rate limits, then verifies and writes them off the server
 * thread. handle sends each packet to start, chunk, end or a cancel branch: start allocates an
 * Upload under the player's UUID and adds its size to inFlight, chunk fills it in order, and end
 * marks it finishing and hands the bytes to the IO pool, whose outcome returns through
 * server.execute to finish. Apart from reset, only drop and the sweep in tick remove entries, and
 * each subtracts the entry's size so inFlight keeps matching the map. tick has to be called each
 * server tick for silent uploads to expire.
 */
package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.TvImageReplyPayload;
import io.github.sylelor.wirelessautomate.packet.TvImageUploadPayload;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class TvImageUploads {
    /** Silence limit before an open upload is thrown away. */
    static final long TIMEOUT_MS = 30_000L;
    /** Bytes held in memory across all open transfers at once. */
    static final long MAX_IN_FLIGHT = 64L * 1024L * 1024L;
    /** The timeout is checked at most once a second. */
    private static final int SWEEP_TICKS = 20;

    /**
     * Holds one open upload per player UUID. handle, finish and tick read and change it; the IO
     * task only reads the Upload object it was given.
     */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();
    private static final TvByteRate<UUID> RATE = new TvByteRate<>();
    private static final TvUploadAbuse<UUID> ABUSE = new TvUploadAbuse<>();
    /**
     * Opening a transfer is the only gate between a packet and a memory allocation, so it
     * is refused before anything else when the player opens too many in a row.
     */
    private static final TvRateGate START_GATE = new TvRateGate(8);

    /** Bytes currently held by open transfers, across every player. */
    private static long inFlight;
    /**
     * Counts ticks since the last sweep and is reset to zero each time a sweep runs.
     */
    private static int ticks;

    /**
     * Millisecond time source for the timeout, the rate budget and the cooldown; tests can swap
     * it, and reset restores it.
     */
    private static LongSupplier clock = Util::getMillis;

    private TvImageUploads() {
    }

    @Nullable
    public static TvImageReplyPayload handle(@Nullable ServerPlayer player,
                                             TvImageUploadPayload payload) {
        // A missing player or invalid hash ends every kind of packet silently, with no reply.
        if (player == null || !TvImageHash.valid(payload.hash())) return null;
        return switch (payload.kind()) {
            // Starts stopped by the gate get no reply and no message, unlike every refusal inside
            // start.
            case START -> START_GATE.allow(player.getUUID(), player.level().getGameTime())
                    ? start(player, payload) : null;
            case CHUNK -> chunk(player, payload);
            case END -> end(player, payload);
            case CANCEL -> {
                Upload upload = UPLOADS.get(player.getUUID());
                // A cancel only counts when it names the current hash and the write has not begun;
                // a finishing upload must stay so finish can drop it and reply.
                if (upload != null && upload.hash.equals(payload.hash()) && !upload.finishing) {
                    drop(player.getUUID());
                }
                yield null;
            }
        };
    }

    private static TvImageReplyPayload start(ServerPlayer player, TvImageUploadPayload p) {
        MinecraftServer server = player.server;
        TvImageLimits limits = TvImageConfig.limits(server);
        TvImageStore store = TvImageStore.get(server);
        UUID id = player.getUUID();
        long now = clock.getAsLong();

        if (!limits.enabled()) {
            return refuse(player, p.hash(), TvImageRefusal.DISABLED);
        }
        if (limits.opsOnly() && !player.hasPermissions(Commands.LEVEL_GAMEMASTERS)) {
            return refuse(player, p.hash(), TvImageRefusal.NOT_ALLOWED);
        }
        if (store.banned(id)) {
            return refuse(player, p.hash(), TvImageRefusal.BANNED);
        }
        if (ABUSE.cooldownLeft(id, now) > 0L) {
            // Cooldown refusals are counted here, and refusals() reports those counts.
            ABUSE.refused(id);
            return refuse(player, p.hash(), TvImageRefusal.COOLDOWN);
        }

        TvImageFormat format = TvImageFormat.byId(p.format());
        if (format == null) return refuse(player, p.hash(), TvImageRefusal.BAD_FORMAT);

        TvImageRefusal declared = limits.check(format, p.width(), p.height(), p.frames(), p.size());
        if (declared != null) return refuse(player, p.hash(), declared);

        TvLibrary library = TvLibrary.get(server);
        // Starting a picture that is already in the player's library is allowed even when the
        // library is full, since no new entry would be added.
        if (!library.hasPicture(id, p.hash()) && library.pictures(id).size() >= TvLibrary.MAX_PICTURES) {
            return refuse(player, p.hash(), TvImageRefusal.LIBRARY_FULL);
        }
        Upload current = UPLOADS.get(id);
        // A finishing upload cannot be replaced, because the IO task is still reading its bytes
        // and dropping it would release its size from inFlight early.
        if (current != null && current.finishing) {
            return refuse(player, p.hash(), TvImageRefusal.BUSY);
        }
        // A player sends one picture at a time, so a new start replaces an old upload.
        drop(id);

        // Storage is shared by hash across players, so a known picture costs no transfer, no
        // memory and no rate budget.
        if (store.contains(p.hash())) {
            // Already stored: only the library entry is needed.
            return accepted(player, p.hash(), p.name());
        }

        TvImageRefusal space = limits.checkSpace(store.totalBytes(), store.bytesOf(id), p.size());
        if (space != null) return refuse(player, p.hash(), space);

        // Example: with 60 MiB already held by other transfers, a 5 MiB start would reach 65 MiB
        // and is refused as BUSY.
        if (inFlight + p.size() > MAX_IN_FLIGHT) {
            return refuse(player, p.hash(), TvImageRefusal.BUSY);
        }
        // The rate budget is charged for the declared size before any chunk arrives; each miss
        // adds a strike, and operators are alerted when strike returns true.
        if (!RATE.tryUse(id, p.size(), limits.bytesPerMinute(), now)) {
            if (ABUSE.strike(id, now, limits.cooldownMinutes() * 60_000L)) {
                alertOperators(server, player, limits.cooldownMinutes());
            }
            return refuse(player, p.hash(), TvImageRefusal.RATE);
        }

        // The map entry and inFlight change together, matching what drop later subtracts.
        UPLOADS.put(id, new Upload(p, format, now));
        inFlight += p.size();
        return reply(player, new TvImageReplyPayload(p.hash(), TvImageReplyPayload.Status.SEND, ""));
    }

    @Nullable
    private static TvImageReplyPayload chunk(ServerPlayer player, TvImageUploadPayload p) {
        Upload upload = UPLOADS.get(player.getUUID());
        if (upload == null || !upload.hash.equals(p.hash()) || upload.finishing) return null;
        int length = p.data().length;
        // Chunks must arrive strictly in order. Example: after 4096 bytes, only offset 4096 is
        // accepted, and a repeat at offset 0, an empty chunk or one that overflows the buffer ends
        // the upload with MISMATCH.
        if (p.offset() != upload.received || length == 0
                || upload.received + length > upload.data.length) {
            drop(player.getUUID());
            return refuse(player, p.hash(), TvImageRefusal.MISMATCH);
        }
        System.arraycopy(p.data(), 0, upload.data, upload.received, length);
        upload.received += length;
        // Only accepted chunks refresh the timeout clock.
        upload.last = clock.getAsLong();
        return null;
    }

    @Nullable
    private static TvImageReplyPayload end(ServerPlayer player, TvImageUploadPayload p) {
        UUID id = player.getUUID();
        Upload upload = UPLOADS.get(id);
        if (upload == null || !upload.hash.equals(p.hash()) || upload.finishing) return null;
        // An end that arrives before every declared byte has been received is treated as a
        // mismatch.
        if (upload.received != upload.data.length) {
            drop(id);
            return refuse(player, p.hash(), TvImageRefusal.MISMATCH);
        }
        // Set before the hand-off so that chunk, end, cancel, forget, tick and a new start all
        // leave the upload alone while the IO task reads its data.
        upload.finishing = true;
        // Every check and the disk write run off the server thread.
        MinecraftServer server = player.server;
        // Config and store are fetched on the server thread, before the task runs.
        TvImageLimits limits = TvImageConfig.limits(server);
        TvImageStore store = TvImageStore.get(server);
        Util.ioPool().execute(() -> {
            TvImageHeader.Result header = TvImageHeader.read(upload.data, limits.maxSize(), limits.maxFrames());
            TvImageRefusal problem = verify(upload, header);
            // The file is written only when verification passed, and a false result from writeFile
            // becomes FAILED.
            boolean written = problem == null && store.writeFile(upload.hash, upload.format, upload.data);
            TvImageRefusal result = problem != null ? problem : written ? null : TvImageRefusal.FAILED;
            // Map, store, library and player updates go back to the server thread; finish uses the
            // header info only when the result is null.
            server.execute(() -> finish(server, id, upload, header.info(), result));
        });
        return null;
    }

    @Nullable
    private static TvImageRefusal verify(Upload upload, TvImageHeader.Result header) {
        // The received bytes must hash to what the sender announced.
        if (!TvImageHash.of(upload.data).equals(upload.hash)) return TvImageRefusal.MISMATCH;
        if (!header.ok()) {
            return switch (header.problem()) {
                case TOO_LARGE -> TvImageRefusal.TOO_LARGE;
                case TOO_MANY_FRAMES -> TvImageRefusal.TOO_MANY_FRAMES;
                // A null problem or any other header problem is reported as BAD_FORMAT.
                case null, default -> TvImageRefusal.BAD_FORMAT;
            };
        }
        TvImageHeader.Info info = header.info();
        // The limits were checked against the values declared at start, so the decoded header must
        // agree. Example: declared 64x64 but decoded 65x64 gives MISMATCH.
        if (info.format() != upload.format || info.width() != upload.width
                || info.height() != upload.height || info.frames() != upload.frames) {
            return TvImageRefusal.MISMATCH;
        }
        return null;
    }

    private static void finish(MinecraftServer server, UUID id, Upload upload,
                               TvImageHeader.@Nullable Info info, @Nullable TvImageRefusal problem) {
        // The upload may already have been cleared while the file was written.
        if (UPLOADS.get(id) == upload) drop(id);

        // The player may have left; the picture is still recorded in the store and library, and
        // only the messages are skipped.
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        if (problem != null) {
            if (player != null) refuse(player, upload.hash, problem);
            return;
        }
        TvImageStore store = TvImageStore.get(server);
        store.added(upload.hash, info, upload.data.length, id);

        TvLibrary library = TvLibrary.get(server);
        boolean added = library.addPicture(id, upload.hash, upload.name) == TvLibrary.Result.OK;
        // The store gets the player's full list of picture hashes after the add.
        store.libraryChanged(id, library.pictureHashes(id));

        if (player != null) {
            TvPictureSender.markKnown(player, upload.hash);
            // The open library is resent only when an entry was actually added; any other Result
            // skips it.
            if (added) sendLibrary(player, library);
            reply(player, new TvImageReplyPayload(upload.hash, TvImageReplyPayload.Status.OK, ""));
            player.displayClientMessage(
                    Component.translatable("message.wirelessautomate.tv.image.saved"), true);
        }
    }

    private static TvImageReplyPayload accepted(ServerPlayer player, String hash, String name) {
        MinecraftServer server = player.server;
        TvLibrary library = TvLibrary.get(server);
        // As in finish, the store and the open menu are updated only when the add returns OK.
        if (library.addPicture(player.getUUID(), hash, name) == TvLibrary.Result.OK) {
            TvImageStore.get(server).libraryChanged(player.getUUID(), library.pictureHashes(player.getUUID()));
            sendLibrary(player, library);
        }
        TvPictureSender.markKnown(player, hash);
        player.displayClientMessage(
                Component.translatable("message.wirelessautomate.tv.image.saved"), true);
        return reply(player, new TvImageReplyPayload(hash, TvImageReplyPayload.Status.OK, ""));
    }

    /** The menu is the open library; without it there is nothing to update. */
    private static void sendLibrary(ServerPlayer player, TvLibrary library) {
        if (player.containerMenu instanceof TvMenu menu) {
            TvLibraryActions.send(player, menu.containerId, library);
        }
    }

    private static TvImageReplyPayload refuse(ServerPlayer player, String hash,
                                              TvImageRefusal refusal) {
        player.displayClientMessage(Component.translatable(refusal.key()), true);
        return reply(player, new TvImageReplyPayload(hash, TvImageReplyPayload.Status.REFUSED, refusal.name()));
    }

    private static TvImageReplyPayload reply(ServerPlayer player, TvImageReplyPayload payload) {
        // Sent only if the client has the channel, but the payload is returned either way.
        if (player.connection != null && player.connection.hasChannel(payload)) {
            PacketDistributor.sendToPlayer(player, payload);
        }
        return payload;
    }

    private static void alertOperators(MinecraftServer server, ServerPlayer player, int minutes) {
        String name = player.getGameProfile().getName();
        WirelessAutomate.LOGGER.warn(
                "Tela de Sinal: {} bateu no limite de envio de imagens {} vezes em 10 minutos e fica {} min sem enviar",
                name, 3, minutes);
        Component message = Component.translatable(
                "message.wirelessautomate.tv.image.abuse_alert", name, minutes)
                .withStyle(ChatFormatting.GOLD);
        // Only online players at gamemaster permission level receive the alert.
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            if (online.hasPermissions(Commands.LEVEL_GAMEMASTERS)) online.sendSystemMessage(message);
        }
    }

    private static void drop(UUID player) {
        Upload upload = UPLOADS.remove(player);
        // Only an entry that exists gives its bytes back, so dropping twice leaves inFlight
        // unchanged.
        if (upload != null) inFlight -= upload.data.length;
    }

    /** One upload being received. */
    private static final class Upload {
        final String hash;
        final String name;
        final TvImageFormat format;
        final int width;
        final int height;
        final int frames;
        /**
         * Sized to the declared size at start and filled in order.
         */
        final byte[] data;
        /**
         * Bytes filled so far, which is also the offset the next chunk must carry.
         */
        int received;
        /**
         * Time of the start or of the last accepted chunk.
         */
        long last;
        /** The disk write is running off the server thread; nothing more may be received. */
        boolean finishing;

        Upload(TvImageUploadPayload start, TvImageFormat format, long now) {
            this.hash = start.hash();
            this.name = start.name();
            this.format = format;
            this.width = start.width();
            this.height = start.height();
            this.frames = start.frames();
            this.data = new byte[start.size()];
            this.last = now;
        }
    }

    public static void tick(MinecraftServer server) {
        // While no upload is open the counter does not advance, so sweeps only run while transfers
        // exist.
        if (UPLOADS.isEmpty() || ++ticks < SWEEP_TICKS) return;
        ticks = 0;
        long now = clock.getAsLong();

        Iterator<Map.Entry<UUID, Upload>> iterator = UPLOADS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Upload> entry = iterator.next();
            Upload upload = entry.getValue();
            // Finishing uploads never time out. Example: with last at 1000, a sweep at 30999 keeps
            // the upload (29999 < 30000) and one at 31000 removes it.
            if (upload.finishing || now - upload.last < TIMEOUT_MS) continue;
            // The iterator removes the entry itself, because drop would change the map during
            // iteration; the same bookkeeping follows.
            iterator.remove();
            inFlight -= upload.data.length;
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) refuse(player, upload.hash, TvImageRefusal.TIMEOUT);
        }
    }

    public static Map<UUID, Integer> refusals() {
        return ABUSE.refusals();
    }

    /** Drops the player's upload unless it is being written, and forgets their start gate. */
    public static void forget(UUID player) {
        Upload upload = UPLOADS.get(player);
        // A finishing upload is kept so finish can still record and drop it.
        if (upload == null || !upload.finishing) drop(player);
        START_GATE.forget(player);
        RATE.sweep(clock.getAsLong());
    }

    public static void reset() {
        UPLOADS.clear();
        START_GATE.clear();
        RATE.clear();
        ABUSE.clear();
        // Zeroed together with the map so the counter keeps matching the open uploads.
        inFlight = 0L;
        ticks = 0;
        clock = Util::getMillis;
    }

    public static void setClockForTests(@Nullable LongSupplier testClock) {
        clock = testClock == null ? Util::getMillis : testClock;
    }

    public static boolean uploadingForTests(UUID player) {
        return UPLOADS.containsKey(player);
    }

    public static void timeoutNowForTests(MinecraftServer server) {
        // Puts the counter one short of SWEEP_TICKS so this call sweeps, provided any upload is
        // open.
        ticks = SWEEP_TICKS - 1;
        tick(server);
    }
}
