/*
 * Each grid position constant carries a fixed lowercase name through StringRepresentable, and
 * byName turns a stored name back into its constant by a linear scan.
 */
package io.github.sylelor.wirelessautomate.resonator;

import net.minecraft.util.StringRepresentable;

/**
 * A serializable position in the base grid; names that match no position read
 * as {@link #LOOSE}.
 */
public enum BasePosition implements StringRepresentable {
    LOOSE("loose"),
    P00("p00"), P01("p01"), P03("p03"), P04("p04"),
    P10("p10"), P11("p11"), P12("p12"), P13("p13"), P14("p14"),
    P20("p20"), P21("p21"), P22("p22"), P23("p23"),
    P30("p30"), P31("p31"), P32("p32"), P33("p33"), P34("p34"),
    P40("p40"), P41("p41"), P43("p43"), P44("p44");

    /**
     * Cached once, since values() returns a fresh copy of the constant array on every call.
     */
    private static final BasePosition[] VALUES = values();

    private final String serialized;

    BasePosition(String serialized) {
        this.serialized = serialized;
    }

    @Override
    public String getSerializedName() {
        return serialized;
    }

    /**
     * Matching is exact and case-sensitive, and the first constant in declaration order wins. A
     * null name equals no serialized string, so it also yields LOOSE.
     */
    public static BasePosition byName(String name) {
        for (BasePosition position : VALUES) {
            if (position.serialized.equals(name)) {
                return position;
            }
        }
        return LOOSE;
    }
}
