// Stand-in for Minecraft's RegistryOps: DynamicOps that also carry a registry lookup for holder codecs.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) { super(delegate); this.lookup = lookup; }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, lookup);
    }
    public HolderLookup.Provider lookupProvider() { return lookup; }
    public <E> Optional<HolderGetter<E>> getter(ResourceKey<? extends Registry<? extends E>> key) { return lookup.<E>lookup(key).map(l -> l); }
    public <U> RegistryOps<U> withParent(DynamicOps<U> ops) { return ops == (Object) delegate ? (RegistryOps<U>) this : create(ops, lookup); }
    @Override public <U> U convertTo(DynamicOps<U> outOps, T in) { return delegate.convertTo(outOps instanceof RegistryOps<U> r ? r.delegate : outOps, in); }
}
