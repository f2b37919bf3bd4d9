/*
 * Sends the Tela preview values for one container and version, the numbers that pair with
 * TvPreviewPayload. The encoder and decoder are hand-written because a double array needs an
 * explicit count. Equality and hashing compare the array contents, since record equality would
 * compare the array reference.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Valores da prévia da Tela para um container e uma versão. No fio vão como
 * VAR_INT da contagem seguido de cada valor em double; o decode aceita até 256.
 */
public record TvPreviewValuesPayload(int containerId, int version, double[] values)
        implements CustomPacketPayload {

    public static final Type<TvPreviewValuesPayload> TYPE =
            new Type<>(WirelessAutomate.id("tv_preview_values"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TvPreviewValuesPayload> STREAM_CODEC =
            StreamCodec.of(TvPreviewValuesPayload::encode, TvPreviewValuesPayload::decode);

    private static void encode(RegistryFriendlyByteBuf buf, TvPreviewValuesPayload p) {
        // order on the wire: container id, version, count, then the doubles.
        ByteBufCodecs.VAR_INT.encode(buf, p.containerId);
        ByteBufCodecs.VAR_INT.encode(buf, p.version);
        ByteBufCodecs.VAR_INT.encode(buf, p.values.length);
        // each value takes 8 bytes; the writer does not cap the count, only the reader does.
        for (double v : p.values) buf.writeDouble(v);
    }

    private static TvPreviewValuesPayload decode(RegistryFriendlyByteBuf buf) {
        int containerId = ByteBufCodecs.VAR_INT.decode(buf);
        int version = ByteBufCodecs.VAR_INT.decode(buf);
        int n = ByteBufCodecs.VAR_INT.decode(buf);
        // the count must fit both the 256 cap and the bytes left: with 40 readable bytes, n up to
        // 5 passes and n = 6 is rejected before the array is allocated.
        if (n < 0 || n > 256 || n > buf.readableBytes() / 8) {
            throw new IllegalArgumentException("tamanho inválido da prévia da Tela: " + n);
        }
        double[] values = new double[n];
        for (int i = 0; i < n; i++) values[i] = buf.readDouble();
        return new TvPreviewValuesPayload(containerId, version, values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TvPreviewValuesPayload p
                && containerId == p.containerId && version == p.version
                && Arrays.equals(values, p.values);
    }

    @Override
    public int hashCode() {
        // combines id, version and array contents so equal payloads hash alike.
        return 31 * (31 * containerId + version) + Arrays.hashCode(values);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
