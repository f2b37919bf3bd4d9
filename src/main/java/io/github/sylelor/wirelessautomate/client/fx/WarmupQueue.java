package io.github.sylelor.wirelessautomate.client.fx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
  * Hands out textures a few at a time, so that
  * {@link net.minecraft.client.renderer.texture.TextureManager#getTexture}
  * loads them over several ticks instead of all at once.
 */
final class WarmupQueue {
    private final List<ResourceLocation> pending;
    private int next;

    WarmupQueue(List<ResourceLocation> all) {
        // A copy, so later changes to the caller's list do not change the queue.
        this.pending = new ArrayList<>(all);
    }

    /** Takes up to the next {@code n} textures, in order. */
    List<ResourceLocation> next(int n) {
        // A negative n throws here; zero returns an empty list.
        var out = new ArrayList<ResourceLocation>(n);
        while (out.size() < n && next < pending.size()) {
            out.add(pending.get(next++));
        }
        return out;
    }

    boolean done() {
        // An empty queue is done at once.
        return next >= pending.size();
    }
}
