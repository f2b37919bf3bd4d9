package io.github.sylelor.wirelessautomate.chunk;

/**
 * Chunk-loading status of one router.
 */
public enum ChunkLoadState {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes anything that relies on
     * ordinals.
     */
    NONE,
    ACTIVE,
    LIMIT,
    DISABLED
}
