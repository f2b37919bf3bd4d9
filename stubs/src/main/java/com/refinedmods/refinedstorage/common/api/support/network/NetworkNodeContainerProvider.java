// Stand-in for Refined Storage's NetworkNodeContainerProvider: the node containers of one block entity.
package com.refinedmods.refinedstorage.common.api.support.network;

import java.util.Set;

public interface NetworkNodeContainerProvider {
    Set<InWorldNetworkNodeContainer> getContainers();
}
