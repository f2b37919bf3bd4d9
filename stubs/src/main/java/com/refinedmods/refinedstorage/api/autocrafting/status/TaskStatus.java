// Stand-in for Refined Storage's TaskStatus: one running autocrafting task, what it makes and how far it is.
package com.refinedmods.refinedstorage.api.autocrafting.status;

import java.util.UUID;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

public record TaskStatus(UUID id, ResourceKey resource, long amount, double percentageCompleted) {
}
