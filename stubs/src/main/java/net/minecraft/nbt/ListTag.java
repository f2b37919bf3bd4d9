// Stand-in for Minecraft's ListTag: a list of tags that all share one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    @Override public void write(DataOutput out) throws IOException {
        type = list.isEmpty() ? TAG_END : list.get(0).getId();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
    @Override public int sizeInBytes() { int s = 37 + 4 * list.size(); for (Tag t : list) s += t.sizeInBytes(); return s; }
    @Override public byte getId() { return TAG_LIST; }
    @Override public byte getElementType() { return type; }
    @Override public int size() { return list.size(); }
    @Override public boolean isEmpty() { return list.isEmpty(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) {
        Tag old = get(i);
        if (!setTag(i, t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
        return old;
    }
    @Override public void add(int i, Tag t) {
        if (!addTag(i, t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }
    @Override public void clear() { list.clear(); type = TAG_END; }
    @Override public boolean setTag(int i, Tag t) { if (!updateType(t)) return false; list.set(i, t); return true; }
    @Override public boolean addTag(int i, Tag t) { if (!updateType(t)) return false; list.add(i, t); return true; }
    private boolean updateType(Tag t) {
        if (t.getId() == TAG_END) return false;
        // The empty-list test lets a list that was read back empty with a declared element type
        // accept tags of any other type. Minecraft's ListTag keeps the declared type until the
        // list loses its last element or is cleared, and rejects other types.
        if (type == TAG_END || list.isEmpty()) { type = t.getId(); return true; }
        return type == t.getId();
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag(); }
    public short getShort(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ShortTag t ? t.getAsShort() : 0; }
    public int getInt(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof IntTag t ? t.getAsInt() : 0; }
    public int[] getIntArray(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public long[] getLongArray(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0]; }
    public double getDouble(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t ? t.getAsDouble() : 0; }
    public float getFloat(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t ? t.getAsFloat() : 0; }
    public String getString(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t.getId() == TAG_STRING ? t.getAsString() : t.toString();
    }

    @Override public ListTag copy() {
        List<Tag> out = new ArrayList<>(list.size());
        for (Tag t : list) out.add(t.copy());
        return new ListTag(out, type);
    }
    @Override public boolean equals(Object o) { return this == o || o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) { if (i > 0) b.append(','); b.append(list.get(i)); }
        return b.append(']').toString();
    }
}
