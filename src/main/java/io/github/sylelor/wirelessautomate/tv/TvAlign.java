/*
 * Horizontal alignment choices, each serialized by its lowercase id through the string codec
 * below.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** Alinhamento horizontal. */
public enum TvAlign implements StringRepresentable {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    /**
     * Decodes by getSerializedName, so renaming an id stops values already saved from decoding.
     */
    public static final Codec<TvAlign> CODEC = StringRepresentable.fromEnum(TvAlign::values);

    private final String id;

    TvAlign(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return this.id;
    }
}
