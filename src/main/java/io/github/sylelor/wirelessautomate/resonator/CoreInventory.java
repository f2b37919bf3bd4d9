/*
 * Exposes the resonance core's crystals, catalyst and, on the Ultimate tier, IO Air unit as a
 * vanilla Container by reading and writing the block entity directly. Slots 0 to chambers-1 each
 * hold one uncracked signal crystal. The next slot is the catalyst, whose count is the core's
 * redstone level. On Ultimate the slot after that feeds the air unit: it always reads as empty and
 * only takes input. setItem enforces what each slot may hold, and anything that does not fit goes
 * through drop, which does nothing client-side.
 */
package io.github.sylelor.wirelessautomate.resonator;

import io.github.sylelor.wirelessautomate.block.RouterTier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The core's inventory surface: the crystal chambers, the catalyst and, on
 * the Ultimate tier only, the IO Air slot.
 *
 * <p>This is a view over the block entity rather than a second copy of the
 * data. Anything a slot cannot hold is dropped in front of the core.
 */
public final class CoreInventory implements Container {
    /**
     * The block entity that every read and write goes to; this class keeps no slot state of its
     * own.
     */
    private final ResonanceCoreBlockEntity core;

    public CoreInventory(ResonanceCoreBlockEntity core) {
        this.core = core;
    }

    private boolean isCatalyst(int slot) {
        // The catalyst sits directly after the crystal chambers, so with three chambers it is slot
        // 3.
        return slot == core.chambers();
    }

    /**
     * The IO Air slot for a tier, or -1 when it has none. Only the Ultimate
     * core has one.
     */
    public static int ecoSlot(RouterTier tier) {
        // The slot is one past CoreMath.chambers for the tier's ordinal; every other tier returns
        // -1, so isEco never matches for them.
        return tier == RouterTier.ULTIMATE ? CoreMath.chambers(tier.ordinal()) + 1 : -1;
    }

    private boolean isEco(int slot) {
        // The slot >= 0 check keeps a negative slot from matching the -1 that non-Ultimate tiers
        // return.
        return slot >= 0 && slot == ecoSlot(core.tier());
    }

    private boolean inRange(int slot) {
        return slot >= 0 && slot < getContainerSize();
    }

    @Override
    public int getContainerSize() {
        // Chambers plus the catalyst, plus one more for the air slot on Ultimate: four chambers
        // give 5 slots, or 6 with an air slot.
        return core.chambers() + (ecoSlot(core.tier()) < 0 ? 1 : 2);
    }

