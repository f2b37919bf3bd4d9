package io.github.sylelor.wirelessautomate.tv;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * The name of an uploaded picture: the SHA-256 of its file as 64 lower-case hex characters. Packets
 * carry it as its 32 raw bytes.
 */
public final class TvImageHash {
    /** Raw length of a hash. */
    public static final int BYTES = 32;
    /** Characters of the short form shown in commands; well above {@link TvImageModeration#MIN_PREFIX}. */
    private static final int BRIEF = 12;
    private static final HexFormat HEX = HexFormat.of();

    private TvImageHash() {
    }

    public static String of(byte[] data) {
        try {
            return HEX.formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Exactly 64 lower-case hex characters. */
    public static boolean valid(@Nullable String hash) {
        if (hash == null || hash.length() != BYTES * 2) return false;
        for (int i = 0; i < hash.length(); i++) {
            char c = hash.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f')) return false;
        }
        return true;
    }

    /** The 32 raw bytes of a valid hash. */
    public static byte[] bytes(String hash) {
        if (!valid(hash)) throw new IllegalArgumentException("invalid image hash: " + hash);
        return HEX.parseHex(hash);
    }

    /** The hex form of 32 raw bytes. */
    public static String hex(byte[] raw) {
        if (raw.length != BYTES) throw new IllegalArgumentException("image hash of " + raw.length + " bytes");
        return HEX.formatHex(raw);
    }

    /** The short prefix shown in lists; {@link TvImageModeration#find} resolves it back. */
    public static String brief(String hash) {
        return hash.length() <= BRIEF ? hash : hash.substring(0, BRIEF);
    }

    /** The picture id of a hash: its first 128 bits, so every screen derives the same id. */
    public static UUID idOf(String hash) {
        ByteBuffer buf = ByteBuffer.wrap(bytes(hash));
        return new UUID(buf.getLong(), buf.getLong());
    }
}
