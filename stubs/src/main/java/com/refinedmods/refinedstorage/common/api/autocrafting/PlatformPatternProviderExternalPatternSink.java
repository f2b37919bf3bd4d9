// Stand-in for Refined Storage's PlatformPatternProviderExternalPatternSink: a pattern sink in the world that can say it is empty.
package com.refinedmods.refinedstorage.common.api.autocrafting;

import com.refinedmods.refinedstorage.api.autocrafting.task.ExternalPatternSink;

public interface PlatformPatternProviderExternalPatternSink extends ExternalPatternSink {
    /** True when the target holds nothing of earlier pushes (for "lock until empty"). */
    boolean isEmpty();
}
