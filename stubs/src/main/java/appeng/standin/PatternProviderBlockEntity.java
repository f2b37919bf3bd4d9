// Stand-in for AE2's pattern provider block entity: a grid node host with the provider logic and its settings.
package appeng.standin;

import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigurableObject;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PatternProviderBlockEntity extends BlockEntity implements IConfigurableObject, IInWorldGridNodeHost {
    @Nullable
    private PatternProviderLogic logic;
    @Nullable
    private MemoryNode node;

    public PatternProviderBlockEntity(BlockPos pos, BlockState state) {
        super(AeContent.patternProviderType(), pos, state);
    }

    public PatternProviderLogic getLogic() {
        if (logic == null) logic = new PatternProviderLogic(getLevel(), getBlockPos());
        return logic;
    }

    /** Puts the provider on the grid: a node of its own, its patterns offered to the grid. */
    public MemoryNode connect(MemoryGrid grid) {
        if (node != null) node.destroy();
        node = grid.createNode();
        grid.addProvider(getLogic());
        return node;
    }

    @Override
    public IConfigManager getConfigManager() {
        return getLogic().getConfigManager();
    }

    @Override
    @Nullable
    public IGridNode getGridNode(@Nullable Direction dir) {
        return node == null ? null : node.getGridNode(dir);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (node != null && node.getGrid() instanceof MemoryGrid grid) grid.removeProvider(getLogic());
        if (node != null) node.destroy();
    }
}
