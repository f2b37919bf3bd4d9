/*
 * Lists the display units for rates, each with its length in seconds and a serialized id that the
 * codec uses.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** A display unit for rates, with its length in seconds. */
public enum TvUnit implements StringRepresentable {
    NONE("none", 0.0),
    SECOND("second", 1.0),
    /**
     * A tick lasts one twentieth of a second, 0.05; NONE has length 0.
     */
    TICK("tick", 1.0 / 20.0),
    MINUTE("minute", 60.0);

    public static final Codec<TvUnit> CODEC = StringRepresentable.fromEnum(TvUnit::values);

    private final String id;
    private final double perSecond;

    TvUnit(String id, double perSecond) {
        this.id = id;
        this.perSecond = perSecond;
    }

    public double perSecond() {
        return perSecond;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
