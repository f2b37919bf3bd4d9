package io.github.sylelor.wirelessautomate.network;

/** Where a round-robin resumes after a pass. */
final class SourceCursor {

    private SourceCursor() {}

    /**
     * Just past the last entry that moved, so the next pass starts with the one after it; the
     * same start when nothing moved. 0 for an empty list.
     */
    static int next(int start, int stoppedAt, int size) {
        if (size <= 0) return 0;
        if (stoppedAt < 0) return start < size ? start : 0;
        return (stoppedAt + 1) % size;
    }
}
