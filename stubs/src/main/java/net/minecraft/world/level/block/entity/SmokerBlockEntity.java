// Stand-in for Minecraft's SmokerBlockEntity: a furnace-type container cooking SMOKING recipes.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
    public SmokerBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.SMOKER, pos, state, RecipeType.SMOKING); }
    @Override protected Component getDefaultName() { return Component.translatable("container.smoker"); }
    @Override protected int getBurnDuration(net.minecraft.world.item.ItemStack fuel) { return super.getBurnDuration(fuel) / 2; }
}
