// Stand-in for Minecraft's LevelChunk: a view of one chunk column of a level (blocks live in the level).
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(this, level.getMinSection() + i);
    }

    public Level getLevel() { return level; }
    @Override public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }
    @Override @Nullable public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }
    /**
     * This stub always returns the previous state and goes through the level's setBlock; Minecraft
     * returns null when the state is unchanged.
     */
    @Override public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = level.getBlockState(pos);
        level.setBlock(pos, state, moving ? 64 : 0);
        return old;
    }
    @Override public LevelChunkSection getSection(int index) { return sections[index]; }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    /**
     * A fresh map is built per call, so edits don't reach the level, unlike Minecraft's live map.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> m = new HashMap<>();
        for (BlockEntity be : level.blockEntitiesInChunk(chunkPos)) m.put(be.getBlockPos(), be);
        return m;
    }
    public boolean isEmpty() { return false; }
}
