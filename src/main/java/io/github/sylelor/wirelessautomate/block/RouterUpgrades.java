/*
 * Holds the router's chunk-loading and range upgrade stacks plus the owner of the chunk upgrade,
 * and moves them to and from NBT. The owner is tied to the chunk upgrade: setChunk clears it for
 * an empty stack, and save and load only handle it when a chunk upgrade is present. Empty stacks
 * are not written, and a missing or unparsable key reads back as ItemStack.EMPTY.
 */
package io.github.sylelor.wirelessautomate.block;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The two upgrades a router holds — the chunk-loading one and the range one — and
 * the owner of the chunk-loading one.
 */
final class RouterUpgrades {
    /**
     * EMPTY rather than null, so callers can test isEmpty without a null check.
     */
    private ItemStack chunk = ItemStack.EMPTY;
    @Nullable private UUID chunkOwner;
    private ItemStack range = ItemStack.EMPTY;

    ItemStack chunk() { return chunk; }
    @Nullable UUID chunkOwner() { return chunkOwner; }

    void setChunk(ItemStack stack, @Nullable UUID owner) {
        chunk = stack;
        // An empty stack clears the owner whatever owner is passed.
        chunkOwner = stack.isEmpty() ? null : owner;
    }

    ItemStack range() { return range; }
    void setRange(ItemStack stack) { range = stack; }

    void save(CompoundTag tag, HolderLookup.Provider registries) {
        if (!chunk.isEmpty()) {
            tag.put("upgrade", chunk.save(registries));
            if (chunkOwner != null) tag.putUUID("upgrade_owner", chunkOwner);
        }
        if (!range.isEmpty()) tag.put("range_upgrade", range.save(registries));
    }

    void load(CompoundTag tag, HolderLookup.Provider registries) {
        // ItemStack.parse yields an Optional; a stack that fails to parse becomes EMPTY.
        chunk = tag.contains("upgrade", Tag.TAG_COMPOUND)
                ? ItemStack.parse(registries, tag.getCompound("upgrade")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // The owner is only kept while a chunk upgrade is present.
        chunkOwner = chunk.isEmpty() || !tag.hasUUID("upgrade_owner") ? null : tag.getUUID("upgrade_owner");

        // An absent key resets the field, so loading never keeps a stack from before.
        range = tag.contains("range_upgrade", Tag.TAG_COMPOUND)
                ? ItemStack.parse(registries, tag.getCompound("range_upgrade")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
    }
}
