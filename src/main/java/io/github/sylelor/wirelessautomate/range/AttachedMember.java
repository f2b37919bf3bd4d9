package io.github.sylelor.wirelessautomate.range;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * A machine in the attached collection. It keeps the id of its collection in {@link #group}
 * and can carry its own exception configuration.
 */
public final class AttachedMember {
    private int group;
    @Nullable
    private MachineConfig exception;
    /** Front facing, or {@code -1} when unset. */
    private int front;

    AttachedMember(int group, @Nullable MachineConfig exception, int front) {
        this.group = group;
        this.exception = exception;
        this.front = front;
    }

    public int group() {
        return group;
    }

    /**
     * Package-private, so only code in this package can move a member to another collection.
     */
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

    /** Sets or clears ({@code null}) this machine's exception. */
    public void setException(@Nullable MachineConfig exception) {
        this.exception = exception;
    }

    public int front() {
        return front;
    }

    public void setFront(int front) {
        this.front = front;
    }

    /**
     * The exception is written only when set, and load reads a missing entry back as null, so a
     * cleared exception stays cleared after saving and loading.
     */
    CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("group", group);
        if (exception != null) {
            tag.put("exception", exception.save(registries));
        }
        tag.putInt("front", front);
        return tag;
    }

    /** A record without a group loads as {@code null}. */
    @Nullable
    static AttachedMember load(CompoundTag tag, HolderLookup.Provider registries) {
        if (!tag.contains("group", Tag.TAG_INT)) {
            return null;
        }
        MachineConfig exception = tag.contains("exception", Tag.TAG_COMPOUND)
                ? MachineConfig.load(tag.getCompound("exception"), registries) : null;
        // Records saved without a facing load as -1, the unset value.
        int front = tag.contains("front", Tag.TAG_INT) ? tag.getInt("front") : -1;
        return new AttachedMember(tag.getInt("group"), exception, front);
    }
}
