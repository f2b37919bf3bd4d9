// Stand-in for Refined Storage's InWorldNetworkNodeContainer: a network node of a block in the world.
package com.refinedmods.refinedstorage.common.api.support.network;

import com.refinedmods.refinedstorage.api.network.node.NetworkNode;

public interface InWorldNetworkNodeContainer {
    NetworkNode getNode();
}
