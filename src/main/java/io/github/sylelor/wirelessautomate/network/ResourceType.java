package io.github.sylelor.wirelessautomate.network;

import java.util.Locale;

import io.github.sylelor.wirelessautomate.resonator.EnergyBalance;

import org.jetbrains.annotations.Nullable;

/**
 * The five resource kinds a face can route. The order is wire and bit format (payload enum
 * codecs, {@link FaceSummary} shifts, {@link NodeIndex#role} bits): never reorder.
 */
public enum ResourceType {
    ITEM(false, true, new long[]{32, 256, 2_048, 16_384, 131_072, 1_048_576, 8_388_608L, 0}),
    FLUID(true, true, new long[]{1_000, 8_000, 64_000, 512_000, 4_096_000, 32_768_000, 262_144_000L, 0}),
    ENERGY(true, false, EnergyBalance.routerEnergyTable()),
    CHEMICAL(true, true, new long[]{1_000, 8_000, 64_000, 512_000, 4_096_000, 32_768_000, 262_144_000L, 0}),
    SOURCE(true, false, new long[]{50, 400, 3_200, 25_600, 204_800, 1_638_400, 13_107_200L, 0});

    private final boolean perTick;
    private final boolean cards;
    /** Default rate per router tier ordinal; 0 is unlimited. Items per second, the rest per tick. */
    private final long[] defaults;

    ResourceType(boolean perTick, boolean cards, long[] defaults) {
        this.perTick = perTick;
        this.cards = cards;
        this.defaults = defaults;
    }

    /** Lower-case serialized name, also the NBT key. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public static ResourceType byKey(String key) {
        for (ResourceType type : values()) {
            if (type.key().equals(key)) return type;
        }
        return null;
    }

    /** The key of this type's rate in a tier's config section. */
    public String rateKey() {
        return key() + "_rate";
    }

    /** The default rate of a tier (0 means no limit); tiers past the table repeat its last entry. */
    public long defaultRate(int tier) {
        return defaults[Math.max(0, Math.min(tier, defaults.length - 1))];
    }

    /** Whether rates of this type read per tick (true) or per second (false). */
    public boolean ratePerTick() {
        return perTick;
    }

    /** Whether faces of this type take filter cards. */
    public boolean cards() {
        return cards;
    }
}
