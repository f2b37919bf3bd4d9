// Stand-in for Refined Storage's RefinedStorageApi: the entry point other mods register their pattern sinks with.
package com.refinedmods.refinedstorage.common.api;

import com.refinedmods.refinedstorage.common.api.autocrafting.PlatformPatternProviderExternalPatternSinkFactory;
import com.refinedmods.refinedstorage.standin.RsApi;

public interface RefinedStorageApi {
    RefinedStorageApi INSTANCE = new RsApi();

    void addPatternProviderExternalPatternSinkFactory(PlatformPatternProviderExternalPatternSinkFactory factory);

    /** One factory over all registered ones: their sinks are asked in turn, a SKIPPED answer passes on. */
    PlatformPatternProviderExternalPatternSinkFactory getPatternProviderExternalPatternSinkFactory();
}
