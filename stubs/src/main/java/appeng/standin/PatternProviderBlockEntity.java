// Stand-in for AE2's pattern provider block entity: a grid node host with the provider logic and its settings.
package appeng.standin;

import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigurableObject;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PatternProviderBlockEntity extends AeHostBlockEntity implements IConfigurableObject {
    @Nullable
    private PatternProviderLogic logic;

    public PatternProviderBlockEntity(BlockPos pos, BlockState state) {
        super(AeContent.patternProviderType(), pos, state);
    }

    public PatternProviderLogic getLogic() {
        if (logic == null) logic = new PatternProviderLogic(getLevel(), getBlockPos());
        return logic;
    }

    /** Its patterns are offered to the grid it joins. */
    @Override
    protected void joined(MemoryGrid grid) {
        grid.addProvider(getLogic());
    }

    @Override
    protected void leaving(MemoryGrid grid) {
        grid.removeProvider(getLogic());
    }

    @Override
    public IConfigManager getConfigManager() {
        return getLogic().getConfigManager();
    }
}
