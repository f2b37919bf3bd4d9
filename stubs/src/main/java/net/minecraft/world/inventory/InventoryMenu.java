// Stand-in for Minecraft's InventoryMenu: the player's own menu (2x2 crafting, armour, inventory, offhand).
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final int RESULT_SLOT = 0;
    public static final int CRAFT_SLOT_START = 1;
    public static final int CRAFT_SLOT_END = 5;
    public static final int ARMOR_SLOT_START = 5;
    public static final int ARMOR_SLOT_END = 9;
    public static final int INV_SLOT_START = 9;
    public static final int INV_SLOT_END = 36;
    public static final int USE_ROW_SLOT_START = 36;
    public static final int USE_ROW_SLOT_END = 45;
    public static final int SHIELD_SLOT = 45;

    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final ResultContainer resultSlots = new ResultContainer();
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inv, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        addSlot(new ResultSlot(inv.player, craftSlots, resultSlots, 0, 154, 28));
        for (int y = 0; y < 2; y++) for (int x = 0; x < 2; x++) addSlot(new Slot(craftSlots, x + y * 2, 98 + x * 18, 18 + y * 18));
        // Plain slots that accept any item here, whereas Minecraft uses armour slots that take
        // only items for that equipment slot.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inv, 39 - i, 8, 8 + i * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 142));
        addSlot(new Slot(inv, 40, 77, 62));
    }

    public static boolean isHotbarSlot(int i) { return i >= 36 && i < 45 || i == 45; }
    @Override public void slotsChanged(Container c) { CraftingMenu.slotChangedCraftingGrid(this, owner.level(), owner, craftSlots, resultSlots); super.slotsChanged(c); }
    @Override public void removed(Player p) { super.removed(p); resultSlots.clearContent(); if (!p.level().isClientSide) clearContainer(p, craftSlots); }
    @Override public boolean stillValid(Player p) { return true; }
    @Override public ItemStack quickMoveStack(Player p, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        // Unlike Minecraft, no branch here sends an armour piece to its empty armour slot or an
        // offhand item to the offhand slot.
        if (index == 0) { if (!moveItemStackTo(s, 9, 45, true)) return ItemStack.EMPTY; slot.onQuickCraft(s, copy); }
        else if (index >= 1 && index < 9) { if (!moveItemStackTo(s, 9, 45, false)) return ItemStack.EMPTY; }
        else if (index >= 9 && index < 36) { if (!moveItemStackTo(s, 36, 45, false)) return ItemStack.EMPTY; }
        else if (index >= 36 && index < 45) { if (!moveItemStackTo(s, 9, 36, false)) return ItemStack.EMPTY; }
        else if (!moveItemStackTo(s, 9, 45, false)) return ItemStack.EMPTY;
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY, copy); else slot.setChanged();
        if (s.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(p, s);
        return copy;
    }
    public CraftingContainer getCraftSlots() { return craftSlots; }
    public ResultContainer getResultSlots() { return resultSlots; }
    public int getResultSlotIndex() { return 0; }
    public int getGridWidth() { return 2; }
    public int getGridHeight() { return 2; }
}
