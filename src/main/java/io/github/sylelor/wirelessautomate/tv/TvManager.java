/*
 * Drives the server-side TV refresh: each tick it advances the image and art helpers, then visits
 * one of twenty buckets of loaded TVs, so each bucket is visited once every twenty ticks. For each
 * TV it gathers players within view distance whose chunk view includes the TV. It re-reads the
 * bound values only when the flow report or the TV revision has changed. It then sends a values
 * payload to each nearby player who has not been recorded at the current version. The static
 * scratch buffers, player list and per-network stats map are reused on every call, and reset()
 * clears them along with the counters reported by cost().
 */
package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TvValuesPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class TvManager {
    /**
     * Number of buckets TvLoaded.serverBucket splits TVs into; averageNanos is also smoothed over
     * this count.
     */
    private static final int PHASES = 20;
    private static final int TYPE_COUNT = ResourceType.values().length;
    /**
     * Reused buffer for one TV's values; read caps a TV at this many bindings and ignores the
     * rest.
     */
    private static final double[] SCRATCH = new double[256];
    // One stale bit per SCRATCH slot.
    private static final long[] STALE_SCRATCH = new long[SCRATCH.length / 64];
    /**
     * Reused for each TV, and cleared after the loop so no player references are held between
     * ticks.
     */
    private static final List<ServerPlayer> NEAR = new ArrayList<>();
    /**
     * Maps a network id to stats indexed by ResourceType ordinal; ensureStats rebuilds it only
     * when a different report object arrives.
     */
    private static final Map<UUID, FlowStats[]> STATS = new HashMap<>();

    /**
     * The report STATS was built from, compared by identity in ensureStats.
     */
    @Nullable
    private static FlowSampler.Report mapReport;
    /**
     * When set, visit uses this report and skips real sends but still records and counts them;
     * only sampleForTests sets it.
     */
    @Nullable
    private static FlowSampler.Report forced;
    private static int mapBuilds;

    private static long packets;
    private static int loaded;
    private static int watched;
    /**
     * Counts TVs with viewers during the current twenty-tick cycle; copied into watched on the
     * last phase.
     */
    private static int cycleWatched;

    private static double averageNanos;
    private static long peakNanos;

    private TvManager() {}

    public static Cost cost() {
        return new Cost(loaded, watched, packets, averageNanos, peakNanos);
    }

    public record Cost(int loaded, int watched, long packets, double averageNanos, long peakNanos) {}

    public static void tick(MinecraftServer server) {
        TvImageUploads.tick(server);
        TvImageStore.tick();
        TvImageState.tick(server);
        TvPictureSender.tick(server);
        TvArtSender.tick(server);

        loaded = TvLoaded.serverCount();
        // With no TVs loaded, idle previews and storage watches are released and the timing
        // figures are left unchanged.
        if (loaded == 0) {
            TvPreview.dropIdle();
            TvStorageFeed.releaseAll();
            return;
        }

        long start = System.nanoTime();
        TvPreview.tick(server);

        // floorMod keeps the phase in 0..19, e.g. tick 45 gives bucket 5.
        int phase = Math.floorMod(server.getTickCount(), PHASES);
        // Squared so that squared distances can be compared directly, e.g. a view distance of 32
        // gives 1024.
        double maxSq = (double) Config.tvViewDistance() * Config.tvViewDistance();
        List<TvBlockEntity> bucket = TvLoaded.serverBucket(phase);

        for (int s = 0; s < bucket.size(); s++) {
            TvBlockEntity tv = bucket.get(s);
            if (!(tv.getLevel() instanceof ServerLevel level)) continue;
            NEAR.clear();
            collectNear(tv, level.players(), maxSq, true, NEAR);
            visit(tv, server, NEAR);
            TvArtSender.visit(tv, NEAR, server.getTickCount());
            if (tv.picturesStale()) tv.dropMissingPictures(TvImageStore.get(server));
            TvPictureSender.visit(tv, NEAR);
        }
        NEAR.clear();

        // The last phase closes a cycle in which each bucket was visited once, so watched then
        // holds that cycle's viewed-TV count.
        if (phase == PHASES - 1) {
            TvStorageFeed.sweep(server.getTickCount());
            TvArtSender.sweep(server.getTickCount());
            watched = cycleWatched;
            cycleWatched = 0;
        }

        long spent = System.nanoTime() - start;
        // Moving average with weight 1/20, e.g. average 1000 and spent 3000 give 1000 + 2000/20 =
        // 1100.
        averageNanos += (spent - averageNanos) / PHASES;
        peakNanos = Math.max(peakNanos, spent);
    }

    /**
     * Refreshes one TV's feed and pushes its values; a null server (from the test hook with no
     * players) only clears the feed.
     */
    private static void visit(TvBlockEntity tv, @Nullable MinecraftServer server, List<ServerPlayer> near) {
        TvLayout layout = tv.layout();
        // Nothing bound, nobody near or no server: drop any feed state instead of creating one.
        TvFeed feed = tv.feed();
        if (layout.bindings().isEmpty() || near.isEmpty() || server == null) {
            if (feed != null) feed.clear();
            return;
        }

        cycleWatched++;
        feed = tv.feedOrCreate();
        FlowSampler.Report report = forced != null ? forced : NetworkManager.get().flows().report();

        // A new sample or a layout revision triggers a re-read; otherwise the cached values are
        // reused for late joiners.
        if (report.sampledAt() != feed.readSample || tv.revision() != feed.readRevision) {
            read(tv, server, feed, layout, report);
        }

        // A late joiner must not hide behind an unchanged version, so gate by last acknowledged version.
        for (int i = 0; i < near.size(); i++) {
            ServerPlayer player = near.get(i);
            // seen holds the last version recorded per player, so a player already at
            // valuesVersion gets nothing.
            if (feed.seen.getInt(player.getUUID()) == feed.valuesVersion) continue;
            TvValuesPayload payload = new TvValuesPayload(tv.getBlockPos(), feed.readRevision, feed.values, feed.stale);
            if (forced == null) {
                // Players without a connection or the payload's channel are not recorded, so they
                // are retried on later visits.
                if (player.connection == null || !player.connection.hasChannel(payload)) continue;
                PacketDistributor.sendToPlayer(player, payload);
            }
            feed.seen.put(player.getUUID(), feed.valuesVersion);
            feed.packets++;
            packets++;
        }

        // Pruning runs only when seen has more entries than nearby players; a player dropped here
        // receives the values again on return.
        if (feed.seen.size() > near.size()) {
            feed.seen.keySet().removeIf(id -> !contains(near, id));
        }
    }

    private static void collectNear(TvBlockEntity tv, List<? extends ServerPlayer> players, double maxSq,
            boolean tracked, List<ServerPlayer> out) {
        BlockPos pos = tv.getBlockPos();
        // Shifting by 4 turns block coordinates into chunk coordinates, e.g. x = -17 gives chunk
        // -2.
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get(i);
            // Without tracking, every player counts as having the chunk.
            boolean sendable = !tracked || player.getChunkTrackingView().contains(chunkX, chunkZ);
            if (isNear(pos.distToCenterSqr(player.getX(), player.getY(), player.getZ()), maxSq, sendable)) {
                out.add(player);
            }
        }
    }

    /**
     * Test hook with tracked = false, so only distance decides.
     */
    public static List<ServerPlayer> nearForTests(TvBlockEntity tv, List<? extends ServerPlayer> players) {
        List<ServerPlayer> out = new ArrayList<>();
        collectNear(tv, players, (double) Config.tvViewDistance() * Config.tvViewDistance(), false, out);
        return out;
    }

    /**
     * The distance bound is inclusive: a player exactly at the view distance counts.
     */
    public static boolean isNear(double distanceSq, double maxSq, boolean chunkTracked) {
        return chunkTracked && distanceSq <= maxSq;
    }

    static boolean contains(List<ServerPlayer> near, UUID id) {
        for (int i = 0; i < near.size(); i++) if (near.get(i).getUUID().equals(id)) return true;
        return false;
    }

    private static void read(TvBlockEntity tv, MinecraftServer server, TvFeed feed, TvLayout layout,
            FlowSampler.Report report) {
        ensureStats(report);
        NetworkSavedData data = NetworkSavedData.get(server);
        List<TvBinding> bindings = layout.bindings();
        int count = Math.min(bindings.size(), SCRATCH.length);
        // Rounds up to whole 64-bit words, e.g. 65 bindings need 2 words.
        int words = (count + 63) >> 6;
        // Only the words in use are cleared, and only those are compared below.
        java.util.Arrays.fill(STALE_SCRATCH, 0, words, 0L);
        boolean anyStale = false;
        for (int i = 0; i < count; i++) {
            TvBinding binding = bindings.get(i);
            SCRATCH[i] = number(binding, data, tv.owner(), tv.access(), server, tv, feed);
            // The stale flag is checked right after this binding's read; binding i sets bit i & 63
            // of word i >> 6, e.g. binding 70 sets bit 6 of word 1.
            if (binding.storage() != null && TvStorageFeed.wasStale()) {
                STALE_SCRATCH[i >> 6] |= 1L << (i & 63);
                anyStale = true;
            }
        }

        // Double.compare, not ==, so NaN compares equal to NaN.
        boolean changed = tv.revision() != feed.readRevision || feed.values.length != count;
        for (int i = 0; !changed && i < count; i++) {
            changed = Double.compare(SCRATCH[i], feed.values[i]) != 0;
        }
        // A change in stale bits alone also counts.
        for (int w = 0; !changed && w < words; w++) {
            // Words beyond the stored stale array's length count as zero.
            changed = (w < feed.stale.length ? feed.stale[w] : 0L) != STALE_SCRATCH[w];
        }
        if (changed) {
            feed.values = java.util.Arrays.copyOf(SCRATCH, count);
            // A stale array is kept only when at least one bit is set.
            feed.stale = anyStale ? java.util.Arrays.copyOf(STALE_SCRATCH, words) : TvFeed.NO_STALE;
            // Bumping the version makes every nearby player due for the new values in visit's send
            // loop.
            feed.valuesVersion++;
        }
        // Recorded even when nothing changed, so the same sample and revision are not read again.
        feed.readSample = report.sampledAt();
        feed.readRevision = tv.revision();
    }

    /**
     * Reads one binding outside the tick with TvAccess.EMPTY access, creating the TV's feed if a
     * TV is given.
     */
    static double read(TvBinding binding, FlowSampler.Report report, NetworkSavedData data, UUID who,
            MinecraftServer server, @Nullable TvBlockEntity tv) {
        ensureStats(report);
        // Storage bindings need a TV to read through.
        if (binding.storage() != null && tv == null) return Double.NaN;
        return number(binding, data, who, TvAccess.EMPTY, server, tv,
                tv == null ? null : tv.feedOrCreate());
    }

    private static double number(TvBinding binding, NetworkSavedData data, @Nullable UUID who, TvAccess access,
            MinecraftServer server, @Nullable TvBlockEntity tv, @Nullable TvFeed feed) {
        return switch (binding.source()) {
            // An unknown network or a denied read yields NaN.
            case NETWORK -> canRead(data, who, access, binding.network())
                    ? networkNumber(binding, server) : Double.NaN;
            case STORAGE -> TvStorageFeed.read(server, tv, feed, binding);
            // A clock has no numeric value.
            case CLOCK -> Double.NaN;
        };
    }

    private static double networkNumber(TvBinding binding, MinecraftServer server) {
        TvMetric metric = binding.metric();
        // Rate and state metrics come from the cached stats map; held metrics ask the sampler
        // directly.
        if (!metric.held()) return metric.read(statsOf(binding));

        FlowSampler sampler = NetworkManager.get().flows();
        // The request is stamped with the current tick; if the sampler has no held amounts,
        // readHeld returns NaN.
        sampler.requestHeld(binding.network(), binding.type(), server.getTickCount());
        return metric.readHeld(sampler.held(binding.network(), binding.type()));
    }

    private static boolean canRead(NetworkSavedData data, @Nullable UUID who, TvAccess access, java.util.UUID networkId) {
        WaNetwork network = data.network(networkId);
        return network != null && access.canRead(network, who);
    }

    @Nullable
    private static FlowStats statsOf(TvBinding binding) {
        FlowStats[] byType = STATS.get(binding.network());
        // An unknown network gives null, which TvMetric.read turns into 0.
        return byType == null ? null : byType[binding.type().ordinal()];
    }

    private static void ensureStats(FlowSampler.Report report) {
        // Identity check: rebuilding only happens when a new report object is seen.
        if (report == mapReport) return;
        STATS.clear();
        for (FlowStats stats : report.flows()) {
            STATS.computeIfAbsent(stats.network(), key -> new FlowStats[TYPE_COUNT])[stats.type().ordinal()] = stats;
        }
        mapReport = report;
        mapBuilds++;
    }

    /**
     * Clears all helper state, the shared buffers and the counters back to their starting values.
     */
    public static void reset() {
        TvPreview.reset();
        TvArtSender.reset();
        TvPictureSender.reset();
        TvImageUploads.reset();
        TvImageStore.reset();
        TvImageState.reset();
        TvStorageFeed.releaseAll();
        NEAR.clear();
        STATS.clear();
        mapReport = null;
        forced = null;
        mapBuilds = 0;
        packets = 0;
        loaded = 0;
        watched = 0;
        cycleWatched = 0;
        averageNanos = 0;
        peakNanos = 0;
    }

    /**
     * Runs visit with a fixed report and no real sends; the server comes from the first player,
     * and forced is cleared even if visit throws.
     */
    public static void sampleForTests(TvBlockEntity tv, FlowSampler.Report report, List<ServerPlayer> near) {
        forced = report;
        try {
            visit(tv, near.isEmpty() ? null : near.get(0).getServer(), near);
        } finally {
            forced = null;
        }
    }

    public static int watchedStoragesForTests() {
        return TvStorageFeed.watchedCount();
    }

    public static void sweepForTests(long now) {
        TvStorageFeed.sweep(now);
    }

    public static long packetsForTests() {
        return packets;
    }

    public static int mapBuildsForTests() {
        return mapBuilds;
    }
}
