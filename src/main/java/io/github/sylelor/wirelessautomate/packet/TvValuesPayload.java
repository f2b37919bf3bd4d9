package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Uma amostra de valores de uma máquina para a Tela, com a revisão e as palavras que marcam
 * valores antigos.
 */
public record TvValuesPayload(BlockPos pos, int revision, double[] values, long[] stale)
        implements CustomPacketPayload {

    /** Quantas palavras de dado antigo o pacote aceita. */
    private static final int MAX_STALE_WORDS = 4;

    public static final Type<TvValuesPayload> TYPE = new Type<>(
            WirelessAutomate.id("tv_values"));

    /** Sem {@code stale}: nenhum valor marcado como antigo. */
    public TvValuesPayload(BlockPos pos, int revision, double[] values) {
        // The empty array goes on the wire as a stale count of 0.
        this(pos, revision, values, new long[0]);
    }

    /**
     * Codec manual para {@code double[]}. O tamanho é conferido contra os bytes restantes antes
     * de ler, e um pacote que diz ter mais do que cabe é recusado.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvValuesPayload> STREAM_CODEC =
            StreamCodec.of(TvValuesPayload::encode, TvValuesPayload::decode);

    /**
     * Each array is preceded by its length so decode can size it, and the field order here must
     * mirror decode.
     */
    private static void encode(RegistryFriendlyByteBuf buf, TvValuesPayload payload) {
        BlockPos.STREAM_CODEC.encode(buf, payload.pos);
        ByteBufCodecs.VAR_INT.encode(buf, payload.revision);
        ByteBufCodecs.VAR_INT.encode(buf, payload.values.length);
        for (double value : payload.values) {
            buf.writeDouble(value);
        }
        ByteBufCodecs.VAR_INT.encode(buf, payload.stale.length);
        for (long word : payload.stale) {
            buf.writeLong(word);
        }
    }

    private static TvValuesPayload decode(RegistryFriendlyByteBuf buf) {
        BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
        int revision = ByteBufCodecs.VAR_INT.decode(buf);

        // Dividing readable bytes by Double.BYTES keeps size * 8 from overflowing. For example,
        // 100 bytes left allows at most 12 values. The stale words share those bytes, so this is
        // only an upper bound, and a short buffer still fails in readDouble.
        int size = ByteBufCodecs.VAR_INT.decode(buf);
        if (size < 0 || size > buf.readableBytes() / Double.BYTES) {
            throw new IllegalArgumentException("tamanho inválido dos valores da Tela: " + size);
        }
        double[] values = new double[size];
        for (int i = 0; i < size; i++) {
            values[i] = buf.readDouble();
        }

        // Stale is capped at MAX_STALE_WORDS (4 longs, 32 bytes) however many bytes remain.
        int words = ByteBufCodecs.VAR_INT.decode(buf);
        if (words < 0 || words > MAX_STALE_WORDS) {
            throw new IllegalArgumentException("palavras de dado antigo inválidas: " + words);
        }
        long[] stale = new long[words];
        for (int i = 0; i < words; i++) {
            stale[i] = buf.readLong();
        }
        return new TvValuesPayload(pos, revision, values, stale);
    }

    /**
     * Records compare array components by reference, so equals is overridden to compare contents.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof TvValuesPayload p
                && pos.equals(p.pos)
                && revision == p.revision
                && Arrays.equals(values, p.values)
                && Arrays.equals(stale, p.stale);
    }

    /**
     * This must stay consistent with equals: the same four fields, with arrays hashed by content.
     */
    @Override
    public int hashCode() {
        return 31 * (31 * (31 * pos.hashCode() + revision) + Arrays.hashCode(values)) + Arrays.hashCode(stale);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
