// Stand-in for Refined Storage's Network: connected nodes and the components they share.
package com.refinedmods.refinedstorage.api.network;

public interface Network {
    <T extends NetworkComponent> T getComponent(Class<T> componentType);
}
