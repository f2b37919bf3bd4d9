// Stand-in for Refined Storage's ResourceAmount: a resource with an amount.
package com.refinedmods.refinedstorage.api.resource;

public record ResourceAmount(ResourceKey resource, long amount) {
    public ResourceAmount {
        if (resource == null) throw new NullPointerException("resource");
        if (amount <= 0) throw new IllegalArgumentException("amount must be larger than 0");
    }
}
