// Stand-in for AE2's networked block entities: a grid node host that AeWiring joins to the grid of its neighbours.
package appeng.standin;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AeHostBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    @Nullable
    MemoryNode node;

    protected AeHostBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        AeWiring.track(this);
    }

    /** The grid this block is on, or null before AeWiring has joined it. */
    @Nullable
    public MemoryGrid grid() {
        return node == null ? null : (MemoryGrid) node.getGrid();
    }

    /** Whether this block powers its grid (an energy cell). */
    protected boolean powers() {
        return false;
    }

    /** Called once the block's node is on {@code grid}: adds what the block brings (cells, CPU, patterns). */
    protected void joined(MemoryGrid grid) {
    }

    /** Called before the block's node leaves {@code grid}. */
    protected void leaving(MemoryGrid grid) {
    }

    final void join(MemoryGrid grid) {
        MemoryGrid old = grid();
        if (old == grid) return;
        leave();
        node = grid.createNode();
        joined(grid);
    }

    final void leave() {
        MemoryGrid old = grid();
        if (old != null) leaving(old);
        if (node != null) node.destroy();
        node = null;
        if (old != null && old.size() == 0) old.dispose();
    }

    @Override
    @Nullable
    public IGridNode getGridNode(@Nullable Direction dir) {
        return node == null ? null : node.getGridNode(dir);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        leave();
    }
}
