// Stand-in for Minecraft's LongTag: a long tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) { this.data = data; }
    /**
     * Every call allocates a new tag here, whereas Minecraft's LongTag.valueOf returns cached
     * shared instances for a small range of values.
     */
    public static LongTag valueOf(long data) { return new LongTag(data); }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }
    @Override public byte getId() { return TAG_LONG; }
    @Override public LongTag copy() { return this; }
    @Override public int sizeInBytes() { return 16; }
    @Override public long getAsLong() { return (long) data; }
    @Override public int getAsInt() { return (int) data; }
    @Override public short getAsShort() { return (short) data; }
    @Override public byte getAsByte() { return (byte) data; }
    @Override public double getAsDouble() { return data; }
    @Override public float getAsFloat() { return (float) data; }
    @Override public Number getAsNumber() { return data; }
    @Override public String getAsString() { return data + "L"; }
    @Override public boolean equals(Object o) { return this == o || o instanceof LongTag t && Long.compare(t.data, data) == 0; }
    @Override public int hashCode() { return Long.hashCode(data); }
}
