/*
 * Holds one long in a ScalarStore and saves it in two forms. The store's change callback is
 * contentsChanged, its capacity follows this block's configured capacity, and passing this as
 * owner routes its moves to the watch. contentsTag and loadContentsTag carry the amount as a
 * one-record list for the stash and the dropped item. saveAdditional and loadAdditional keep it as
 * a plain long under key in the block's own NBT.
 */
package io.github.sylelor.wirelessautomate.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A storage block holding one {@code long} in a {@link ScalarStore}, saved under {@code key} (battery, Source tank). */
public abstract class ScalarStorageBlockEntity extends StorageBlockEntity {
    /**
     * The store reports each insert and extract to this entity with a null group.
     */
    private final ScalarStore store = new ScalarStore(this::contentsChanged, this::capacity, this);
    private final String key;

    protected ScalarStorageBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, String key) {
        super(type, pos, state);
        this.key = key;
    }

    public ScalarStore store() {
        return store;
    }

    @Override
    public long total() {
        return store.stored();
    }

    @Override
    protected int types() {
        // Stored into StorageContents by dropStack, so the item's tooltip shows 1 type or none.
        return store.stored() > 0 ? 1 : 0;
    }

    @Override
    protected ListTag contentsTag(HolderLookup.Provider registries) {
        return ScalarEnergy.amountTag(store.stored());
    }

    @Override
    protected void loadContentsTag(ListTag data, HolderLookup.Provider registries) {
        // Only the first record's count is read; a missing count reads as 0.
        store.set(data.getCompound(0).getLong("count"));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Zero is not written, and a missing key reads back as 0 on load, so an empty block saves
        // no key.
        if (store.stored() > 0) tag.putLong(key, store.stored());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // set runs the change callback only when the value differs from what the store holds.
        store.set(tag.getLong(key));
    }
}
