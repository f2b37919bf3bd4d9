package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NetworkManager;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.objects.Reference2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Per-level index from machine block positions to the listeners watching them, with a
 * chunk-to-positions reverse map for chunk loads. One shared instance is created lazily by get()
 * and dropped by reset().
 */
public final class RemoteIndex {
	@Nullable
	private static RemoteIndex instance;

	/** Bumped whenever a chunk unloads, so cached answers can tell they may be stale. */
	private static long chunkEpoch;

	/**
	 * Keyed by level identity. A level's entry is removed once its last position is unindexed, so
	 * an empty LevelIndex never lingers here.
	 */
	private final Reference2ObjectOpenHashMap<Level, LevelIndex> levels = new Reference2ObjectOpenHashMap<>();
	/**
	 * Records the level and keys each owner was indexed under, so remove() undoes exactly those
	 * entries even if the owner's level has changed since.
	 */
	private final Reference2ObjectOpenHashMap<RemoteListener, Registration> registered = new Reference2ObjectOpenHashMap<>();

	public static RemoteIndex get() {
		if (instance == null) {
			instance = new RemoteIndex();
		}
		return instance;
	}

	public static void reset() {
		instance = null;
	}

	public static long chunkEpoch() {
		return chunkEpoch;
	}

	public static void chunkUnloaded() {
		chunkEpoch++;
	}

	/**
	 * A block entity changed in the world: every listener indexed at that position is
	 * notified with the current block state (null if the chunk is not loaded). Only
	 * handled on the server thread.
	 */
	public static void blockEntityChanged(Level level, BlockPos pos) {
		// Reads the field instead of calling get(), so change events never create the index.
		RemoteIndex r = instance;
		if (r == null || r.levels.isEmpty()
				|| !(level instanceof ServerLevel sl) || !sl.getServer().isSameThread()) {
			return;
		}
		LevelIndex index = r.levels.get(level);
		if (index == null) {
			return;
		}
		List<Link> links = index.byPos.get(pos.asLong());
		if (links == null) {
			return;
		}
		// getChunkNow does not load the chunk. An unloaded chunk yields a null state rather than
		// forcing a load.
		LevelChunk lc = level.getChunkSource().getChunkNow(
				SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
		BlockState state = lc == null ? null : lc.getBlockState(pos);
		for (int i = 0, n = links.size(); i < n; i++) {
			Link link = links.get(i);
			link.listener.remoteMachineChanged(link.machine, state);
		}
	}

	/**
	 * A chunk loaded: re-reads the block states of this chunk's indexed positions and
	 * passes them to the listeners watching them.
	 */
	public void chunkLoaded(Level level, ChunkAccess chunk) {
		LevelIndex index = levels.get(level);
		if (index == null) {
			return;
		}
		LongArrayList positions = index.byChunk.get(chunk.getPos().toLong());
		if (positions == null) {
			return;
		}
		// One mutable position is reused for every key, so the loop allocates nothing per
		// position.
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int p = 0, m = positions.size(); p < m; p++) {
			long key = positions.getLong(p);
			List<Link> links = index.byPos.get(key);
			if (links == null) {
				continue;
			}
			// Read from the chunk passed in rather than through the level.
			BlockState state = chunk.getBlockState(cursor.set(key));
			for (int i = 0, n = links.size(); i < n; i++) {
				Link link = links.get(i);
				link.listener.remoteMachineChanged(link.machine, state);
			}
		}
	}

	/**
	 * Registers (replacing any prior registration) the machines of a router whose reach
	 * is ACTIVE. Nothing is indexed unless the router is in a server level, not removed,
	 * range-active and part of the network.
	 */
	public void update(RouterBlockEntity router) {
		// Clearing first means a router that no longer qualifies ends up with no entries at all.
		remove(router);
		Level level = router.getLevel();
		if (!(level instanceof ServerLevel) || router.isRemoved() || !router.rangeActive()
				|| !NetworkManager.get().contains(router)) {
			return;
		}
		List<RemoteMachine> machines = router.remoteMachines().machines();
		RangeRules.Reach[] reach = router.machineReach();
		// Counting first sizes positions exactly. reach[i] must describe machines.get(i), so both
		// must have the same order and length.
		int active = 0;
		for (RangeRules.Reach r : reach) {
			if (r == RangeRules.Reach.ACTIVE) {
				active++;
			}
		}
		if (active == 0) {
			return; // no throwaway level entry for routers with nothing active to watch
		}
		LevelIndex index = levelIndex(level);
		long[] positions = new long[active];
		int p = 0;
		for (int i = 0; i < reach.length; i++) {
			if (reach[i] == RangeRules.Reach.ACTIVE) {
				RemoteMachine machine = machines.get(i);
				long key = machine.pos().asLong();
				positions[p++] = key;
				index.add(key, new Link(router, machine));
			}
		}
		registered.put(router, new Registration(level, positions));
	}

