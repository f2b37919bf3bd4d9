// Stand-in for Minecraft's PistonBaseBlock: a piston with FACING and EXTENDED (no pushing).
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.*;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class PistonBaseBlock extends SimpleFacingBlock {
    public static final DirectionProperty FACING = DirectionalBlock.FACING;
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;
    /**
     * Unlike Minecraft's constructor, this one takes no flag telling sticky pistons apart.
     */
    public PistonBaseBlock(Properties properties) { super(properties); }
    @Override protected DirectionProperty facing() { return FACING; }
    @Override protected Property<?>[] extra() { return new Property<?>[] {EXTENDED}; }
}
