package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The lit lens on the block's facing side, and the halo flash after the chamber is tuned.
 */
final class ChamberLens {
    static final ResourceLocation ATLAS = InventoryMenu.BLOCK_ATLAS;
    private static final ResourceLocation HALO = WirelessAutomate.id("block/resonator_halo");

    private static final float LENS_HALF = 0.3F;
    /** Offset past the half-block, so the lens sits just outside the face. */
    private static final double LENS_INSET = 0.01;
    private static final double FLASH_SECONDS = 0.9;
    /** How fast the flash's halo grows, in size per second. */
    private static final double FLASH_GROWTH = 2.2;
    private static final float FLASH_ALPHA = 0.9F;

    /** Its own corner table: the halo is a flat billboard facing the camera, not a box face. */
    private static final float[][] HALO_CORNERS = {{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};

    /**
     * Shared scratch vector, so halo drawing must stay on the render thread and must not re-enter.
     */
    private static final Vector3f CORNER = new Vector3f();

    private ChamberLens() {}

    static void render(PoseStack poseStack, MultiBufferSource buffer, ChamberScene scene, long gameTime,
                       float partialTick, int tierColor, Direction facing) {
        PoseStack.Pose pose = poseStack.last();
        double since = scene.sinceFormed(gameTime, partialTick);
        // Base 0.3, plus up to 0.4 from q, plus 0.12 per unit of breath. The alpha is capped at
        // 255 when passed to lens().
        double alpha = ChamberScene.on(since, 0)
                * (0.3 + 0.4 * scene.q() + 0.12 * scene.breath(gameTime, partialTick));
        if (alpha > 0) {
            lens(pose, buffer.getBuffer(RenderType.lightning()), scene.center(), facing, tierColor,
                    (int) Math.round(255.0 * Math.min(1, alpha)));
        }

        double t = scene.sinceTuned(gameTime, partialTick);
        // The halo grows from size 1.0 to about 2.98 and fades linearly from 0.9 to 0 over 0.9 s.
        if (t < FLASH_SECONDS) {
            halo(pose, buffer.getBuffer(ChamberRenderTypes.glow()), 0, 0, 0,
                    1.0 + FLASH_GROWTH * t, (float) (Math.max(0, 1.0 - t / FLASH_SECONDS) * FLASH_ALPHA));
        }
    }

    /** A lit square, drawn both ways round, on the block's facing side. */
    private static void lens(PoseStack.Pose pose, VertexConsumer out, Vec3 center, Direction facing, int color, int alpha) {
        double local = 0.5 + LENS_INSET;
        // Coordinates are relative to the scene center. The face is pushed 0.51 out along the
        // facing, so it sits just clear of the block surface.
        double ax = 0.5 - center.x - facing.getStepX() * local;
        double ay = 0.5 - center.y - facing.getStepY() * local;
        double az = 0.5 - center.z - facing.getStepZ() * local;

        // Span the two axes perpendicular to the facing.
        Direction.Axis axis = facing.getAxis();
        // Facing X spans Z and Y; facing Y spans X and Z; facing Z spans X and Y.
        double ux = axis == Direction.Axis.X ? 0 : LENS_HALF, uz = axis == Direction.Axis.X ? LENS_HALF : 0;
        double vy = axis == Direction.Axis.Y ? 0 : LENS_HALF, vz = axis == Direction.Axis.Y ? LENS_HALF : 0;

        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        for (int k = 0; k < 8; k++) {
            // k 0..3 visits corners 0, 1, 2, 3, and k 4..7 visits 3, 2, 1, 0. The reversed winding
            // makes the square visible from both sides.
            int i = k < 4 ? k : 7 - k;
            // Corner signs in order are (-,-), (+,-), (+,+), (-,+).
            int su = (i == 1 || i == 2) ? 1 : -1, sv = i >= 2 ? 1 : -1;
            out.addVertex(pose, (float) (ax + su * ux), (float) (ay + sv * vy), (float) (az + su * uz + sv * vz))
                    .setColor(r, g, b, alpha);
        }
    }

    /** A white billboard over the glow pass, face to the camera. */
    static void halo(PoseStack.Pose pose, VertexConsumer out, double x, double y, double z, double size, float alpha) {
        halo(pose, out, x, y, z, size, 0xFFFFFF, alpha);
    }

    /** Full-bright (15728880) so it blooms; the colour is in the vertices, not the texture. */
    static void halo(PoseStack.Pose pose, VertexConsumer out, double x, double y, double z, double size, int color, float alpha) {
        if (alpha <= 0) return;
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(ATLAS).apply(HALO);
        Quaternionf rotation = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        float half = (float) (size / 2.0);
        // Alpha above 1 is clamped, so vertex alpha never exceeds 255.
        float a = Math.min(1, alpha);
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        Vector3f p = CORNER;
        for (int i = 0; i < 4; i++) {
            // Corners 0 and 1 take U1, corners 2 and 3 take U0; corners 1 and 2 take V0.
            float u = i < 2 ? sprite.getU1() : sprite.getU0();
            float v = (i == 1 || i == 2) ? sprite.getV0() : sprite.getV1();
            // Rotating by the camera's rotation keeps the quad facing the viewer.
            p.set(HALO_CORNERS[i][0] * half, HALO_CORNERS[i][1] * half, 0).rotate(rotation);
            out.addVertex(pose, (float) x + p.x, (float) y + p.y, (float) z + p.z)
                    .setColor(r, g, b, Math.round(255.0F * a))
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0)
                    .setNormal(pose, 0, 1, 0);
        }
    }
}
