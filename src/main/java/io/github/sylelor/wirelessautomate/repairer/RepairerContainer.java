/*
 * Presents the repairer's item list as a vanilla Container, reading and writing the block entity's
 * list directly. Input slots whose line has an end time, whether running or blocked, refuse
 * removal and replacement. Mutations other than removeItemNoUpdate go through itemsChanged, which
 * marks the entity changed, flags a sync, runs a catch-up tick and notifies neighbors.
 */
package io.github.sylelor.wirelessautomate.repairer;

import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * The crystal repairer's {@link Container}: 8 inputs, 1 feed slot and 8 outputs
 * in one flat slot array. Inputs of running lines are locked.
 */
public final class RepairerContainer implements Container {

    private final RepairerBlockEntity repairer;

    RepairerContainer(final RepairerBlockEntity repairer) {
        this.repairer = repairer;
    }

    @Override
    public int getContainerSize() {
        return RepairerSlots.TOTAL;
    }

    @Override
    public boolean isEmpty() {
        for (final ItemStack stack : repairer.items()) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(final int slot) {
        return repairer.items().get(slot);
    }

    /**
     * A slot is locked while its line's end is nonzero, which includes blocked lines; feed and
     * output slots never lock.
     */
    private boolean locked(final int slot) {
        return RepairerSlots.isInput(slot) && repairer.lineEnd(slot) > 0L;
    }

    @Override
    public ItemStack removeItem(final int slot, final int amount) {
        if (locked(slot)) {
            return ItemStack.EMPTY;
        }
        final ItemStack removed = ContainerHelper.removeItem(repairer.items(), slot, amount);
        if (!removed.isEmpty()) {
            repairer.itemsChanged();
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(final int slot) {
        if (locked(slot)) {
            return ItemStack.EMPTY;
        }
        // Unlike removeItem, this skips itemsChanged, so no tick, sync or neighbor update follows.
        return ContainerHelper.takeItem(repairer.items(), slot);
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        if (locked(slot)) {
            return;
        }
        repairer.items().set(slot, stack);
        // Runs even for an empty stack, and because itemsChanged wakes the machine, placing a
        // crystal can start its line within this call.
        repairer.itemsChanged();
    }

    @Override
    public boolean canPlaceItem(final int slot, final ItemStack stack) {
        // Inputs take cracked crystals, slot 8 takes feed crystals, outputs take nothing.
        if (RepairerSlots.isInput(slot)) {
            return RepairerSlots.acceptsCracked(stack);
        }
        return slot == RepairerSlots.FEED && RepairerSlots.acceptsFeed(stack);
    }

    @Override
    public int getMaxStackSize() {
        return 64;
    }

    @Override
    public boolean stillValid(final Player player) {
        return Container.stillValidBlockEntity(repairer, player);
    }

    @Override
    public void setChanged() {
        // Routing setChanged to itemsChanged means an in-place edit of a stack also wakes the
        // lines.
        repairer.itemsChanged();
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < repairer.items().size(); slot++) {
            if (locked(slot)) {
                continue; // running lines keep their crystal
            }
            repairer.items().set(slot, ItemStack.EMPTY);
        }
        // Called once after the loop, even when every slot it visited was locked.
        repairer.itemsChanged();
    }
}
