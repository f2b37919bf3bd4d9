package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jetbrains.annotations.Nullable;

/** Keyed items with {@code long} counts: a storage chest read and moved without slots. */
public interface BulkItems {
    BlockCapability<BulkItems, @Nullable Direction> BLOCK =
            BlockCapability.createSided(WirelessAutomate.id("bulk_items"), BulkItems.class);

    /** Everything held, all keys together. */
    long total();

    /** The most it holds; 0 or less reads as unbounded. */
    long capacity();

    /** Accepts up to {@code amount} of {@code key}; returns what was (or would be) accepted. */
    long insert(ItemStack key, long amount, boolean simulate);

    /** Removes up to {@code amount} of exactly {@code key}; returns what was (or would be) removed. */
    long extract(ItemStack key, long amount, boolean simulate);

    /** How much of exactly {@code key} is held. */
    long count(ItemStack key);
}
