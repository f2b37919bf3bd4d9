// Stand-in for Ars Nouveau's source jar block entity: holds up to a jar's worth of Source and serves it as ISourceCap.
package com.hollingsworth.arsnouveau.standin;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SourceJarBlockEntity extends BlockEntity implements ISourceCap {
    public static final int CAPACITY = 10_000;
    private int source;

    public SourceJarBlockEntity(BlockPos pos, BlockState state) {
        super(ArsContent.sourceJarType(), pos, state);
    }

    @Override
    public int getSource() {
        return source;
    }

    @Override
    public int getSourceCapacity() {
        return CAPACITY;
    }

    @Override
    public int receiveSource(int amount, boolean simulate) {
        int in = Math.max(0, Math.min(amount, CAPACITY - source));
        if (in > 0 && !simulate) {
            source += in;
            setChanged();
        }
        return in;
    }

    @Override
    public int extractSource(int amount, boolean simulate) {
        int out = Math.max(0, Math.min(amount, source));
        if (out > 0 && !simulate) {
            source -= out;
            setChanged();
        }
        return out;
    }

    @Override
    public boolean canAcceptSource() {
        return true;
    }

    @Override
    public boolean canProvideSource() {
        return true;
    }
}
