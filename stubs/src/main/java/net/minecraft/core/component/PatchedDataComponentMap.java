// Stand-in for Minecraft's PatchedDataComponentMap: a prototype map plus local changes.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(DataComponentMap prototype) { this(prototype, new LinkedHashMap<>()); }
    private PatchedDataComponentMap(DataComponentMap prototype, Map<DataComponentType<?>, Optional<?>> patch) { this.prototype = prototype; this.patch = patch; }

    public static PatchedDataComponentMap fromPatch(DataComponentMap prototype, DataComponentPatch patch) {
        PatchedDataComponentMap m = new PatchedDataComponentMap(prototype);
        m.applyPatch(patch);
        return m;
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T get(DataComponentType<? extends T> type) {
        Optional<?> v = patch.get(type);
        return v != null ? (T) v.orElse(null) : prototype.get(type);
    }
    public <T> T set(DataComponentType<? super T> type, T value) {
        @SuppressWarnings("unchecked") T old = (T) get(type);
        if (value == null) { remove(type); return old; }
        if (Objects.equals(value, prototype.get(type))) patch.remove(type); else patch.put(type, Optional.of(value));
        return old;
    }
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (prototype.has(type)) patch.put(type, Optional.empty()); else patch.remove(type);
        return old;
    }
    public void applyPatch(DataComponentPatch p) { for (Map.Entry<DataComponentType<?>, Optional<?>> e : p.entrySet()) applyEntry(e.getKey(), e.getValue()); }
    @SuppressWarnings("unchecked")
    private <T> void applyEntry(DataComponentType<T> type, Optional<?> v) { if (v.isPresent()) set(type, (T) v.get()); else remove(type); }
    public void restorePatch(DataComponentPatch p) { patch.clear(); applyPatch(p); }
    public void setAll(DataComponentMap other) { for (TypedDataComponent<?> t : other) t.applyTo(this); }
    public void clearPatch() { patch.clear(); }
    public DataComponentPatch asPatch() {
        DataComponentPatch.Builder b = DataComponentPatch.builder();
        patch.forEach((t, v) -> addTo(b, t, v));
        return b.build();
    }
    @SuppressWarnings("unchecked")
    private static <T> void addTo(DataComponentPatch.Builder b, DataComponentType<T> t, Optional<?> v) { if (v.isPresent()) b.set(t, (T) v.get()); else b.remove(t); }
    /**
     * Copies the patch map at once, while vanilla shares it and copies only on the next write; the
     * maps seen from outside are the same.
     */
    public PatchedDataComponentMap copy() { return new PatchedDataComponentMap(prototype, new LinkedHashMap<>(patch)); }
    public boolean isPatchEmpty() { return patch.isEmpty(); }

    @Override public Set<DataComponentType<?>> keySet() {
        Set<DataComponentType<?>> s = new LinkedHashSet<>(prototype.keySet());
        patch.forEach((t, v) -> { if (v.isPresent()) s.add(t); else s.remove(t); });
        return s;
    }
    @Override public boolean equals(Object o) { return this == o || o instanceof PatchedDataComponentMap p && p.prototype.equals(prototype) && p.patch.equals(patch); }
    @Override public int hashCode() { return prototype.hashCode() * 31 + patch.hashCode(); }
    @Override public String toString() { return "{" + prototype + " + " + patch + "}"; }
}
