package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.network.IndexRemotes;
import io.github.sylelor.wirelessautomate.network.NodeIndex;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Order on the browsing screen: machines sorted by block id, then by the
 * router's position in the index, then by the machine within that router.
 * Each row is packed into one {@code long} key so a plain sort orders them.
 */
final class MachineOrder {
	/** Machine index standing for the router's attached slot. */
	static final int ATTACHED = -1;

	/** Block used for machines without a group. */
	private static final ResourceLocation AIR =
			ResourceLocation.withDefaultNamespace("air");

	/**
	 * Key layout: bits 0–9 hold the machine index + 1, bits 10–33 the router rank, and bits 34 and
	 * up the block rank. Machine indexes fit from -1 to 1022.
	 */
	private static final int MACHINE_BITS = 10;
	private static final int ROUTER_BITS = 24;

	private static final long MACHINE_MASK = (1L << MACHINE_BITS) - 1;
	private static final long ROUTER_MASK = (1L << ROUTER_BITS) - 1;

	/** Sorted keys: block rank, router rank, machine index + 1. */
	private final long[] key;
	/** The routers, in the order of the index the keys refer to. */
	private final NodeIndex.Entry[] routers;
	/** The distinct blocks, sorted; a key's block rank indexes this. */
	private final ResourceLocation[] blocks;
	/** The version the order was built from. */
	final int version;

	private MachineOrder(long[] key, NodeIndex.Entry[] routers,
	                     ResourceLocation[] blocks, int version) {
		this.key = key;
		this.routers = routers;
		this.blocks = blocks;
		this.version = version;
	}

	private static long machineKey(int block, int router, int machine) {
		// Adding 1 turns ATTACHED (-1) into 0, so a router's attached row sorts before its
		// machines. For example, block 2, router 5 and machine 3 give 2<<34 | 5<<10 | 4 =
		// 34,359,743,492.
		return (long) block << (MACHINE_BITS + ROUTER_BITS)
				| (long) router << MACHINE_BITS
				| machine + 1;
	}

	/**
	 * Builds the order from the index entries. Routers beyond what the key can
	 * address are left out.
	 */
	static MachineOrder build(List<NodeIndex.Entry> sorted, int version) {
		// At most ROUTER_MASK (16,777,215) routers, so every router rank fits in 24 bits.
		int count = Math.min(sorted.size(), (int) ROUTER_MASK);
		NodeIndex.Entry[] routers = sorted.subList(0, count).toArray(NodeIndex.Entry[]::new);

		// The first pass only collects the distinct blocks and counts the rows, so the key array
		// is sized exactly.
		Object2IntOpenHashMap<ResourceLocation> ranks = new Object2IntOpenHashMap<>();
		int machines = 0;
		for (NodeIndex.Entry entry : routers) {
			ranks.putIfAbsent(entry.attachedBlock(), 0);
			IndexRemotes remotes = entry.remotes();
			int n = remotes.groupCount();
			for (int g = 0; g < n; g++) ranks.putIfAbsent(remotes.groupBlock(g), 0);

			machines += (entry.showsAttached() ? 1 : 0) + remotes.size();
		}
		// Air is always present because machines without a group are ranked as air.
		ranks.putIfAbsent(AIR, 0);

		ResourceLocation[] blocks = ranks.keySet().toArray(ResourceLocation[]::new);
		Arrays.sort(blocks);
		// Ranks are assigned after sorting, so a lower rank means a lower block id.
		for (int b = 0; b < blocks.length; b++) ranks.put(blocks[b], b);

		long[] key = new long[machines];
		int k = 0;
		for (int r = 0; r < routers.length; r++) {
			NodeIndex.Entry entry = routers[r];
			if (entry.showsAttached())
				key[k++] = machineKey(ranks.getInt(entry.attachedBlock()), r, ATTACHED);

			IndexRemotes remotes = entry.remotes();
			int n = remotes.size();
			for (int i = 0; i < n; i++) {
				int g = remotes.groupIndex(remotes.group(i));
				key[k++] = machineKey(ranks.getInt(g < 0 ? AIR : remotes.groupBlock(g)), r, i);
			}
		}
		// Because the block rank sits in the highest bits, a plain numeric sort orders by block,
		// then router, then machine.
		Arrays.sort(key);
		return new MachineOrder(key, routers, blocks, version);
	}

	int size() { return key.length; }

	int blockCount() { return blocks.length; }

	/**
	 * The unsigned shift keeps the top bits from being read as a sign.
	 */
	int blockRank(int k) { return (int) (key[k] >>> (MACHINE_BITS + ROUTER_BITS)); }

	ResourceLocation block(int rank) { return blocks[rank]; }

	int routerRank(int k) { return (int) (key[k] >>> MACHINE_BITS & ROUTER_MASK); }

	NodeIndex.Entry router(int k) { return routers[routerRank(k)]; }

	/** The machine index within its router, or {@link #ATTACHED}. */
	int machine(int k) { return (int) (key[k] & MACHINE_MASK) - 1; }

	int routerCount() { return routers.length; }
}
