// Stand-in for Minecraft's AbstractFurnaceBlock: furnace-type block with FACING and LIT.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * Unlike Minecraft, this base neither adds FACING and LIT to the state definition nor sets a
     * default state.
     */
    protected AbstractFurnaceBlock(Properties properties) { super(properties); }
}
