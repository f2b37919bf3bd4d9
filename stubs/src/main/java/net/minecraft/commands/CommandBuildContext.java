// Stand-in for Minecraft's CommandBuildContext: the registries command arguments look things up in.
package net.minecraft.commands;

import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface CommandBuildContext extends HolderLookup.Provider {
    /**
     * Takes no feature flags, so lookups are unfiltered; Minecraft's hides entries of disabled
     * features.
     */
    static CommandBuildContext simple(HolderLookup.Provider registries) {
        return new CommandBuildContext() {
            @Override public Stream<ResourceKey<? extends Registry<?>>> listRegistries() { return registries.listRegistries(); }
            @Override public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return registries.lookup(key); }
        };
    }
}
