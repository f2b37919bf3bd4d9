// Stand-in for Refined Storage's CancellationToken: lets a caller stop an autocrafting calculation.
package com.refinedmods.refinedstorage.api.autocrafting.calculation;

public class CancellationToken {
    public static final CancellationToken NONE = new CancellationToken() {
        @Override
        public void cancel() {
        }
    };

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
