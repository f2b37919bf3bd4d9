// Stand-in for Refined Storage's autocrafter block entity: a network node with the autocrafter's patterns and lock mode.
package com.refinedmods.refinedstorage.standin;

import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.autocrafting.autocrafter.LockMode;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AutocrafterBlockEntity extends AbstractNetworkNodeContainerBlockEntity<SimpleNetworkNode> implements RsWired {
    @Nullable
    private Autocrafter autocrafter;
    private LockMode lockMode = LockMode.NEVER;

    public AutocrafterBlockEntity(BlockPos pos, BlockState state) {
        super(RsContent.autocrafterType(), pos, state, new SimpleNetworkNode());
        RsWiring.track(this);
    }

    /** The autocrafter logic; it needs the server level this block entity is in. */
    public Autocrafter autocrafter() {
        if (autocrafter == null) {
            if (!(getLevel() instanceof ServerLevel level)) throw new IllegalStateException("autocrafter not in a server level");
            autocrafter = new Autocrafter(level, getBlockPos(), getBlockState().getValue(AutocrafterBlock.DIRECTION));
            autocrafter.setLockMode(lockMode);
        }
        return autocrafter;
    }

    /** Joins the node to the network and offers the patterns to it. */
    public void connect(MemoryNetwork network) {
        network.join(mainNode);
        network.addAutocrafter(autocrafter());
    }

    @Override
    public void joined(MemoryNetwork network) {
        network.addAutocrafter(autocrafter());
    }

    @Override
    public void leaving(MemoryNetwork network) {
        if (autocrafter != null) network.removeAutocrafter(autocrafter);
    }

    @Override
    public SimpleNetworkNode getNode() {
        return mainNode;
    }

    public Container getPatternContainer() {
        return autocrafter().getPatternContainer();
    }

    public void setLockMode(LockMode mode) {
        lockMode = mode;
        if (autocrafter != null) autocrafter.setLockMode(mode);
    }

    public boolean isLocked() {
        return autocrafter != null && autocrafter.isLocked();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (mainNode.getNetwork() instanceof MemoryNetwork network) {
            if (autocrafter != null) network.removeAutocrafter(autocrafter);
            network.leave(mainNode);
        }
    }
}
