// Stand-in for Minecraft's SpriteContents: a sprite's name, size and animation frames (one frame here).
package net.minecraft.client.renderer.texture;

import java.util.stream.IntStream;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final int width;
    private final int height;

    /**
     * Keeps no pixels here; Minecraft's keeps the sprite image and animation metadata.
     */
    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    public ResourceLocation name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public IntStream getUniqueFrames() {
        return IntStream.of(0);
    }
}
