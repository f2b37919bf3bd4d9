package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

/**
 * What to read off a storage block.
 *
 * <p>The three rate metrics ({@link #watched()}) use the block's I/O watch; the others do not.
 */
public enum TvStorageMetric implements StringRepresentable {
    /** What the storage holds. */
    STORED("stored", false),
    /** The storage's capacity. */
    CAPACITY("capacity", false),
    /** stored ÷ capacity. */
    FILL("fill", false),
    /**
     * Rates in and out per second, read from the block's I/O watch.
     */
    IN("in", true),
    OUT("out", true),
    /** IN − OUT. */
    BALANCE("balance", true);

    /**
     * Values are encoded by id, so changing an id breaks stored data.
     */
    public static final Codec<TvStorageMetric> CODEC = StringRepresentable.fromEnum(TvStorageMetric::values);

    private final String id;
    private final boolean rate;

    TvStorageMetric(String id, boolean rate) {
        this.id = id;
        this.rate = rate;
    }

    /** Whether this is a rate metric. */
    public boolean rate() {
        return rate;
    }

    /** Whether reading this needs the block's I/O watch; same as {@link #rate()}. */
    public boolean watched() {
        // Reads the same field as rate(), so the two can never disagree.
        return rate;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
