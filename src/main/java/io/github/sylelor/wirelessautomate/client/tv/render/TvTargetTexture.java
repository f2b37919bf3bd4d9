package io.github.sylelor.wirelessautomate.client.tv.render;

import com.mojang.blaze3d.pipeline.TextureTarget;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

/** Wraps a draw target's colour attachment so it samples as an ordinary texture. */
final class TvTargetTexture extends AbstractTexture {

    private final TextureTarget target;

    TvTargetTexture(TextureTarget target) {
        this.target = target;
    }

    /**
     * Read from the target on every call rather than stored, so it always names the target's
     * current colour attachment.
     */
    public int getId() {
        return target.getColorTextureId();
    }

    /**
     * Nothing to load. The image comes from drawing into the target.
     */
    public void load(ResourceManager resourceManager) {
    }

    // Filtering is left as the target has it.
    public void setFilter(boolean blur, boolean mipmap) {
    }

    // The target owns the texture id; releasing or closing here does nothing.
    public void releaseId() {
    }

    public void close() {
    }
}
