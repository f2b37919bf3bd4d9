// Stand-in for an AE2 grid node: belongs to one grid; active while powered and given a channel.
package appeng.standin;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public class MemoryNode implements IGridNode, IInWorldGridNodeHost {
    @Nullable
    private MemoryGrid grid;
    private boolean powered = true;
    private boolean channel = true;

    /** Made by {@link MemoryGrid#createNode()}. */
    MemoryNode(MemoryGrid grid) {
        this.grid = grid;
    }

    @Override
    public IGrid getGrid() {
        return grid;
    }

    @Override
    public boolean isActive() {
        return grid != null && powered && channel;
    }

    @Override
    public boolean isPowered() {
        return grid != null && powered;
    }

    @Override
    public boolean meetsChannelRequirements() {
        return channel;
    }

    public void setPowered(boolean powered) {
        this.powered = powered;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    /** Takes the node out of its grid (the block was broken). */
    public void destroy() {
        if (grid != null) grid.removeNode(this);
        grid = null;
    }

    /** Moves the node to another grid (cables joined or split). */
    public void moveTo(MemoryGrid other) {
        if (grid != null) grid.removeNode(this);
        grid = other;
        other.addNode(this);
    }

    /** A node host with this node on every side. */
    @Override
    @Nullable
    public IGridNode getGridNode(@Nullable Direction dir) {
        return grid == null ? null : this;
    }
}
