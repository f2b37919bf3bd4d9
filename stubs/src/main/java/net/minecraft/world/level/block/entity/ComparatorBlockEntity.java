// Stand-in for Minecraft's ComparatorBlockEntity: holds a comparator's output signal.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class ComparatorBlockEntity extends BlockEntity {
    private int output;

    public ComparatorBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.COMPARATOR, pos, state); }
    public int getOutputSignal() { return output; }
    public void setOutputSignal(int v) { output = v; }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider r) { super.saveAdditional(tag, r); tag.putInt("OutputSignal", output); }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider r) { super.loadAdditional(tag, r); output = tag.getInt("OutputSignal"); }
}
