package io.github.sylelor.wirelessautomate.storage.upgrade;

import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import org.jetbrains.annotations.Nullable;

/**
 * Os upgrades de um baú: 2 slots de upgrade + a grade 3×3 escondida do craft.
 * Salvos no bloco como NBT e no item como components.
 *
 * As grades são NonNullList: o craft de 3×3 lê os itens direto de
 * {@code grid()}, sem cópia.
 */
public final class ChestUpgrades {
    /**
     * accepts() uses 1 - slot to find the other slot, which holds only while there are exactly two
     * slots.
     */
    public static final int SLOTS = 2;
    public static final int GRID_SIZE = 9;

    private static final String UPGRADES_KEY = "upgrades";
    private static final String GRID_KEY = "craft_grid";

    private final NonNullList<ItemStack> upgrades = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /**
     * Never replaced. load and apply fill it in place, so the list returned by grid() stays
     * current.
     */
    private final NonNullList<ItemStack> grid = NonNullList.withSize(GRID_SIZE, ItemStack.EMPTY);

    private final Runnable onChange;

    /** Avisados junto com o {@code onChange} do baú. Null enquanto ninguém ouve. */
    private @Nullable List<Runnable> listeners;

    public ChestUpgrades(Runnable onChange) {
        this.onChange = onChange;
    }

    public ItemStack upgrade(int slot) {
        return upgrades.get(slot);
    }

    public void setUpgrade(int slot, ItemStack stack) {
        upgrades.set(slot, stack);
        fire();
    }

    /** Aceita só upgrade de tipo diferente do que está no outro slot. */
    public boolean accepts(int slot, ItemStack stack) {
        // Checks the stack against the upgrade in the other slot.
        return fits(stack, upgrades.get(1 - slot));
    }

    /** Se {@code stack} é upgrade e não repete o tipo de {@code beside}. */
    public static boolean fits(ItemStack stack, ItemStack beside) {
        if (!(stack.getItem() instanceof ChestUpgradeItem item)) {
            return false;
        }
        // An empty slot, or one without an upgrade, beside the stack accepts any upgrade.
        return !(beside.getItem() instanceof ChestUpgradeItem other) || other.kind() != item.kind();
    }

    public boolean has(ChestUpgradeItem.Kind kind) {
        return find(kind) != null;
    }

    public @Nullable ItemStack find(ChestUpgradeItem.Kind kind) {
        for (ItemStack stack : upgrades) {
            if (stack.getItem() instanceof ChestUpgradeItem item && item.kind() == kind) {
                return stack;
            }
        }
        return null;
    }

    /** Grade do craft — a mesma instância sempre; o craft lê daqui direto. */
    public NonNullList<ItemStack> grid() {
        return grid;
    }

    /** Avisa mudança feita direto nos containers. */
    public void changed() {
        fire();
    }

    /** Liga um ouvinte; desligue com {@code unlisten} senão ele fica preso aos upgrades. */
    public void listen(Runnable listener) {
        if (listeners == null) {
            listeners = new ArrayList<>(2);
        }
        listeners.add(listener);
    }

    public void unlisten(Runnable listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * onChange always runs first, then the listeners in the order they were added.
     */
    private void fire() {
        onChange.run();
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).run();
            }
        }
    }

    /** Grade do craft vazia. */
    public boolean gridEmpty() {
        return allEmpty(grid);
    }

    /** Sem upgrades e com a grade vazia. */
    public boolean isEmpty() {
        return allEmpty(upgrades) && allEmpty(grid);
    }

    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        saveList(tag, UPGRADES_KEY, upgrades, registries);
        saveList(tag, GRID_KEY, grid, registries);
    }

    private static void saveList(CompoundTag tag, String key, NonNullList<ItemStack> stacks, HolderLookup.Provider registries) {
        // Lists that are all empty are not written. loadList clears before reading, so a missing
        // key loads back as all empty.
        if (!allEmpty(stacks)) {
            tag.put(key, ContainerHelper.saveAllItems(new CompoundTag(), stacks, registries));
        }
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        loadList(tag, UPGRADES_KEY, upgrades, registries);
        loadList(tag, GRID_KEY, grid, registries);
    }

    private static void loadList(CompoundTag tag, String key, NonNullList<ItemStack> stacks, HolderLookup.Provider registries) {
        // Clears first, so slots absent from the tag end up empty instead of keeping earlier
        // items.
        stacks.replaceAll(stack -> ItemStack.EMPTY);
        if (tag.contains(key, Tag.TAG_COMPOUND)) {
            ContainerHelper.loadAllItems(tag.getCompound(key), stacks, registries);
        }
    }

    /** Item do baú: upgrades e grade não vazios vão como components customizados. */
    public void collect(DataComponentMap.Builder components) {
        // Empty containers add no component, so a chest without upgrades or a grid leaves the
        // item's components untouched.
        if (!allEmpty(upgrades)) {
            components.set(ModDataComponents.STORAGE_UPGRADES.get(), ItemContainerContents.fromItems(upgrades));
        }
        if (!allEmpty(grid)) {
            components.set(ModDataComponents.STORAGE_CRAFT_GRID.get(), ItemContainerContents.fromItems(grid));
        }
    }

    /** Preenche direto os dois containers, sem avisar ouvintes. */
    public void apply(ItemContainerContents savedUpgrades, ItemContainerContents savedGrid) {
        // Neither onChange nor the listeners run here.
        savedUpgrades.copyInto(upgrades);
        savedGrid.copyInto(grid);
    }

    private static boolean allEmpty(NonNullList<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
