// Stand-in for Minecraft's PlayerChunkSender: chunks waiting to be sent to a client (none here; all are sent at once).
package net.minecraft.server.network;

public class PlayerChunkSender {
    private final it.unimi.dsi.fastutil.longs.LongSet pending = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
    public boolean isPending(long chunkPos) { return pending.contains(chunkPos); }
    public void markChunkPendingToSend(long chunkPos) { pending.add(chunkPos); }
    public void dropChunk(long chunkPos) { pending.remove(chunkPos); }
}
