package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.client.fx.ShaderPackCheck;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlock;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlockEntity;
import io.github.sylelor.wirelessautomate.repairer.RepairerView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Reparador: crystals, the plasma emitter over the center, the beams and
 * the floor glow, all drawn in block space scaled to pixels. Without the
 * shaders, or with a shader pack active, the legacy drawing is used instead.
 */
public final class RepairerRenderer implements BlockEntityRenderer<RepairerBlockEntity> {
    private static final int VIEW_DISTANCE = 64;
    private static final float PIXEL = 1.0f / 16.0f;
    private static final double TICKS_PER_SECOND = 20.0;

    /** Tests flip this to exercise the fallback without a shader pack. */
    public static boolean forceLegacyForTests;
    /** How many primitives the last frame actually drew, so tests can see which path ran. */
    public static int lastPrimitivesForTests;

    public RepairerRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(RepairerBlockEntity repairer, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int light, int overlay) {
        RepairerView view = repairer.clientView();
        BlockState state = repairer.getBlockState();
        boolean lit = state.getValue(RepairerBlock.LIT);
        Level level = repairer.getLevel();
        // Nothing is drawn when the block is unlit with an empty view, or has no level. The
        // counter is reset so tests never see a stale count.
        if ((!lit && view.empty()) || level == null) {
            lastPrimitivesForTests = 0;
            return;
        }

        // Any missing shader or an active shader pack falls back to the legacy drawing.
        boolean shader = !forceLegacyForTests && PlasmaShader.get() != null
                && RibbonShader.get() != null && CrystalShader.get() != null
                && !ShaderPackCheck.active();
        if (!shader) {
            // The fallback gets the unscaled stack and works in block units.
            lastPrimitivesForTests = RepairerFallback.render(poseStack, buffers, view, state, level);
            return;
        }

        RepairFrame frame = fill(repairer.getBlockPos(), state, view, lit, level.getGameTime(), partialTick);
        poseStack.pushPose();
        // Everything below is in pixels, 16 units per block, until popPose.
        poseStack.scale(PIXEL, PIXEL, PIXEL);
        int drawn = RepairerCrystals.render(poseStack, buffers, view, frame);
        drawn += RepairerLights.emitter(poseStack, buffers, frame);
        // The ribbons take the pose snapshot after scaling, so this call must come before popPose.
        drawn += RepairerLights.ribbons(poseStack.last(), buffers, frame);
        poseStack.popPose();
        lastPrimitivesForTests = drawn;
    }

    /** Resolves the whole animation state of this frame; runs once, not per line. */
    private static RepairFrame fill(BlockPos pos, BlockState state, RepairerView view,
            boolean lit, long gameTime, float partialTick) {
        // Every call overwrites the same shared frame, so nothing from an earlier render survives.
        // Values hold only until the next fill.
        RepairFrame frame = RepairFrame.INSTANCE;
        frame.lit = lit;
        // Time wraps every 24000 ticks, giving 0 to 1200 seconds. For example, game time 24010
        // with partialTick 0.5 gives 10.5 / 20 = 0.525 s.
        frame.time = ((gameTime % 24000L) + partialTick) / TICKS_PER_SECOND;

        boolean running = false;
        double emitter = 0.0;
        for (int line = 0; line < 8; line++) {
            if (view.running(line)) {
                double time = RepairClock.seconds(view.end(line), view.duration(), gameTime, partialTick);
                frame.seconds[line] = time;
                emitter = Math.max(emitter, RepairTimeline.emitter(time));
                running = true;
            } else {
                // A value of -1 marks an idle line. The light and shockwave code skips negative
                // times.
                frame.seconds[line] = -1.0;
            }
        }
        frame.running = running;
        // Without an active repair the emitter follows the idle pulse.
        frame.emitter = running ? emitter : RepairTimeline.idleEmitter(frame.time);
        frame.quarter = RepairerGeometry.quarterFrom2D(state.getValue(RepairerBlock.FACING).get2DDataValue());
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dx = eye.x - pos.getX();
        double dy = eye.y - pos.getY();
        double dz = eye.z - pos.getZ();
        // The eye offset from the block's min corner is converted to pixels. An offset of 0.5
        // blocks becomes 8.
        frame.ex = (float) (dx * (1.0 / PIXEL));
        frame.ey = (float) (dy * (1.0 / PIXEL));
        frame.ez = (float) (dz * (1.0 / PIXEL));
        // Unlike ex/ey/ez, this distance is in blocks and measured from the block's center. An eye
        // 3 blocks straight above the center gives 9.
        frame.distanceSq = (dx - 0.5) * (dx - 0.5)
                + (dy - 0.5) * (dy - 0.5)
                + (dz - 0.5) * (dz - 0.5);
        return frame;
    }

    public int getViewDistance() {
        return VIEW_DISTANCE;
    }

    @Override
    public boolean shouldRenderOffScreen(RepairerBlockEntity repairer) {
        // Culling relies on repairer.renderBox() alone.
        return false;
    }

    @Override
    public AABB getRenderBoundingBox(RepairerBlockEntity repairer) {
        return repairer.renderBox();
    }
}
