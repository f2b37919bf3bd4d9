// Stand-in for Minecraft's BakedModel (with NeoForge's model data and render passes): a model with its particle sprite; it has no quads since nothing is drawn.
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    TextureAtlasSprite getParticleIcon();

    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return getParticleIcon();
    }

    default boolean useAmbientOcclusion() {
        return true;
    }

    default boolean isGui3d() {
        return false;
    }

    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }
}
