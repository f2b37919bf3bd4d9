/*
 * Sends a client-side copy of the Tela library: components, themes, Espelho works and gallery
 * pictures, tied to a container id. On the wire it is a VAR_INT container id followed by one NBT
 * body built by BODY. The body is serialized lazily once and cached, so encodedSize and the stream
 * encoder share the same bytes. The decoder parses the body into a temporary instance carrying
 * container id 0, then copies its lists into a new instance with the real id.
 */
package io.github.sylelor.wirelessautomate.packet;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvCodecs;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Espelho da biblioteca da Tela no cliente: componentes, temas, obras do
 * Espelho e fotos. O corpo vai como NBT binário ({@link #BODY}); {@code arts} e
 * {@code pictures} são opcionais e ausentes viram listas vazias.
 */
public final class TvLibraryPayload implements CustomPacketPayload {

    /**
     * 900 * 1024 = 921,600 bytes for the body; the NBT read budget in TvNbtBytes.decode becomes
     * four times that, 3,686,400.
     */
    public static final int MAX_BYTES = 900 * 1024;

    public static final CustomPacketPayload.Type<TvLibraryPayload> TYPE =
            new CustomPacketPayload.Type<>(WirelessAutomate.id("tv_library"));

    /**
     * enforces MAX_BYTES on the body length when writing and when reading.
     */
    private static final StreamCodec<ByteBuf, byte[]> BYTES = ByteBufCodecs.byteArray(MAX_BYTES);

    /**
     * the body has no container id field, so the codec builds instances with 0; arts and pictures
     * may be absent and then decode as empty lists.
     */
    private static final Codec<TvLibraryPayload> BODY = RecordCodecBuilder.create(i -> i.group(
            TvComponent.CODEC.listOf().fieldOf("components").forGetter(TvLibraryPayload::components),
            TvCodecs.THEME.listOf().fieldOf("themes").forGetter(TvLibraryPayload::themes),
            TvPixelArt.CODEC.listOf().optionalFieldOf("arts", List.of())
                    .forGetter(TvLibraryPayload::arts),
            TvLibraryPicture.CODEC.listOf().optionalFieldOf("pictures", List.of())
                    .forGetter(TvLibraryPayload::pictures)
    ).apply(i, (c, t, a, p) -> new TvLibraryPayload(0, c, t, a, p)));

    public static final StreamCodec<RegistryFriendlyByteBuf, TvLibraryPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                ByteBufCodecs.VAR_INT.encode(buf, p.containerId);
                // uses the cached body, so a payload measured with encodedSize is not serialized
                // twice.
                BYTES.encode(buf, p.body());
            },
            buf -> {
                int containerId = ByteBufCodecs.VAR_INT.decode(buf);
                // decode failures, including a non-compound root, surface as DecoderException.
                TvLibraryPayload body = TvNbtBytes.decode(BODY, BYTES.decode(buf), MAX_BYTES);
                // replaces the placeholder id 0 from BODY with the id read first.
                return new TvLibraryPayload(containerId, body.components, body.themes, body.arts, body.pictures);
            });

    private final int containerId;
    private final List<TvComponent> components;
    private final List<TvTheme> themes;
    private final List<TvPixelArt> arts;
    private final List<TvLibraryPicture> pictures;
    /**
     * serialized body, null until body() first runs; it is not part of equals or hashCode.
     */
    private byte[] encoded;

    /** ctor curto, sem fotos. */
    public TvLibraryPayload(int containerId, List<TvComponent> components,
                            List<TvTheme> themes, List<TvPixelArt> arts) {
        // sends an empty picture list.
        this(containerId, components, themes, arts, List.of());
    }

    public TvLibraryPayload(int containerId, List<TvComponent> components,
                            List<TvTheme> themes, List<TvPixelArt> arts,
                            List<TvLibraryPicture> pictures) {
        this.containerId = containerId;
        // List.copyOf gives unmodifiable lists and throws NullPointerException on a null list or
        // null element; because the lists cannot change, the cached body stays valid.
        this.components = List.copyOf(components);
        this.themes = List.copyOf(themes);
        this.arts = List.copyOf(arts);
        this.pictures = List.copyOf(pictures);
    }

    public int containerId() {
        return containerId;
    }

    public List<TvComponent> components() {
        return components;
    }

    public List<TvTheme> themes() {
        return themes;
    }

    /** obras do Espelho. */
    public List<TvPixelArt> arts() {
        return arts;
    }

    /** catálogo de fotos; ausente no NBT vira lista vazia. */
    public List<TvLibraryPicture> pictures() {
        return pictures;
    }

    /** corpo NBT serializado uma vez e guardado. */
    private byte[] body() {
        // the first call serializes; later calls return the same array.
        if (encoded == null) encoded = TvNbtBytes.encode(BODY, this);
        return encoded;
    }

    /**
     * Tamanho do corpo NBT, sem repetir a serialização já feita.
     */
    public int encodedSize() {
        return body().length;
    }

    @Override
    public boolean equals(Object o) {
        // equality is by container id and the four lists, so two payloads with the same data are
        // equal whether or not either has cached its body.
        return o instanceof TvLibraryPayload p
                && p.containerId == containerId
                && p.components.equals(components)
                && p.themes.equals(themes)
                && p.arts.equals(arts)
                && p.pictures.equals(pictures);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerId, components, themes, arts, pictures);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
