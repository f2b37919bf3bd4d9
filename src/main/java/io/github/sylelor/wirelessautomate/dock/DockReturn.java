package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.EngineVisitor;
import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.network.RateLimiter;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.MachineConfig;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.ArrayDeque;
import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/** Hands the docked machines' products back to the destination beside each dock side. */
public final class DockReturn implements EngineVisitor {
	/**
	 * Budget shared by all lanes in one visit; it also sizes the joined-network scratch arrays.
	 */
	static final int MAX_MACHINES_PER_VISIT = 32;
	static final int MAX_EXTRACTIONS_PER_SLOT = 64;

	public static final int IDLE_GRACE_TICKS = 1200;
	private static final RemoteSide[] FACES = RemoteSide.values();
	private static final Direction[] DIRECTIONS = Direction.values();

	private final PatternDockBlockEntity dock;
	/**
	 * Indexed by Direction ordinal, the same as DockMachine.side(); null until a machine on that
	 * side is first woken, and again after discard.
	 */
	private final Lane[] lanes = new Lane[6];
	/**
	 * Machines tracked in any lane's queue or resting list. Incremented in wake and decremented in
	 * forget, so each forget must match one tracked machine.
	 */
	private int awake;
	private long itemRate;
	private long fluidRate;
	private long chemicalRate;
	private int left;
	private long visits;
	private @Nullable DockReturnItems joinedItems;
	private DockMachine @Nullable [] visited;
	private int @Nullable [] outcomes;

	/** Flags for one machine's return: what left it, and why it stopped. */
	static final int GAVE = 1;
	static final int HAS_MORE = 2;
	static final int FULL = 4;
	static final int NO_RATE = 8;

	DockReturn(PatternDockBlockEntity dock) {
		this.dock = dock;
	}

	public long visits() {
		return visits;
	}

	public int awakeCount() {
		return awake;
	}

	/**
	 * The machine just did work: push it into its {@link Lane}'s queue.
	 * Calling again for a machine already tracked is harmless.
	 */
	void wake(DockMachine machine) {
		if (!machine.active()) {
			return;
		}
		machine.setReturnInterval(0);
		if (machine.returnAwake()) {
			// A non-zero returnAt means the machine sits in its lane's resting list.
			if (machine.returnAt() != 0L) {
				// Working again before the back-off elapsed: make the resting
				// list due now so the machine is promoted on the next visit.
				machine.setReturnAt(0L);
				Lane lane = lanes[machine.side()];
				if (lane != null) {
					// Zero makes now >= restingDue hold on the next visit, though a sleeping lane
					// still waits for sleepUntil.
					lane.restingDue = 0L;
				}
			}
			return; // already tracked: at most one entry per machine
		}
		Lane lane = lanes[machine.side()];
		if (lane == null) {
			// Takes the dock's current rates; fields not yet set by refreshRates give the lane
			// rates of 0.
			lane = new Lane(machine.side(), itemRate, fluidRate, chemicalRate);
			lanes[machine.side()] = lane;
		}
		machine.setReturnAwake(true);
		lane.queue.addLast(machine);
		awake++;
	}

	/** A neighbor changed: a full destination may have room again. */
	void providerChanged(BlockPos dockPos, BlockPos neighbor) {
		// fromDelta gives null for any offset that is not a single step along one axis.
		Direction direction = Direction.fromDelta(neighbor.getX() - dockPos.getX(),
				neighbor.getY() - dockPos.getY(), neighbor.getZ() - dockPos.getZ());
		if (direction == null) {
			return;
		}
		Lane lane = lanes[direction.ordinal()];
		DockSide side = dock.side(direction.ordinal());
		// Cuts only a sleep caused by a full destination; the sleep after finding no destination
		// ends through the capability cache's invalidation instead.
		if (lane != null && lane.sleepUntil != 0L && side != null && side.providerFull()) {
			lane.sleepUntil = 0L;
		}
	}

	/** Reloads the rates from the dock's tier, for the dock and every lane. */
	void refreshRates() {
		Config.TierValues tier = Config.TIERS.get(dock.tier());
		itemRate = tier.rate(ResourceType.ITEM);
		fluidRate = tier.rate(ResourceType.FLUID);
		chemicalRate = tier.rate(ResourceType.CHEMICAL);
		for (Lane lane : lanes) {
			if (lane != null) {
				lane.items.setRate(itemRate);
				lane.fluid.setRate(fluidRate);
				lane.chemical.setRate(chemicalRate);
			}
		}
	}

