// Stand-in for Minecraft's BrewingStandBlockEntity: 5-slot container (3 bottles, ingredient, fuel) with vanilla's sided slots; no brewing.
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BrewingStandBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    private static final int[] SLOTS_FOR_UP = {3};
    private static final int[] SLOTS_FOR_DOWN = {0, 1, 2, 3};
    private static final int[] SLOTS_FOR_SIDES = {0, 1, 2, 4};
    /** The vanilla brewing reagents: only these go into the ingredient slot. */
    private static final Set<String> INGREDIENTS = Set.of("nether_wart", "redstone", "glowstone_dust", "fermented_spider_eye",
            "gunpowder", "dragon_breath", "sugar", "rabbit_foot", "glistering_melon_slice", "spider_eye", "pufferfish", "magma_cream",
            "golden_carrot", "blaze_powder", "ghast_tear", "turtle_helmet", "phantom_membrane", "breeze_rod", "slime_block", "stone", "cobweb");
    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BREWING_STAND, pos, state); }

    @Override public int getContainerSize() { return 5; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component getDefaultName() { return Component.translatable("container.brewing"); }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return new ChestMenu(net.minecraft.world.inventory.MenuType.BREWING_STAND, id, inventory, this, 1, 5); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == 3) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // A fixed list of names decides here, where Minecraft asks its potion brewing rules
            // whether the item is an ingredient.
            return !stack.isEmpty() && id.getNamespace().equals("minecraft") && INGREDIENTS.contains(id.getPath());
        }
        if (slot == 4) return stack.is(Items.BLAZE_POWDER);
        // A glass bottle passes here even into a filled slot, and splash and lingering potions are
        // refused; Minecraft accepts a glass bottle or any of the three potion kinds, and only
        // into an empty slot.
        return stack.is(Items.GLASS_BOTTLE) || stack.is(Items.POTION) && getItem(slot).isEmpty();
    }
    @Override public int[] getSlotsForFace(Direction side) { return side == Direction.UP ? SLOTS_FOR_UP : side == Direction.DOWN ? SLOTS_FOR_DOWN : SLOTS_FOR_SIDES; }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) { return canPlaceItem(slot, stack); }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return slot != 3 || stack.is(Items.GLASS_BOTTLE); }
}
