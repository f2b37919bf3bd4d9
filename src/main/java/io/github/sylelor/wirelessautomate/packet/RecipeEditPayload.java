package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeDraft;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: an action of the open recipe editor. SAVE carries the draft; RESTORE and RELOAD
 * ignore it (RELOAD also ignores the id).
 */
public record RecipeEditPayload(int containerId, Action action, ResourceLocation id, RecipeDraft draft)
        implements CustomPacketPayload {

    public enum Action { SAVE, RESTORE, RELOAD }

    public static final Type<RecipeEditPayload> TYPE = new Type<>(WirelessAutomate.id("recipe_edit"));

    public static final StreamCodec<ByteBuf, RecipeEditPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RecipeEditPayload::containerId,
            ByteBufCodecs.VAR_INT.map(i -> Action.values()[i], Action::ordinal), RecipeEditPayload::action,
            ResourceLocation.STREAM_CODEC, RecipeEditPayload::id,
            RecipeDraft.STREAM_CODEC, RecipeEditPayload::draft,
            RecipeEditPayload::new);

    /** The placeholder draft of RESTORE and RELOAD. */
    public static final RecipeDraft NO_DRAFT = new RecipeDraft(RecipeDraft.Shape.SHAPED, List.of(), 1, false);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
