// Stand-in for Minecraft's ItemRenderer: item models by item (their particle sprite named after the item on the block atlas); rendering is a no-op.
package net.minecraft.client.renderer.entity;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /**
     * Level, entity and seed are ignored here, where Minecraft uses them to pick an override
     * model; a new model is built on each call.
     */
    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ResourceLocation sprite = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath());
        TextureAtlasSprite particle = Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(sprite);
        return () -> particle;
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int combinedLight, int combinedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level, int seed) {}

    public void renderStatic(@Nullable LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext,
            boolean leftHand, PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level,
            int combinedLight, int combinedOverlay, int seed) {}

    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
            MultiBufferSource bufferSource, int combinedLight, int combinedOverlay, BakedModel model) {}
}
