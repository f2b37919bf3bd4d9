package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.packet.TvImageDataPayload;
import io.github.sylelor.wirelessautomate.packet.TvImageHavePayload;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Chooses which picture bytes a viewer is missing and queues them in 256 KiB chunks through
 * TvArtSender, keeping the bytes held in memory within a per-player and a total cap.
 */
public final class TvPictureSender {

	/**
	 * Hashes each player holds or already has queued. want() adds to it before sending, so later
	 * visits do not queue the same picture again.
	 */
	private static final Map<UUID, Set<String>> KNOWN = new HashMap<>();
	/**
	 * Insertion-ordered per player, so pictures start in the order they were first wanted.
	 */
	private static final Map<UUID, Set<String>> WANTED = new HashMap<>();
	/**
	 * Players whose have-report was already accepted. A second report is ignored.
	 */
	private static final Set<UUID> HAVE = new HashSet<>();
	private static final Map<UUID, Deliveries> ACTIVE = new HashMap<>();

	/**
	 * Caps are 1 MiB per player and 64 MiB in total.
	 */
	static final long PLAYER_BYTES = 1L << 20;
	static final long TOTAL_BYTES = 1L << 26;
	private static long playerBytes = PLAYER_BYTES;
	private static long totalBytes = TOTAL_BYTES;
	/**
	 * Sum of `reserved` over all unfinished deliveries. It rises in tick() and fill() and falls
	 * only in finish().
	 */
	private static long pinned;
	/** For tests: chunks handed to the wire. */
	private static long chunksSent;

	private TvPictureSender() {
	}

	/** A player's deliveries in flight and the bytes they reserve. */
	private final static class Deliveries {
		final ArrayDeque<Delivery> active = new ArrayDeque<>();
		long bytes;
		@Nullable
		Delivery waiting;
	}

	/** One picture reserved for a player, its bytes held while its chunks are sent. */
	private static final class Delivery {
		final UUID player;
		final Deliveries owner;
		final String hash;
		final Optional<UUID> author;
		long reserved;
		byte @Nullable [] data;
		boolean done;

		Delivery(UUID player, Deliveries owner, String hash, Optional<UUID> author, long size) {
			this.player = player;
			this.owner = owner;
			this.hash = hash;
			this.author = author;
			this.reserved = size;
		}

		/** Idempotent: releases the reservation only once. */
		void finish() {
			if (done) return;
			done = true;
			data = null;
			// The ACTIVE entry is removed only if it still maps to this owner, since tick() may
			// have put a newer Deliveries for the same player.
			pinned -= reserved;
			owner.bytes -= reserved;
			owner.active.remove(this);
			if (owner.waiting == this) owner.waiting = null;
			if (owner.active.isEmpty() && ACTIVE.get(player) == owner) ACTIVE.remove(player);
		}
	}

	/** One slice, carrying its delivery so the last send finishes it. */
	private record Chunk(Delivery delivery, int offset, int length, boolean last) implements TvArtSender.Item {
		@Override
		public int size() {
			// Returning -1 for a finished delivery skips its remaining chunks.
			if (delivery.done) return -1;
			if (!TvImageConfig.enabled()) {
				// When the feature is turned off, the last chunk still releases the reservation so
				// pinned returns to its earlier value.
				if (last) delivery.finish();
				return -1;
			}
			return length + 64;
		}
		@Override
		public void send(ServerPlayer player) {
			chunksSent++;
			TvArtSender.count(length,player.getServer().getTickCount());
			byte[] data = delivery.data;
			if (data != null && !TvArtSender.forced()
					&& player.connection != null
					&& player.connection.hasChannel(TvImageDataPayload.TYPE)) {
				PacketDistributor.sendToPlayer(player,new TvImageDataPayload(delivery.hash,
						delivery.author,data.length,offset,
						Arrays.copyOfRange(data,offset,offset+length)));
			}
			// Runs even if nothing was written to the wire, so the bytes are always released.
			if (last) delivery.finish();
		}
	}

