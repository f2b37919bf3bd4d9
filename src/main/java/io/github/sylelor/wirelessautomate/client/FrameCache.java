package io.github.sylelor.wirelessautomate.client;

/**
 * One-entry cache keyed by a frame number and a token: a value built for the same frame and the
 * same token may be reused until it is invalidated.
 */
public final class FrameCache {

    /**
     * Together with dirty starting true, this makes the first call always report a miss.
     */
    private long frame = Long.MIN_VALUE;
    private Object token;
    private boolean dirty = true;

    /**
     * @return {@code true} when the value built for this token this frame may be reused.
     */
    public boolean reuse(long frame, Object token) {
        // The token is compared by identity, not equals(), so an equal but distinct token forces a
        // rebuild.
        if (!dirty && frame == this.frame && token == this.token) {
            return true;
        }
        // On a miss, the new frame and token are recorded, and the caller must build the value
        // now.
        this.frame = frame;
        this.token = token;
        dirty = false;
        return false;
    }

    /** The state behind the value changed; rebuild on the next draw. */
    public void invalidate() {
        dirty = true;
    }
}