    @Override
    public boolean isEmpty() {
        // The catalyst counts as filled whenever the redstone level is positive; the air slot
        // never counts.
        if (core.redstone() > 0) {
            return false;
        }
        for (int i = 0; i < core.chambers(); i++) {
            if (!core.crystals().get(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (!inRange(slot) || isEco(slot)) {
            return ItemStack.EMPTY;
        }
        if (isCatalyst(slot)) {
            return core.catalyst().stack();
        }
        // Returns a copy, so callers cannot change the stored crystal through the returned stack.
        return core.crystals().get(slot).copy();
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (amount <= 0 || !inRange(slot) || isEco(slot)) {
            return ItemStack.EMPTY;
        }
        if (isCatalyst(slot)) {
            // The catalyst is taken partially: asking for 5 with 3 loaded returns 3 and leaves the
            // count at 0 with the item type kept.
            int taken = Math.min(amount, core.redstone());
            if (taken <= 0) {
                return ItemStack.EMPTY;
            }
            Item item = core.catalyst().item();
            core.setCatalyst(item, core.redstone() - taken);
            return new ItemStack(item, taken);
        }
        // A chamber holds a single item, so any positive amount takes the whole crystal.
        return removeItemNoUpdate(slot);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (!inRange(slot) || isEco(slot)) {
            return ItemStack.EMPTY;
        }
        if (isCatalyst(slot)) {
            ItemStack taken = core.catalyst().stack();
            if (!taken.isEmpty()) {
                // The count goes to zero but the item type stays recorded.
                core.setCatalyst(taken.getItem(), 0);
            }
            return taken;
        }
        ItemStack stack = core.crystals().get(slot).copy();
        if (!stack.isEmpty()) {
            core.setCrystalAt(slot, ItemStack.EMPTY);
        }
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (!inRange(slot)) {
            drop(stack);
            return;
        }
        if (isEco(slot)) {
            // The air unit takes what it can burn; the rest is dropped.
            ItemStack rest = stack.copyWithCount(stack.getCount() - core.eco().burn(stack, false));
            // Whatever burn reports as consumed is subtracted: 10 offered with 6 burned drops the
            // remaining 4.
            drop(rest);
            return;
        }
        if (isCatalyst(slot)) {
            if (stack.isEmpty()) {
                core.setCatalyst(core.catalyst().item(), 0);
            } else if (!CoreCatalyst.accepts(core.tier(), stack)) {
                // An item the tier does not accept may only lower the loaded
                // count of the same item; anything else is dropped.
                if (core.redstone() > 0 && stack.is(core.catalyst().item())) {
                    // This can only lower the count: holding 10, a stack of 4 sets it to 4, while
                    // a stack of 20 leaves it at 10.
                    core.setCatalyst(stack.getItem(), Math.min(stack.getCount(), core.redstone()));
                } else {
                    drop(stack);
                }
            } else {
                // An accepted catalyst replaces the count outright, clamped to MAX_REDSTONE, and
                // the excess above the cap is dropped.
                int kept = Math.min(stack.getCount(), ResonanceCoreBlockEntity.MAX_REDSTONE);
                core.setCatalyst(stack.getItem(), kept);
                drop(stack.copyWithCount(stack.getCount() - kept));
            }
            return;
        }
        if (stack.isEmpty()) {
            core.setCrystalAt(slot, ItemStack.EMPTY);
        } else if (stack.getItem() instanceof SignalCrystalItem && !SignalCrystalItem.isCracked(stack)) {
            // Only one crystal per chamber is kept: a stack of 3 stores one and drops two.
            core.setCrystalAt(slot, stack.copyWithCount(1));
            drop(stack.copyWithCount(stack.getCount() - 1));
        } else {
            drop(stack); // cracked crystals and other items are never stored
        }
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (isEco(slot)) {
            return core.eco().room(stack) > 0;
        }
        if (isCatalyst(slot)) {
            return core.catalyst().canAdd(core.tier(), stack);
        }
        return stack.getItem() instanceof SignalCrystalItem && !SignalCrystalItem.isCracked(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        // Access ends when the structure stops being formed, not only when the block entity is
        // removed or the player moves away.
        return !core.isRemoved() && core.formed()
                && Container.stillValidBlockEntity(core, player);
    }

    @Override
    public void setChanged() {
        core.setChanged();
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < core.chambers(); i++) {
            core.setCrystalAt(i, ItemStack.EMPTY);
        }
        // Keeps the catalyst item type and zeroes its count, as an empty setItem does; the air
        // unit is left untouched.
        core.setCatalyst(core.catalyst().item(), 0);
    }

    private void drop(ItemStack stack) {
        Level level = core.getLevel();
        // Only the server spawns item entities; on the client, or without a level, the stack is
        // discarded.
        if (stack.isEmpty() || level == null || level.isClientSide) {
            return;
        }
        // Spawns a copy of the stack at the centre of the block adjacent to the core, in the
        // direction of its FACING property.
        BlockPos front = core.getBlockPos().relative(
                core.getBlockState().getValue(ResonatorPartBlock.FACING));
        Containers.dropItemStack(level, front.getX() + 0.5, front.getY() + 0.5, front.getZ() + 0.5, stack.copy());
    }
}
