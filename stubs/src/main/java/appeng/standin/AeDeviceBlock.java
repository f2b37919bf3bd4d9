// Stand-in for AE2's energy cell, ME drive, crafting storage and ME interface blocks.
package appeng.standin;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AeDeviceBlock extends BaseEntityBlock {
    public enum Kind {
        ENERGY(0), DRIVE(0), CPU(1024), INTERFACE(0);

        private final long bytes;

        Kind(long bytes) {
            this.bytes = bytes;
        }

        public long bytes() {
            return bytes;
        }
    }

    private final Kind kind;

    public AeDeviceBlock(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(p -> new AeDeviceBlock(kind, p));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // All four kinds share this one block entity class and type, where AE2 gives each of these
        // blocks its own.
        return new AeDeviceBlockEntity(pos, state);
    }
}
