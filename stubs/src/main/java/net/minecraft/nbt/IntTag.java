// Stand-in for Minecraft's IntTag: a int tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) { this.data = data; }
    /**
     * Every call allocates a new tag here, whereas Minecraft's IntTag.valueOf returns cached
     * shared instances for a small range of values, so identity comparisons can differ.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }
    @Override public byte getId() { return TAG_INT; }
    @Override public IntTag copy() { return this; }
    @Override public int sizeInBytes() { return 12; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return data + ""; }
    @Override public boolean equals(Object o) { return this == o || o instanceof IntTag t && Integer.compare(t.data, data) == 0; }
    @Override public int hashCode() { return Integer.hashCode(data); }
}
