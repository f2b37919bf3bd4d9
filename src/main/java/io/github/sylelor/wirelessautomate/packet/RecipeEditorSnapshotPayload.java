/*
 * Wraps a recipe editor snapshot with the container id of the menu it belongs to, so the client
 * can match it to the screen it has open. The id travels as a VarInt and the snapshot through its
 * own codec.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Server → client: a fresh snapshot for the open recipe editor. */
public record RecipeEditorSnapshotPayload(int containerId, RecipeEditorSnapshot snapshot) implements CustomPacketPayload {

    public static final Type<RecipeEditorSnapshotPayload> TYPE = new Type<>(WirelessAutomate.id("recipe_editor_snapshot"));

    /**
     * The id is written first and read first. The snapshot's codec then decides how many bytes
     * follow.
     */
    public static final StreamCodec<ByteBuf, RecipeEditorSnapshotPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RecipeEditorSnapshotPayload::containerId,
            RecipeEditorSnapshot.STREAM_CODEC, RecipeEditorSnapshotPayload::snapshot,
            RecipeEditorSnapshotPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
