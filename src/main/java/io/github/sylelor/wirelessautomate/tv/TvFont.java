/*
 * Lists the screen fonts; each constant carries a lowercase id that getSerializedName returns and
 * that CODEC, built with StringRepresentable.fromEnum, uses as its serialized form.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum TvFont implements StringRepresentable {
    MINECRAFT("minecraft"),
    PIXEL("pixel"),
    TERMINAL("terminal"),
    MONO("mono"),
    SANS("sans");

    public static final Codec<TvFont> CODEC = StringRepresentable.fromEnum(TvFont::values);

    private final String id;

    TvFont(String id) {
        this.id = id;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
