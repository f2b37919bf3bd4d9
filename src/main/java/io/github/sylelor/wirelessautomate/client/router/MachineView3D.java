package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;

import java.util.function.Consumer;
import java.util.function.Function;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * A turnable view of the edited machine: the block drawn as a cube with each face framed in its
 * port mode's colour. Dragging turns it, the wheel zooms, clicking a face picks it. The cube is
 * projected orthographically; a face is seen when its normal points at the viewer.
 */
public final class MachineView3D {

    private static final float DEFAULT_YAW = 35F;
    private static final float DEFAULT_PITCH = 25F;
    private static final float MIN_ZOOM = 0.5F;
    private static final float MAX_ZOOM = 2.0F;
    /** Mouse travel (px) before a press on a face turns into a drag. */
    private static final double DRAG_SLOP = 3;

    private final Consumer<Direction> onFaceClick;
    private int x, y, w, h;
    private float yaw = DEFAULT_YAW;
    private float pitch = DEFAULT_PITCH;
    private float zoom = 1F;
    private boolean initialized;
    @Nullable
    private Direction shownFacing;
    @Nullable
    private BlockState shownState;
    private boolean pressed;
    private boolean dragging;
    private double pressX, pressY, lastX, lastY;
    @Nullable
    private Direction pressedFace;
    @Nullable
    private Direction hovered;

    public MachineView3D(Consumer<Direction> onFaceClick) {
        this.onFaceClick = onFaceClick;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public boolean contains(int mx, int my) {
        return w > 0 && h > 0 && mx >= x && my >= y && mx < x + w && my < y + h;
    }

    private boolean contains(double mx, double my) {
        return contains((int) Math.floor(mx), (int) Math.floor(my));
    }

    public boolean isDragging() {
        return dragging;
    }

    /** The face under the mouse at the last render, or null. */
    @Nullable
    public Direction hoveredFace() {
        return hovered;
    }

    // ---- projection ----

    private float scale() {
        return Math.min(w, h) * 0.42F * zoom;
    }

    /** Screen point of a cube-space point (cube from -0.5 to 0.5); index 2 is the depth toward the viewer. */
    private float[] project(float px, float py, float pz) {
        double ya = Math.toRadians(yaw);
        double pa = Math.toRadians(pitch);
        double x1 = px * Math.cos(ya) + pz * Math.sin(ya);
        double z1 = -px * Math.sin(ya) + pz * Math.cos(ya);
        double y2 = py * Math.cos(pa) - z1 * Math.sin(pa);
        double z2 = py * Math.sin(pa) + z1 * Math.cos(pa);
        float s = scale();
        return new float[] {(float) (x + w / 2.0 + x1 * s), (float) (y + h / 2.0 - y2 * s), (float) z2};
    }

    /** Whether the face's outward normal points at the viewer. */
    private boolean visible(Direction face) {
        float[] c = project(0, 0, 0);
        float[] n = project(face.getStepX(), face.getStepY(), face.getStepZ());
        return n[2] - c[2] > 1e-4F;
    }

    /** The face's four corners on screen, in order around it. */
    private float[][] corners(Direction face) {
        float nx = face.getStepX() * 0.5F, ny = face.getStepY() * 0.5F, nz = face.getStepZ() * 0.5F;
        // two axes spanning the face
        float[] u = face.getAxis() == Direction.Axis.X ? new float[] {0, 0.5F, 0} : new float[] {0.5F, 0, 0};
        float[] v = face.getAxis() == Direction.Axis.Z ? new float[] {0, 0.5F, 0} : new float[] {0, 0, 0.5F};
        float[][] out = new float[4][];
        int[][] signs = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            int su = signs[i][0], sv = signs[i][1];
            out[i] = project(nx + su * u[0] + sv * v[0], ny + su * u[1] + sv * v[1], nz + su * u[2] + sv * v[2]);
        }
        return out;
    }

