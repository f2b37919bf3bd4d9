// Stand-in for Minecraft's CraftingMenu: a 3x3 crafting table menu; also holds the shared result update.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;

    public CraftingMenu(int id, Inventory inv) {
        super(MenuType.CRAFTING, id);
        this.player = inv.player;
        addSlot(new ResultSlot(inv.player, craftSlots, resultSlots, 0, 124, 35));
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) addSlot(new Slot(craftSlots, x + y * 3, 30 + x * 18, 17 + y * 18));
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inv, c, 8 + c * 18, 142));
    }

    static void slotChangedCraftingGrid(AbstractContainerMenu menu, Level level, Player player, CraftingContainer grid, ResultContainer result) {
        if (level == null || level.isClientSide) return;
        CraftingInput input = grid.asCraftInput();
        ItemStack out = ItemStack.EMPTY;
        var found = level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level, (RecipeHolder<CraftingRecipe>) null);
        if (found.isPresent()) {
            RecipeHolder<CraftingRecipe> h = found.get();
            out = h.value().assemble(input, level.registryAccess());
            result.setRecipeUsed(h);
        } else result.setRecipeUsed(null);
        result.setItem(0, out);
    }
    @Override public void slotsChanged(net.minecraft.world.Container c) { slotChangedCraftingGrid(this, player.level(), player, craftSlots, resultSlots); super.slotsChanged(c); }
    /**
     * Always true in this stub, unlike Minecraft, which closes the menu once the player is out of
     * reach of the crafting table block.
     */
    @Override public boolean stillValid(Player p) { return true; }
    @Override public void removed(Player p) { super.removed(p); clearContainer(p, craftSlots); }
    @Override public ItemStack quickMoveStack(Player p, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack s = slot.getItem();
        ItemStack copy = s.copy();
        // From an inventory or hotbar slot this stub only tries the grid; Minecraft then also
        // moves the stack between inventory and hotbar.
        if (index == 0) { if (!moveItemStackTo(s, 10, 46, true)) return ItemStack.EMPTY; slot.onQuickCraft(s, copy); }
        else if (index >= 10) { if (!moveItemStackTo(s, 1, 10, false)) return ItemStack.EMPTY; }
        else if (!moveItemStackTo(s, 10, 46, false)) return ItemStack.EMPTY;
        if (s.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        if (s.getCount() == copy.getCount()) return ItemStack.EMPTY;
        slot.onTake(p, s);
        return copy;
    }
    public CraftingContainer getCraftSlots() { return craftSlots; }
}
