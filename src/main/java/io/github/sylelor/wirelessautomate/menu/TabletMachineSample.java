package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.NodeProbe;
import io.github.sylelor.wirelessautomate.network.RateMath;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.RangeRules;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * The machine view's half of the shared staff: the per-remote work totals a "consecutive
 * samples" rate needs between two live visits, and the reach rules behind the no-upgrade /
 * out-of-range bucketing, shared per node and refreshed at most once per round.
 */
final class TabletMachineSample {
	private static final ResourceType[] TYPES = ResourceType.values();
	private final Object2ObjectOpenHashMap<NodeIndex.NodeKey, NodeSlots> nodes = new Object2ObjectOpenHashMap<>();
	private int round;
	private final long[] got = new long[TYPES.length];
	private final long[] gave = new long[TYPES.length];

	/**
	 * Advances the round. A baseline round drops every node; otherwise only slots last measured
	 * this round or the one before survive, since a slot from the previous round still holds the
	 * totals for a consecutive rate. Nodes left with no slots are dropped.
	 */
	void beginRound(boolean baseline) {
		round++;
		if (baseline) {
			nodes.clear();
			return;
		}
		for (var iterator = nodes.values().iterator(); iterator.hasNext();) {
			NodeSlots node = iterator.next();
			node.machines.values().removeIf(slot -> slot.round < round - 1);
			if (node.machines.isEmpty()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Classes and rates one remote. {@code index} is its current position in the remote table
	 * (the hot path); the stable {@code pos} re-finds it when the table changed under the slot.
	 */
	TabletRows.MachineLive live(@Nullable RouterBlockEntity router, NodeIndex.NodeKey key, int index, long pos, long now) {
		if (router == null) {
			return TabletRows.MachineLive.still(TabletRows.MachineStatus.UNLOADED);
		}
		NodeSlots node = nodes.get(key);
		if (node == null) {
			node = new NodeSlots();
			nodes.put(key, node);
		}
		Slot slot = node.machines.get(pos);
		if (slot == null) {
			slot = new Slot();
			node.machines.put(pos, slot);
		} else if (slot.round == round) {
			return slot.live;
		}
		slot.live = measure(router, node, slot, index, pos, now);
		slot.round = round;
		return slot.live;
	}

	private TabletRows.MachineLive measure(RouterBlockEntity router, NodeSlots node, Slot slot, int index, long pos,
		long now) {
		// Rates need totals from exactly the previous round. Clearing hasTotals before the early
		// returns means an unloaded, missing or out-of-range visit breaks the chain, so the next
		// visit only re-bases.
		boolean consecutive = slot.hasTotals && slot.round == round - 1;
		slot.hasTotals = false; // rates only from a sample seen by two consecutive visits

		if (!router.rangeActive()) {
			return TabletRows.MachineLive.still(TabletRows.MachineStatus.NO_UPGRADE);
		}
		RemoteMachines remotes = router.remoteMachines();
		RemoteMachine remote = remotes.machine(index);
		int at = index;
		// The index is trusted only while its pos still matches; otherwise the remote is looked up
		// again by pos.
		if (remote == null || remote.pos().asLong() != pos) {
			at = remotes.index(BlockPos.of(pos));
			remote = remotes.machine(at);
		}
		if (remote == null) {
			return TabletRows.MachineLive.still(TabletRows.MachineStatus.MISSING);
		}
		// Reach is read at most once per node per round. A changed remote count forces a re-read
		// so that reach[at] lines up with the current table.
		if (node.reachRound != round || node.reach.length != remotes.size()) {
			node.reach = router.machineReach();
			node.reachRound = round;
		}
		TabletRows.MachineStatus status = switch (RouterSnapshot.remoteState(router, remote, node.reach[at])) {
			case UNLOADED -> TabletRows.MachineStatus.UNLOADED;
			case OUT_OF_RANGE -> TabletRows.MachineStatus.OUT_OF_RANGE;
			case OVER_LIMIT -> TabletRows.MachineStatus.OVER_LIMIT;
			case REPLACED -> TabletRows.MachineStatus.REPLACED;
			case MISSING -> TabletRows.MachineStatus.MISSING;
			case LOADED -> null;
		};
		if (status != null) {
			return TabletRows.MachineLive.still(status);
		}
		// Read the totals straight into the reused sample buffers: no per-remote array churn.
		Arrays.fill(got, 0L);
		Arrays.fill(gave, 0L);
		int flags = NodeProbe.machineTotals(router, pos, got, gave, now);
		// Clamped to 1 so a second visit in the same tick divides by 1, not 0. For example, now
		// 500 and tick 500 give elapsed 1.
		long elapsed = Math.max(1L, now - slot.tick);
		long[] rates = null;
		boolean moved = false;
		for (int t = 0, types = TYPES.length; t < types; t++) {
			long received = got[t] - slot.totals[t];
			long given = gave[t] - slot.totals[types + t];
			if (consecutive && (received > 0L || given > 0L)) {
				moved = true;
				// Allocated only once a type has moved, so idle remotes return no rate array.
				if (rates == null) rates = new long[2 * types];
				boolean perTick = TYPES[t].ratePerTick();
				rates[t] = RateMath.rate(received, elapsed, perTick);
				rates[types + t] = RateMath.rate(given, elapsed, perTick);
			}
			// Totals are stored even without a consecutive sample so the next round has a
			// baseline.
			slot.totals[t] = got[t];
			slot.totals[types + t] = gave[t];
		}
		slot.hasTotals = true;
		slot.tick = now;
		// Not sampled consecutively: the probe's flag bit 2 stands in for movement.
		if (!consecutive) moved = (flags & 2) != 0;
		TabletRows.MachineStatus measured = moved
			? TabletRows.MachineStatus.MOVING
			: (flags & 1) != 0 ? TabletRows.MachineStatus.FULL : TabletRows.MachineStatus.SLEEPING;
		return rates == null
			? TabletRows.MachineLive.still(measured)
			: new TabletRows.MachineLive(measured, rates);
	}

	/** One slot for one remote; the totals carry across rounds. */
	private static final class Slot {
		final long[] totals = new long[2 * TYPES.length]; // t → got, TYPES.length + t → gave
		boolean hasTotals;
		long tick;
		/**
		 * Integer.MIN_VALUE never equals round or round - 1 in normal use, so a new slot is
		 * neither cached nor consecutive.
		 */
		int round = Integer.MIN_VALUE; // never measured, whatever the first round number is
		TabletRows.MachineLive live = TabletRows.MachineLive.still(TabletRows.MachineStatus.SLEEPING);
	}

	/** Shared per node: the round's reach map, and slots keyed by machine pos (stable ids). */
	private static final class NodeSlots {
		final Long2ObjectOpenHashMap<Slot> machines = new Long2ObjectOpenHashMap<>();
		RangeRules.Reach[] reach = new RangeRules.Reach[0];
		/**
		 * -1 never matches a round after the first beginRound, so the first measure always loads
		 * reach.
		 */
		int reachRound = -1;
	}
}
