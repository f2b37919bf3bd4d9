package io.github.sylelor.wirelessautomate.network;

/**
 * An object visited by the transfer engine on its timeline, drawing from the same per-tick
 * budget as the transfers.
 */
public interface EngineVisitor {
    /** The visit moved at least one item. */
    int MOVED = 1;

    /**
     * The visit ended with more work pending; it is run again this tick while the budget allows.
     */
    int MORE = 2;

    /**
     * The tick the visitor next needs to run at. A value at or below the current tick makes it
     * due on every pass.
     */
    long wakeAt();

    /**
     * The network's structures changed under the visitor: whatever it holds must be re-derived
     * against the routes as they are now.
     */
    default void configChanged() {}

    /** Runs one visit at `tick` and returns its status flags. */
    int visit(long tick);
}
