package io.github.sylelor.wirelessautomate.dock;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Insere pilhas num handler juntando o mesmo item nos slots que já o têm e lembrando o último slot
 * usado, para tentar ele primeiro na próxima inserção no mesmo handler.
 */
final class DockStacker {
    /**
     * Cached once per handler class: true only when the class name starts with "mekanism.".
     */
    private static final ClassValue<Boolean> OVERSIZED =
            new ClassValue<>() {
                @Override
                protected Boolean computeValue(Class<?> type) {
                    return type.getName().startsWith("mekanism.");
                }
            };

    /** Handlers de Mek aceitam pilhas acima do máximo do item. */
    static boolean takesOversized(IItemHandler handler) {
        return OVERSIZED.get(handler.getClass());
    }

    @Nullable private IItemHandler handler;
    private int slot;

    /** Solta o slot lembrado. */
    void reset() {
        handler = null;
    }

    /**
     * Returns what did not fit. An empty stack, or one of which nothing went in, comes back as the
     * same instance.
     */
    ItemStack insert(IItemHandler target, ItemStack stack) {
        if (stack.isEmpty()) return stack;
        int max = stack.getMaxStackSize();
        // Pilha acima do máximo do item é inserida em partes do máximo, a não ser que o handler
        // aceite pilhas maiores.
        if (stack.getCount() > max && !takesOversized(target)) {
            // Example: 150 of an item with max 64 goes in parts of 64, 64 and 22. The loop stops
            // at the first part that is not fully taken.
            int left = stack.getCount();
            while (left > 0) {
                int part = Math.min(left, max);
                ItemStack rest = insertStacked(target, stack.copyWithCount(part));
                left -= part - rest.getCount();
                if (!rest.isEmpty()) break;
            }
            // A copy is made only when something was inserted.
            return left == stack.getCount() ? stack : stack.copyWithCount(left);
        }
        return insertStacked(target, stack);
    }

    private ItemStack insertStacked(IItemHandler target, ItemStack stack) {
        // Unstackable items skip the remembered slot and clear it.
        if (!stack.isStackable()) {
            handler = null;
            return ItemHandlerHelper.insertItemStacked(target, stack, false);
        }
        // The slot is checked against getSlots because the handler may have shrunk since it was
        // remembered.
        if (target == handler
                && slot < target.getSlots()
                && ItemStack.isSameItemSameComponents(target.getStackInSlot(slot), stack)) {
            stack = target.insertItem(slot, stack, false);
            if (stack.isEmpty()) return stack;
        }
        int slots = target.getSlots();
        // Slots already holding the same item are filled before empty ones.
        for (int i = 0; i < slots; i++) {
            if (ItemStack.isSameItemSameComponents(target.getStackInSlot(i), stack)) {
                stack = target.insertItem(i, stack, false);
                if (stack.isEmpty()) {
                    remember(target, i);
                    return stack;
                }
            }
        }
        for (int i = 0; i < slots; i++) {
            if (target.getStackInSlot(i).isEmpty()) {
                stack = target.insertItem(i, stack, false);
                if (stack.isEmpty()) {
                    remember(target, i);
                    return stack;
                }
            }
        }
        // The slot is forgotten when the stack did not fully fit, so the next insert scans from
        // the start.
        handler = null;
        return stack;
    }

    private void remember(IItemHandler target, int at) {
        handler = target;
        slot = at;
    }
}
