// Stand-in for Minecraft's ResultSlot: the crafting output slot; taking consumes the grid and leaves remainders.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override public boolean mayPlace(ItemStack stack) { return false; }
    @Override public ItemStack remove(int amount) { if (hasItem()) removeCount += Math.min(amount, getItem().getCount()); return super.remove(amount); }
    @Override protected void onQuickCraft(ItemStack stack, int amount) { removeCount += amount; checkTakeAchievements(stack); }
    @Override protected void onSwapCraft(int amount) { removeCount += amount; }
    /**
     * Unlike Minecraft, this stub does not award the recipes used in the grid to the player here;
     * it only reports the crafted count.
     */
    @Override protected void checkTakeAchievements(ItemStack stack) { if (removeCount > 0) stack.onCraftedBy(player.level(), player, removeCount); removeCount = 0; }

    @Override public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput.Positioned pos = craftSlots.asPositionedCraftInput();
        CraftingInput input = pos.input();
        int left = pos.left(), top = pos.top();
        NonNullList<ItemStack> remaining = player.level().getRecipeManager().getRemainingItemsFor(RecipeType.CRAFTING, input, player.level());
        for (int y = 0; y < input.height(); y++) for (int x = 0; x < input.width(); x++) {
            int idx = x + left + (y + top) * craftSlots.getWidth();
            ItemStack cur = craftSlots.getItem(idx);
            ItemStack rem = remaining.get(x + y * input.width());
            if (!cur.isEmpty()) { craftSlots.removeItem(idx, 1); cur = craftSlots.getItem(idx); }
            if (!rem.isEmpty()) {
                if (cur.isEmpty()) craftSlots.setItem(idx, rem);
                else if (ItemStack.isSameItemSameComponents(cur, rem)) { rem.grow(cur.getCount()); craftSlots.setItem(idx, rem); }
                else if (!player.getInventory().add(rem)) player.drop(rem, false);
            }
        }
    }
    @Override public boolean isFake() { return true; }
}