	/** Marks every picture the TV shows as wanted by each nearby player. */
	static void visit(TvBlockEntity tv, List<ServerPlayer> near) {
		List<TvPicture> pictures = tv.layout().pictures();
		if (pictures.isEmpty() || near.isEmpty() || !TvImageConfig.enabled()) return;
		for (int i = 0; i < near.size(); i++) {
			ServerPlayer player = near.get(i);
			for (int j = 0; j < pictures.size(); j++) want(player,pictures.get(j).hash());
		}
	}

	/** The TV's pictures and the player's library pictures are wanted if the player misses them. */
	public static void sendOnOpen(ServerPlayer player, TvBlockEntity tv) {
		if (!TvImageConfig.enabled()) return;
		for (TvPicture picture : tv.layout().pictures()) want(player,picture.hash());
		for (String hash : TvLibrary.get(player.server).pictureHashes(player.getUUID())) want(player,hash);
	}

	private static void want(ServerPlayer player, String hash) {
		UUID id = player.getUUID();
		Set<String> known = KNOWN.get(id);
		if (known != null && known.contains(hash)) return;
		if (!TvArtSender.forced() && (player.connection == null
				|| !player.connection.hasChannel(TvImageDataPayload.TYPE))) return;
		// Players without the data channel are never marked known, so they can be offered the
		// picture again later.
		KNOWN.computeIfAbsent(id,k -> new HashSet<>()).add(hash);
		WANTED.computeIfAbsent(id,k -> new LinkedHashSet<>()).add(hash);
	}

	/** The player already has this picture, so it needs no sending. */
	public static void markKnown(ServerPlayer player, String hash) {
		KNOWN.computeIfAbsent(player.getUUID(),k -> new HashSet<>()).add(hash);
		Set<String> wanted = WANTED.get(player.getUUID());
		if (wanted != null) wanted.remove(hash);
	}

	/**
	 * The player reports the pictures it already holds. Accepted once per player, for at most
	 * 2048 hashes, and only hashes this server stores are remembered.
	 */
	public static void onHave(@Nullable ServerPlayer player, TvImageHavePayload payload) {
		// HAVE.add returns false on a repeat report, which is then dropped.
		if (player == null || !HAVE.add(player.getUUID())) return;
		TvImageStore store = TvImageStore.get(player.server);
		Set<String> known = KNOWN.computeIfAbsent(player.getUUID(),k -> new HashSet<>());
		List<String> hashes = payload.hashes();
		// At most 2048 entries are read; later ones are ignored.
		for (int i = 0; i < hashes.size() && i < TvImageHavePayload.MAX; i++) {
			String hash = hashes.get(i);
			if (store.contains(hash)) known.add(hash);
		}
	}

	/** Starts deliveries for wanted pictures while the per-player and total byte caps allow. */
	static void tick(MinecraftServer server) {
		if (WANTED.isEmpty()) return;
		TvImageStore store = TvImageStore.get(server);
		Iterator<Map.Entry<UUID,Set<String>>> players = WANTED.entrySet().iterator();
		while (players.hasNext()) {
			Map.Entry<UUID,Set<String>> entry = players.next();
			UUID id = entry.getKey();
			// A player who left loses both the queue and the reserved bytes.
			if (server.getPlayerList().getPlayer(id) == null) {
				players.remove();
				release(id);
				continue;
			}
			Set<String> wanted = entry.getValue();
			Deliveries mine = ACTIVE.get(id);
			// Only one picture per player loads at a time. The loop continues only when nothing is
			// waiting or the waiting picture was loaded and queued.
			while (mine == null || mine.waiting == null || fill(store,mine.waiting)) {
				String hash = next(store,id,wanted);
				if (hash == null) break;
				TvImageIndex.Entry stored = store.entry(hash);
				long needed = stored.bytes;
				long reserved = mine == null ? 0 : mine.bytes;
				// The checks apply only once something is reserved, so a single picture larger
				// than a cap still goes. With a 1 MiB cap and nothing reserved, a 3 MiB picture
				// starts.
				if (reserved > 0 && reserved + needed > playerBytes
						|| pinned > 0 && pinned + needed > totalBytes) break;
				wanted.remove(hash);
				// finish() drops an emptied Deliveries from ACTIVE, so a fresh one is needed.
				if (mine == null || mine.active.isEmpty()) {
					mine = new Deliveries();
					ACTIVE.put(id,mine);
				}
				Delivery delivery = new Delivery(id,mine,hash,Optional.ofNullable(stored.author),needed);
				mine.active.add(delivery);
				mine.bytes += needed;
				mine.waiting = delivery;
				pinned += needed;
			}
			// The entry stays while a load is pending, so the next tick retries fill().
			if (wanted.isEmpty() && (mine == null || mine.waiting == null)) {
				players.remove();
			}
		}
	}

