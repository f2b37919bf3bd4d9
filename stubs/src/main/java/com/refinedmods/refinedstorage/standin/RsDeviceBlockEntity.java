// Stand-in for Refined Storage's controller and storage block entities, reduced to what their network needs.
package com.refinedmods.refinedstorage.standin;

import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class RsDeviceBlockEntity extends AbstractNetworkNodeContainerBlockEntity<SimpleNetworkNode> implements RsWired {
    public RsDeviceBlockEntity(BlockPos pos, BlockState state) {
        super(RsContent.deviceType(), pos, state, new SimpleNetworkNode());
        RsWiring.track(this);
    }

    private RsDeviceBlock block() {
        return (RsDeviceBlock) getBlockState().getBlock();
    }

    @Override
    public SimpleNetworkNode getNode() {
        return mainNode;
    }

    @Override
    public long storageCapacity() {
        return block().capacity();
    }

    /**
     * Any controller block powers the network here; Refined Storage's controller also needs stored
     * energy.
     */
    @Override
    public boolean controls() {
        return block().controller();
    }
}
