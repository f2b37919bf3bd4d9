// Stand-in for Minecraft's LevelChunkSection: a 16x16x16 view; setBlockState writes the raw state (no block updates).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int sectionY;

    LevelChunkSection(LevelChunk chunk, int sectionY) { this.chunk = chunk; this.sectionY = sectionY; }

    private BlockPos pos(int x, int y, int z) { return new BlockPos(chunk.getPos().getMinBlockX() + x, (sectionY << 4) + y, chunk.getPos().getMinBlockZ() + z); }
    public BlockState getBlockState(int x, int y, int z) { return chunk.getLevel().getBlockState(pos(x, y, z)); }
    public BlockState setBlockState(int x, int y, int z, BlockState state) { return setBlockState(x, y, z, state, true); }
    /**
     * The lock flag is ignored here; Minecraft uses it to guard the section's block container
     * against access from other threads.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
        BlockPos p = pos(x, y, z);
        BlockState old = chunk.getLevel().getBlockState(p);
        chunk.getLevel().setBlockStateRaw(p, state);
        return old;
    }
    public boolean hasOnlyAir() {
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) if (!getBlockState(x, y, z).isAir()) return false;
        return true;
    }
    public int bottomBlockY() { return sectionY << 4; }
}
