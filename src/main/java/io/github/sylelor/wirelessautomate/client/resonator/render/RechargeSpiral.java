/*
 * Draws the scene's recharge effects, both in the tier color at full alpha. A spiral strip runs
 * from the nearest crystal port to the crystal being recharged, shown only while its recharge is
 * below 1. Each chamber whose ring value lies in [0, 1) gets a ring billboard. Both effects use
 * the static AT buffer, which spiral reads before the ring loop reuses it.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a spiral strip from the nearest crystal port to the chamber that is being recharged, and a
 * ring billboard on every chamber whose ring is in progress.
 */
final class RechargeSpiral {

	private static final float WIDTH = 0.25f;
	private static final float RING_SIZE = 1.0f;
	private static final int MODE_SPIRAL = 1;
	private static final int MODE_RING = 3;
	private static final int FULL = 0xFF;
	private static final double[] AT = new double[3];

	private RechargeSpiral() {
	}

	static void render(PoseStack pose, MultiBufferSource bufferSource, ChamberScene scene,
			long gameTime, float partialTick, int tierColor) {
		byte[] chambers = scene.chambers();
		double ticks = gameTime + partialTick;
		PoseStack.Pose leaf = pose.last();

		// A negative index means no chamber is recharging.
		int recharging = ChamberCrystals.recharging(chambers, scene.view());
		if (recharging >= 0
				&& ChamberCrystals.recharge(recharging, chambers, ticks, scene.view()) < 1.0) {
			spiral(leaf, bufferSource, scene, recharging, ticks, tierColor);
		}


		for (int chamber = 0; chamber < chambers.length; chamber++) {
			float ring = scene.ring(chamber, gameTime, partialTick);
			// Outside [0, 1) the ring is not in progress; a value of 0.456, for example, draws
			// with seed 46.
			if (ring < 0 || ring >= 1) {
				continue;
			}
			ChamberCrystals.crystalPos(chamber, chambers, scene.q(), ticks, scene.view(), AT);

			RibbonQuad.billboard(leaf, bufferSource, (float) AT[0], (float) AT[1], (float) AT[2],
					RING_SIZE, tierColor, FULL, MODE_RING, Math.round(ring * 100.0f));
		}
	}

	private static void spiral(PoseStack.Pose pose, MultiBufferSource bufferSource,
			ChamberScene scene, int chamber, double ticks, int tierColor) {
		// Without a port there is no start point, so no strip is drawn.
		net.minecraft.world.phys.Vec3 port = scene.nearestCrystalPort(chamber);
		if (port == null) {
			return;
		}
		ChamberCrystals.crystalPos(chamber, scene.chambers(), scene.q(), ticks, scene.view(), AT);
		float bx = (float) AT[0];
		float by = (float) AT[1];
		float bz = (float) AT[2];

		// The port is a world position. Subtracting the scene's world center puts it in the same
		// center-relative frame as the crystal end.
		var center = scene.worldCenter();
		float ax = (float) (port.x - center.x);
		float ay = (float) (port.y - center.y);
		float az = (float) (port.z - center.z);

		// The camera eye is passed to strip in that same center-relative frame.
		net.minecraft.world.phys.Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
		RibbonQuad.strip(pose, bufferSource, ax, ay, az, bx, by, bz,
				(float) (eye.x - center.x), (float) (eye.y - center.y), (float) (eye.z - center.z),
				WIDTH, tierColor, FULL, MODE_SPIRAL, 0);
	}
}
