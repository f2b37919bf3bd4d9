// Stand-in for NeoForge's CapabilityHooks: the item and fluid capabilities NeoForge gives vanilla blocks
// (containers through InvWrapper/SidedInvWrapper, cauldrons as a one-bucket tank, the composter).
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;
import org.jetbrains.annotations.Nullable;

/**
 * Registers handlers for a fixed set of vanilla blocks: containers through InvWrapper, or
 * SidedInvWrapper when the block entity is a WorldlyContainer and a side is given, cauldrons as a
 * one-bucket water or lava tank, and the composter as a one-slot item handler.
 */
public final class CapabilityHooks {
    private CapabilityHooks() {}

    /** Registers the vanilla providers (the host posts RegisterCapabilitiesEvent and calls this, as NeoForge does). */
    public static void registerVanillaProviders(RegisterCapabilitiesEvent event) {
        // This list has no dispenser, shulker box or trapped chest, and each chest is wrapped
        // alone, unlike NeoForge, which also covers those and joins the two halves of a double
        // chest.
        for (BlockEntityType<?> type : new BlockEntityType<?>[] {BlockEntityType.CHEST, BlockEntityType.BARREL, BlockEntityType.HOPPER,
                BlockEntityType.DROPPER, BlockEntityType.CRAFTER, BlockEntityType.FURNACE, BlockEntityType.BLAST_FURNACE,
                BlockEntityType.SMOKER, BlockEntityType.BREWING_STAND}) {
            if (!event.isBlockEntityRegistered(Capabilities.ItemHandler.BLOCK, type)) registerContainer(event, type);
        }
        event.registerBlock(Capabilities.FluidHandler.BLOCK, (level, pos, state, be, side) -> new CauldronWrapper(level, pos),
                Blocks.CAULDRON, Blocks.WATER_CAULDRON, Blocks.LAVA_CAULDRON);
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> new ComposterWrapper(level, pos, side),
                Blocks.COMPOSTER);
    }
    private static <BE extends BlockEntity> void registerContainer(RegisterCapabilitiesEvent event, BlockEntityType<BE> type) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type, (be, side) -> itemHandler(be, side));
    }
    @Nullable private static IItemHandler itemHandler(BlockEntity be, @Nullable Direction side) {
        if (be instanceof WorldlyContainer wc && side != null) return new SidedInvWrapper(wc, side);
        return be instanceof Container c ? new InvWrapper(c) : null;
    }

    /** A cauldron as a one-bucket tank of water or lava: only whole buckets go in or out. */
    record CauldronWrapper(Level level, BlockPos pos) implements IFluidHandler {
        private static final int BUCKET = 1000;
        private BlockState state() { return level.getBlockState(pos); }
        private Fluid fluid() { BlockState s = state(); return s.is(Blocks.WATER_CAULDRON) ? Fluids.WATER : s.is(Blocks.LAVA_CAULDRON) ? Fluids.LAVA : Fluids.EMPTY; }
        private int amount() {
            BlockState s = state();
            if (s.is(Blocks.LAVA_CAULDRON)) return BUCKET;
            if (s.is(Blocks.WATER_CAULDRON)) return s.getValue(LayeredCauldronBlock.LEVEL) * BUCKET / LayeredCauldronBlock.MAX_FILL_LEVEL;
            return 0;
        }
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) { int a = amount(); return a == 0 ? FluidStack.EMPTY : new FluidStack(fluid(), a); }
        @Override public int getTankCapacity(int tank) { return BUCKET; }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return stack.getFluid() == Fluids.WATER || stack.getFluid() == Fluids.LAVA; }
        @Override public int fill(FluidStack resource, FluidAction action) {
            if (resource.getAmount() < BUCKET || !state().is(Blocks.CAULDRON) || !isFluidValid(0, resource)) return 0;
            if (action.execute()) {
                BlockState full = resource.getFluid() == Fluids.WATER
                        ? Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, LayeredCauldronBlock.MAX_FILL_LEVEL)
                        : Blocks.LAVA_CAULDRON.defaultBlockState();
                level.setBlockAndUpdate(pos, full);
            }
            return BUCKET;
        }
        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            return resource.getFluid() == fluid() ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
        }
        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            if (maxDrain < BUCKET || amount() < BUCKET) return FluidStack.EMPTY;
            Fluid f = fluid();
            if (action.execute()) level.setBlockAndUpdate(pos, Blocks.CAULDRON.defaultBlockState());
            return new FluidStack(f, BUCKET);
        }
    }

    /** The composter: compostable items go in from above (or no side), bone meal comes out from below when full. */
    record ComposterWrapper(Level level, BlockPos pos, @Nullable Direction side) implements IItemHandler {
        /**
         * Only melons and nether wart compost here, unlike vanilla's composter, whose table holds
         * many more items with their own chances.
         */
        static float chance(ItemStack s) {
            if (s.is(Items.MELON)) return 0.65F;
            if (s.is(Items.NETHER_WART)) return 0.65F;
            return 0.0F;
        }
        private int levelValue() { BlockState s = level.getBlockState(pos); return s.is(Blocks.COMPOSTER) ? s.getValue(ComposterBlock.LEVEL) : 0; }
        @Override public int getSlots() { return 1; }
        @Override public ItemStack getStackInSlot(int slot) { return side == Direction.DOWN && levelValue() == 8 ? new ItemStack(Items.BONE_MEAL) : ItemStack.EMPTY; }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (side == Direction.DOWN || stack.isEmpty() || chance(stack) <= 0 || levelValue() >= 7) return stack;
            if (!simulate && level.random.nextFloat() < chance(stack)) {
                // A seventh layer sets level 8 at once, unlike vanilla, where the composter rests
                // at 7 and a scheduled tick later turns it to 8.
                level.setBlockAndUpdate(pos, level.getBlockState(pos).setValue(ComposterBlock.LEVEL, levelValue() + 1 == 7 ? 8 : levelValue() + 1));
            }
            ItemStack rest = stack.copy();
            rest.shrink(1);
            return rest;
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (side != Direction.DOWN || amount <= 0 || levelValue() != 8) return ItemStack.EMPTY;
            if (!simulate) level.setBlockAndUpdate(pos, level.getBlockState(pos).setValue(ComposterBlock.LEVEL, 0));
            return new ItemStack(Items.BONE_MEAL);
        }
        @Override public int getSlotLimit(int slot) { return 1; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return side != Direction.DOWN && chance(stack) > 0; }
    }
}
