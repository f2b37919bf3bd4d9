/*
 * Holds the two encodings of LinkerMode: a name-based one for saved data and an ordinal-based one
 * for network packets.
 */
package io.github.sylelor.wirelessautomate.linker;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

/** Codecs do {@link LinkerMode} compartilhados por dados e pacotes. */
public final class LinkerModeCodecs {
    /**
     * Saved data stores the serialized name, so changing that name breaks existing saves.
     */
    public static final Codec<LinkerMode> CODEC = Codec.STRING.xmap(
        LinkerMode::byName,
        LinkerMode::getSerializedName
    );

    /**
     * Sent by ordinal, so reordering LinkerMode constants changes the wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LinkerMode> STREAM_CODEC =
        NeoForgeStreamCodecs.enumCodec(LinkerMode.class);

    private LinkerModeCodecs() {}
}
