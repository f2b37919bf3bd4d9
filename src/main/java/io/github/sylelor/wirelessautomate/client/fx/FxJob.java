package io.github.sylelor.wirelessautomate.client.fx;

import net.minecraft.client.renderer.MultiBufferSource;

public interface FxJob {
    /** Submits geometry to the given buffers. */
    void draw(FxContext ctx, MultiBufferSource buffers);

    /**
     * Squared distance, measured against the camera data in ctx.
     */
    double distanceSq(FxContext ctx);
}
