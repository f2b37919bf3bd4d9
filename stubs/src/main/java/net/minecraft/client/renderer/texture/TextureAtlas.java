// Stand-in for Minecraft's TextureAtlas: hands out sprites by name, each a 16x16 cell placed on first request.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    public static final ResourceLocation LOCATION_PARTICLES = ResourceLocation.withDefaultNamespace("textures/atlas/particles.png");
    private static final int SIZE = 1024;
    private static final int CELL = 16;
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public ResourceLocation location() {
        return location;
    }

    /**
     * Unknown names get new cells here, unlike Minecraft's missing sprite; index 65 lands at
     * (16,16), index 4096 reuses (0,0).
     */
    public synchronized TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size();
            int perRow = SIZE / CELL;
            return new TextureAtlasSprite(location, new SpriteContents(n, CELL, CELL), SIZE, SIZE,
                    (i % perRow) * CELL, (i / perRow % perRow) * CELL);
        });
    }
}
