/*
 * Lists the values a TV binding can show for a network and computes them. Per-second rates and
 * state counts come from flow stats through read, while held amounts, capacity and fill come from
 * sampler data through readHeld. Each constant carries a serialized id used by CODEC and a flag
 * marking the per-second rates.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;

import io.github.sylelor.wirelessautomate.network.FlowSampler;
import io.github.sylelor.wirelessautomate.network.FlowStats;
import io.github.sylelor.wirelessautomate.storage.StorageMath;

import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/**
 * Values a TV binding can show for a network.
 */
public enum TvMetric implements StringRepresentable {
    /**
     * The second argument is the rate flag: true only for IN through BALANCE, the per-second
     * values.
     */
    IN("in", true),
    OUT("out", true),
    STORED("stored", true),
    RELEASED("released", true),
    BALANCE("balance", true),
    MOVING("moving", false),
    EMPTY("empty", false),
    WAITING("waiting", false),
    FULL("full", false),
    REDSTONE("redstone", false),
    // Amounts currently held, not per-second rates.
    HELD("held", false),
    HELD_CAPACITY("held_capacity", false),
    HELD_FILL("held_fill", false);

    /**
     * Encodes and decodes each constant by the id returned from getSerializedName.
     */
    public static final Codec<TvMetric> CODEC = StringRepresentable.fromEnum(TvMetric::values);

    private final String id;
    private final boolean rate;

    TvMetric(String id, boolean rate) {
        this.id = id;
        this.rate = rate;
    }

    public boolean rate() {
        return rate;
    }

    /**
     * Whether this metric is read from held amounts rather than from flow stats.
     */
    public boolean held() {
        return this == HELD || this == HELD_CAPACITY || this == HELD_FILL;
    }

    /**
     * Whether this metric is a 0..1 ratio.
     */
    public boolean fraction() {
        return this == HELD_FILL;
    }

    public double readHeld(FlowSampler.@Nullable Held held) {
        // Missing held data reads as NaN, unlike read, which gives 0 for missing stats.
        if (held == null) return Double.NaN;
        return switch (this) {
            case HELD -> held.stored();
            case HELD_CAPACITY -> held.capacity();
            // Fill is stored over capacity, computed by StorageMath.fraction.
            case HELD_FILL -> StorageMath.fraction(held.stored(), held.capacity());
            // Non-held metrics have no held value.
            default -> Double.NaN;
        };
    }

    public double read(@Nullable FlowStats stats) {
        // Missing stats read as 0, so a network with no recorded flows shows zero rather than
        // nothing.
        if (stats == null) return 0.0;
        FlowStats.States states = stats.states();
        return switch (this) {
            case IN -> stats.producedPerSecond();
            case OUT -> stats.consumedPerSecond();
            case STORED -> stats.storedPerSecond();
            case RELEASED -> stats.releasedPerSecond();
            case BALANCE -> stats.balancePerSecond();
            // Adds moving sources and moving destinations, e.g. 2 and 3 give 5.
            case MOVING -> states.sourcesMoving() + states.destinationsMoving();
            case EMPTY -> states.sourcesEmpty();
            case WAITING -> states.sourcesWaiting();
            case FULL -> states.destinationsFull();
            case REDSTONE -> states.redstoneStopped();
            // The held metrics never reach the per-second path.
            case HELD, HELD_CAPACITY, HELD_FILL -> Double.NaN;
        };
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
