// Stand-in for Refined Storage's API implementation: keeps the registered pattern sink factories.
package com.refinedmods.refinedstorage.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.autocrafting.PlatformPatternProviderExternalPatternSink;
import com.refinedmods.refinedstorage.common.api.autocrafting.PlatformPatternProviderExternalPatternSinkFactory;

public final class RsApi implements RefinedStorageApi {
    private final List<PlatformPatternProviderExternalPatternSinkFactory> factories = new CopyOnWriteArrayList<>();

    public RsApi() {
        // A loaded Refined Storage has its blocks and items registered before other mods reach its API.
        if (net.neoforged.fml.ModList.get().isLoaded("refinedstorage")) RsContent.boot();
    }

    @Override
    public void addPatternProviderExternalPatternSinkFactory(PlatformPatternProviderExternalPatternSinkFactory factory) {
        factories.add(factory);
    }

    @Override
    public PlatformPatternProviderExternalPatternSinkFactory getPatternProviderExternalPatternSinkFactory() {
        return (level, pos, direction) -> {
            List<PlatformPatternProviderExternalPatternSink> sinks = new ArrayList<>();
            for (var f : factories) {
                var sink = f.create(level, pos, direction);
                if (sink != null) sinks.add(sink);
            }
            return new PlatformPatternProviderExternalPatternSink() {
                @Override
                public Result accept(Collection<ResourceAmount> resources, Action action) {
                    for (var sink : sinks) {
                        Result r = sink.accept(resources, action);
                        if (r != Result.SKIPPED) return r;
                    }
                    return Result.SKIPPED;
                }

                @Override
                public boolean isEmpty() {
                    return sinks.stream().allMatch(PlatformPatternProviderExternalPatternSink::isEmpty);
                }
            };
        };
    }

    /** Forgets every registered factory (between tests). */
    public void clear() {
        factories.clear();
    }
}
