// Stand-in for Minecraft's ByteArrayTag: a byte[] tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }
    public ByteArrayTag(List<? extends Number> data) {
        this.data = new byte[data.size()];
        for (int i = 0; i < this.data.length; i++) this.data[i] = data.get(i).byteValue();
    }

    public byte[] getAsByteArray() { return data; }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }
    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public byte getElementType() { return TAG_BYTE; }
    @Override public int sizeInBytes() { return 24 + 1 * data.length; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    @Override public int size() { return data.length; }
    @Override public ByteTag get(int i) { return ByteTag.valueOf(data[i]); }
    @Override public ByteTag set(int i, ByteTag t) { byte old = data[i]; data[i] = t.getAsByte(); return ByteTag.valueOf(old); }
    @Override public void add(int i, ByteTag t) {
        byte[] n = new byte[data.length + 1];
        System.arraycopy(data, 0, n, 0, i); n[i] = t.getAsByte(); System.arraycopy(data, i, n, i + 1, data.length - i);
        data = n;
    }
    @Override public ByteTag remove(int i) {
        byte old = data[i];
        byte[] n = new byte[data.length - 1];
        System.arraycopy(data, 0, n, 0, i); System.arraycopy(data, i + 1, n, i, data.length - i - 1);
        data = n;
        return ByteTag.valueOf(old);
    }
    @Override public boolean setTag(int i, Tag t) { if (!(t instanceof NumericTag n)) return false; data[i] = n.getAsByte(); return true; }
    @Override public boolean addTag(int i, Tag t) { if (!(t instanceof NumericTag n)) return false; add(i, ByteTag.valueOf(n.getAsByte())); return true; }
    @Override public void clear() { data = new byte[0]; }
    @Override public boolean equals(Object o) { return this == o || o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        // Elements print with a lowercase b suffix here, as in [B;1b,2b]; Minecraft's SNBT writer
        // puts an uppercase B after each byte-array element.
        for (int i = 0; i < data.length; i++) { if (i > 0) b.append(','); b.append(data[i]).append("b"); }
        return b.append(']').toString();
    }
}
