package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

// Formato do texto de um binding.
public record TvFormat(
    int decimals,
    boolean abbreviate,
    boolean sign,
    String prefix,
    String suffix,
    TvUnit unit
) {
    public static final int MAX_DECIMALS = 3;
    // Tamanho maximo de prefixo e sufixo.
    public static final int MAX_AFFIX = 32;

    /**
     * One decimal, abbreviated, no sign, no affixes, seconds.
     */
    public static final TvFormat DEFAULT = new TvFormat(1, true, false, "", "", TvUnit.SECOND);

    /**
     * Every field is optional and falls back to DEFAULT, so an empty object decodes to DEFAULT.
     */
    public static final Codec<TvFormat> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.optionalFieldOf("decimals", DEFAULT.decimals).forGetter(TvFormat::decimals),
        Codec.BOOL.optionalFieldOf("abbreviate", DEFAULT.abbreviate).forGetter(TvFormat::abbreviate),
        Codec.BOOL.optionalFieldOf("sign", DEFAULT.sign).forGetter(TvFormat::sign),
        Codec.STRING.optionalFieldOf("prefix", DEFAULT.prefix).forGetter(TvFormat::prefix),
        Codec.STRING.optionalFieldOf("suffix", DEFAULT.suffix).forGetter(TvFormat::suffix),
        TvUnit.CODEC.optionalFieldOf("unit", DEFAULT.unit).forGetter(TvFormat::unit)
    ).apply(i, TvFormat::new));

    // Limita decimals e afixos no proprio tipo, entao nenhum TvFormat fica
    // fora dos limites, venha de onde vier.
    public TvFormat {
        // The codec builds through this constructor, so decoded values are limited as well.
        decimals = TvText.clamp(decimals, 0, MAX_DECIMALS);
        prefix = TvText.cut(prefix, MAX_AFFIX);
        suffix = TvText.cut(suffix, MAX_AFFIX);
    }

}
