// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags (lists of one numeric type become array tags).
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() { }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag emptyMap() { return new CompoundTag(); }
    @Override public Tag emptyList() { return new ListTag(); }
    @Override public Tag createNumeric(Number v) { return DoubleTag.valueOf(v.doubleValue()); }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }
    @Override public DataResult<Number> getNumberValue(Tag in) { return in instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number"); }
    @Override public DataResult<String> getStringValue(Tag in) { return in instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string"); }

    @Override public Tag createList(Stream<Tag> input) {
        List<Tag> all = input.toList();
        if (all.isEmpty()) return new ListTag();
        byte first = all.get(0).getId();
        boolean same = all.stream().allMatch(t -> t.getId() == first);
        if (same && first == Tag.TAG_BYTE) { byte[] a = new byte[all.size()]; for (int i = 0; i < a.length; i++) a[i] = ((ByteTag) all.get(i)).getAsByte(); return new ByteArrayTag(a); }
        if (same && first == Tag.TAG_INT) { int[] a = new int[all.size()]; for (int i = 0; i < a.length; i++) a[i] = ((IntTag) all.get(i)).getAsInt(); return new IntArrayTag(a); }
        if (same && first == Tag.TAG_LONG) { long[] a = new long[all.size()]; for (int i = 0; i < a.length; i++) a[i] = ((LongTag) all.get(i)).getAsLong(); return new LongArrayTag(a); }
        ListTag list = new ListTag();
        for (Tag t : all) list.add(same ? t : wrapElement(t));
        return list;
    }
    private static CompoundTag wrapElement(Tag t) {
        if (t instanceof CompoundTag c && !(c.size() == 1 && c.contains(""))) return c;
        CompoundTag w = new CompoundTag();
        w.put("", t);
        return w;
    }
    private static Tag unwrapElement(Tag t) { return t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t; }

    @Override public DataResult<Stream<Tag>> getStream(Tag in) {
        if (in instanceof ListTag l) {
            List<Tag> out = new ArrayList<>(l);
            return DataResult.success(l.getElementType() == Tag.TAG_COMPOUND ? out.stream().map(NbtOps::unwrapElement) : out.stream());
        }
        if (in instanceof CollectionTag<?> c) return DataResult.success(c.stream().map(t -> (Tag) t));
        return DataResult.error(() -> "Not a list");
    }
    @Override public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach(p -> c.put(p.getFirst().getAsString(), p.getSecond()));
        return c;
    }
    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag in) {
        if (in instanceof CompoundTag c) return DataResult.success(new ArrayList<>(c.getAllKeys()).stream().map(k -> Pair.of(createString(k), c.get(k))));
        return DataResult.error(() -> "Not a map: " + in);
    }
    @Override public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag c = map instanceof CompoundTag old ? old.copy() : new CompoundTag();
        c.put(key.getAsString(), value);
        return DataResult.success(c);
    }
    @Override public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (!(list instanceof CollectionTag<?>) && !(list instanceof EndTag)) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        List<Tag> all = new ArrayList<>();
        getStream(list).result().ifPresent(s -> s.forEach(all::add));
        all.add(value);
        return DataResult.success(createList(all.stream()));
    }
    @Override public DataResult<ByteBuffer> getByteBuffer(Tag in) { return in instanceof ByteArrayTag b ? DataResult.success(ByteBuffer.wrap(b.getAsByteArray())) : DynamicOps.super.getByteBuffer(in); }
    @Override public Tag createByteList(ByteBuffer in) { ByteBuffer d = in.duplicate().clear(); byte[] b = new byte[in.capacity()]; d.get(0, b, 0, b.length); return new ByteArrayTag(b); }
    @Override public DataResult<IntStream> getIntStream(Tag in) { return in instanceof IntArrayTag t ? DataResult.success(Arrays.stream(t.getAsIntArray())) : DynamicOps.super.getIntStream(in); }
    @Override public Tag createIntList(IntStream in) { return new IntArrayTag(in.toArray()); }
    @Override public DataResult<LongStream> getLongStream(Tag in) { return in instanceof LongArrayTag t ? DataResult.success(Arrays.stream(t.getAsLongArray())) : DynamicOps.super.getLongStream(in); }
    @Override public Tag createLongList(LongStream in) { return new LongArrayTag(in.toArray()); }
    @Override public Tag remove(Tag in, String key) {
        if (in instanceof CompoundTag c) { CompoundTag r = c.copy(); r.remove(key); return r; }
        return in;
    }
    @Override public <U> U convertTo(DynamicOps<U> out, Tag in) {
        if (out == (Object) this) return (U) in;
        return switch (in.getId()) {
            case Tag.TAG_END -> out.empty();
            case Tag.TAG_BYTE -> out.createByte(((NumericTag) in).getAsByte());
            case Tag.TAG_SHORT -> out.createShort(((NumericTag) in).getAsShort());
            case Tag.TAG_INT -> out.createInt(((NumericTag) in).getAsInt());
            case Tag.TAG_LONG -> out.createLong(((NumericTag) in).getAsLong());
            case Tag.TAG_FLOAT -> out.createFloat(((NumericTag) in).getAsFloat());
            case Tag.TAG_DOUBLE -> out.createDouble(((NumericTag) in).getAsDouble());
            case Tag.TAG_BYTE_ARRAY -> out.createByteList(ByteBuffer.wrap(((ByteArrayTag) in).getAsByteArray()));
            case Tag.TAG_STRING -> out.createString(in.getAsString());
            case Tag.TAG_LIST -> convertList(out, in);
            case Tag.TAG_COMPOUND -> convertMap(out, in);
            case Tag.TAG_INT_ARRAY -> out.createIntList(Arrays.stream(((IntArrayTag) in).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> out.createLongList(Arrays.stream(((LongArrayTag) in).getAsLongArray()));
            default -> throw new IllegalStateException("Unknown tag type: " + in);
        };
    }
    @Override public String toString() { return "NBT"; }
}