	/**
	 * Registers (replacing any prior registration) a listener's subscriptions to the
	 * given machines, indexed by their pos().
	 */
	public void update(RemoteListener owner, Iterable<RemoteMachine> active) {
		// An empty iterable leaves the owner unregistered. No level entry is created because the
		// index is fetched only on the first machine.
		remove(owner);
		Level level = owner.listenerLevel();
		if (!(level instanceof ServerLevel)) {
			return;
		}
		LevelIndex index = null;
		LongArrayList positions = null;
		for (RemoteMachine machine : active) {
			if (index == null) {
				index = levelIndex(level);
				positions = new LongArrayList();
			}
			long key = machine.pos().asLong();
			positions.add(key);
			index.add(key, new Link(owner, machine));
		}
		if (positions != null) {
			registered.put(owner, new Registration(level, positions.toLongArray()));
		}
	}

	private LevelIndex levelIndex(Level level) {
		LevelIndex index = levels.get(level);
		if (index == null) {
			index = new LevelIndex();
			levels.put(level, index);
		}
		return index;
	}

	public void remove(RouterBlockEntity router) {
		remove((RemoteListener) router);
	}

	public void remove(RemoteListener owner) {
		Registration reg = registered.remove(owner);
		if (reg == null) {
			return;
		}
		LevelIndex index = levels.get(reg.level);
		if (index == null) {
			return;
		}
		// Duplicate keys are harmless: the first call drops all of the owner's links at that key,
		// and the second finds nothing.
		for (long key : reg.positions) {
			index.remove(key, owner);
		}
		if (index.byPos.isEmpty()) {
			levels.remove(reg.level);
		}
	}

	/** Routers indexed at a world position (router-owned listeners only). */
	public List<RouterBlockEntity> routersAt(Level level, BlockPos pos) {
		LevelIndex index = levels.get(level);
		List<Link> links = index == null ? null : index.byPos.get(pos.asLong());
		if (links == null) {
			return List.of();
		}
		List<RouterBlockEntity> out = new ArrayList<>(links.size());
		for (Link link : links) {
			if (link.listener instanceof RouterBlockEntity router) {
				out.add(router);
			}
		}
		return out;
	}

	/** Every listener indexed at a world position. */
	public List<RemoteListener> listenersAt(Level level, BlockPos pos) {
		LevelIndex index = levels.get(level);
		List<Link> links = index == null ? null : index.byPos.get(pos.asLong());
		if (links == null) {
			return List.of();
		}
		List<RemoteListener> out = new ArrayList<>(links.size());
		for (Link link : links) {
			out.add(link.listener);
		}
		return out;
	}

	/** Whether the given owner has {@code pos} among its currently indexed positions. */
	public boolean isIndexed(RemoteListener owner, BlockPos pos) {
		// Looks in the owner's current level, so an owner registered under another level reports
		// false.
		Level level = owner.listenerLevel();
		LevelIndex index = level == null ? null : levels.get(level);
		List<Link> links = index == null ? null : index.byPos.get(pos.asLong());
		if (links == null) {
			return false;
		}
		for (Link link : links) {
			if (link.listener == owner) {
				return true;
			}
		}
		return false;
	}

	/** One listener's subscription to a machine position. */
	private record Link(RemoteListener listener, RemoteMachine machine) {
	}

	private record Registration(Level level, long[] positions) {
	}

	/** Positions plus a chunk reverse map for chunk load events. */
	private static final class LevelIndex {
		final Long2ObjectOpenHashMap<List<Link>> byPos = new Long2ObjectOpenHashMap<>();
		final Long2ObjectOpenHashMap<LongArrayList> byChunk = new Long2ObjectOpenHashMap<>();

		/**
		 * Only the first link at a key records the key in byChunk, so each chunk list holds a
		 * position once however many links share it.
		 */
		void add(long key, Link link) {
			List<Link> links = byPos.get(key);
			if (links == null) {
				links = new ArrayList<>(1);
				byPos.put(key, links);
				long chunk = chunkOf(key);
				LongArrayList chunkPositions = byChunk.get(chunk);
				if (chunkPositions == null) {
					chunkPositions = new LongArrayList();
					byChunk.put(chunk, chunkPositions);
				}
				chunkPositions.add(key);
			}
			links.add(link);
		}

		void remove(long key, RemoteListener owner) {
			List<Link> links = byPos.get(key);
			if (links == null) {
				return;
			}
			// Matches by reference identity and removes every link of the owner at this key.
			links.removeIf(l -> l.listener == owner);
			if (!links.isEmpty()) {
				return;
			}
			byPos.remove(key);
			long chunk = chunkOf(key);
			LongArrayList chunkPositions = byChunk.get(chunk);
			if (chunkPositions != null) {
				// rem drops a single occurrence, which is enough because add() lists each key once
				// per chunk.
				chunkPositions.rem(key);
				if (chunkPositions.isEmpty()) {
					byChunk.remove(chunk);
				}
			}
		}

		/** ChunkPos-packed chunk (sx, sz) of a BlockPos key. */
		private static long chunkOf(long key) {
			// Floor-divides by 16. A block at x=33, z=-5 gives chunk (2, -1), and x=-1 gives -1,
			// not 0.
			return ChunkPos.asLong(
					SectionPos.blockToSectionCoord(BlockPos.getX(key)),
					SectionPos.blockToSectionCoord(BlockPos.getZ(key)));
		}
	}
}
