// Stand-in for Minecraft's CarvedPumpkinBlock: a plain block facing one of the four horizontal directions.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class CarvedPumpkinBlock extends SimpleFacingBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public CarvedPumpkinBlock(Properties properties) { super(properties); }
    @Override protected DirectionProperty facing() { return FACING; }
}
