package io.github.sylelor.wirelessautomate.block;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Locale;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Os tiers do roteador (e dos blocos que usam {@link RouterBlock#TIER}). A ordem é formato: os
 * ordinais indexam tabelas de 8 entradas e os modelos leem o ordinal. Os três tiers do Allthemodium
 * só valem com esse mod carregado; {@link #next}/{@link #previous} os pulam quando não valem.
 */
public enum RouterTier implements StringRepresentable {
    BASIC(false),
    ADVANCED(false),
    ELITE(false),
    EMERALD(false),
    ALLTHEMODIUM(true),
    VIBRANIUM(true),
    UNOBTAINIUM(true),
    ULTIMATE(false);

    public static final Codec<RouterTier> CODEC = StringRepresentable.fromEnum(RouterTier::values);
    public static final StreamCodec<ByteBuf, RouterTier> STREAM_CODEC =
            ByteBufCodecs.VAR_INT.map(i -> values()[i], RouterTier::ordinal);

    private static final RouterTier[] VALUES = values();

    /** Tier que só existe com o Allthemodium. */
    private final boolean allthemodium;

    RouterTier(boolean allthemodium) {
        this.allthemodium = allthemodium;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "tier.wirelessautomate." + getSerializedName();
    }

    /** Se o tier vale nesta partida: os do Allthemodium só com o mod. */
    public boolean loaded() {
        return !allthemodium || ModList.get().isLoaded("allthemodium");
    }

    /** O próximo tier carregado, ou {@code null} no topo. */
    public @Nullable RouterTier next() {
        for (int i = ordinal() + 1; i < VALUES.length; i++) {
            if (VALUES[i].loaded()) return VALUES[i];
        }
        return null;
    }

    /** O tier carregado anterior, ou {@code null} no primeiro. */
    public @Nullable RouterTier previous() {
        for (int i = ordinal() - 1; i >= 0; i--) {
            if (VALUES[i].loaded()) return VALUES[i];
        }
        return null;
    }

    /** Se {@code target} é o degrau logo acima deste. */
    public boolean stepsTo(RouterTier target) {
        return next() == target;
    }

    /**
     * Se um bloco deste tier aceita o cartão {@code origin → target}: com origem, só o tier da
     * origem sobe; o cartão antigo, sem origem, sobe qualquer tier abaixo do destino.
     */
    public boolean acceptsCard(@Nullable RouterTier origin, RouterTier target) {
        return origin != null ? this == origin && ordinal() < target.ordinal() : ordinal() < target.ordinal();
    }
}
