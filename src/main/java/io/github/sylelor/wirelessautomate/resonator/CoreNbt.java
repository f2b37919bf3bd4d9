/*
 * Serialises the core's formation member positions and chamber crystals to and from NBT. Members
 * are stored as a long array of packed positions. Crystals are stored as a list of compound
 * entries, each an item stack tagged with its chamber index.
 */
package io.github.sylelor.wirelessautomate.resonator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/** NBT shapes for the core's stored members and crystals. */
final class CoreNbt {
    private CoreNbt() {
    }

    static void saveMembers(CompoundTag tag, List<BlockPos> members) {
        long[] packed = new long[members.size()];
        for (int i = 0; i < packed.length; i++) packed[i] = members.get(i).asLong();
        tag.putLongArray("members", packed);
    }

    static List<BlockPos> loadMembers(CompoundTag tag) {
        List<BlockPos> loaded = new ArrayList<>();
        for (long packed : tag.getLongArray("members")) loaded.add(BlockPos.of(packed));
        // Returns an unmodifiable list; a missing key reads as an empty array and gives an empty
        // list.
        return List.copyOf(loaded);
    }

    static void saveCrystals(CompoundTag tag, List<ItemStack> crystals, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < crystals.size(); i++) {
            ItemStack stack = crystals.get(i);
            // Empty chambers are skipped, so only occupied slots are written.
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            // The chamber index is stored as a byte in the same compound as the stack's own
            // fields.
            entry.putByte("slot", (byte) i);
            list.add(stack.save(registries, entry));
        }
        tag.put("crystals", list);
    }

    static void loadCrystals(CompoundTag tag, List<ItemStack> crystals, HolderLookup.Provider registries) {
        // Every chamber is cleared first, so chambers absent from the tag load as empty rather
        // than keeping old items.
        for (int i = 0; i < crystals.size(); i++) crystals.set(i, ItemStack.EMPTY);
        ListTag list = tag.getList("crystals", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Masking reads the byte as unsigned, 0 to 255. Entries past the list size are
            // ignored, and stacks that fail to parse become empty.
            int slot = entry.getByte("slot") & 0xFF;
            if (slot < crystals.size()) {
                crystals.set(slot, ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY));
            }
        }
    }
}
