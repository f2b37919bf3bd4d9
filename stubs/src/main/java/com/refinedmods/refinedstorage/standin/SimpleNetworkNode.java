// Stand-in for Refined Storage's basic network node: joined to a network or not, active while joined to a running network.
package com.refinedmods.refinedstorage.standin;

import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.node.NetworkNode;

import org.jetbrains.annotations.Nullable;

public class SimpleNetworkNode implements NetworkNode {
    @Nullable
    private Network network;

    @Override
    @Nullable
    public Network getNetwork() {
        return network;
    }

    @Override
    public void setNetwork(@Nullable Network network) {
        this.network = network;
    }

    @Override
    public boolean isActive() {
        return network != null && (!(network instanceof MemoryNetwork m) || m.isPowered());
    }
}
