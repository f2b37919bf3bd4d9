package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChestCompacting;
import io.github.sylelor.wirelessautomate.storage.upgrade.ChestUpgrades;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The storage chest: an {@link ItemStorage} (also served as slots by {@link ItemStorageHandler}),
 * the chest filter (limits per type), the two upgrade slots with the crafting grid, and the
 * compaction the compacting upgrade drives. Upgrades, grid and filter travel in the dropped item.
 */
public class StorageChestBlockEntity extends StorageBlockEntity {
    private final ItemStorage storage = new ItemStorage(this::capacity, this);
    private final ItemStorageHandler handler = new ItemStorageHandler(storage);
    private final ChestUpgrades upgrades = new ChestUpgrades(this::upgradesChanged);
    private final ChestCompacting compacting = new ChestCompacting(storage, this::capacity, () -> { });
    @Nullable private Filter filter;

    public StorageChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHEST.get(), pos, state);
        storage.setGate(() -> filter, compacting::stockCount);
    }

    @Override
    protected StorageKind defaultKind() {
        return StorageKind.CHEST;
    }

    public ItemStorage storage() {
        return storage;
    }

    /** The counts per item, for readers that go by item only. */
    public ItemStorage keyed() {
        return storage;
    }

    public ItemStorageHandler handler() {
        return handler;
    }

    public ChestUpgrades upgrades() {
        return upgrades;
    }

    public ChestCompacting compacting() {
        return compacting;
    }

    /** The chest filter; an empty filter when none is set. */
    public Filter filter() {
        return filter == null ? Filter.EMPTY : filter;
    }

    public void setFilter(@Nullable Filter filter) {
        this.filter = filter == null || filter.isEmpty() && filter.typeLimit() <= 0 ? null : filter;
        setChanged();
    }

    @Override
    public long total() {
        return storage.total();
    }

    @Override
    protected int types() {
        return storage.types();
    }

    /** The upgrades changed: compaction follows the compacting upgrade, a grid without the crafting upgrade goes back. */
    private void upgradesChanged() {
        syncCompacting();
        if (!upgrades.has(ChestUpgradeItem.Kind.CRAFTING) && !upgrades.gridEmpty()) {
            NonNullList<ItemStack> grid = upgrades.grid();
            for (int i = 0; i < grid.size(); i++) {
                ItemStack stack = grid.get(i);
                if (stack.isEmpty()) continue;
                long put = storage.insert(stack, stack.getCount(), false);
                if (put > 0) stack.shrink((int) put);
                if (stack.isEmpty()) grid.set(i, ItemStack.EMPTY);
            }
        }
        if (level != null) level.blockEntityChanged(worldPosition);
    }

    /** Compaction follows the compacting upgrade. */
    private void syncCompacting() {
        ItemStack stack = upgrades.find(ChestUpgradeItem.Kind.COMPACTING);
        CompactingRules rules = stack == null ? null
                : stack.getOrDefault(ModDataComponents.COMPACTING_RULES.get(), CompactingRules.DEFAULT);
        CompactingRules before = compacting.rules();
        compacting.setRules(rules);
        // New rules look at everything already stored.
        if (!Objects.equals(before, rules)) compacting.markAll();
    }

    /**
     * Empties the crafting grid into the chest; what the chest refuses goes to the player, and
     * what the player cannot hold drops. False when the grid was already empty.
     */
    public boolean returnGrid(Player player) {
        if (upgrades.gridEmpty()) return false;
        NonNullList<ItemStack> grid = upgrades.grid();
        for (int i = 0; i < grid.size(); i++) {
            ItemStack stack = grid.get(i);
            if (stack.isEmpty()) continue;
            long put = storage.insert(stack, stack.getCount(), false);
            ItemStack rest = put >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) put);
            grid.set(i, ItemStack.EMPTY);
            if (!rest.isEmpty() && !player.getInventory().add(rest)) player.drop(rest, false);
        }
        upgrades.changed();
        return true;
    }

    /** Upgrades and grid that leave with the block when it is removed without its item. */
    List<ItemStack> takeUpgrades() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < ChestUpgrades.SLOTS; i++) {
            if (!upgrades.upgrade(i).isEmpty()) out.add(upgrades.upgrade(i).copy());
        }
        for (ItemStack stack : upgrades.grid()) if (!stack.isEmpty()) out.add(stack.copy());
        return out;
    }

    /** Whether the dropped item would carry something (contents, upgrades, grid or filter). */
    boolean hasAnything() {
        return !isEmptyContents() || !upgrades.isEmpty() || filter != null;
    }

    @Override
    void serverTick() {
        super.serverTick();
        if (compacting.rules() != null) compacting.convertDirty();
        storage.closeExhausted();
    }

    @Override
    protected ListTag contentsTag(HolderLookup.Provider registries) {
        return storage.save(registries);
    }

    @Override
    protected void loadContentsTag(ListTag data, HolderLookup.Provider registries) {
        storage.load(data, registries);
        compacting.markAll();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag items = storage.save(registries);
        if (!items.isEmpty()) tag.put("items", items);
        upgrades.save(tag, registries);
        if (filter != null) {
            Filter.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), filter)
                    .result().ifPresent(t -> tag.put("filter", t));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        storage.load(tag.getList("items", Tag.TAG_COMPOUND), registries);
        upgrades.load(tag, registries);
        filter = tag.contains("filter")
                ? Filter.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("filter")).result().orElse(null)
                : null;
        // A loaded grid stays as saved; only a change of upgrades sends it back.
        syncCompacting();
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        upgrades.apply(input.getOrDefault(ModDataComponents.STORAGE_UPGRADES.get(), ItemContainerContents.EMPTY),
                input.getOrDefault(ModDataComponents.STORAGE_CRAFT_GRID.get(), ItemContainerContents.EMPTY));
        Filter carried = input.get(ModDataComponents.STORAGE_FILTER.get());
        if (carried != null) filter = carried;
        upgradesChanged();
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        upgrades.collect(builder);
        if (filter != null) builder.set(ModDataComponents.STORAGE_FILTER.get(), filter);
    }
}
