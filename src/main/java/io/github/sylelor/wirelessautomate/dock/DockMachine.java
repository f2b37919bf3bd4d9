/*
 * Holds one machine linked to a pattern dock side: its position and front, kept in a wrapped
 * RemoteMachine, plus runtime state for activity, change tracking, return timing, sleeping,
 * caches, watching and a pending lot. Only the position and front are written by save and read
 * back by load, and the side is supplied by whoever loads it, so every other field starts at its
 * default after a reload.
 */
package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.range.CacheOwner;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.RemoteMachine;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/// A machine linked to one side of a pattern dock.
public final class DockMachine {
	/**
	 * Position and front live here; the side is kept apart because the remote has no notion of it.
	 */
	private final RemoteMachine remote;
	private final int side;
	/**
	 * The fields from here down to flushQueued are runtime only and are never saved.
	 */
	private boolean active;
	private long lastActive;
	private boolean changed;
	private boolean returnAwake;
	private long returnAt;
	private int returnInterval;
	/// The machine is asleep before this tick.
	private long sleepUntil;
	@Nullable
	private MachineCaches caches;
	private boolean watched;
	@Nullable
	private DockPendingLot pending;
	private boolean flushQueued;

	public DockMachine(int side, BlockPos pos, int front) {
		this.side = side;
		this.remote = new RemoteMachine(pos, 0, null, front);
	}

	public BlockPos pos() {
		return remote.pos();
	}

	/// The dock side this machine is linked to, as a direction index.
	public int side() {
		return side;
	}

	/// Front face of the docked block, as an absolute index.
	public int front() {
		return remote.front();
	}

	public void setFront(int front) {
		remote.setFront(front);
	}

	public RemoteMachine remote() {
		return remote;
	}

	public boolean active() {
		return active;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	public long lastActive() {
		return lastActive;
	}

	public void setLastActive(long tick) {
		this.lastActive = tick;
	}

	public boolean changed() {
		return changed;
	}

	public void markChanged() {
		this.changed = true;
	}

	public void clearChanged() {
		this.changed = false;
	}

	boolean returnAwake() {
		return returnAwake;
	}

	void setReturnAwake(boolean returnAwake) {
		this.returnAwake = returnAwake;
	}

	long returnAt() {
		return returnAt;
	}

	void setReturnAt(long returnAt) {
		this.returnAt = returnAt;
	}

	int returnInterval() {
		return returnInterval;
	}

	void setReturnInterval(int interval) {
		this.returnInterval = interval;
	}

	public void sleepUntil(long tick) {
		this.sleepUntil = tick;
	}

	public void wake() {
		this.sleepUntil = 0;
	}

	/**
	 * A strict comparison: with sleepUntil at 100, tick 99 is asleep and tick 100 is awake; wake
	 * sets it to 0, so any non-negative game time counts as awake.
	 */
	public boolean asleep(long gameTime) {
		return gameTime < sleepUntil;
	}

	@Nullable
	public DockPendingLot pending() {
		return pending;
	}

	void setPending(@Nullable DockPendingLot pending) {
		this.pending = pending;
	}

	boolean flushQueued() {
		return flushQueued;
	}

	void setFlushQueued(boolean flushQueued) {
		this.flushQueued = flushQueued;
	}

	/**
	 * Created on the first call using that call's owner; later calls return the same caches
	 * whatever owner they pass, until discard clears them.
	 */
	public MachineCaches caches(CacheOwner owner) {
		if (caches == null) {
			caches = MachineCaches.remote(owner, remote.pos());
		}
		return caches;
	}

	@Nullable
	public MachineCaches cachesIfCreated() {
		return caches;
	}

	boolean watched() {
		return watched;
	}

	void setWatched(boolean watched) {
		this.watched = watched;
	}

	/// Clears the watch flag and discards the caches, if any were created.
	void discard() {
		watched = false;
		if (caches != null) {
			caches.discard();
			caches = null;
		}
	}

	CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putLong("pos", remote.pos().asLong());
		// Narrowed to a byte; a front of -1 survives the round trip because getByte is signed.
		tag.putByte("front", (byte) remote.front());
		return tag;
	}

	static DockMachine load(int side, CompoundTag tag) {
		// without a stored front, -1 marks it as unknown
		int front = tag.contains("front", Tag.TAG_BYTE) ? tag.getByte("front") : -1;
		return new DockMachine(side, BlockPos.of(tag.getLong("pos")), front);
	}
}
