// Stand-in for Minecraft's ModelManager: the texture atlases by location.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();

    /**
     * Creates an atlas for any location; Minecraft rejects unknown atlas ids.
     */
    public synchronized TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
}
