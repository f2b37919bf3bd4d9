// Stand-in for Minecraft's ShortTag: a short tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short data;

    private ShortTag(short data) { this.data = data; }
    /**
     * Makes a new tag on every call; Minecraft hands out shared cached instances for small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeShort(data); }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public ShortTag copy() { return this; }
    @Override public int sizeInBytes() { return 10; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return data + "s"; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ShortTag t && Short.compare(t.data, data) == 0; }
    @Override public int hashCode() { return Short.hashCode(data); }
}
