// Stand-in for Refined Storage's NetworkNode: a block's node, part of a network while connected.
package com.refinedmods.refinedstorage.api.network.node;

import com.refinedmods.refinedstorage.api.network.Network;

import org.jetbrains.annotations.Nullable;

public interface NetworkNode {
    @Nullable
    Network getNetwork();

    void setNetwork(@Nullable Network network);

    boolean isActive();
}
