// Stand-in for Minecraft's CustomData: an immutable CompoundTag held as a data component.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    /**
     * This codec decodes only a compound tag, while Minecraft's CustomData codec also accepts the
     * tag written as an SNBT string.
     */
    public static final Codec<CustomData> CODEC = CompoundTag.CODEC.xmap(CustomData::new, d -> d.tag);
    public static final StreamCodec<io.netty.buffer.ByteBuf, CustomData> STREAM_CODEC = ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, d -> d.tag);
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }
    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> f) {
        CompoundTag t = stack.getOrDefault(type, EMPTY).copyTag();
        f.accept(t);
        if (t.isEmpty()) stack.remove(type); else stack.set(type, of(t));
    }
    public CompoundTag copyTag() { return tag.copy(); }
    public CompoundTag getUnsafe() { return tag; }
    public boolean isEmpty() { return tag.isEmpty(); }
    public boolean contains(String key) { return tag.contains(key); }
    public CustomData update(Consumer<CompoundTag> f) { CompoundTag t = tag.copy(); f.accept(t); return new CustomData(t); }
    @Override public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }
    @Override public int hashCode() { return tag.hashCode(); }
    @Override public String toString() { return tag.toString(); }
}