	private static @Nullable String next(TvImageStore store, UUID id, Set<String> wanted) {
		for (Iterator<String> it = wanted.iterator(); it.hasNext();) {
			String next = it.next();
			// Missing or unreadable hashes are dropped from the queue and from KNOWN, so a later
			// request can want them again.
			if (store.entry(next) != null && !store.unreadable(next)) return next;
			it.remove();
			unknown(id,next);
		}
		return null;
	}

	private static boolean fill(TvImageStore store, Delivery delivery) {
		if (store.entry(delivery.hash) == null || store.unreadable(delivery.hash)) {
			delivery.finish();
			unknown(delivery.player,delivery.hash);
			return true;
		}
		byte[] data = store.loaded(delivery.hash); // null until the bytes are loaded
		if (data == null) return false;
		// Cleared before queuing chunks, so later ticks do not enqueue the same bytes twice.
		delivery.owner.waiting = null;
		// Empty data finishes the delivery with no chunks sent.
		if (data.length == 0) {
			delivery.finish();
			return true;
		}
		// Reserve the actual size, which may differ from the index entry.
		long extra = data.length - delivery.reserved;
		// `extra` can be negative. With an index entry of 1000 and 1200 actual bytes, 200 more are
		// reserved.
		delivery.reserved = data.length;
		delivery.owner.bytes += extra;
		pinned += extra;
		delivery.data = data;
		// Slices are 256 KiB. For 600000 bytes the slices are 262144, 262144 and 75712, and only
		// the last is flagged.
		for (int offset = 0; offset < data.length; offset += 262144) {
			int length = Math.min(262144,data.length - offset);
			TvArtSender.enqueue(delivery.player,new Chunk(delivery,offset,length,offset + length >= data.length));
		}
		return true;
	}

	/** A hash that turned out to be missing or unreadable stops being remembered. */
	private static void unknown(UUID id, String hash) {
		Set<String> known = KNOWN.get(id);
		if (known != null) known.remove(hash);
	}

	private static void release(UUID id) {
		Deliveries mine = ACTIVE.remove(id);
		if (mine != null) {
			Delivery delivery;
			// finish() removes the delivery from `active`, so peekFirst moves on each time.
			while ((delivery = mine.active.peekFirst()) != null) {
				delivery.finish();
			}
		}
	}

	/** Drops everything kept for a player. */
	public static void forget(UUID id) {
		KNOWN.remove(id);
		WANTED.remove(id);
		HAVE.remove(id);
		release(id);
	}

	static void reset() {
		KNOWN.clear();
		WANTED.clear();
		HAVE.clear();
		ACTIVE.clear();
		pinned = 0;
		playerBytes = PLAYER_BYTES;
		totalBytes = TOTAL_BYTES;
		chunksSent = 0;
	}

	public static boolean knownForTests(UUID id, String hash) {
		Set<String> known = KNOWN.get(id);
		return known != null && known.contains(hash);
	}

	public static long chunksSentForTests() {
		return chunksSent;
	}

	public static long pinnedForTests() {
		return pinned;
	}

	public static boolean pendingForTests(UUID id) {
		return WANTED.containsKey(id) || ACTIVE.containsKey(id);
	}

	public static void setCapsForTests(long player, long total) {
		// A negative value restores the default cap.
		playerBytes = player < 0 ? PLAYER_BYTES : player;
		totalBytes = total < 0 ? TOTAL_BYTES : total;
	}

	public static void openForTests(ServerPlayer player, TvBlockEntity tv) {
		TvArtSender.runForced(() -> sendOnOpen(player,tv));
	}

	public static void visitForTests(TvBlockEntity tv, List<ServerPlayer> near) {
		TvArtSender.runForced(() -> visit(tv,near));
	}

	public static void tickForTests(MinecraftServer server) {
		TvArtSender.runForced(() -> {
			tick(server);
			TvArtSender.tick(server);
		});
	}
}
