// Stand-in for Minecraft's TypedDataComponent: a component type paired with its value.
package net.minecraft.core.component;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    @SuppressWarnings("unchecked")
    public static <T> TypedDataComponent<T> createUnchecked(DataComponentType<T> type, Object value) { return new TypedDataComponent<>(type, (T) value); }
    public void applyTo(PatchedDataComponentMap map) { map.set(type, value); }
    public <D> DataResult<D> encodeValue(DynamicOps<D> ops) {
        com.mojang.serialization.Codec<T> codec = type.codec();
        return codec == null ? DataResult.error(() -> "Component of type " + type + " is not encodable") : codec.encodeStart(ops, value);
    }
    @Override public String toString() { return type + "=>" + value; }
}
