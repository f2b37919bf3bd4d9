// Stand-in for Minecraft's ChunkSource: hands out chunk views of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

public class ChunkSource {
    protected final Level level;
    public ChunkSource(Level level) { this.level = level; }
    @Nullable public LevelChunk getChunkNow(int x, int z) { return level.hasChunk(x, z) ? level.getChunk(x, z) : null; }
    /**
     * The load flag is ignored: an absent chunk gives null, where Minecraft may load or generate
     * it.
     */
    @Nullable public LevelChunk getChunk(int x, int z, boolean load) { return getChunkNow(x, z); }
    public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }
    public Level getLevel() { return level; }
}
