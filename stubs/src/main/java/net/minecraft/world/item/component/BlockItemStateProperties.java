// Stand-in for Minecraft's BlockItemStateProperties: block state property values an item places its block with.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());
    public static final Codec<BlockItemStateProperties> CODEC = Codec.unboundedMap(Codec.STRING, Codec.STRING).xmap(BlockItemStateProperties::new, BlockItemStateProperties::properties);
    public static final StreamCodec<ByteBuf, BlockItemStateProperties> STREAM_CODEC = new StreamCodec<>() {
        @Override public BlockItemStateProperties decode(ByteBuf buf) {
            int n = ByteBufCodecs.VAR_INT.decode(buf);
            Map<String, String> m = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) m.put(ByteBufCodecs.STRING_UTF8.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf));
            return new BlockItemStateProperties(m);
        }
        @Override public void encode(ByteBuf buf, BlockItemStateProperties p) {
            ByteBufCodecs.VAR_INT.encode(buf, p.properties.size());
            for (var e : p.properties.entrySet()) { ByteBufCodecs.STRING_UTF8.encode(buf, e.getKey()); ByteBufCodecs.STRING_UTF8.encode(buf, e.getValue()); }
        }
    };

    public BlockItemStateProperties { properties = Map.copyOf(properties); }
    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> m = new LinkedHashMap<>(properties);
        m.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(m);
    }
    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, BlockState from) { return with(property, from.getValue(property)); }
    @Nullable public <T extends Comparable<T>> T get(Property<T> property) {
        String v = properties.get(property.getName());
        return v == null ? null : property.getValue(v).orElse(null);
    }
    public BlockState apply(BlockState state) {
        for (var e : properties.entrySet()) {
            Property<?> p = state.getBlock().getStateDefinition().getProperty(e.getKey());
            if (p != null) state = set(state, p, e.getValue());
        }
        return state;
    }
    private static <T extends Comparable<T>> BlockState set(BlockState s, Property<T> p, String v) { return p.getValue(v).map(x -> s.setValue(p, x)).orElse(s); }
    public boolean isEmpty() { return properties.isEmpty(); }
}
