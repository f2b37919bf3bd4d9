// Stand-in for Refined Storage's StorageNetworkComponent: the network's storage.
package com.refinedmods.refinedstorage.api.network.storage;

import java.util.Collection;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

public interface StorageNetworkComponent extends NetworkComponent {
    /** Returns how much went (or would go) in. */
    long insert(ResourceKey resource, long amount, Action action, Actor actor);

    /** Returns how much came (or would come) out. */
    long extract(ResourceKey resource, long amount, Action action, Actor actor);

    /** How much of the resource is stored. */
    long get(ResourceKey resource);

    Collection<ResourceAmount> getAll();
}
