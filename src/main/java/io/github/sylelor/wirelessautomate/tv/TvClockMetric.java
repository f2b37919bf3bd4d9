package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/** Fonte numérica lida do tempo do dia: minuto do dia ou número do dia. */
public enum TvClockMetric implements StringRepresentable {
    TIME("time"),
    DAY("day");

    public static final Codec<TvClockMetric> CODEC = StringRepresentable.fromEnum(TvClockMetric::values);

    private final String id;

    TvClockMetric(String id) {
        this.id = id;
    }

    /**
     * TIME yields 0..1439. DAY yields whole days and goes negative for negative day time.
     */
    public double read(long dayTime) {
        return switch (this) {
            case TIME -> TvClock.minuteOfDay(dayTime);
            case DAY -> TvClock.day(dayTime);
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
