// Stand-in for Minecraft's NbtIo: binary NBT read/write (streams, files, gzip).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() { }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(path)) { return readCompressed(in, accounter); }
    }
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) { writeCompressed(tag, out); }
    }
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream d = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, d);
        d.flush();
        d.close();
    }
    public static void write(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) { write(tag, out); }
    }
    public static CompoundTag read(Path path) throws IOException {
        if (!Files.exists(path)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) { return read(in, NbtAccounter.unlimitedHeap()); }
    }
    public static CompoundTag read(DataInput in) throws IOException { return read(in, NbtAccounter.unlimitedHeap()); }
    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        Tag t = readUnnamedTag(in, accounter);
        if (t instanceof CompoundTag c) return c;
        throw new IOException("Root tag must be a named compound tag");
    }
    public static void write(CompoundTag tag, DataOutput out) throws IOException { writeUnnamedTag(tag, out); }

    /** Network form: type id then payload, no name. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }
    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        return id == Tag.TAG_END ? EndTag.INSTANCE : readTagSafe(in, accounter, id);
    }
    /** File form: type id, empty name, payload. */
    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) { out.writeUTF(""); tag.write(out); }
    }
    public static void writeUnnamedTagWithFallback(Tag tag, DataOutput out) throws IOException { writeUnnamedTag(tag, out); }
    private static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte id = in.readByte();
        if (id == Tag.TAG_END) return EndTag.INSTANCE;
        in.readUTF();
        return readTagSafe(in, accounter, id);
    }
    private static Tag readTagSafe(DataInput in, NbtAccounter accounter, byte id) throws IOException {
        try {
            return readPayload(in, accounter, id);
        } catch (IOException | NbtAccounterException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IOException("Loading NBT data failed: " + e, e);
        }
    }

    static Tag readPayload(DataInput in, NbtAccounter acc, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_END -> { acc.accountBytes(8); return EndTag.INSTANCE; }
            case Tag.TAG_BYTE -> { acc.accountBytes(9); return ByteTag.valueOf(in.readByte()); }
            case Tag.TAG_SHORT -> { acc.accountBytes(10); return ShortTag.valueOf(in.readShort()); }
            case Tag.TAG_INT -> { acc.accountBytes(12); return IntTag.valueOf(in.readInt()); }
            case Tag.TAG_LONG -> { acc.accountBytes(16); return LongTag.valueOf(in.readLong()); }
            case Tag.TAG_FLOAT -> { acc.accountBytes(12); return FloatTag.valueOf(in.readFloat()); }
            case Tag.TAG_DOUBLE -> { acc.accountBytes(16); return DoubleTag.valueOf(in.readDouble()); }
            case Tag.TAG_BYTE_ARRAY -> {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(1, n);
                byte[] b = new byte[n];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case Tag.TAG_STRING -> {
                acc.accountBytes(36);
                String s = in.readUTF();
                acc.accountBytes(2, s.length());
                return StringTag.valueOf(s);
            }
            case Tag.TAG_LIST -> {
                acc.pushDepth();
                try {
                    acc.accountBytes(37);
                    byte type = in.readByte();
                    int n = in.readInt();
                    if (type == Tag.TAG_END && n > 0) throw new NbtFormatException("Missing type on ListTag");
                    acc.accountBytes(4, n);
                    List<Tag> list = new ArrayList<>(Math.min(n, 512));
                    for (int i = 0; i < n; i++) list.add(readPayload(in, acc, type));
                    return new ListTag(list, type);
                } finally { acc.popDepth(); }
            }
            case Tag.TAG_COMPOUND -> {
                acc.pushDepth();
                try {
                    acc.accountBytes(48);
                    Map<String, Tag> map = new HashMap<>();
                    byte t;
                    while ((t = in.readByte()) != Tag.TAG_END) {
                        String key = in.readUTF();
                        acc.accountBytes(28 + 2L * key.length());
                        Tag v = readPayload(in, acc, t);
                        if (map.put(key, v) == null) acc.accountBytes(36);
                    }
                    return new CompoundTag(map);
                } finally { acc.popDepth(); }
            }
            case Tag.TAG_INT_ARRAY -> {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(4, n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                acc.accountBytes(24);
                int n = in.readInt();
                acc.accountBytes(8, n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default -> throw new NbtFormatException("Invalid tag id: " + id);
        }
    }
}
