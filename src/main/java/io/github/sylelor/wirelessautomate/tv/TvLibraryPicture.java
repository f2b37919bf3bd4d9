package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * One shelved picture as the library reply carries it: the picture record and the holder's label.
 */
public record TvLibraryPicture(TvPicture picture, String name) {

    /** The label's length cap. */
    public static final int MAX_NAME = 32;

    /**
     * Both fields are required when decoding. The codec itself puts no cap on the label's length.
     */
    public static final Codec<TvLibraryPicture> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            TvPicture.CODEC.fieldOf("picture").forGetter(TvLibraryPicture::picture),
            Codec.STRING.fieldOf("name").forGetter(TvLibraryPicture::name)
    ).apply(instance, TvLibraryPicture::new));
}
