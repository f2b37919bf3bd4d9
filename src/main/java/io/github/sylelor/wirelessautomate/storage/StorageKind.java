package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.Sources;
import io.github.sylelor.wirelessautomate.resonator.EnergyBalance;

import it.unimi.dsi.fastutil.Hash;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The five storage blocks. Each holds one resource; chests and tanks keep keyed contents (one
 * entry per variant, compared by {@link #strategy}), batteries and source tanks one amount.
 */
public enum StorageKind implements StringRepresentable {
    CHEST(ResourceType.ITEM, 65_536L, Strategies.ITEMS),
    TANK(ResourceType.FLUID, 512_000L, Strategies.FLUIDS),
    BATTERY(ResourceType.ENERGY, 0L, Strategies.PLAIN),
    CHEMICAL_TANK(ResourceType.CHEMICAL, 512_000L, Strategies.PLAIN),
    SOURCE_TANK(ResourceType.SOURCE, 20_000L, Strategies.PLAIN);

    /** The resource the block stores. */
    public final ResourceType resource;
    /** Equality of two list keys of this kind (item and components, fluid and components, or plain). */
    public final Hash.Strategy<?> strategy;
    private final long basic;

    StorageKind(ResourceType resource, long basic, Hash.Strategy<?> strategy) {
        this.resource = resource;
        this.basic = basic;
        this.strategy = strategy;
    }

    /**
     * The default capacity of a tier: eight times the tier below, unlimited (0) at the last tier;
     * the battery follows the resonator balance.
     */
    public long defaultCapacity(RouterTier tier) {
        if (this == BATTERY) return EnergyBalance.batteryCapacity(tier.ordinal());
        if (tier == RouterTier.ULTIMATE) return 0L;
        return basic << (3 * tier.ordinal());
    }

    /** Whether the block can work: the chemical tank needs Mekanism, the source tank Ars Nouveau. */
    public boolean loaded() {
        return switch (this) {
            case CHEMICAL_TANK -> Chemicals.LOADED;
            case SOURCE_TANK -> Sources.LOADED;
            default -> true;
        };
    }

    /** Whether the contents are keyed (a list screen) rather than one amount. */
    public boolean keyed() {
        return this == CHEST || this == TANK || this == CHEMICAL_TANK;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The kind of a serialized name, or null. */
    public static StorageKind byName(String name) {
        for (StorageKind kind : values()) {
            if (kind.getSerializedName().equals(name)) return kind;
        }
        return null;
    }

    private static final class Strategies {
        static final Hash.Strategy<ItemStack> ITEMS = new Hash.Strategy<>() {
            @Override
            public int hashCode(ItemStack stack) {
                return stack == null ? 0 : ItemStack.hashItemAndComponents(stack);
            }

            @Override
            public boolean equals(ItemStack a, ItemStack b) {
                return a == b || a != null && b != null && ItemStack.isSameItemSameComponents(a, b);
            }
        };
        static final Hash.Strategy<FluidStack> FLUIDS = new Hash.Strategy<>() {
            @Override
            public int hashCode(FluidStack stack) {
                return stack == null ? 0 : FluidStack.hashFluidAndComponents(stack);
            }

            @Override
            public boolean equals(FluidStack a, FluidStack b) {
                return a == b || a != null && b != null && FluidStack.isSameFluidSameComponents(a, b);
            }
        };
        static final Hash.Strategy<Object> PLAIN = new Hash.Strategy<>() {
            @Override
            public int hashCode(Object o) {
                return Objects.hashCode(o);
            }

            @Override
            public boolean equals(Object a, Object b) {
                return Objects.equals(a, b);
            }
        };
    }
}