	/**
	 * Clears each machine's tracking flags so a later wake adds it again. The generation bump
	 * makes the old lane's capability caches fail their validity check.
	 */
	void discard() {
		for (int i = 0; i < lanes.length; i++) {
			Lane lane = lanes[i];
			if (lane == null) {
				continue;
			}
			for (DockMachine machine : lane.queue) {
				machine.setReturnAwake(false);
			}
			for (int m = 0, n = lane.resting.size(); m < n; m++) {
				DockMachine machine = lane.resting.get(m);
				machine.setReturnAwake(false);
				machine.setReturnAt(0L);
			}
			lane.generation++;
			lanes[i] = null;
		}
		awake = 0;
	}

	@Override
	public void configChanged() {
		dock.reachChanged();
	}

	@Override
	public long wakeAt() {
		if (awake == 0) {
			return Long.MAX_VALUE;
		}
		long at = Long.MAX_VALUE;
		for (Lane lane : lanes) {
			if (lane == null) {
				continue;
			}
			long laneAt;
			// A lane with queued machines is due when its sleep ends; one with only resting
			// machines is due at the later of its sleep end and its earliest re-check.
			if (!lane.queue.isEmpty()) {
				laneAt = lane.sleepUntil;
			} else if (!lane.resting.isEmpty()) {
				laneAt = Math.max(lane.sleepUntil, lane.restingDue);
			} else {
				continue;
			}
			at = Math.min(at, laneAt);
		}
		return at;
	}

	@Override
	public int visit(long now) {
		DockProbe.Listener probe = DockProbe.listener;
		if (probe == null) {
			return visitLanes(now);
		}
		// Timed only while a probe listener is set.
		long started = System.nanoTime();
		int result = visitLanes(now);
		probe.returned(System.nanoTime() - started);
		return result;
	}

	private int visitLanes(long now) {
		visits++;
		// Counted even when the dock is gone or not on a server level.
		if (dock.isRemoved() || !(dock.getLevel() instanceof ServerLevel level)) {
			return 0;
		}
		left = MAX_MACHINES_PER_VISIT;
		int result = 0;
		for (Lane lane : lanes) {
			if (lane == null || now < lane.sleepUntil) {
				continue;
			}
			if (now >= lane.restingDue) {
				promote(lane, now); // also recomputes the next due
			}
			if (lane.queue.isEmpty()) {
				continue;
			}
			if (left == 0) {
				break; // out of budget: the remainder keeps the next visit due
			}
			if (visitLane(level, lane, now)) {
				result |= 1;
			}
		}
		// Bit 1: something moved; bit 2: the machine budget ran out, so more work may be due at
		// once.
		return left == 0 ? result | 2 : result;
	}

