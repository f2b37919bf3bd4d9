// Stand-in for Minecraft's BlastFurnaceBlockEntity: a furnace-type container cooking BLASTING recipes.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public class BlastFurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public BlastFurnaceBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BLAST_FURNACE, pos, state, RecipeType.BLASTING); }
    @Override protected Component getDefaultName() { return Component.translatable("container.blast_furnace"); }
    @Override protected int getBurnDuration(net.minecraft.world.item.ItemStack fuel) { return super.getBurnDuration(fuel) / 2; }
}
