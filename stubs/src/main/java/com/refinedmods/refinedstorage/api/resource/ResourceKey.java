// Stand-in for Refined Storage's ResourceKey: what a network stores (item, fluid, chemical...), without an amount.
package com.refinedmods.refinedstorage.api.resource;

public interface ResourceKey {
}