	/**
	 * Returns the products of the lane's queued machines to the lane's one
	 * destination. When that destination is a network that does not insert
	 * first, the lane's item budget is shared across the machines through
	 * {@link DockReturnItems}; otherwise each machine is served in turn.
	 */
	private boolean visitLane(ServerLevel level, Lane lane, long now) {
		DockSide side = dock.side(lane.side);
		MachineConfig profile = side == null ? null : side.profile();
		// Chemicals are considered only when Chemicals.LOADED holds.
		boolean wantsItems = profile != null && extracts(profile, ResourceType.ITEM);
		boolean wantsFluids = profile != null && extracts(profile, ResourceType.FLUID);
		boolean wantsChemicals = profile != null && Chemicals.LOADED
				&& extracts(profile, ResourceType.CHEMICAL);
		if (!wantsItems && !wantsFluids && !wantsChemicals) {
			// Nothing to return on this side: stop tracking its machines.
			drop(lane);
			return false;
		}
		IItemHandler itemsOut = wantsItems ? destinationItems(level, lane) : null;
		IFluidHandler fluidOut = wantsFluids ? destinationFluids(level, lane) : null;
		Object chemicalOut = wantsChemicals ? destinationChemicals(level, lane) : null;
		// Fluid and chemical lanes use the fluid sleep cap, item-only lanes the item one.
		boolean scalar = wantsFluids || wantsChemicals;
		// Reached with side non-null, since a profile came from it. Clearing providerFull keeps
		// providerChanged from cutting this sleep.
		if (itemsOut == null && fluidOut == null && chemicalOut == null) {
			lane.sleepUntil = now + sleepTicks(scalar);
			side.setProviderFull(false);
			return false;
		}
		// With a joined network, machines are first GATHERED into the batch and
		// only then COMMITTED together; their outcomes are settled afterwards.
		DockReturnNetwork joined = itemsOut instanceof DockReturnNetwork network
				&& !network.insertsFirst()
						? network
						: null;
		DockReturnItems batch = joined != null ? joinedItems() : null;
		DockMachine[] visited = this.visited;
		int[] outcomes = this.outcomes;
		if (batch != null) {
			// The batch's item budget is the lane's whole available amount at the start of the
			// visit.
			batch.start(lane.items.available(now));
		}
		if (side.loose() != null) {
			DockPending.adopt(dock, side, now);
		}
		int deferred = 0;
		boolean moved = false;
		boolean full = false;
		// Fixed before the loop: a machine requeued with HAS_MORE goes to the tail and is not
		// served twice in one visit. Since left is at most MAX_MACHINES_PER_VISIT, deferred never
		// exceeds the scratch arrays' length.
		int count = Math.min(lane.queue.size(), left);
		for (int i = 0; i < count; i++) {
			DockMachine machine = lane.queue.pollFirst();
			// The budget is spent even on stale entries, so a queue of gone machines costs a visit
			// too.
			left--;
			// Stale entry: the dock no longer maps this position to this machine, or it went
			// inactive.
			if (dock.machineAt(machine.pos().asLong()) != machine || !machine.active()) {
				forget(machine);
				continue;
			}
			MachineCaches caches = machine.caches(dock);
			if (!caches.available()) {
				forget(machine);
				continue;
			}
			if (machine.pending() != null) {
				DockPending.flush(dock, side, machine, now);
			}
			int outcome = 0;
			if (batch != null) {
				outcome = batch.gather(caches, profile, machine.front(), deferred);
			} else if (itemsOut != null) {
				outcome = giveItems(level, side, caches, profile, machine.front(), lane, itemsOut, now);
			}
			// An item FULL skips fluids and chemicals for this machine, and the loop stops below.
			if (fluidOut != null && (outcome & FULL) == 0) {
				outcome |= giveFluids(side, caches, profile, machine.front(), lane, fluidOut, now);
			}
			if (chemicalOut != null && (outcome & FULL) == 0) {
				outcome |= giveChemicals(side, caches, profile, machine.front(), lane, chemicalOut, now);
			}
			if (batch != null) {
				visited[deferred] = machine;
				outcomes[deferred++] = outcome;
			} else {
				moved |= settle(lane, machine, caches, profile, outcome, scalar, now);
			}
			if ((outcome & FULL) != 0) {
				full = true;
				break;
			}
			if ((outcome & NO_RATE) != 0) {
				break; // the budget is spent: no machine can be served this visit
			}
		}
		if (batch != null) {
			batch.commit(level, dock.getBlockPos(), joined, outcomes);
			long gave = batch.returned();
			if (gave > 0L) {
				lane.items.consume(gave);
				side.addReturned(gave);
			}
			// Settled only after commit, since commit may change the outcomes; the scratch entries
			// are cleared so the arrays hold no machine between visits.
			for (int m = 0; m < deferred; m++) {
				DockMachine machine = visited[m];
				visited[m] = null; // do not pin a machine through a dormant scratch
				int outcome = outcomes[m];
				full |= (outcome & FULL) != 0;
				moved |= settle(lane, machine, machine.caches(dock), profile, outcome, scalar, now);
			}
		}
		// Cleared whenever this visit found no full destination, so providerChanged only cuts a
		// sleep that is still for fullness.
		side.setProviderFull(full);
		if (full) {
			lane.sleepUntil = now + sleepTicks(scalar);
		}
		if (moved) {
			dock.signalWork(lane.side, now);
		}
		return moved;
	}

	/** Records one machine's outcome: requeues it when more remains, otherwise rests it. */
	private boolean settle(Lane lane, DockMachine machine, MachineCaches caches,
			MachineConfig profile, int outcome, boolean scalar, long now) {
		boolean gave = (outcome & GAVE) != 0;
		if (gave) {
			// A give restarts the idle grace that rest checks.
			machine.setLastActive(now);
			machine.wake();
		}
		if ((outcome & HAS_MORE) != 0) {
			// More remains: no back-off; the machine goes to the tail of the fast queue.
			machine.setReturnInterval(0);
			lane.queue.addLast(machine);
		} else {
			rest(lane, machine, caches, profile, gave, scalar, now);
		}
		return gave;
	}

	private DockReturnItems joinedItems() {
		if (joinedItems == null) {
			joinedItems = new DockReturnItems();
			visited = new DockMachine[MAX_MACHINES_PER_VISIT];
			outcomes = new int[MAX_MACHINES_PER_VISIT];
		}
		return joinedItems;
	}

