/*
 * Describes one stored picture by its content hash, file format, pixel size, frame count and
 * optional author UUID, and supplies a codec that rejects malformed entries. Decoding checks the
 * hash through TvImageHash and the format through its extension lookup, then validates the whole
 * record against the size and frame limits. Building the record directly runs none of these
 * checks.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record TvPicture(String hash, TvImageFormat format, int width, int height, int frames, Optional<UUID> author) {

    public static final int HARD_SIZE = 2048;
    public static final int HARD_FRAMES = 1000;

    private static final Codec<String> HASH = Codec.STRING.validate(hash -> TvImageHash.valid(hash) ? DataResult.success(hash) : DataResult.error(() -> "resumo de imagem inválido"));

    private static final Codec<TvImageFormat> FORMAT = Codec.STRING.comapFlatMap(ext -> {
        TvImageFormat format = TvImageFormat.byExt(ext);
        return format == null ? DataResult.error(() -> "formato de imagem desconhecido: " + ext) : DataResult.success(format);
    }, TvImageFormat::ext);

    /**
     * A missing frames key decodes as 1. The final validate rejects records whose fields each
     * parsed, for example w of 4096 or frames of 0.
     */
    public static final Codec<TvPicture> CODEC = RecordCodecBuilder.<TvPicture>create(i -> i.group(
            HASH.fieldOf("hash").forGetter(TvPicture::hash),
            FORMAT.fieldOf("format").forGetter(TvPicture::format),
            Codec.INT.fieldOf("w").forGetter(TvPicture::width),
            Codec.INT.fieldOf("h").forGetter(TvPicture::height),
            Codec.INT.optionalFieldOf("frames", 1).forGetter(TvPicture::frames),
            UUIDUtil.CODEC.optionalFieldOf("author").forGetter(TvPicture::author))
            .apply(i, TvPicture::new))
            .validate(picture -> picture.valid() ? DataResult.success(picture) : DataResult.error(() -> "imagem com tamanho inválido"));

    /**
     * Derived from the hash through TvImageHash.idOf on each call.
     */
    public UUID id() {
        return TvImageHash.idOf(hash);
    }

    public boolean animated() {
        return frames > 1;
    }

    private boolean valid() {
        return width >= 1 && height >= 1 && width <= HARD_SIZE && height <= HARD_SIZE && frames >= 1 && frames <= HARD_FRAMES;
    }
}
