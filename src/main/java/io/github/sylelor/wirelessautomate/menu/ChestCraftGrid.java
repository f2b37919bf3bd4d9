/*
 * CraftingContainer over the upgrade's own list, so every read and write goes straight to the
 * caller's stacks with nothing to copy back. Each change runs the callback; beginBatch and
 * endBatch nest through a counter, changes made inside a batch only mark pending, and the
 * outermost endBatch runs the callback once. Begin and end calls must be paired.
 */
package io.github.sylelor.wirelessautomate.menu;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;

/**
 * The 3x3 crafting grid of a chest's crafting upgrade, read and written straight in the
 * upgrade's list. Every change calls back once; inside a batch the call waits for the end.
 */
final class ChestCraftGrid implements CraftingContainer {
    private final NonNullList<ItemStack> items;
    private final Runnable changed;
    private int batch;
    private boolean pending;

    ChestCraftGrid(NonNullList<ItemStack> items, Runnable changed) {
        this.items = items;
        this.changed = changed;
    }

    void beginBatch() {
        batch++;
    }

    void endBatch() {
        // An extra endBatch at depth 0 does nothing; only the call that brings the depth back to 0
        // with a change pending fires the callback.
        if (batch > 0 && --batch == 0 && pending) {
            pending = false;
            changed.run();
        }
    }

    @Override
    public int getWidth() {
        return 3;
    }

    @Override
    public int getHeight() {
        return 3;
    }

    @Override
    public List<ItemStack> getItems() {
        // Returns an unmodifiable snapshot; changes must go through setItem or removeItem.
        return List.copyOf(items);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Indices outside the grid read as EMPTY instead of throwing.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        // Taking nothing does not count as a change and sends no callback.
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Unlike removeItem, this empties the slot without calling setChanged.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.size()) return;
        items.set(slot, stack);
        setChanged();
    }

    @Override
    public void setChanged() {
        // Inside a batch the change is only recorded; endBatch delivers it.
        if (batch > 0) pending = true;
        else changed.run();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        items.replaceAll(stack -> ItemStack.EMPTY);
        setChanged();
    }

    @Override
    public void fillStackedContents(StackedContents contents) {
        for (ItemStack stack : items) contents.accountStack(stack);
    }
}
