package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The Core Eco of an Ultimate core, fed by cracked signal crystals tuned to
 * the Ultimate tier. Has no effect on cores of other tiers.
 */
public final class CoreEcoState {
    /**
     * Shared by save, load and removeFrom.
     */
    static final String KEY = "eco";

    private final ResonanceCoreBlockEntity core;

    private long eco;

    CoreEcoState(ResonanceCoreBlockEntity core) {
        this.core = core;
    }

    public long value() {
        return eco;
    }

    /** A cracked signal crystal tuned to the Ultimate tier. */
    public static boolean isFuel(ItemStack stack) {
        return stack.getItem() instanceof SignalCrystalItem crystal
                && crystal.tunedTier() == RouterTier.ULTIMATE
                && SignalCrystalItem.isCracked(stack);
    }

    private boolean ultimate() {
        return core.tier() == RouterTier.ULTIMATE;
    }

    /** How much of the offered stack fits below the cap; 0 when it is refused. */
    public int room(ItemStack stack) {
        // Only an Ultimate core takes fuel; other tiers refuse it outright.
        if (!ultimate() || stack.isEmpty() || !isFuel(stack)) {
            return 0;
        }
        return CoreEco.room(eco, Config.ecoMax(), stack.getCount());
    }

    /** Absorbs what fits of the stack; returns the absorbed count and dirties the block. */
    public int burn(ItemStack stack, boolean simulate) {
        int room = room(stack);
        // A simulation returns the same count but changes nothing.
        if (!simulate && room > 0) {
            eco = CoreEco.add(eco, room);
            // The generation is invalidated and the block dirtied only when eco actually grows.
            core.invalidateGeneration();
            core.setChanged();
        }
        return room;
    }

    /** The bonus applied to a value; the identity on a non-Ultimate core. */
    long apply(long base) {
        return ultimate() ? CoreEco.apply(base, eco, Config.ecoBonus(), Config.ecoMax()) : base;
    }

    /** The current factor; 1.0 on a non-Ultimate core. */
    public double factor() {
        return ultimate() ? CoreEco.factor(eco, Config.ecoBonus(), Config.ecoMax()) : 1.0;
    }

    void save(CompoundTag tag) {
        // Zero is not written; load reads a missing key as 0.
        if (eco > 0) {
            tag.putLong(KEY, eco);
        }
    }

    void load(CompoundTag tag) {
        // A negative stored value clamps to 0.
        eco = Math.max(0, tag.getLong(KEY));
    }

    void collectComponents(DataComponentMap.Builder components) {
        // Only positive eco becomes a component; restore reads an absent one as 0.
        if (eco > 0) {
            components.set(ModDataComponents.RESONATOR_ECO.get(), eco);
        }
    }

    void restore(@Nullable Long component) {
        eco = component != null ? Math.max(0, component) : 0;
    }

    static void removeFrom(CompoundTag tag) {
        tag.remove(KEY);
    }
}