	/** The longest sleep for the lane's kind of resource. */
	private static int sleepTicks(boolean scalar) {
		return NetworkManager.maxSleepTicks(scalar ? ResourceType.FLUID : ResourceType.ITEM);
	}

	/**
	 * Moves the resting machines whose re-check came due back to the fast
	 * queue, and recomputes when the earliest of the rest is next.
	 */
	private static void promote(Lane lane, long now) {
		ArrayList<DockMachine> resting = lane.resting;
		long due = Long.MAX_VALUE;
		// Walks from the end and swaps the last entry into each removed spot: that entry was
		// already checked (its index is above i), so no machine is skipped or seen twice. The
		// list's order is not kept.
		for (int i = resting.size() - 1; i >= 0; i--) {
			DockMachine machine = resting.get(i);
			if (machine.returnAt() <= now) {
				int last = resting.size() - 1;
				resting.set(i, resting.get(last));
				resting.remove(last);
				machine.setReturnAt(0L);
				lane.queue.addLast(machine);
			} else if (machine.returnAt() < due) {
				due = machine.returnAt();
			}
		}
		// Long.MAX_VALUE when nothing is left resting.
		lane.restingDue = due;
	}

	/**
	 * Backs a machine off: the re-check interval climbs 1, 2, 4, ... up to the
	 * lane's sleep cap. A machine already at the cap, idle for
	 * {@link #IDLE_GRACE_TICKS} and with empty inputs leaves the lane until it
	 * is woken again.
	 */
	private void rest(Lane lane, DockMachine machine, MachineCaches caches, MachineConfig profile,
			boolean gave, boolean scalar, long now) {
		int cap = sleepTicks(scalar);
		int interval = gave ? 0 : machine.returnInterval();
		// Leaving the lane needs all three: at least one rest at the cap, no give for
		// IDLE_GRACE_TICKS, and empty inputs. The interval is reset so a later wake starts the
		// back-off from 1.
		if (interval >= cap && now - machine.lastActive() >= IDLE_GRACE_TICKS
				&& inputsEmpty(caches, profile, machine.front())) {
			machine.setReturnInterval(0);
			forget(machine);
			return;
		}
		// Back-off doubles from 1 up to the cap. For a cap of 20: 1, 2, 4, 8, 16, 20, 20. A
		// machine that gave starts again at 1.
		int next = interval == 0 ? 1 : Math.min(interval * 2, cap);
		machine.setReturnInterval(next);
		machine.setReturnAt(now + next);
		lane.resting.add(machine);
		// Kept as the minimum so wakeAt and visitLanes see the earliest re-check.
		lane.restingDue = Math.min(lane.restingDue, now + next);
	}

	/**
	 * True when every insert face shows nothing in any slot or tank; faces
	 * without a capability count as empty.
	 */
	private static boolean inputsEmpty(MachineCaches caches, MachineConfig profile, int front) {
		for (RemoteSide face : FACES) {
			boolean items = profile.face(ResourceType.ITEM, face).mode().inserts();
			boolean fluids = profile.face(ResourceType.FLUID, face).mode().inserts();
			boolean chemicals = Chemicals.LOADED && profile.face(ResourceType.CHEMICAL, face).mode().inserts();
			if (!items && !fluids && !chemicals) {
				continue;
			}
			Direction direction = DIRECTIONS[face.toAbsolute(front)];
			IItemHandler itemHandler = items ? caches.items(direction) : null;
			if (itemHandler != null) {
				for (int slot = 0, n = itemHandler.getSlots(); slot < n; slot++) {
					if (!itemHandler.getStackInSlot(slot).isEmpty()) {
						return false;
					}
				}
			}
			IFluidHandler fluidHandler = fluids ? caches.fluids(direction) : null;
			if (fluidHandler != null) {
				for (int tank = 0, n = fluidHandler.getTanks(); tank < n; tank++) {
					if (!fluidHandler.getFluidInTank(tank).isEmpty()) {
						return false;
					}
				}
			}
			Object chemicalHandler = chemicals ? caches.chemicals(direction) : null;
			if (chemicalHandler != null && Chemicals.holdsAny(chemicalHandler)) {
				return false;
			}
		}
		return true;
	}

