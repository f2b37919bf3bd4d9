// Stand-in for Minecraft's FriendlyByteBuf: a Netty ByteBuf wrapper with Minecraft's read/write helpers (VarInt, UTF, UUID, ids...).
package net.minecraft.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class FriendlyByteBuf extends ByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf getSource() { return source; }

    // --- VarInt / VarLong ---
    public static int getVarIntSize(int v) { for (int i = 1; i < 5; i++) if ((v & -1 << i * 7) == 0) return i; return 5; }
    public static int getVarLongSize(long v) { for (int i = 1; i < 10; i++) if ((v & -1L << i * 7) == 0L) return i; return 10; }
    public static int readVarInt(ByteBuf buf) {
        int value = 0, size = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (b & 127) << size++ * 7;
            if (size > 5) throw new RuntimeException("VarInt too big");
        } while ((b & 128) == 128);
        return value;
    }
    public static ByteBuf writeVarInt(ByteBuf buf, int v) {
        while ((v & -128) != 0) { buf.writeByte(v & 127 | 128); v >>>= 7; }
        buf.writeByte(v);
        return buf;
    }
    public static long readVarLong(ByteBuf buf) {
        long value = 0;
        int size = 0;
        byte b;
        do {
            b = buf.readByte();
            value |= (long) (b & 127) << size++ * 7;
            if (size > 10) throw new RuntimeException("VarLong too big");
        } while ((b & 128) == 128);
        return value;
    }
    public static ByteBuf writeVarLong(ByteBuf buf, long v) {
        while ((v & -128L) != 0L) { buf.writeByte((int) (v & 127L) | 128); v >>>= 7; }
        buf.writeByte((int) v);
        return buf;
    }
    public int readVarInt() { return readVarInt(source); }
    public FriendlyByteBuf writeVarInt(int v) { writeVarInt(source, v); return this; }
    public long readVarLong() { return readVarLong(source); }
    public FriendlyByteBuf writeVarLong(long v) { writeVarLong(source, v); return this; }

    // --- strings ---
    public static String readUtf(ByteBuf buf, int maxLength) {
        int bytes = readVarInt(buf);
        if (bytes > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + bytes + " > " + maxLength * 3 + ")");
        if (bytes < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        // Unlike Minecraft, no check that the buffer holds the claimed byte count first, so a
        // short buffer fails in Netty rather than with a DecoderException.
        String s = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + bytes);
        if (s.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public static void writeUtf(ByteBuf buf, CharSequence s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.toString().getBytes(StandardCharsets.UTF_8);
        if (b.length > maxLength * 3) throw new EncoderException("String too big (was " + b.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(buf, b.length);
        buf.writeBytes(b);
    }
    public String readUtf() { return readUtf(MAX_STRING_LENGTH); }
    public String readUtf(int maxLength) { return readUtf(source, maxLength); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, MAX_STRING_LENGTH); }
    public FriendlyByteBuf writeUtf(String s, int maxLength) { writeUtf(source, s, maxLength); return this; }

    // --- Minecraft values ---
    public static BlockPos readBlockPos(ByteBuf buf) { return BlockPos.of(buf.readLong()); }
    public static void writeBlockPos(ByteBuf buf, BlockPos pos) { buf.writeLong(pos.asLong()); }
    public BlockPos readBlockPos() { return readBlockPos(source); }
    public FriendlyByteBuf writeBlockPos(BlockPos pos) { writeBlockPos(source, pos); return this; }
    public GlobalPos readGlobalPos() { return GlobalPos.of(readResourceKey(net.minecraft.core.registries.Registries.DIMENSION), readBlockPos()); }
    public void writeGlobalPos(GlobalPos pos) { writeResourceKey(pos.dimension()); writeBlockPos(pos.pos()); }
    public SectionPos readSectionPos() { return SectionPos.of(readLong()); }
    public FriendlyByteBuf writeSectionPos(SectionPos pos) { writeLong(pos.asLong()); return this; }
    public net.minecraft.world.level.ChunkPos readChunkPos() { return new net.minecraft.world.level.ChunkPos(readLong()); }
    public FriendlyByteBuf writeChunkPos(net.minecraft.world.level.ChunkPos pos) { writeLong(pos.toLong()); return this; }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH)); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { writeUtf(id.toString()); return this; }
    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends net.minecraft.core.Registry<T>> registry) { return ResourceKey.create(registry, readResourceLocation()); }
    public void writeResourceKey(ResourceKey<?> key) { writeResourceLocation(key.location()); }
    public static UUID readUUID(ByteBuf buf) { return new UUID(buf.readLong(), buf.readLong()); }
    public static void writeUUID(ByteBuf buf, UUID u) { buf.writeLong(u.getMostSignificantBits()); buf.writeLong(u.getLeastSignificantBits()); }
    public UUID readUUID() { return readUUID(source); }
    public FriendlyByteBuf writeUUID(UUID u) { writeUUID(source, u); return this; }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> v) { return writeVarInt(v.ordinal()); }
    public <E extends Enum<E>> EnumSet<E> readEnumSet(Class<E> type) {
        E[] all = type.getEnumConstants();
        BitSet bits = readFixedBitSet(all.length);
        EnumSet<E> set = EnumSet.noneOf(type);
        for (int i = 0; i < all.length; i++) if (bits.get(i)) set.add(all[i]);
        return set;
    }
    public <E extends Enum<E>> void writeEnumSet(EnumSet<E> set, Class<E> type) {
        E[] all = type.getEnumConstants();
        BitSet bits = new BitSet(all.length);
        for (int i = 0; i < all.length; i++) bits.set(i, set.contains(all[i]));
        writeFixedBitSet(bits, all.length);
    }
    public BitSet readBitSet() { return BitSet.valueOf(readLongArray()); }
    public void writeBitSet(BitSet bits) { writeLongArray(bits.toLongArray()); }
    public BitSet readFixedBitSet(int size) { byte[] b = new byte[-Math.floorDiv(-size, 8)]; readBytes(b); return BitSet.valueOf(b); }
    public void writeFixedBitSet(BitSet bits, int size) {
        if (bits.length() > size) throw new EncoderException("BitSet is larger than expected size (" + bits.length() + ">" + size + ")");
        writeBytes(java.util.Arrays.copyOf(bits.toByteArray(), -Math.floorDiv(-size, 8)));
    }
    public Direction readDirection() { return Direction.from3DDataValue(readVarInt()); }
    public Vec3 readVec3() { return new Vec3(readDouble(), readDouble(), readDouble()); }
    public void writeVec3(Vec3 v) { writeDouble(v.x); writeDouble(v.y); writeDouble(v.z); }
    public Vector3f readVector3f() { return new Vector3f(readFloat(), readFloat(), readFloat()); }
    public void writeVector3f(Vector3f v) { writeFloat(v.x()); writeFloat(v.y()); writeFloat(v.z()); }
    public Quaternionf readQuaternion() { return new Quaternionf(readFloat(), readFloat(), readFloat(), readFloat()); }
    public void writeQuaternion(Quaternionf q) { writeFloat(q.x); writeFloat(q.y); writeFloat(q.z); writeFloat(q.w); }
    public java.time.Instant readInstant() { return java.time.Instant.ofEpochMilli(readLong()); }
    public void writeInstant(java.time.Instant i) { writeLong(i.toEpochMilli()); }

    // --- arrays ---
    public byte[] readByteArray() { return readByteArray(readableBytes()); }
    public byte[] readByteArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] b = new byte[n];
        readBytes(b);
        return b;
    }
    public static byte[] readByteArray(ByteBuf buf, int maxLength) {
        int n = readVarInt(buf);
        if (n > maxLength) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] b = new byte[n];
        buf.readBytes(b);
        return b;
    }
    public static void writeByteArray(ByteBuf buf, byte[] b) { writeVarInt(buf, b.length); buf.writeBytes(b); }
    public FriendlyByteBuf writeByteArray(byte[] b) { writeByteArray(source, b); return this; }
    public int[] readVarIntArray() { return readVarIntArray(readableBytes()); }
    public int[] readVarIntArray(int maxLength) {
        int n = readVarInt();
        if (n > maxLength) throw new DecoderException("VarIntArray with size " + n + " is bigger than allowed " + maxLength);
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = readVarInt();
        return a;
    }
    public FriendlyByteBuf writeVarIntArray(int[] a) { writeVarInt(a.length); for (int v : a) writeVarInt(v); return this; }
    /**
     * No upper bound on the count here; Minecraft caps it at readableBytes() / 8 and throws a
     * DecoderException above that.
     */
    public long[] readLongArray() { int n = readVarInt(); long[] a = new long[n]; for (int i = 0; i < n; i++) a[i] = readLong(); return a; }
    public FriendlyByteBuf writeLongArray(long[] a) { writeVarInt(a.length); for (long v : a) writeLong(v); return this; }

    // --- collections / optionals ---
    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        C c = factory.apply(n);
        for (int i = 0; i < n; i++) c.add(reader.decode(this));
        return c;
    }
    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> writer) { writeVarInt(c.size()); for (T t : c) writer.encode(this, t); }
    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readCollection(ArrayList::new, reader); }
    public <K, V, M extends Map<K, V>> M readMap(IntFunction<M> factory, StreamDecoder<? super FriendlyByteBuf, K> k, StreamDecoder<? super FriendlyByteBuf, V> v) {
        int n = readVarInt();
        M m = factory.apply(n);
        for (int i = 0; i < n; i++) { K key = k.decode(this); m.put(key, v.decode(this)); }
        return m;
    }
    public <K, V> Map<K, V> readMap(StreamDecoder<? super FriendlyByteBuf, K> k, StreamDecoder<? super FriendlyByteBuf, V> v) { return readMap(HashMap::new, k, v); }
    public <K, V> void writeMap(Map<K, V> m, StreamEncoder<? super FriendlyByteBuf, K> k, StreamEncoder<? super FriendlyByteBuf, V> v) {
        writeVarInt(m.size());
        m.forEach((key, val) -> { k.encode(this, key); v.encode(this, val); });
    }
    public void readWithCount(java.util.function.Consumer<FriendlyByteBuf> reader) { int n = readVarInt(); for (int i = 0; i < n; i++) reader.accept(this); }
    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readBoolean() ? Optional.of(reader.decode(this)) : Optional.empty(); }
    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        if (value.isPresent()) { writeBoolean(true); writer.encode(this, value.get()); } else writeBoolean(false);
    }
    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> reader) { return readBoolean() ? reader.decode(this) : null; }
    public <T> void writeNullable(T value, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        if (value != null) { writeBoolean(true); writer.encode(this, value); } else writeBoolean(false);
    }
    public <T> T readById(IntFunction<T> byId) { return byId.apply(readVarInt()); }
    public <T> FriendlyByteBuf writeById(ToIntFunction<T> toId, T value) { return writeVarInt(toId.applyAsInt(value)); }

    // --- NBT / codecs ---
    public static Tag readNbt(ByteBuf buf, NbtAccounter accounter) {
        try {
            Tag t = NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter);
            return t instanceof EndTag ? null : t;
        } catch (IOException e) { throw new EncoderException(e); }
    }
    public static CompoundTag readNbt(ByteBuf buf) {
        Tag t = readNbt(buf, NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (t == null || t instanceof CompoundTag) return (CompoundTag) t;
        throw new DecoderException("Not a compound tag: " + t);
    }
    public static void writeNbt(ByteBuf buf, Tag tag) {
        try { NbtIo.writeAnyTag(tag == null ? EndTag.INSTANCE : tag, new ByteBufOutputStream(buf)); } catch (IOException e) { throw new EncoderException(e); }
    }
    public CompoundTag readNbt() { return readNbt(source); }
    public Tag readNbt(NbtAccounter accounter) { return readNbt(source, accounter); }
    public FriendlyByteBuf writeNbt(Tag tag) { writeNbt(source, tag); return this; }
    public <T> T readJsonWithCodec(Codec<T> codec) {
        com.google.gson.JsonElement json = com.google.gson.JsonParser.parseString(readUtf());
        return codec.parse(com.mojang.serialization.JsonOps.INSTANCE, json).getOrThrow(DecoderException::new);
    }
    public <T> void writeJsonWithCodec(Codec<T> codec, T value) { writeUtf(codec.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, value).getOrThrow(EncoderException::new).toString()); }
    public <T> T readWithCodecTrusted(DynamicOps<Tag> ops, Codec<T> codec) { return readWithCodec(ops, codec, NbtAccounter.unlimitedHeap()); }
    public <T> T readWithCodec(DynamicOps<Tag> ops, Codec<T> codec, NbtAccounter accounter) { return codec.parse(ops, readNbt(accounter)).getOrThrow(DecoderException::new); }
    public <T> FriendlyByteBuf writeWithCodec(DynamicOps<Tag> ops, Codec<T> codec, T value) { writeNbt(codec.encodeStart(ops, value).getOrThrow(EncoderException::new)); return this; }

    // --- ByteBuf delegation ---
    @Override public int refCnt() { return source.refCnt(); }
    @Override public boolean release() { return source.release(); }
    @Override public boolean release(int n) { return source.release(n); }
    @Override public int capacity() { return source.capacity(); }
    @Override public ByteBuf capacity(int a0) { ByteBuf r = source.capacity(a0); return r == source ? this : r; }
    @Override public int maxCapacity() { return source.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return source.alloc(); }
    @Override public java.nio.ByteOrder order() { return source.order(); }
    @Override public ByteBuf order(java.nio.ByteOrder a0) { ByteBuf r = source.order(a0); return r == source ? this : r; }
    @Override public ByteBuf unwrap() { ByteBuf r = source.unwrap(); return r == source ? this : r; }
    @Override public boolean isDirect() { return source.isDirect(); }
    @Override public boolean isReadOnly() { return source.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { ByteBuf r = source.asReadOnly(); return r == source ? this : r; }
    @Override public int readerIndex() { return source.readerIndex(); }
    @Override public ByteBuf readerIndex(int a0) { ByteBuf r = source.readerIndex(a0); return r == source ? this : r; }
    @Override public int writerIndex() { return source.writerIndex(); }
    @Override public ByteBuf writerIndex(int a0) { ByteBuf r = source.writerIndex(a0); return r == source ? this : r; }
    @Override public ByteBuf setIndex(int a0, int a1) { ByteBuf r = source.setIndex(a0, a1); return r == source ? this : r; }
    @Override public int readableBytes() { return source.readableBytes(); }
    @Override public int writableBytes() { return source.writableBytes(); }
    @Override public int maxWritableBytes() { return source.maxWritableBytes(); }
    @Override public boolean isReadable() { return source.isReadable(); }
    @Override public boolean isReadable(int a0) { return source.isReadable(a0); }
    @Override public boolean isWritable() { return source.isWritable(); }
    @Override public boolean isWritable(int a0) { return source.isWritable(a0); }
    @Override public ByteBuf clear() { ByteBuf r = source.clear(); return r == source ? this : r; }
    @Override public ByteBuf markReaderIndex() { ByteBuf r = source.markReaderIndex(); return r == source ? this : r; }
    @Override public ByteBuf resetReaderIndex() { ByteBuf r = source.resetReaderIndex(); return r == source ? this : r; }
    @Override public ByteBuf markWriterIndex() { ByteBuf r = source.markWriterIndex(); return r == source ? this : r; }
    @Override public ByteBuf resetWriterIndex() { ByteBuf r = source.resetWriterIndex(); return r == source ? this : r; }
    @Override public ByteBuf discardReadBytes() { ByteBuf r = source.discardReadBytes(); return r == source ? this : r; }
    @Override public ByteBuf discardSomeReadBytes() { ByteBuf r = source.discardSomeReadBytes(); return r == source ? this : r; }
    @Override public ByteBuf ensureWritable(int a0) { ByteBuf r = source.ensureWritable(a0); return r == source ? this : r; }
    @Override public int ensureWritable(int a0, boolean a1) { return source.ensureWritable(a0, a1); }
    @Override public boolean getBoolean(int a0) { return source.getBoolean(a0); }
    @Override public byte getByte(int a0) { return source.getByte(a0); }
    @Override public short getUnsignedByte(int a0) { return source.getUnsignedByte(a0); }
    @Override public short getShort(int a0) { return source.getShort(a0); }
    @Override public short getShortLE(int a0) { return source.getShortLE(a0); }
    @Override public int getUnsignedShort(int a0) { return source.getUnsignedShort(a0); }
    @Override public int getUnsignedShortLE(int a0) { return source.getUnsignedShortLE(a0); }
    @Override public int getMedium(int a0) { return source.getMedium(a0); }
    @Override public int getMediumLE(int a0) { return source.getMediumLE(a0); }
    @Override public int getUnsignedMedium(int a0) { return source.getUnsignedMedium(a0); }
    @Override public int getUnsignedMediumLE(int a0) { return source.getUnsignedMediumLE(a0); }
    @Override public int getInt(int a0) { return source.getInt(a0); }
    @Override public int getIntLE(int a0) { return source.getIntLE(a0); }
    @Override public long getUnsignedInt(int a0) { return source.getUnsignedInt(a0); }
    @Override public long getUnsignedIntLE(int a0) { return source.getUnsignedIntLE(a0); }
    @Override public long getLong(int a0) { return source.getLong(a0); }
    @Override public long getLongLE(int a0) { return source.getLongLE(a0); }
    @Override public char getChar(int a0) { return source.getChar(a0); }
    @Override public float getFloat(int a0) { return source.getFloat(a0); }
    @Override public double getDouble(int a0) { return source.getDouble(a0); }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1) { ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { ByteBuf r = source.getBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { ByteBuf r = source.getBytes(a0, a1, a2, a3); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, byte[] a1) { ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { ByteBuf r = source.getBytes(a0, a1, a2, a3); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { ByteBuf r = source.getBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { ByteBuf r = source.getBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return source.getBytes(a0, a1, a2); }
    @Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.getBytes(a0, a1, a2, a3); }
    @Override public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return source.getCharSequence(a0, a1, a2); }
    @Override public ByteBuf setBoolean(int a0, boolean a1) { ByteBuf r = source.setBoolean(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setByte(int a0, int a1) { ByteBuf r = source.setByte(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setShort(int a0, int a1) { ByteBuf r = source.setShort(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setShortLE(int a0, int a1) { ByteBuf r = source.setShortLE(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setMedium(int a0, int a1) { ByteBuf r = source.setMedium(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setMediumLE(int a0, int a1) { ByteBuf r = source.setMediumLE(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setInt(int a0, int a1) { ByteBuf r = source.setInt(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setIntLE(int a0, int a1) { ByteBuf r = source.setIntLE(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setLong(int a0, long a1) { ByteBuf r = source.setLong(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setLongLE(int a0, long a1) { ByteBuf r = source.setLongLE(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setChar(int a0, int a1) { ByteBuf r = source.setChar(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setFloat(int a0, float a1) { ByteBuf r = source.setFloat(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setDouble(int a0, double a1) { ByteBuf r = source.setDouble(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1) { ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { ByteBuf r = source.setBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { ByteBuf r = source.setBytes(a0, a1, a2, a3); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, byte[] a1) { ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { ByteBuf r = source.setBytes(a0, a1, a2, a3); return r == source ? this : r; }
    @Override public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { ByteBuf r = source.setBytes(a0, a1); return r == source ? this : r; }
    @Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return source.setBytes(a0, a1, a2); }
    @Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return source.setBytes(a0, a1, a2, a3); }
    @Override public ByteBuf setZero(int a0, int a1) { ByteBuf r = source.setZero(a0, a1); return r == source ? this : r; }
    @Override public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) { return source.setCharSequence(a0, a1, a2); }
    @Override public boolean readBoolean() { return source.readBoolean(); }
    @Override public byte readByte() { return source.readByte(); }
    @Override public short readUnsignedByte() { return source.readUnsignedByte(); }
    @Override public short readShort() { return source.readShort(); }
    @Override public short readShortLE() { return source.readShortLE(); }
    @Override public int readUnsignedShort() { return source.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return source.readUnsignedShortLE(); }
    @Override public int readMedium() { return source.readMedium(); }
    @Override public int readMediumLE() { return source.readMediumLE(); }
    @Override public int readUnsignedMedium() { return source.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return source.readUnsignedMediumLE(); }
    @Override public int readInt() { return source.readInt(); }
    @Override public int readIntLE() { return source.readIntLE(); }
    @Override public long readUnsignedInt() { return source.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return source.readUnsignedIntLE(); }
    @Override public long readLong() { return source.readLong(); }
    @Override public long readLongLE() { return source.readLongLE(); }
    @Override public char readChar() { return source.readChar(); }
    @Override public float readFloat() { return source.readFloat(); }
    @Override public double readDouble() { return source.readDouble(); }
    @Override public ByteBuf readBytes(int a0) { ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf readSlice(int a0) { ByteBuf r = source.readSlice(a0); return r == source ? this : r; }
    @Override public ByteBuf readRetainedSlice(int a0) { ByteBuf r = source.readRetainedSlice(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf a0) { ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1) { ByteBuf r = source.readBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { ByteBuf r = source.readBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf readBytes(byte[] a0) { ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { ByteBuf r = source.readBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf readBytes(java.nio.ByteBuffer a0) { ByteBuf r = source.readBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { ByteBuf r = source.readBytes(a0, a1); return r == source ? this : r; }
    @Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return source.readBytes(a0, a1); }
    @Override public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return source.readCharSequence(a0, a1); }
    @Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.readBytes(a0, a1, a2); }
    @Override public ByteBuf skipBytes(int a0) { ByteBuf r = source.skipBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf writeBoolean(boolean a0) { ByteBuf r = source.writeBoolean(a0); return r == source ? this : r; }
    @Override public ByteBuf writeByte(int a0) { ByteBuf r = source.writeByte(a0); return r == source ? this : r; }
    @Override public ByteBuf writeShort(int a0) { ByteBuf r = source.writeShort(a0); return r == source ? this : r; }
    @Override public ByteBuf writeShortLE(int a0) { ByteBuf r = source.writeShortLE(a0); return r == source ? this : r; }
    @Override public ByteBuf writeMedium(int a0) { ByteBuf r = source.writeMedium(a0); return r == source ? this : r; }
    @Override public ByteBuf writeMediumLE(int a0) { ByteBuf r = source.writeMediumLE(a0); return r == source ? this : r; }
    @Override public ByteBuf writeInt(int a0) { ByteBuf r = source.writeInt(a0); return r == source ? this : r; }
    @Override public ByteBuf writeIntLE(int a0) { ByteBuf r = source.writeIntLE(a0); return r == source ? this : r; }
    @Override public ByteBuf writeLong(long a0) { ByteBuf r = source.writeLong(a0); return r == source ? this : r; }
    @Override public ByteBuf writeLongLE(long a0) { ByteBuf r = source.writeLongLE(a0); return r == source ? this : r; }
    @Override public ByteBuf writeChar(int a0) { ByteBuf r = source.writeChar(a0); return r == source ? this : r; }
    @Override public ByteBuf writeFloat(float a0) { ByteBuf r = source.writeFloat(a0); return r == source ? this : r; }
    @Override public ByteBuf writeDouble(double a0) { ByteBuf r = source.writeDouble(a0); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf a0) { ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1) { ByteBuf r = source.writeBytes(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { ByteBuf r = source.writeBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(byte[] a0) { ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { ByteBuf r = source.writeBytes(a0, a1, a2); return r == source ? this : r; }
    @Override public ByteBuf writeBytes(java.nio.ByteBuffer a0) { ByteBuf r = source.writeBytes(a0); return r == source ? this : r; }
    @Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return source.writeBytes(a0, a1); }
    @Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return source.writeBytes(a0, a1, a2); }
    @Override public ByteBuf writeZero(int a0) { ByteBuf r = source.writeZero(a0); return r == source ? this : r; }
    @Override public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) { return source.writeCharSequence(a0, a1); }
    @Override public int indexOf(int a0, int a1, byte a2) { return source.indexOf(a0, a1, a2); }
    @Override public int bytesBefore(byte a0) { return source.bytesBefore(a0); }
    @Override public int bytesBefore(int a0, byte a1) { return source.bytesBefore(a0, a1); }
    @Override public int bytesBefore(int a0, int a1, byte a2) { return source.bytesBefore(a0, a1, a2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor a0) { return source.forEachByte(a0); }
    @Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByte(a0, a1, a2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return source.forEachByteDesc(a0); }
    @Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return source.forEachByteDesc(a0, a1, a2); }
    @Override public ByteBuf copy() { ByteBuf r = source.copy(); return r == source ? this : r; }
    @Override public ByteBuf copy(int a0, int a1) { ByteBuf r = source.copy(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf slice() { ByteBuf r = source.slice(); return r == source ? this : r; }
    @Override public ByteBuf retainedSlice() { ByteBuf r = source.retainedSlice(); return r == source ? this : r; }
    @Override public ByteBuf slice(int a0, int a1) { ByteBuf r = source.slice(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf retainedSlice(int a0, int a1) { ByteBuf r = source.retainedSlice(a0, a1); return r == source ? this : r; }
    @Override public ByteBuf duplicate() { ByteBuf r = source.duplicate(); return r == source ? this : r; }
    @Override public ByteBuf retainedDuplicate() { ByteBuf r = source.retainedDuplicate(); return r == source ? this : r; }
    @Override public int nioBufferCount() { return source.nioBufferCount(); }
    @Override public java.nio.ByteBuffer nioBuffer() { return source.nioBuffer(); }
    @Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return source.nioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return source.internalNioBuffer(a0, a1); }
    @Override public java.nio.ByteBuffer[] nioBuffers() { return source.nioBuffers(); }
    @Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return source.nioBuffers(a0, a1); }
    @Override public boolean hasArray() { return source.hasArray(); }
    @Override public byte[] array() { return source.array(); }
    @Override public int arrayOffset() { return source.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return source.hasMemoryAddress(); }
    @Override public long memoryAddress() { return source.memoryAddress(); }
    @Override public String toString(java.nio.charset.Charset a0) { return source.toString(a0); }
    @Override public String toString(int a0, int a1, java.nio.charset.Charset a2) { return source.toString(a0, a1, a2); }
    @Override public int hashCode() { return source.hashCode(); }
    @Override public boolean equals(Object a0) { return source.equals(a0); }
    @Override public int compareTo(ByteBuf a0) { return source.compareTo(a0); }
    @Override public String toString() { return source.toString(); }
    @Override public ByteBuf retain(int a0) { ByteBuf r = source.retain(a0); return r == source ? this : r; }
    @Override public ByteBuf retain() { ByteBuf r = source.retain(); return r == source ? this : r; }
    @Override public ByteBuf touch() { ByteBuf r = source.touch(); return r == source ? this : r; }
    @Override public ByteBuf touch(Object a0) { ByteBuf r = source.touch(a0); return r == source ? this : r; }
}
