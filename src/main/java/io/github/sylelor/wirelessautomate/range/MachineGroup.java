/*
 * Holds one group of linked machines: an id, a block id, a name, a live MachineConfig profile and
 * a grid of filter-card stacks indexed by card-taking type, remote side and slot. cardIndex maps a
 * type to its place among the types whose cards() is true; the grid access methods use it, and any
 * other type reads as empty and refuses writes. save writes only the non-empty parts, and load
 * rebuilds the group and puts each card back through setCard, skipping entries with an unknown
 * type or side.
 */
package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Linked machines of one block type sharing a face profile, a display name and filter-card
 * slots (two per card-taking type and side).
 */
public final class MachineGroup {
    private static final int CARD_SLOTS = 2;
    /**
     * Built once from ResourceType.values() in declaration order, so the first index of cards
     * follows that order.
     */
    private static final ResourceType[] CARD_TYPES = cardTypes();
    private static final RemoteSide[] SIDES = RemoteSide.values();

    private final int id;
    private ResourceLocation block;
    private String name;
    private final MachineConfig profile;
    /** [card type index][side][slot]. */
    private final ItemStack[][][] cards = new ItemStack[CARD_TYPES.length][SIDES.length][CARD_SLOTS];

    public MachineGroup(int id, ResourceLocation block, String name, MachineConfig profile) {
        this.id = id;
        this.block = block;
        this.name = name;
        this.profile = profile;
        // Fills every slot with ItemStack.EMPTY so the card methods never meet a null stack.
        for (ItemStack[][] type : cards) {
            for (ItemStack[] side : type) java.util.Arrays.fill(side, ItemStack.EMPTY);
        }
    }

    private static ResourceType[] cardTypes() {
        List<ResourceType> types = new ArrayList<>();
        for (ResourceType type : ResourceType.values()) {
            if (type.cards()) types.add(type);
        }
        return types.toArray(new ResourceType[0]);
    }

    /** The type's index among the card-taking types, or -1 when it takes no cards. */
    public static int cardIndex(ResourceType type) {
        // Linear search over the card-taking types; -1 for any other type, which card and setCard
        // treat as out of range.
        for (int i = 0; i < CARD_TYPES.length; i++) {
            if (CARD_TYPES[i] == type) return i;
        }
        return -1;
    }

    public int id() {
        return id;
    }

    public ResourceLocation block() {
        return block;
    }

    public void setBlock(ResourceLocation block) {
        this.block = block;
    }

    public String name() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The live profile. */
    public MachineConfig profile() {
        return profile;
    }

    public ItemStack card(ResourceType type, RemoteSide side, int slot) {
        int t = cardIndex(type);
        // A type without cards or a slot outside 0..1 reads as empty instead of throwing.
        if (t < 0 || slot < 0 || slot >= CARD_SLOTS) return ItemStack.EMPTY;
        return cards[t][side.ordinal()][slot];
    }

    /** Returns whether the slot changed. */
    public boolean setCard(ResourceType type, RemoteSide side, int slot, ItemStack stack) {
        int t = cardIndex(type);
        if (t < 0 || slot < 0 || slot >= CARD_SLOTS) return false;
        ItemStack old = cards[t][side.ordinal()][slot];
        // ItemStack.matches compares item, count and components, so an equal stack reports no
        // change and the stored instance is kept.
        if (ItemStack.matches(old, stack)) return false;
        // Stores a copy so later changes to the caller's stack don't reach the group.
        cards[t][side.ordinal()][slot] = stack.copy();
        return true;
    }

    public boolean hasCards() {
        for (ItemStack[][] type : cards) {
            for (ItemStack[] side : type) {
                for (ItemStack stack : side) {
                    if (!stack.isEmpty()) return true;
                }
            }
        }
        return false;
    }

    /** Empties every card slot and returns the cards. */
    public List<ItemStack> removeAllCards() {
        List<ItemStack> removed = new ArrayList<>();
        for (ItemStack[][] type : cards) {
            for (ItemStack[] side : type) {
                for (int s = 0; s < side.length; s++) {
                    if (!side[s].isEmpty()) removed.add(side[s]);
                    side[s] = ItemStack.EMPTY;
                }
            }
        }
        return removed;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("id", id);
        tag.putString("block", block.toString());
        // An empty name or profile is left out; load reads a missing name back as an empty string
        // and a missing profile as an empty compound.
        if (!name.isEmpty()) tag.putString("name", name);
        CompoundTag saved = profile.save(registries);
        if (!saved.isEmpty()) tag.put("profile", saved);
        ListTag list = new ListTag();
        for (int t = 0; t < CARD_TYPES.length; t++) {
            for (RemoteSide side : SIDES) {
                for (int s = 0; s < CARD_SLOTS; s++) {
                    ItemStack stack = cards[t][side.ordinal()][s];
                    if (stack.isEmpty()) continue;
                    CompoundTag card = new CompoundTag();
                    // Type and side are stored by key, not by index, so load matches them by key
                    // whatever the enum order.
                    card.putString("type", CARD_TYPES[t].key());
                    card.putString("side", side.key());
                    card.putInt("slot", s);
                    card.put("item", stack.save(registries));
                    list.add(card);
                }
            }
        }
        if (!list.isEmpty()) tag.put("cards", list);
        return tag;
    }

    /** Null when the tag has no readable block. */
    @Nullable
    public static MachineGroup load(CompoundTag tag, HolderLookup.Provider registries) {
        ResourceLocation block = ResourceLocation.tryParse(tag.getString("block"));
        // Without a parsable block or an integer id the whole group is dropped.
        if (block == null || !tag.contains("id", Tag.TAG_INT)) return null;
        MachineGroup group = new MachineGroup(tag.getInt("id"), block, tag.getString("name"),
                MachineConfig.load(tag.getCompound("profile"), registries));
        for (Tag element : tag.getList("cards", Tag.TAG_COMPOUND)) {
            CompoundTag card = (CompoundTag) element;
            ResourceType type = ResourceType.byKey(card.getString("type"));
            // An unknown side key leaves side null, and the card is then skipped like one with an
            // unknown type.
            RemoteSide side = null;
            for (RemoteSide candidate : SIDES) {
                if (candidate.key().equals(card.getString("side"))) side = candidate;
            }
            if (type == null || side == null) continue;
            // Going through setCard also drops a slot outside 0..1 or a type that takes no cards.
            group.setCard(type, side, card.getInt("slot"),
                    ItemStack.parseOptional(registries, card.getCompound("item")));
        }
        return group;
    }
}
