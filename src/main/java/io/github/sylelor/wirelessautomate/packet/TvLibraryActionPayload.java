/*
 * Builds and carries menu requests that change the Tela library, identified by container id. Each
 * request has an Action, a Kind, a name, a new name and an NBT content array. The factory methods
 * fill in only the fields their action uses. They put empty strings and the shared empty array in
 * the rest, because the stream codec always writes all six fields. On the receiving side,
 * component(), art(), theme() and artId() turn the content or name back into typed values through
 * TvNbtBytes and UUID parsing.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.tv.TvCodecs;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvTheme;
import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Pedido do menu para mudar a biblioteca da Tela: abrir, salvar, renomear ou
 * remover componentes, temas, obras do Espelho e fotos. O conteúdo, quando há,
 * vai como NBT binário da codec do dado.
 */
public record TvLibraryActionPayload(int containerId, Action action, Kind kind, String name,
                                     String newName, byte[] content) implements CustomPacketPayload {

    /** limite do conteúdo NBT no fio. */
    public static final int MAX_BYTES = 532_480;

    /** tamanho máximo dos nomes no fio. */
    public static final int MAX_NAME = 64;

    /**
     * payload type id registered under the mod namespace.
     */
    public static final CustomPacketPayload.Type<TvLibraryActionPayload> TYPE =
            new CustomPacketPayload.Type<>(WirelessAutomate.id("tv_library_action"));

    /**
     * shared empty content for actions that send no NBT; decoding one yields a zero-length array.
     */
    private static final byte[] NONE = new byte[0];

    /**
     * the wire id is the enum ordinal, so sender and receiver must share the same constant order;
     * adding a constant anywhere but the end shifts later ids.
     */
    private static final StreamCodec<ByteBuf, Action> ACTION =
            ByteBufCodecs.idMapper(i -> Action.values()[i], Action::ordinal);
    private static final StreamCodec<ByteBuf, Kind> KIND =
            ByteBufCodecs.idMapper(i -> Kind.values()[i], Kind::ordinal);
    private static final StreamCodec<ByteBuf, byte[]> BYTES =
            ByteBufCodecs.byteArray(MAX_BYTES);

    /**
     * all six fields are written in declaration order, and the decoder reads them back in that
     * order; name and newName must not exceed MAX_NAME when written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvLibraryActionPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        ByteBufCodecs.VAR_INT.encode(buf, p.containerId);
                        ACTION.encode(buf, p.action);
                        KIND.encode(buf, p.kind);
                        buf.writeUtf(p.name, MAX_NAME);
                        buf.writeUtf(p.newName, MAX_NAME);
                        BYTES.encode(buf, p.content);
                    },
                    buf -> new TvLibraryActionPayload(
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ACTION.decode(buf),
                            KIND.decode(buf),
                            buf.readUtf(MAX_NAME),
                            buf.readUtf(MAX_NAME),
                            BYTES.decode(buf)));

    /**
     * OPEN needs only the container id; kind, names and content are filler values.
     */
    public static TvLibraryActionPayload open(int containerId) {
        return new TvLibraryActionPayload(containerId, Action.OPEN, Kind.COMPONENT, "", "", NONE);
    }

    /**
     * the component travels as its TvComponent.CODEC NBT bytes, read back by component().
     */
    public static TvLibraryActionPayload saveComponent(int containerId, TvComponent component) {
        return new TvLibraryActionPayload(containerId, Action.SAVE_COMPONENT,
                Kind.COMPONENT, "", "", TvNbtBytes.encode(TvComponent.CODEC, component));
    }

    /**
     * the theme is encoded with TvCodecs.THEME, the same codec theme() decodes with.
     */
    public static TvLibraryActionPayload saveTheme(int containerId, TvTheme theme) {
        return new TvLibraryActionPayload(containerId, Action.SAVE_THEME,
                Kind.THEME, "", "", TvNbtBytes.encode(TvCodecs.THEME, theme));
    }

    public static TvLibraryActionPayload saveArt(int containerId,
                                                 TvPixelArt art) {
        // kind is fixed at COMPONENT here, as in every art and picture factory.
        return new TvLibraryActionPayload(containerId, Action.SAVE_ART,
                Kind.COMPONENT, "", "",
                TvNbtBytes.encode(TvPixelArt.CODEC, art));
    }

    public static TvLibraryActionPayload renameArt(int containerId, UUID id, String newName) {
        // new names longer than MAX_NAME keep their first 64 characters; a 70-character name loses
        // its last 6.
        String n = newName.length() > MAX_NAME ? newName.substring(0, MAX_NAME) : newName;
        // the art id goes in name as UUID text, which artId() parses back.
        return new TvLibraryActionPayload(containerId, Action.RENAME_ART,
                Kind.COMPONENT, id.toString(), n, NONE);
    }

    public static TvLibraryActionPayload removeArt(int containerId, UUID id) {
        return new TvLibraryActionPayload(containerId, Action.REMOVE_ART,
                Kind.COMPONENT, id.toString(), "", NONE);
    }

    /**
     * renomeia uma foto da galeria (identificada pelo hash, não por UUID). O
     * novo nome é cortado em {@link #MAX_NAME}.
     */
    public static TvLibraryActionPayload renamePicture(int containerId, String hash, String newName) {
        // the same cut as in renameArt keeps newName within the writeUtf limit.
        String n = newName.length() > MAX_NAME ? newName.substring(0, MAX_NAME) : newName;
        return new TvLibraryActionPayload(containerId, Action.RENAME_PICTURE,
                Kind.COMPONENT, hash, n, NONE);
    }

    /** remove uma foto da galeria pelo hash. */
    public static TvLibraryActionPayload removePicture(int containerId, String hash) {
        return new TvLibraryActionPayload(containerId, Action.REMOVE_PICTURE,
                Kind.COMPONENT, hash, "", NONE);
    }

    public static TvLibraryActionPayload rename(int containerId, Kind kind, String name, String newName) {
        // name and newName are passed through unchanged.
        return new TvLibraryActionPayload(containerId, Action.RENAME, kind, name, newName, NONE);
    }

    public static TvLibraryActionPayload remove(int containerId, Kind kind, String name) {
        return new TvLibraryActionPayload(containerId, Action.REMOVE, kind, name, "", NONE);
    }

    public TvComponent component() {
        // decodes content on each call with a tag budget of MAX_BYTES times four; on a payload
        // carrying the empty array the read hits end of input and throws DecoderException.
        return TvNbtBytes.decode(TvComponent.CODEC, content, MAX_BYTES);
    }

    public TvPixelArt art() {
        return TvNbtBytes.decode(
                TvPixelArt.CODEC, content, MAX_BYTES);
    }

    public UUID artId() {
        // UUID.fromString throws IllegalArgumentException when name is not UUID text, such as a
        // picture hash.
        return UUID.fromString(name);
    }

    public TvTheme theme() {
        return TvNbtBytes.decode(TvCodecs.THEME, content, MAX_BYTES);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * the wire id of each action is its position here.
     */
    public enum Action {
        OPEN,
        SAVE_COMPONENT,
        SAVE_THEME,
        /** renomeia uma entrada genérica (componente/tema). */
        RENAME,
        /** remove uma entrada genérica. */
        REMOVE,
        /** salva uma obra de Espelho (TvPixelArt). */
        SAVE_ART,
        /** renomeia uma obra do Espelho por id. */
        RENAME_ART,
        /** remove uma obra do Espelho por id. */
        REMOVE_ART,
        /** renomeia uma FOTO da galeria por hash. */
        RENAME_PICTURE,
        /** remove uma FOTO da galeria por hash. */
        REMOVE_PICTURE
    }

    /** biblioteca alvo da ação RENAME/REMOVE. */
    public enum Kind {
        /**
         * ordinal 0; also the filler kind in every factory that does not take a kind.
         */
        COMPONENT,
        THEME
    }
}
