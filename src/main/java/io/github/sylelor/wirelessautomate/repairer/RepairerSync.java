package io.github.sylelor.wirelessautomate.repairer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/**
 * Decides when a Repairer's display state has to be sent to clients, and holds the copy a
 * client last received.
 */
public final class RepairerSync {
    private boolean dirty;
    @Nullable
    private RepairerView sent;

    /** The last view received on the client. */
    private RepairerView client = RepairerView.EMPTY;

    private int syncCount;

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Sends a block update if the state was marked dirty and the view differs from the last one
     * sent. Returns whether an update was sent.
     */
    public boolean sendIfChanged(RepairerBlockEntity repairer) {
        if (!this.dirty) {
            return false;
        }
        // The flag is cleared before the checks, so a mark made while the level is missing or
        // client-side is dropped, not retried.
        this.dirty = false;

        Level level = repairer.getLevel();
        // Comparing with the last sent view skips the update when the changes cancel out.
        if (level == null || level.isClientSide || (this.sent != null && this.sent.matches(repairer))) {
            return false;
        }
        this.sent = RepairerView.of(repairer);
        level.sendBlockUpdated(repairer.getBlockPos(), repairer.getBlockState(),
                repairer.getBlockState(), Block.UPDATE_CLIENTS);
        this.syncCount++;
        return true;
    }

    /**
     * Builds the update tag from the current view, recording it as sent if nothing was sent yet.
     */
    public CompoundTag tag(RepairerBlockEntity repairer) {
        RepairerView now = RepairerView.of(repairer);
        // The first update tag counts as sent, so the next sendIfChanged compares against it
        // instead of always sending.
        if (this.sent == null) {
            this.sent = now;
        }
        CompoundTag tag = new CompoundTag();
        now.save(tag);
        return tag;
    }

    public void receive(CompoundTag tag) {
        RepairerView view = RepairerView.load(tag);
        // A malformed tag keeps the previous client view.
        if (view != null) {
            this.client = view;
        }
    }

    public RepairerView clientView() {
        return this.client;
    }

    public int syncCount() {
        return this.syncCount;
    }
}