	private static boolean extracts(MachineConfig profile, ResourceType type) {
		for (RemoteSide face : FACES) {
			if (profile.face(type, face).mode().extracts()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Pulls the machine's items (slot by slot, through every extract face)
	 * and gives them to the destination — or, when the destination is a
	 * network that inserts first, inserts the offer there and then takes it
	 * from the machine. Outcome flags, as in {@link #giveFluids}.
	 */
	private int giveItems(ServerLevel level, DockSide side, MachineCaches caches, MachineConfig profile,
			int front, Lane lane, IItemHandler out, long now) {
		int outcome = 0;
		// Read once, then lowered locally alongside each consume.
		long limit = lane.items.available(now);
		DockReturnNetwork first = out instanceof DockReturnNetwork network && network.insertsFirst()
				? network
				: null;
		for (int face = 0; face < FACES.length; face++) {
			if (!profile.face(ResourceType.ITEM, FACES[face]).mode().extracts()) {
				continue;
			}
			IItemHandler handler = caches.items(DIRECTIONS[FACES[face].toAbsolute(front)]);
			if (handler == null) {
				continue;
			}
			for (int slot = 0, n = handler.getSlots(); slot < n; slot++) {
				// Per-slot budget: at most MAX_EXTRACTIONS_PER_SLOT times the
				// first offer, so a slot that never empties cannot hold the loop.
				int slotLeft = -1;
				while (true) {
					if (limit <= 0) {
						return outcome | HAS_MORE | NO_RATE;
					}
					// Slot budget spent: a one-item simulated extract only tells whether to report
					// HAS_MORE, then the next slot is tried.
					if (slotLeft == 0) {
						if (!handler.extractItem(slot, 1, true).isEmpty()) {
							outcome |= HAS_MORE;
						}
						break;
					}
					// Clamped because extractItem takes an int.
					ItemStack offer = handler.extractItem(slot, (int) Math.min(limit, Integer.MAX_VALUE), true);
					if (offer.isEmpty()) {
						break;
					}
					if (slotLeft < 0) {
						slotLeft = offer.getCount() * MAX_EXTRACTIONS_PER_SLOT;
					}
					int want = Math.min(offer.getCount(), slotLeft);
					if (first != null) {
						// When the slot holds more of the same item than was
						// offered, offer what it holds, within the budgets.
						ItemStack inSlot = handler.getStackInSlot(slot);
						// More of the same item and components sits in the slot than was offered:
						// offer that, within the lane and slot budgets.
						if (inSlot.getCount() > want && ItemStack.isSameItemSameComponents(inSlot, offer)) {
							want = (int) Math.min(Math.min(inSlot.getCount(), limit), slotLeft);
							offer = offer.copyWithCount(want);
						}
					}
					int fits;
					int gave;
					if (first != null) {
						// The network takes the offer first; what the machine
						// then fails to hand over is reclaimed from the network.
						fits = want - first.insertItem(0, offer, false).getCount();
						// The network took nothing: the destination is full.
						if (fits <= 0) {
							return outcome | HAS_MORE | FULL;
						}
						gave = takeInserted(level, first, handler, slot, offer, fits);
					} else {
						// Simulated first, so only the amount the destination accepts is
						// withdrawn; the real insert below returns any leftover to the machine.
						fits = want - ItemHandlerHelper.insertItemStacked(out, offer.copyWithCount(want), true).getCount();
						if (fits <= 0) {
							return outcome | HAS_MORE | FULL;
						}
						ItemStack taken = DockReturnItems.take(level, dock.getBlockPos(), handler, slot,
								offer, fits);
						if (taken.isEmpty()) {
							break; // provider went dry between probe and withdrawal
						}
						ItemStack rest = ItemHandlerHelper.insertItemStacked(out, taken, false);
						if (!rest.isEmpty()) {
							DockReturnItems.keep(level, dock.getBlockPos(), handler, rest);
						}
						gave = taken.getCount() - rest.getCount();
					}
					if (gave > 0) {
						lane.items.consume(gave);
						limit -= gave;
						slotLeft = Math.max(0, slotLeft - gave);
						side.addReturned(gave);
						outcome |= GAVE;
					}
					// A partial acceptance is treated as a full destination.
					if (fits < want) {
						// Destination full: keep THIS (machine, dock) slow instead
						// of re-offering the same failure every tick.
						return outcome | HAS_MORE | FULL;
					}
					if (gave < fits) {
						break; // provider ran dry earlier than we simulated
					}
				}
			}
		}
		return outcome;
	}

	/**
	 * Pulls fluid through every extract face and fills the destination.
	 * Returns outcome flags:
	 *
	 * <ul>
	 *   <li>{@link #GAVE} — something moved.</li>
	 *   <li>{@link #HAS_MORE} — fluid remains in the machine.</li>
	 *   <li>{@link #FULL} — the destination refused fluid; the caller stops
	 *       early and the lane sleeps.</li>
	 *   <li>{@link #NO_RATE} — the lane's rate budget ran out.</li>
	 * </ul>
	 */
	private int giveFluids(DockSide side, MachineCaches caches, MachineConfig profile, int front, Lane lane,
			IFluidHandler out, long now) {
		int outcome = 0;
		long limit = lane.fluid.available(now);
		DockReturnNetwork first = out instanceof DockReturnNetwork network && network.insertsFirst()
				? network
				: null;
		for (int face = 0; face < FACES.length; face++) {
			if (!profile.face(ResourceType.FLUID, FACES[face]).mode().extracts()) {
				continue;
			}
			IFluidHandler handler = caches.fluids(DIRECTIONS[FACES[face].toAbsolute(front)]);
			if (handler == null) {
				continue;
			}
			int round = 0;
			// At least one round, even for a handler that reports no tanks.
			int tanks = Math.max(1, handler.getTanks());
			while (true) {
				if (limit <= 0) {
					// Budget spent, not a refusal: report NO_RATE, never FULL.
					return outcome | HAS_MORE | NO_RATE;
				}
				FluidStack offer = handler.drain((int) Math.min(limit, Integer.MAX_VALUE),
						IFluidHandler.FluidAction.SIMULATE);
				if (offer.isEmpty()) {
					break;
				}
				// Checked only after a non-empty offer, so HAS_MORE is set only when fluid really
				// remains.
				if (round == tanks) {
					// At most one round per tank: a handler that keeps offering
					// must not hold the loop. What remains waits for the next visit.
					outcome |= HAS_MORE;
					break;
				}
				// A network that inserts first takes the fluid now, before the drain; any other
				// destination is only simulated here.
				int fits = out.fill(offer,
						first != null ? IFluidHandler.FluidAction.EXECUTE : IFluidHandler.FluidAction.SIMULATE);
				if (fits <= 0) {
					return outcome | HAS_MORE | FULL;
				}
				FluidStack taken = handler.drain(offer.copyWithAmount(fits),
						IFluidHandler.FluidAction.EXECUTE);
				int gave;
				if (first != null) {
					// The network already took the fluid: reclaim what the
					// machine did not hand over.
					gave = taken.getAmount();
					if (gave < fits) {
						reclaimFluid(first, offer.copyWithAmount(fits - gave));
					}
				} else {
					// The real fill happens after the drain; what it refuses is filled back into
					// the machine.
					gave = taken.isEmpty() ? 0 : out.fill(taken, IFluidHandler.FluidAction.EXECUTE);
					if (gave < taken.getAmount()) {
						handler.fill(taken.copyWithAmount(taken.getAmount() - gave),
								IFluidHandler.FluidAction.EXECUTE);
					}
				}
				// Nothing was drained; in the insert-first case the network's surplus was already
				// reclaimed above.
				if (taken.isEmpty()) {
					break;
				}
				if (gave > 0) {
					lane.fluid.consume(gave);
					limit -= gave;
					side.addReturnedFluid(gave);
					outcome |= GAVE;
				}
				if (fits < offer.getAmount()) {
					// Destination full: keep THIS (machine, dock) slow instead
					// of re-offering the same failure every tick.
					return outcome | HAS_MORE | FULL;
				}
				round++;
			}
		}
		return outcome;
	}

	/**
	 * Pulls chemicals tank by tank through every extract face and hands each
	 * stack to the destination: the destination's acceptance decides how much
	 * is taken, and any leftover is reclaimed or put back into the machine.
	 */
	private int giveChemicals(DockSide side, MachineCaches caches, MachineConfig profile, int front,
			Lane lane, Object out, long now) {
		int outcome = 0;
		long limit = lane.chemical.available(now);
		DockReturnNetwork network = out instanceof DockReturnNetwork capability ? capability : null;
		boolean first = network != null && network.insertsFirst();
		for (int face = 0; face < FACES.length; face++) {
			if (!profile.face(ResourceType.CHEMICAL, FACES[face]).mode().extracts()) {
				continue;
			}
			Object handler = caches.chemicals(DIRECTIONS[FACES[face].toAbsolute(front)]);
			if (handler == null) {
				continue;
			}
			for (int tank = 0, n = Chemicals.tanks(handler); tank < n; tank++) {
				if (limit <= 0) {
					return outcome | HAS_MORE | NO_RATE;
				}
				Object offer = Chemicals.extract(handler, tank, limit, true);
				if (Chemicals.isEmptyStack(offer)) {
					continue;
				}
				long amount = Chemicals.amount(offer);
				// simulate is false for a network that inserts first, so that network takes the
				// chemical before it is extracted.
				long fits = insertChemical(network, out, offer, !first);
				if (fits <= 0) {
					return outcome | HAS_MORE | FULL;
				}
				Object taken = Chemicals.extract(handler, tank, fits, false);
				long took = Chemicals.isEmptyStack(taken) ? 0 : Chemicals.amount(taken);
				long gave;
				if (first) {
					gave = took;
					if (gave < fits) {
						reclaimChemical(network, Chemicals.copyWithAmount(offer, fits - gave));
					}
				} else {
					gave = took == 0 ? 0 : insertChemical(network, out, taken, false);
					if (gave < took) {
						keepChemical(handler, Chemicals.copyWithAmount(taken, took - gave));
					}
				}
				if (gave > 0) {
					lane.chemical.consume(gave);
					limit -= gave;
					side.addReturnedChemical(gave);
					outcome |= GAVE;
				}
				// A partial acceptance is treated as a full destination.
				if (fits < amount) {
					return outcome | HAS_MORE | FULL;
				}
				if (limit <= 0) {
					return outcome | HAS_MORE | NO_RATE;
				}
			}
		}
		return outcome;
	}

	private static long insertChemical(@Nullable DockReturnNetwork network, Object out, Object stack,
			boolean simulate) {
		return network != null ? network.insertChemical(stack, simulate) : Chemicals.insert(out, stack, simulate);
	}

	private static void reclaimChemical(DockReturnNetwork network, Object extra) {
		long back = network.reclaimChemical(extra);
		long amount = Chemicals.amount(extra);
		// Logs what could not be reclaimed and so stays in the network.
		if (back < amount) {
			WirelessAutomate.LOGGER.warn("Doca: a m\u00e1quina deu menos que ofereceu, e {} mB de {} ficaram a mais na rede",
					amount - back, extra);
		}
	}

	private static void keepChemical(Object machine, Object rest) {
		long back = Chemicals.insert(machine, rest, false);
		long amount = Chemicals.amount(rest);
		// Logs the amount that neither the destination nor the machine took.
		if (back < amount) {
			WirelessAutomate.LOGGER.warn("Doca: o destino recusou e a m\u00e1quina n\u00e3o aceitou de volta {} mB de {}",
					amount - back, rest);
		}
	}

	/** Withdraw exactly what the destination accepted; reclaim what the machine did not give. */
	private int takeInserted(ServerLevel level, DockReturnNetwork network, IItemHandler handler,
			int slot, ItemStack offer, int fits) {
		// The machine may hand over less than simulated; the difference is taken back from the
		// network.
		int gave = DockReturnItems.take(level, dock.getBlockPos(), handler, slot, offer, fits).getCount();
		if (gave < fits) {
			reclaimItems(network, offer.copyWithCount(fits - gave));
		}
		return gave;
	}

	private static void reclaimItems(DockReturnNetwork network, ItemStack extra) {
		long back = network.reclaim(extra);
		// Logs what could not be reclaimed and so stays in the network.
		if (back < extra.getCount()) {
			WirelessAutomate.LOGGER.warn("Doca: a máquina deu menos que ofereceu, e {} {} ficaram a mais na rede",
					extra.getCount() - back, extra.getItem());
		}
	}

	private static void reclaimFluid(DockReturnNetwork network, FluidStack extra) {
		long back = network.reclaim(extra);
		// Logs what could not be reclaimed and so stays in the network.
		if (back < extra.getAmount()) {
			WirelessAutomate.LOGGER.warn("Doca: a máquina deu menos que ofereceu, e {} mB de {} ficaram a mais na rede",
					extra.getAmount() - back, extra.getFluid());
		}
	}

	private void forget(DockMachine machine) {
		machine.setReturnAwake(false);
		machine.setReturnAt(0L);
		awake--;
	}

	/**
	 * The lane stays in the array, empty, with no re-check due.
	 */
	private void drop(Lane lane) {
		while (!lane.queue.isEmpty()) {
			forget(lane.queue.pollFirst());
		}
		for (int i = 0, n = lane.resting.size(); i < n; i++) {
			forget(lane.resting.get(i));
		}
		lane.resting.clear();
		lane.restingDue = Long.MAX_VALUE;
	}

	/** The lane's destination — ONE neighbour, a network interface standing in for it when present. */
	private @Nullable IItemHandler destinationItems(ServerLevel level, Lane lane) {
		BlockPos pos = lane.neighbor(dock.getBlockPos());
		// An unloaded neighbour gives no destination, and no cache is built for it.
		if (!level.isLoaded(pos)) {
			return null;
		}
		if (lane.itemCache == null) {
			int created = lane.generation;
			// The cache stays valid only while the dock exists and the lane keeps the generation
			// it was built in; invalidation runs neighborChanged.
			lane.itemCache = BlockCapabilityCache.create(Capabilities.ItemHandler.BLOCK, level, pos,
					DIRECTIONS[lane.side].getOpposite(), () -> !dock.isRemoved() && lane.generation == created,
					lane::neighborChanged);
		}
		DockReturnNetwork network = lane.network(level, pos);
		// A network interface, when present, is used instead of the block's own capability.
		return network != null ? network : lane.itemCache.getCapability();
	}

	private @Nullable IFluidHandler destinationFluids(ServerLevel level, Lane lane) {
		BlockPos pos = lane.neighbor(dock.getBlockPos());
		if (!level.isLoaded(pos)) {
			return null;
		}
		if (lane.fluidCache == null) {
			int created = lane.generation;
			lane.fluidCache = BlockCapabilityCache.create(Capabilities.FluidHandler.BLOCK, level, pos,
					DIRECTIONS[lane.side].getOpposite(), () -> !dock.isRemoved() && lane.generation == created,
					lane::neighborChanged);
		}
		DockReturnNetwork network = lane.network(level, pos);
		return network != null ? network : lane.fluidCache.getCapability();
	}

	/** Same destination discipline as fluids; a network that takes no chemicals gives no destination. */
	private @Nullable Object destinationChemicals(ServerLevel level, Lane lane) {
		BlockPos pos = lane.neighbor(dock.getBlockPos());
		if (!level.isLoaded(pos)) {
			return null;
		}
		if (lane.chemicalCache == null) {
			int created = lane.generation;
			lane.chemicalCache = BlockCapabilityCache.create(Chemicals.capability(), level, pos,
					DIRECTIONS[lane.side].getOpposite(), () -> !dock.isRemoved() && lane.generation == created,
					lane::neighborChanged);
		}
		DockReturnNetwork network = lane.network(level, pos);
		if (network != null) {
			// A network that takes no chemicals gives no destination; the block capability is not
			// used in its place.
			return network.acceptsChemicals() ? network : null;
		}
		return lane.chemicalCache.getCapability();
	}

	/** One output side: its woken machines, a rate limiter per output, a destination. */
	private static final class Lane {
		final int side;
		final ArrayDeque<DockMachine> queue = new ArrayDeque<>();
		/** Machines on a back-off: not walked until {@link #restingDue}. */
		final ArrayList<DockMachine> resting = new ArrayList<>();
		long restingDue = Long.MAX_VALUE;
		final RateLimiter items;
		final RateLimiter fluid;
		final RateLimiter chemical;
		long sleepUntil;
		int generation;
		@Nullable BlockCapabilityCache<IItemHandler, @Nullable Direction> itemCache;
		@Nullable BlockCapabilityCache<IFluidHandler, @Nullable Direction> fluidCache;
		@Nullable BlockCapabilityCache<Object, @Nullable Direction> chemicalCache;
		private @Nullable BlockPos neighbor;
		private @Nullable DockReturnNetwork network;
		private boolean networkKnown;

		Lane(int side, long itemRate, long fluidRate, long chemicalRate) {
			this.side = side;
			this.items = new RateLimiter(itemRate);
			this.fluid = new RateLimiter(fluidRate, 1);
			this.chemical = new RateLimiter(chemicalRate, 1);
		}

		/**
		 * Computed once from the first dock position passed and reused after.
		 */
		BlockPos neighbor(BlockPos dock) {
			if (neighbor == null) {
				neighbor = dock.relative(DIRECTIONS[side]);
			}
			return neighbor;
		}

		/** The network interface behind the lane, probed again only after the neighbour changes. */
		@Nullable DockReturnNetwork network(ServerLevel level, BlockPos pos) {
			// The result is cached even when null, until neighborChanged clears networkKnown.
			if (!networkKnown) {
				networkKnown = true;
				network = DockAe2.target(level, pos, DIRECTIONS[side].getOpposite());
				if (network == null) {
					network = DockRs2.target(level, pos);
				}
			}
			return network;
		}

		/**
		 * Ends any sleep so the lane is tried again, and drops the network so it is probed anew.
		 */
		void neighborChanged() {
			sleepUntil = 0;
			networkKnown = false;
			if (network != null) {
				network.reset();
				network = null;
			}
		}
	}
}
