// Stand-in for Minecraft's ChestMenu: a grid of container slots above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;
    private final int size;

    public static ChestMenu threeRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x3, id, inv, new SimpleContainer(27), 3, 9); }
    public static ChestMenu threeRows(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.GENERIC_9x3, id, inv, c, 3, 9); }
    public static ChestMenu sixRows(int id, Inventory inv) { return new ChestMenu(MenuType.GENERIC_9x6, id, inv, new SimpleContainer(54), 6, 9); }
    public static ChestMenu sixRows(int id, Inventory inv, Container c) { return new ChestMenu(MenuType.GENERIC_9x6, id, inv, c, 6, 9); }

    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container container, int rows) { this(type, id, inv, container, rows, 9); }
    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container container, int rows, int cols) {
        super(type, id);
        this.container = container;
        this.containerRows = rows;
        // Minecraft throws when the container has fewer slots than rows times nine; this stub
        // instead adds a slot only for each index the container has.
        this.size = Math.min(rows * cols, container.getContainerSize());
        container.startOpen(inv.player);
        for (int i = 0; i < size; i++) addSlot(new Slot(container, i, 8 + (i % cols) * 18, 18 + (i / cols) * 18));
        int top = 18 + rows * 18 + 13;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, top + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, top + 58));
    }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot.hasItem()) {
            ItemStack s = slot.getItem();
            result = s.copy();
            if (index < size) { if (!moveItemStackTo(s, size, slots.size(), true)) return ItemStack.EMPTY; }
            else if (!moveItemStackTo(s, 0, size, false)) return ItemStack.EMPTY;
            if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        }
        return result;
    }
    @Override public void removed(Player player) { super.removed(player); container.stopOpen(player); }
    public Container getContainer() { return container; }
    public int getRowCount() { return containerRows; }
}