    @Nullable
    private Direction faceAt(double mx, double my) {
        if (!contains(mx, my)) return null;
        Direction best = null;
        float bestDepth = -Float.MAX_VALUE;
        for (Direction face : Direction.values()) {
            if (!visible(face) || !inside(corners(face), mx, my)) continue;
            float depth = project(face.getStepX() * 0.5F, face.getStepY() * 0.5F, face.getStepZ() * 0.5F)[2];
            if (depth > bestDepth) {
                bestDepth = depth;
                best = face;
            }
        }
        return best;
    }

    /** Point in a convex quad: the same side of every edge. */
    private static boolean inside(float[][] quad, double px, double py) {
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            float[] a = quad[i];
            float[] b = quad[(i + 1) % 4];
            double cross = (b[0] - a[0]) * (py - a[1]) - (b[1] - a[1]) * (px - a[0]);
            int s = cross > 0 ? 1 : cross < 0 ? -1 : 0;
            if (s == 0) continue;
            if (sign == 0) sign = s;
            else if (s != sign) return false;
        }
        return true;
    }

    // ---- pose ----

    /** Back to the default angles, turned so a horizontal machine front faces the viewer. */
    public void previewReset(@Nullable Direction facing, BlockState state) {
        float base = facing != null && facing.getAxis().isHorizontal() ? facing.toYRot() : 180F;
        yaw = -base + 180F + DEFAULT_YAW;
        pitch = DEFAULT_PITCH;
        zoom = 1F;
        shownFacing = facing;
        shownState = state;
        initialized = true;
    }

    public void previewAngles(float yaw, float pitch, float zoom) {
        this.yaw = yaw;
        this.pitch = Math.max(-89F, Math.min(89F, pitch));
        this.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        initialized = true;
    }

    /** Where a face's centre is drawn with the current angles, as {x, y}. */
    public int[] previewProject(Direction face, @Nullable Direction facing, BlockState state) {
        if (!initialized) previewReset(facing, state);
        float[] p = project(face.getStepX() * 0.5F, face.getStepY() * 0.5F, face.getStepZ() * 0.5F);
        return new int[] {Math.round(p[0]), Math.round(p[1])};
    }

    // ---- input ----

    public boolean mouseClicked(double mx, double my, int button) {
        if (!contains(mx, my) || (button != 0 && button != 1)) return false;
        pressed = true;
        dragging = false;
        pressX = lastX = mx;
        pressY = lastY = my;
        pressedFace = button == 0 ? faceAt(mx, my) : null;
        return true;
    }

    public boolean mouseDragged(double mx, double my, int button) {
        if (!pressed) return false;
        if (!dragging && Math.hypot(mx - pressX, my - pressY) >= DRAG_SLOP) dragging = true;
        if (dragging) {
            yaw += (float) (mx - lastX) * 1.5F;
            pitch = Math.max(-89F, Math.min(89F, pitch + (float) (my - lastY) * 1.5F));
        }
        lastX = mx;
        lastY = my;
        return true;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        if (!pressed) return false;
        boolean click = !dragging && pressedFace != null && pressedFace == faceAt(mx, my);
        Direction face = pressedFace;
        pressed = false;
        dragging = false;
        pressedFace = null;
        if (click) onFaceClick.accept(face);
        return true;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (!contains(mx, my) || delta == 0) return false;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * (delta > 0 ? 1.1F : 1 / 1.1F)));
        return true;
    }

    // ---- drawing ----

    /**
     * Draws the machine and frames each visible face: the selected one in the accent colour, the
     * one pointed at in the panel highlighted, others in their mode's colour (muted when the
     * machine offers nothing there). {@code networkRgb} (or -1) marks the selected face's network.
     */
    public void render(GuiGraphics g, BlockState machine, @Nullable Direction facing, RouterTier tier,
                       Function<Direction, RouterSnapshot.FaceView> faces, Direction selected,
                       @Nullable Direction pointed, int networkRgb, int mouseX, int mouseY) {
        if (w <= 0 || h <= 0) {
            hovered = null;
            return;
        }
        if (!initialized || facing != shownFacing || machine != shownState) previewReset(facing, machine);
        hovered = dragging ? null : faceAt(mouseX, mouseY);
        g.enableScissor(x, y, x + w, y + h);
        if (!machine.isAir()) {
            PoseStack pose = g.pose();
            pose.pushPose();
            float s = scale();
            pose.translate(x + w / 2F, y + h / 2F, 150F);
            pose.scale(s, -s, s);
            pose.mulPose(new Quaternionf().rotationX((float) Math.toRadians(pitch)));
            pose.mulPose(new Quaternionf().rotationY((float) Math.toRadians(yaw)));
            pose.translate(-0.5F, -0.5F, -0.5F);
            renderBlock(Minecraft.getInstance().getBlockRenderer(), pose, g.bufferSource(), machine);
            g.flush();
            pose.popPose();
        }
        g.pose().pushPose();
        g.pose().translate(0, 0, 300);
        for (Direction face : Direction.values()) {
            if (!visible(face)) continue;
            RouterSnapshot.FaceView view = faces.apply(face);
            int color = face == selected ? GuiPaint.ACCENT
                    : face == pointed || face == hovered ? GuiPaint.BUTTON_HOVER_BORDER
                    : view.available() ? GuiPaint.modeColor(view.mode()) : GuiPaint.DISABLED;
            float[][] quad = corners(face);
            for (int i = 0; i < 4; i++) line(g, quad[i], quad[(i + 1) % 4], color);
            if (face == selected) {
                float[][] inner = shrink(quad, 0.85F);
                for (int i = 0; i < 4; i++) line(g, inner[i], inner[(i + 1) % 4], color);
            }
            float[] c = project(face.getStepX() * 0.5F, face.getStepY() * 0.5F, face.getStepZ() * 0.5F);
            if (view.available() && view.mode() != io.github.sylelor.wirelessautomate.network.PortMode.NONE) {
                g.pose().pushPose();
                g.pose().translate(c[0] - 4, c[1] - 4, 0);
                GuiPaint.port(g, view.mode(), 0, 0, 0.5F);
                g.pose().popPose();
            }
            if (face == selected && networkRgb >= 0) GuiPaint.dot(g, Math.round(c[0]) + 4, Math.round(c[1]) + 3, networkRgb);
        }
        if (facing != null) {
            // the router sits on the attached machine's side facing it: mark that face with the tier colour
            Direction routerSide = facing.getOpposite();
            if (visible(routerSide)) {
                float[] c = project(routerSide.getStepX() * 0.5F, routerSide.getStepY() * 0.5F, routerSide.getStepZ() * 0.5F);
                GuiPaint.eye(g, Math.round(c[0]) - 3, Math.round(c[1]) - 8, GuiPaint.tierColor(tier));
            }
        }
        g.pose().popPose();
        g.disableScissor();
    }

    private static float[][] shrink(float[][] quad, float k) {
        float cx = 0, cy = 0;
        for (float[] p : quad) {
            cx += p[0] / 4;
            cy += p[1] / 4;
        }
        float[][] out = new float[4][];
        for (int i = 0; i < 4; i++) {
            out[i] = new float[] {cx + (quad[i][0] - cx) * k, cy + (quad[i][1] - cy) * k, quad[i][2]};
        }
        return out;
    }

    /** A 1 px line, stepped along its longer axis. */
    private static void line(GuiGraphics g, float[] a, float[] b, int color) {
        int steps = Math.max(1, Math.round(Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]))));
        for (int i = 0; i <= steps; i++) {
            int px = Math.round(a[0] + (b[0] - a[0]) * i / steps);
            int py = Math.round(a[1] + (b[1] - a[1]) * i / steps);
            g.fill(px, py, px + 1, py + 1, color);
        }
    }

    /** Draws one block at the pose's origin, fully lit (also used by the guide's 3D scenes). */
    public static void renderBlock(BlockRenderDispatcher blocks, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                   BlockState state) {
        blocks.renderSingleBlock(state, pose, buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
    }
}
