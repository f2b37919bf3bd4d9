// Stand-in for Minecraft's WallTorchBlock: a torch on a wall, facing away from it.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WallTorchBlock extends SimpleFacingBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public WallTorchBlock(Properties properties) { super(properties); }
    @Override protected DirectionProperty facing() { return FACING; }
}
