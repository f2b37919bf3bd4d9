// Stand-in for Refined Storage's AutocraftingNetworkComponent: the network's patterns and autocrafting tasks.
package com.refinedmods.refinedstorage.api.network.autocrafting;

import java.util.List;
import java.util.Set;

import com.refinedmods.refinedstorage.api.autocrafting.EnsureResult;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatus;
import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

public interface AutocraftingNetworkComponent extends NetworkComponent {
    /** Every resource some pattern of the network makes. */
    Set<ResourceKey> getOutputs();

    List<TaskStatus> getStatuses();

    /** Starts a task making {@code amount} of the resource unless one already runs. */
    EnsureResult ensureTask(ResourceKey resource, long amount, Actor actor, CancellationToken cancellationToken);
}
