// Stand-in for Minecraft's ChunkAccess: a 16x16 column of the level.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) { this.chunkPos = pos; }
    public ChunkPos getPos() { return chunkPos; }
    public abstract BlockState setBlockState(BlockPos pos, BlockState state, boolean moving);
    public abstract LevelChunkSection getSection(int index);
    public LevelChunkSection[] getSections() {
        // A new array is built on every call, so writing into it changes nothing; Minecraft
        // returns the chunk's own section array.
        LevelChunkSection[] s = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < s.length; i++) s[i] = getSection(i);
        return s;
    }
    public void setUnsaved(boolean v) { unsaved = v; }
    public boolean isUnsaved() { return unsaved; }
}
