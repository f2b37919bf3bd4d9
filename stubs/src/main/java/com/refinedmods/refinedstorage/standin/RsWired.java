// Stand-in for what Refined Storage's networked blocks share: RsWiring joins them to the network of their neighbours.
package com.refinedmods.refinedstorage.standin;

public interface RsWired {
    SimpleNetworkNode getNode();

    /** Storage this block brings to its network (a disk or storage block), in units. */
    default long storageCapacity() {
        return 0;
    }

    /** Whether this block runs its network (a controller). */
    default boolean controls() {
        return false;
    }

    /** Called once the node is on {@code network}. */
    default void joined(MemoryNetwork network) {
    }

    /** Called before the node leaves {@code network}. */
    default void leaving(MemoryNetwork network) {
    }
}
