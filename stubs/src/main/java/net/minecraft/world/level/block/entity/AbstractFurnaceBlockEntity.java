// Stand-in for Minecraft's AbstractFurnaceBlockEntity: input/fuel/result container with vanilla's sided slots and plain cooking.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity implements WorldlyContainer {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    private static final int[] SLOTS_FOR_UP = {0};
    private static final int[] SLOTS_FOR_DOWN = {2, 1};
    private static final int[] SLOTS_FOR_SIDES = {1};

    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    int litTime;
    int litDuration;
    int cookingProgress;
    int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    public static Map<Item, Integer> getFuel() {
        // Only these seven items burn in this stub; Minecraft's fuel table covers many more items
        // and item tags.
        return Map.of(Items.COAL, 1600, Items.COAL_BLOCK, 16000, Items.LAVA_BUCKET, 20000, Items.STICK, 100,
                Items.OAK_PLANKS, 300, Items.BIRCH_PLANKS, 300, Items.OAK_LOG, 300);
    }
    public static boolean isFuel(ItemStack stack) { return getFuel().containsKey(stack.getItem()); }
    protected int getBurnDuration(ItemStack fuel) { return fuel.isEmpty() ? 0 : getFuel().getOrDefault(fuel.getItem(), 0); }
    private boolean isLit() { return litTime > 0; }

    @Override public int getContainerSize() { return 3; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    /**
     * Minecraft opens a FurnaceMenu with burn and progress data here; this stub opens a ChestMenu
     * instead.
     */
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return new ChestMenu(net.minecraft.world.inventory.MenuType.FURNACE, id, inventory, this, 1, 3); }
    @Override public int[] getSlotsForFace(Direction side) { return side == Direction.DOWN ? SLOTS_FOR_DOWN : side == Direction.UP ? SLOTS_FOR_UP : SLOTS_FOR_SIDES; }
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) { return canPlaceItem(slot, stack); }
    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return side != Direction.DOWN || slot != SLOT_FUEL || stack.is(Items.WATER_BUCKET) || stack.is(Items.BUCKET);
    }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == SLOT_RESULT) return false;
        if (slot != SLOT_FUEL) return true;
        ItemStack cur = items.get(SLOT_FUEL);
        return isFuel(stack) || stack.is(Items.BUCKET) && !cur.is(Items.BUCKET);
    }
    @Override public void setItem(int slot, ItemStack stack) {
        ItemStack old = items.get(slot);
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(old, stack);
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        // Only a new kind of input marks the furnace changed; fuel and result slots are set silently.
        if (slot == SLOT_INPUT && !same) { cookingTotalTime = cookTime(); cookingProgress = 0; setChanged(); }
    }
    private int cookTime() {
        if (level == null) return 200;
        return level.getRecipeManager().getRecipeFor(recipeType, new SingleRecipeInput(items.get(SLOT_INPUT)), level)
                .map(h -> h.value().getCookingTime()).orElse(200);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) {
        super.loadAdditional(tag, r);
        // Minecraft also reads and saves a RecipesUsed map for experience; this stub keeps no such
        // record.
        litTime = tag.getShort("BurnTime"); cookingProgress = tag.getShort("CookTime"); cookingTotalTime = tag.getShort("CookTimeTotal");
        litDuration = getBurnDuration(items.get(SLOT_FUEL));
    }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) {
        super.saveAdditional(tag, r);
        tag.putShort("BurnTime", (short) litTime); tag.putShort("CookTime", (short) cookingProgress); tag.putShort("CookTimeTotal", (short) cookingTotalTime);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity be) {
        boolean wasLit = be.isLit();
        boolean changed = false;
        if (be.isLit()) be.litTime--;
        ItemStack fuel = be.items.get(SLOT_FUEL);
        ItemStack input = be.items.get(SLOT_INPUT);
        var recipe = input.isEmpty() ? null : level.getRecipeManager().getRecipeFor(be.recipeType, new SingleRecipeInput(input), level).orElse(null);
        ItemStack result = recipe == null ? ItemStack.EMPTY : recipe.value().assemble(new SingleRecipeInput(input), level.registryAccess());
        boolean canBurn = !result.isEmpty() && fits(be.items.get(SLOT_RESULT), result, be.getMaxStackSize());
        if (!be.isLit() && canBurn && !fuel.isEmpty()) {
            be.litTime = be.getBurnDuration(fuel);
            be.litDuration = be.litTime;
            if (be.isLit()) {
                changed = true;
                Item rest = fuel.getItem().getCraftingRemainingItem();
                fuel.shrink(1);
                if (fuel.isEmpty()) be.items.set(SLOT_FUEL, rest == null ? ItemStack.EMPTY : new ItemStack(rest));
            }
        }
        if (be.isLit() && canBurn) {
            be.cookingProgress++;
            if (be.cookingTotalTime <= 0) be.cookingTotalTime = recipe.value().getCookingTime();
            if (be.cookingProgress >= be.cookingTotalTime) {
                be.cookingProgress = 0;
                be.cookingTotalTime = be.cookTime();
                ItemStack out = be.items.get(SLOT_RESULT);
                if (out.isEmpty()) be.items.set(SLOT_RESULT, result.copy()); else out.grow(result.getCount());
                // Minecraft also turns a bucket in the fuel slot into a water bucket after drying
                // a wet sponge; this stub does not.
                input.shrink(1);
                changed = true;
            }
        } else if (!be.isLit() && be.cookingProgress > 0) {
            be.cookingProgress = Math.max(0, be.cookingProgress - 2);
        } else if (!canBurn) {
            be.cookingProgress = 0;
        }
        if (wasLit != be.isLit()) {
            changed = true;
            if (state.hasProperty(AbstractFurnaceBlock.LIT)) {
                state = state.setValue(AbstractFurnaceBlock.LIT, be.isLit());
                level.setBlock(pos, state, 3);
            }
        }
        if (changed) setChanged(level, pos, state);
    }
    private static boolean fits(ItemStack out, ItemStack result, int max) {
        if (out.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(out, result)) return false;
        return out.getCount() + result.getCount() <= Math.min(max, out.getMaxStackSize());
    }
}
