/*
 * Draws a full-bright square on the chamber floor as two stacked textured quads: a figure sprite
 * and a noise sprite from the chamber atlas. render turns the time since the scene's lastUsed into
 * a fade-in strength and splits it between the two layers by q. quad resolves each sprite and
 * writes its four corners into the shared glow buffer.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * A floor plate showing the figure, cross-faded with noise by {@code q}. Fades in after a delay,
 * counted from the last use.
 */
final class ChladniPlate {

	private static final ResourceLocation FIGURE = WirelessAutomate.id("block/resonator_chladni");
	private static final ResourceLocation NOISE = WirelessAutomate.id("block/resonator_chladni_noise");

	/**
	 * Half the edge length, so the plate spans -1.45 to 1.45 on X and Z, 2.9 units across.
	 */
	private static final float HALF = 1.45f;
	private static final float FLOOR_Y = -1.48f;
	private static final double DELAY = 0.3;

	/**
	 * Corners in winding order; quad picks UVs by corner index so that X runs along the sprite's U
	 * range and Z along its V range.
	 */
	private static final float[][] CORNERS = {
			{-HALF, -HALF}, {-HALF, HALF}, {HALF, HALF}, {HALF, -HALF},
	};

	private ChladniPlate() {
	}

	static void render(PoseStack pose, MultiBufferSource bufferSource, ChamberScene scene,
			float partialTick) {
		double strength = ChamberScene.on(scene.sinceFormed(scene.lastUsed, partialTick), DELAY);
		if (strength <= 0) {
			return;
		}

		double q = scene.q();
		PoseStack.Pose leaf = pose.last();
		VertexConsumer consumer = bufferSource.getBuffer(ChamberRenderTypes.glow());

		// When q lies in 0..1, the two alphas sum to the strength. For example, q 0.75 and
		// strength 0.8 give figure 0.6 and noise 0.2.
		quad(leaf, consumer, FIGURE, (float) (q * strength));
		quad(leaf, consumer, NOISE, (float) ((1 - q) * strength));
	}

	private static void quad(PoseStack.Pose leaf, VertexConsumer consumer, ResourceLocation id,
			float alpha) {
		// Skips a layer too faint to see, such as the noise layer when q is 1.
		if (alpha <= 0.002f) {
			return;
		}

		TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(ChamberLens.ATLAS)
				.apply(id);
		float lit = Math.min(1.0f, alpha);

		for (int corner = 0; corner < 4; corner++) {
			float u = corner < 2 ? sprite.getU0() : sprite.getU1();
			float v = corner == 1 || corner == 2 ? sprite.getV1() : sprite.getV0();

			consumer.addVertex(leaf, CORNERS[corner][0], FLOOR_Y, CORNERS[corner][1])
					.setColor(1.0f, 1.0f, 1.0f, lit)
					.setUv(u, v)
					.setOverlay(OverlayTexture.NO_OVERLAY)
					.setLight(0xF000F0)
					.setNormal(leaf, 0.0f, 1.0f, 0.0f);
		}
	}
}
