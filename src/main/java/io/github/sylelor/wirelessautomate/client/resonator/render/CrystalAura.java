/*
 * Draws one aura billboard at the crystal of each chamber that is filled and not dull, fading in
 * with its own delay after forming. The clamped tune sets the shared opacity and part of each
 * billboard's seed.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Every filled, non-dull chamber gets an aura billboard at its crystal; the tune thickens the aura.
 * Appears with a delay after forming.
 */
final class CrystalAura {

	private static final float SIZE = 1.0f;
	private static final double CRYSTAL_DELAY = 0.6;
	private static final int MODE_AURA = 2;
	private static final int SEED_STEP = 128;
	private static final int SEED_MASK = 0xF;
	private static final float BASE = 0.4f;
	/**
	 * Scratch buffer that crystalPos fills with x, y, z for a chamber; it is read before the next
	 * chamber overwrites it.
	 */
	private static final double[] AT = new double[3];

	private CrystalAura() {
	}

	static void render(PoseStack pose, MultiBufferSource bufferSource, ChamberScene scene,
			long gameTime, float partialTick, int tierColor) {
		byte[] chambers = scene.chambers();

		double strength = ChamberScene.on(scene.sinceFormed(gameTime, partialTick), CRYSTAL_DELAY);
		if (strength <= 0) {
			return;
		}

		float tune = Math.clamp(scene.tune(partialTick), 0.0f, 1.0f);
		int tuned = Math.round(tune * 100.0f);
		double ticks = gameTime + partialTick;

		PoseStack.Pose leaf = pose.last();

		for (int chamber = 0; chamber < chambers.length; chamber++) {
			if (chambers[chamber] == 0
					|| ChamberCrystals.isDull(chambers[chamber])) {
				continue;
			}

			// Runs from 0.4 at tune 0 to 1.0 at tune 1, giving 0.7 at tune 0.5.
			float alpha = BASE + (1.0f - BASE) * tune;
			ChamberCrystals.crystalPos(chamber, chambers, ticks, scene.view(), AT);

			// The seed adds the tune percent, at most 100, to 128 times the low four bits of the
			// chamber index, so the parts never overlap. For example, tune 37 on chamber 17 gives
			// 37 + 128 = 165.
			RibbonQuad.billboard(leaf, bufferSource, (float) AT[0], (float) AT[1], (float) AT[2],
					SIZE, tierColor, Math.round((float) (255 * strength * alpha)), MODE_AURA,
					tuned + SEED_STEP * (chamber & SEED_MASK));
		}
	}
}
