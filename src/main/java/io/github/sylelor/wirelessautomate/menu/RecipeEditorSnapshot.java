package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.recipe.edit.RecipeDraft;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeEditor;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * What the recipe editor shows: the editable recipes and how many saved changes wait for a reload.
 */
public record RecipeEditorSnapshot(List<Row> rows, int pending) {

    public static final RecipeEditorSnapshot EMPTY = new RecipeEditorSnapshot(List.of(), 0);

    /**
     * One recipe. {@code current} is the saved form (the override, or the mod's own recipe);
     * {@code divergent} is true while the saved form is not the one the game has loaded.
     */
    public record Row(ResourceLocation id, ResourceLocation resultItem, RecipeEditor.State state, RecipeDraft current,
                      boolean divergent) {

        public static final StreamCodec<ByteBuf, Row> STREAM_CODEC = StreamCodec.composite(
                ResourceLocation.STREAM_CODEC, Row::id,
                ResourceLocation.STREAM_CODEC, Row::resultItem,
                ByteBufCodecs.VAR_INT.map(i -> RecipeEditor.State.values()[i], RecipeEditor.State::ordinal), Row::state,
                RecipeDraft.STREAM_CODEC, Row::current,
                ByteBufCodecs.BOOL, Row::divergent,
                Row::new);
    }

    public RecipeEditorSnapshot {
        rows = List.copyOf(rows);
    }

    public static final StreamCodec<ByteBuf, RecipeEditorSnapshot> STREAM_CODEC = StreamCodec.composite(
            Row.STREAM_CODEC.apply(ByteBufCodecs.list()), RecipeEditorSnapshot::rows,
            ByteBufCodecs.VAR_INT, RecipeEditorSnapshot::pending,
            RecipeEditorSnapshot::new);
}
