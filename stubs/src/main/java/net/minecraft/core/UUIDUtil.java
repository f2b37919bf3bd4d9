// Stand-in for Minecraft's UUIDUtil: UUID codecs (int-array form) and conversions.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    public static final Codec<UUID> CODEC = Codec.INT_STREAM.comapFlatMap(
            s -> { int[] a = s.limit(5).toArray(); return a.length == 4 ? DataResult.success(uuidFromIntArray(a)) : DataResult.error(() -> "Input is not a list of 4 ints"); },
            u -> Arrays.stream(uuidToIntArray(u)));
    public static final Codec<UUID> STRING_CODEC = Codec.STRING.comapFlatMap(s -> {
        try { return DataResult.success(UUID.fromString(s)); } catch (IllegalArgumentException e) { return DataResult.error(() -> "Invalid UUID " + s + ": " + e.getMessage()); }
    }, UUID::toString);
    public static final Codec<UUID> AUTHLIB_CODEC = Codec.withAlternative(STRING_CODEC, CODEC);
    public static final Codec<UUID> LENIENT_CODEC = Codec.withAlternative(CODEC, STRING_CODEC);
    /**
     * In this stub the set codec decodes into an insertion-ordered LinkedHashSet, and the
     * linked-set codec on the next line is the same object; Minecraft decodes the plain set codec
     * into an ordinary HashSet and defines the linked variant separately.
     */
    public static final Codec<java.util.Set<UUID>> CODEC_SET = CODEC.listOf().xmap(java.util.LinkedHashSet::new, java.util.ArrayList::new);
    public static final Codec<java.util.Set<UUID>> CODEC_LINKED_SET = CODEC_SET;
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, u) -> { buf.writeLong(u.getMostSignificantBits()); buf.writeLong(u.getLeastSignificantBits()); },
            buf -> new UUID(buf.readLong(), buf.readLong()));
    public static final int UUID_BYTES = 16;

    private UUIDUtil() { }

    public static UUID uuidFromIntArray(int[] a) { return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL); }
    public static int[] uuidToIntArray(UUID u) {
        long m = u.getMostSignificantBits(), l = u.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }
    public static byte[] uuidToByteArray(UUID u) {
        byte[] b = new byte[16];
        java.nio.ByteBuffer.wrap(b).putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        return b;
    }
    public static UUID createOfflinePlayerUUID(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public static com.mojang.authlib.GameProfile createOfflineProfile(String name) { return new com.mojang.authlib.GameProfile(createOfflinePlayerUUID(name), name); }
}
