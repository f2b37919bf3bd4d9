package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** C→S: renames the router of the open menu. */
public record RenameRouterPayload(int containerId, String name) implements CustomPacketPayload {

    /** Longest name accepted, after cleaning. */
    public static final int MAX_LENGTH = 32;

    public static final Type<RenameRouterPayload> TYPE = new Type<>(WirelessAutomate.id("rename_router"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RenameRouterPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RenameRouterPayload::containerId,
            ByteBufCodecs.stringUtf8(256), RenameRouterPayload::name,
            RenameRouterPayload::new);

    /**
     * A name as stored: control characters and formatting codes dropped, runs of spaces made one,
     * trimmed. Not cut to length; callers refuse names over {@link #MAX_LENGTH}.
     */
    public static String clean(String name) {
        StringBuilder out = new StringBuilder(name.length());
        boolean space = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\u00a7') {
                i++; // the formatting code's letter goes too
                continue;
            }
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                space = out.length() > 0;
                continue;
            }
            if (Character.isISOControl(c)) continue;
            if (space) out.append(' ');
            space = false;
            out.append(c);
        }
        return out.toString();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
