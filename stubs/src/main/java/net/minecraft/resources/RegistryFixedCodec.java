// Stand-in for Minecraft's RegistryFixedCodec: a holder codec by id, resolved through the RegistryOps' lookup (or the built-in registries).
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;

public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) { this.registryKey = registryKey; }
    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) { return new RegistryFixedCodec<>(registryKey); }

    /**
     * If no RegistryOps lookup supplies this registry, this stub falls back to the built-in
     * registries, while Minecraft's codec fails with "Can't access registry".
     */
    private Optional<HolderGetter<E>> getter(DynamicOps<?> ops) {
        if (ops instanceof RegistryOps<?> r) {
            Optional<HolderGetter<E>> g = r.getter(registryKey);
            if (g.isPresent()) return g;
        }
        return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY).<E>registry(registryKey).map(Registry::asLookup);
    }
    /**
     * This stub encodes with any ops and does no owner check, while Minecraft needs RegistryOps
     * that hold this registry.
     */
    @Override public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        return input.unwrapKey().map(k -> ResourceLocation.CODEC.encode(k.location(), ops, prefix))
                .orElseGet(() -> DataResult.error(() -> "Elements from registry " + registryKey + " can't be serialized to a value"));
    }
    @Override public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        Optional<HolderGetter<E>> g = getter(ops);
        if (g.isEmpty()) return DataResult.error(() -> "Can't access registry " + registryKey);
        return ResourceLocation.CODEC.decode(ops, input).flatMap(p -> g.get().get(ResourceKey.create(registryKey, p.getFirst()))
                .<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, p.getSecond())))
                .orElseGet(() -> DataResult.error(() -> "Failed to get element " + p.getFirst())));
    }
    @Override public String toString() { return "RegistryFixedCodec[" + registryKey + "]"; }
}
