/*
 * Breadth-first flood fill over blocks of one type that touch through any of their 26 surrounding
 * positions, used by SameBlockLinks to gather groups to link or unlink. scan works through a queue
 * and reads block states through Chunks, which caches the last chunk and never loads new ones.
 * Each reached position goes to classify, which puts it into one bucket. The walk stops when the
 * queue empties, when enough candidates are found, or after MAX_READS neighbour reads. The Scan
 * record reports the buckets along with whether the walk completed or hit the read cap.
 */
package io.github.sylelor.wirelessautomate.range;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.LongPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public final class SameBlockScan {
    /**
     * Caps neighbour checks, not blocks visited: each expanded block costs up to 26 reads, so
     * about 5,000 fully expanded blocks use it up.
     */
    public static final int MAX_READS = 131_072;
    /**
     * Radius value that turns off the Chebyshev range check around origin.
     */
    public static final int NO_RADIUS = -1;
    /**
     * Flat x, y, z offset triples for the 26 surrounding positions.
     */
    private static final int[] NEIGHBORS = neighbors();

    private SameBlockScan() {
    }

    /**
     * Flood-fills connected blocks of {@code block} from {@code start}; each reached, non-excluded position
     * lands in exactly one bucket:
     * <ul>
     * <li>{@code linkedPositions} are already linked;</li>
     * <li>{@code taken} counts positions claimed by another router;</li>
     * <li>{@code protectedCount} counts positions the player may not interact with;</li>
     * <li>{@code candidates} are free targets for this player + router.</li>
     * </ul>
     */
    public static Scan scan(
        ServerPlayer player,
        BlockPos start,
        BlockPos origin,
        int radius,
        Block block,
        LongSet linked,
        LongSet excluded,
        LongPredicate taken,
        int needed
    ) {
        var level = player.serverLevel();
        var minY = level.getMinBuildHeight();
        // maxY is the highest buildable Y, inclusive, hence the minus one.
        var maxY = level.getMaxBuildHeight() - 1;
        var candidates = new LongArrayList();
        var linkedPositions = new LongArrayList();
        // counts[0] holds taken positions and counts[1] protected ones, both filled by classify.
        var counts = new int[2];
        var seen = new LongOpenHashSet();
        var chunks = new Chunks(level);
        var queue = new LongArrayFIFOQueue();
        var cursor = new BlockPos.MutableBlockPos();
        var root = start.asLong();
        seen.add(root);
        queue.enqueue(root);
        // The start position skips the block-type, height and radius checks applied to neighbours,
        // so it always lands in a bucket unless excluded.
        classify(player, level, root, cursor, linked, excluded, taken, candidates, linkedPositions, counts);
        var reads = 0;
        var complete = true;
        var capped = false;
        search:
        while (!queue.isEmpty()) {
            // Checked before each expansion as well, so a start block that alone meets needed ends
            // the walk before any read.
            if (candidates.size() >= needed) {
                complete = false;
                break;
            }
            var key = queue.dequeueLong();
            var x = BlockPos.getX(key);
            var y = BlockPos.getY(key);
            var z = BlockPos.getZ(key);
            for (var i = 0; i < NEIGHBORS.length; i += 3) {
                // Counted for every neighbour examined, including the ones rejected below.
                if (++reads > MAX_READS) {
                    complete = false;
                    capped = true;
                    break search;
                }
                var nx = x + NEIGHBORS[i];
                var ny = y + NEIGHBORS[i + 1];
                var nz = z + NEIGHBORS[i + 2];
                var next = BlockPos.asLong(nx, ny, nz);
                // Rejected positions are not added to seen, so the same position may be read again
                // from another neighbour.
                if (seen.contains(next) || ny < minY || ny > maxY
                    || radius != NO_RADIUS && RangeRules.chebyshev(origin.getX(), origin.getY(), origin.getZ(), nx, ny, nz) > radius
                    || !chunks.is(nx, ny, nz, block)) {
                    continue;
                }
                seen.add(next);
                queue.enqueue(next);
                classify(player, level, next, cursor, linked, excluded, taken, candidates, linkedPositions, counts);
                if (candidates.size() >= needed) {
                    complete = false;
                    break search;
                }
            }
        }
        // complete is false whenever the walk stopped early, and capped only for the read limit;
        // the increment that crosses the cap leaves reads at MAX_READS + 1, hence the clamp.
        return new Scan(candidates, linkedPositions, counts[0], counts[1], chunks.unloaded.size(), complete, capped, Math.min(reads, MAX_READS));
    }

    private static void classify(
        ServerPlayer player,
        ServerLevel level,
        long key,
        BlockPos.MutableBlockPos cursor,
        LongSet linked,
        LongSet excluded,
        LongPredicate taken,
        LongArrayList candidates,
        LongArrayList linkedPositions,
        int[] counts
    ) {
        // Excluded positions are still expanded by the caller but count in no bucket.
        if (excluded.contains(key)) {
            return;
        }
        // Buckets are tested in order (linked, then taken, then interaction permission), so each
        // position lands in only the first that matches; cursor is reused for the permission test.
        if (linked.contains(key)) {
            linkedPositions.add(key);
        } else if (taken.test(key)) {
            counts[0]++;
        } else if (!level.mayInteract(player, cursor.set(key))) {
            counts[1]++;
        } else {
            candidates.add(key);
        }
    }

    public record Scan(
        LongArrayList candidates,
        LongArrayList linkedPositions,
        int taken,
        int protectedCount,
        int unloadedChunks,
        boolean complete,
        boolean capped,
        int reads
    ) {
        public int already() {
            return linkedPositions.size();
        }
    }

    /**
     * Single-chunk cache for block lookups; unloaded gathers distinct keys of chunks that were
     * needed but not loaded.
     */
    private static final class Chunks {
        private final ServerLevel level;
        private final LongOpenHashSet unloaded = new LongOpenHashSet();
        private long key = ChunkPos.INVALID_CHUNK_POS;
        @Nullable
        private LevelChunk chunk;

        Chunks(ServerLevel level) {
            this.level = level;
        }

        boolean is(int x, int y, int z, Block block) {
            // Shifting by 4 floors toward negative infinity, so x = -1 falls in chunk -1, not
            // chunk 0.
            var next = ChunkPos.asLong(x >> 4, z >> 4);
            if (next != key) {
                key = next;
                // getChunkNow returns only an already loaded chunk, so the scan never forces
                // loading; a null result stays cached for that key.
                chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            }
            if (chunk == null) {
                unloaded.add(key);
                return false;
            }
            // The mask by 15 gives section-local coordinates; the caller's height check keeps the
            // section index in range.
            return chunk.getSection(chunk.getSectionIndex(y)).getBlockState(x & 15, y & 15, z & 15).is(block);
        }
    }

    private static int[] neighbors() {
        // 26 neighbours, each with 3 offsets.
        var values = new int[78];
        var i = 0;
        for (var y = -1; y <= 1; y++) {
            for (var z = -1; z <= 1; z++) {
                for (var x = -1; x <= 1; x++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    values[i++] = x;
                    values[i++] = y;
                    values[i++] = z;
                }
            }
        }
        return values;
    }
}
