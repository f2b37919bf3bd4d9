/*
 * Holds the settings of one remote machine: a fixed block position plus mutable group, config
 * override, facing, label and two runtime flags. save writes the persistent fields to an NBT
 * compound and load rebuilds an equal machine from it; the two flags are never written, so a
 * loaded machine starts with both false.
 */
package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Configuration record for a remote-controlled machine: its position, group, optional
 * per-machine exception config, facing override and label.
 */
public final class RemoteMachine {
	private final BlockPos pos;
	private int group;
	/** Per-machine config override; null when none is set. */
	@Nullable
	private MachineConfig exception;
	/** Facing override; -1 when none was saved. */
	private int front;
	/** Display label; saved only when non-empty. */
	private String label = "";
	private boolean replaced;
	private boolean watched;

	public RemoteMachine(BlockPos pos, int group, @Nullable MachineConfig exception, int front) {
		// Taking an immutable copy keeps pos fixed even if the caller passes a mutable position,
		// which matters because pos().asLong() is the key RemoteIndex files links under.
		this.pos = pos.immutable();
		this.group = group;
		this.exception = exception;
		this.front = front;
	}

	public BlockPos pos() {
		return pos;
	}

	public int group() {
		return group;
	}

	void setGroup(int group) {
		this.group = group;
	}

	@Nullable
	public MachineConfig exception() {
		return exception;
	}

	public boolean hasException() {
		return exception != null;
	}

	public void setException(@Nullable MachineConfig exception) {
		this.exception = exception;
	}

	public int front() {
		return front;
	}

	public void setFront(int front) {
		this.front = front;
	}

	public String label() {
		return label;
	}

	public boolean replaced() {
		return replaced;
	}

	public void setReplaced(boolean replaced) {
		this.replaced = replaced;
	}

	public boolean watched() {
		return watched;
	}

	public void setWatched(boolean watched) {
		this.watched = watched;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public CompoundTag save(HolderLookup.Provider registries) {
		CompoundTag tag = new CompoundTag();
		// Packed with asLong so load can restore it through BlockPos.of.
		tag.putLong("pos", pos.asLong());
		tag.putInt("group", group);
		if (exception != null) {
			tag.put("exception", exception.save(registries));
		}
		// Written even when it is -1, so a round trip keeps the "no override" value.
		tag.putInt("front", front);
		if (!label.isEmpty()) {
			tag.putString("label", label);
		}
		return tag;
	}

	public static RemoteMachine load(CompoundTag tag, HolderLookup.Provider registries) {
		// A "front" stored under any type other than int reads back as -1.
		MachineConfig exception = tag.contains("exception", Tag.TAG_COMPOUND)
				? MachineConfig.load(tag.getCompound("exception"), registries) : null;
		int front = tag.contains("front", Tag.TAG_INT) ? tag.getInt("front") : -1;
		// A missing group reads back as 0, since getInt returns 0 for absent keys.
		RemoteMachine machine = new RemoteMachine(BlockPos.of(tag.getLong("pos")), tag.getInt("group"), exception,
				front);
		// Set directly rather than through setLabel; an absent label reads as an empty string
		// before cleaning.
		machine.label = RenameRouterPayload.clean(tag.getString("label"));
		return machine;
	}
}
