// Stand-in for Minecraft's DataComponentType: a kind of data component with its (optional) persistent and network codecs.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public interface DataComponentType<T> {
    Codec<DataComponentType<?>> CODEC = Codec.lazyInitialized(() -> BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec());
    Codec<DataComponentType<?>> PERSISTENT_CODEC = CODEC.validate(t -> t.isTransient() ? com.mojang.serialization.DataResult.error(() -> "Encountered transient component " + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(t)) : com.mojang.serialization.DataResult.success(t));
    StreamCodec<RegistryFriendlyByteBuf, DataComponentType<?>> STREAM_CODEC = ByteBufCodecs.registry(net.minecraft.core.registries.Registries.DATA_COMPONENT_TYPE);

    Codec<T> codec();
    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default Codec<T> codecOrThrow() {
        Codec<T> c = codec();
        if (c == null) throw new IllegalStateException(this + " is not a persistent component");
        return c;
    }
    default boolean isTransient() { return codec() == null; }

    static <T> Builder<T> builder() { return new Builder<>(); }

    class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean cacheEncoding;

        public Builder<T> persistent(Codec<T> codec) { this.codec = codec; return this; }
        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.streamCodec = streamCodec; return this; }
        public Builder<T> cacheEncoding() { this.cacheEncoding = true; return this; }
        /**
         * With neither codec set, this stub still builds a type whose streamCodec() throws on use,
         * while Minecraft's build fails at once. The cacheEncoding flag is ignored here; Minecraft
         * wraps the persistent codec in an encoding cache.
         */
        public DataComponentType<T> build() {
            StreamCodec<? super RegistryFriendlyByteBuf, T> net = streamCodec != null ? streamCodec : codec != null ? ByteBufCodecs.fromCodecWithRegistries(codec) : null;
            return new Simple<>(codec, net);
        }
    }

    class Simple<T> implements DataComponentType<T> {
        private final Codec<T> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        Simple(Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) { this.codec = codec; this.streamCodec = streamCodec; }
        @Override public Codec<T> codec() { return codec; }
        @Override public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            if (streamCodec == null) throw new IllegalStateException(this + " is not network-synchronized");
            return streamCodec;
        }
        @Override public String toString() { ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this); return id != null ? id.toString() : "[unregistered component]"; }
    }
}
