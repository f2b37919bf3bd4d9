// Stand-in for Refined Storage's ExternalPatternSink: where an autocrafter sends a processing pattern's inputs.
package com.refinedmods.refinedstorage.api.autocrafting.task;

import java.util.Collection;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;

public interface ExternalPatternSink {
    Result accept(Collection<ResourceAmount> resources, Action action);

    enum Result {
        ACCEPTED, REJECTED, SKIPPED
    }
}
