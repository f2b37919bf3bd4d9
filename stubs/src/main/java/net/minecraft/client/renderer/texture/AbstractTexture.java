// Stand-in for Minecraft's AbstractTexture: a texture with a (counter-made) id; loading and binding do nothing.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;
    protected boolean blur;
    protected boolean mipmap;

    /**
     * Only stores the flags; Minecraft also sets GL filtering.
     */
    public void setFilter(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    public int getId() {
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }

    public void releaseId() {
        if (id != -1) {
            TextureUtil.releaseTextureId(id);
            id = -1;
        }
    }

    public void load(ResourceManager resourceManager) throws IOException {}

    /**
     * Binds nothing; Minecraft binds this texture's id for drawing.
     */
    public void bind() {}

    @Override
    public void close() {}
}
