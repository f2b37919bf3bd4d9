package io.github.sylelor.wirelessautomate.client.guide;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.guide.doc.SceneBlock;
import io.github.sylelor.wirelessautomate.client.guide.layout.SheetOp;
import io.github.sylelor.wirelessautomate.client.router.MachineView3D;

import java.util.ArrayList;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/**
 * The guide's block previews: {@link SceneBlock} lists drawn as lit Minecraft blocks inside
 * {@link GuideInk.Scene} cells, with an orthographic camera fitted to the cell.
 */
final class GuideScenes {
    /** Z offset that keeps the scene in front of the sheet. */
    private static final float DEPTH = 50.0F;
    /** Inset of the scissor from the cell's edge. */
    private static final int BORDER = 4;
    /** Extra room kept around the fitted scene. */
    private static final int MARGIN = 6;

    /** World-space light directions, rotated with the view in {@link #aim}. */
    private static final Vector3f WORLD_LIGHT_0 = new Vector3f(0.2F, 1.0F, -0.7F).normalize();
    private static final Vector3f WORLD_LIGHT_1 = new Vector3f(-0.2F, 1.0F, 0.7F).normalize();

    private GuideScenes() {}

    /**
     * Resolve ids against the block registry once, keeping only what resolved, and fit the camera to
     * the bounds of the blocks actually kept.
     */
    static GuideInk.Scene prepare(SheetOp.SceneFrame f) {
        var scene = f.scene();
        var states = new ArrayList<BlockState>(scene.blocks().size());
        var where = new ArrayList<int[]>(scene.blocks().size());
        for (var b : scene.blocks()) {
            var state = state(b);
            if (state != null) {
                states.add(state);
                where.add(new int[] {b.x(), b.y(), b.z()});
            }
        }
        // Three ints per kept block (x, y, z) at i * 3; entry i belongs to states[i].
        int[] pos = new int[where.size() * 3];
        // Start at the extremes so the first kept block sets every bound. The maxima start at
        // -MAX_VALUE because Float.MIN_VALUE is the smallest positive float, not the most
        // negative.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < where.size(); i++) {
            var p = where.get(i);
            System.arraycopy(p, 0, pos, i * 3, 3);
            minX = Math.min(minX, p[0]);
            minY = Math.min(minY, p[1]);
            minZ = Math.min(minZ, p[2]);
            // Each block fills the unit cube from its position, so the far bound is position + 1.
            // A lone block at (2, 0, 5) spans x 2..3, y 0..1 and z 5..6.
            maxX = Math.max(maxX, p[0] + 1);
            maxY = Math.max(maxY, p[1] + 1);
            maxZ = Math.max(maxZ, p[2] + 1);
        }
        if (where.isEmpty()) {
            // Nothing resolved: draw() returns before the fit is used, so a unit cube just keeps the
            // arithmetic below finite.
            minX = minY = minZ = 0.0F;
            maxX = maxY = maxZ = 1.0F;
        }

        float yaw = (float) scene.camera().yaw() * ((float) Math.PI / 180F);
        float pitch = (float) scene.camera().pitch() * ((float) Math.PI / 180F);
        float cx = (minX + maxX) / 2, cy = (minY + maxY) / 2, cz = (minZ + maxZ) / 2;
        // Same rotation order as the view built in aim, so the fit measures the outline the first
        // frame shows. It uses the scene's own angles; later yaw, pitch and scale changes reuse
        // this fit.
        Matrix4f rot = new Matrix4f().rotateX(pitch).rotateY(yaw);
        Vector3f c = new Vector3f();
        float halfW = 0, halfH = 0;
        // Bits 0, 1 and 2 of i pick the min or max side on x, y and z, covering all eight corners
        // of the box.
        for (int i = 0; i < 8; i++) {
            rot.transformPosition(
                    (i & 1) == 0 ? minX - cx : maxX - cx,
                    (i & 2) == 0 ? minY - cy : maxY - cy,
                    (i & 4) == 0 ? minZ - cz : maxZ - cz,
                    c);
            halfW = Math.max(halfW, Math.abs(c.x));
            halfH = Math.max(halfH, Math.abs(c.y));
        }
        float availW = f.w() - 2 * (BORDER + MARGIN);
        float availH = f.h() - 2 * (BORDER + MARGIN);
        // Scale, in GUI units per block, that fits the rotated box in the cell less border and
        // margin; the 0.01 floor keeps a zero extent from dividing by zero. A 120 by 80 cell
        // leaves 100 by 60, and half-extents 2 and 1 give min(100/4, 60/2) = 25.
        float fit = Math.min(availW / Math.max(0.01F, 2 * halfW), availH / Math.max(0.01F, 2 * halfH));

        // Half the box diagonal. Every corner stays within this distance of the centre at any
        // rotation, so it bounds the scene's depth in aim.
        float radius = (float) Math.sqrt(
                        (maxX - minX) * (maxX - minX) + (maxY - minY) * (maxY - minY) + (maxZ - minZ) * (maxZ - minZ))
                / 2;
        return new GuideInk.Scene(
                f.x(),
                f.y(),
                f.w(),
                f.h(),
                states.toArray(new BlockState[0]),
                pos,
                new SceneView(scene.camera(), scene.zoom()),
                new Camera(fit, cx, cy, cz, radius),
                SceneNotes.of(scene.notes()));
    }

    /**
     * The fitted camera: fit, centre and bounding-sphere radius, plus {@link #aim}'s cached view matrix
     * and lights. {@link #seen} is the view version they were built for; {@code -1} forces the first build.
     */
    static final class Camera {
        private final float fit;
        private final float cx;
        private final float cy;
        private final float cz;
        private final float radius;

        private final Matrix4f view = new Matrix4f();
        private final Vector3f light0 = new Vector3f();
        private final Vector3f light1 = new Vector3f();
        private int seen = -1;

        Camera(float fit, float cx, float cy, float cz, float radius) {
            this.fit = fit;
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.radius = radius;
        }
    }

    /** Rebuild the view matrix, lights and note projection, only when the view version changed. */
    private static void aim(GuideInk.Scene s) {
        Camera c = s.camera();
        SceneView v = s.view();
        // Versions match: matrix, lights and note projection are still current.
        if (c.seen == v.version()) {
            return;
        }
        c.seen = v.version();
        float yaw = (float) v.yaw() * ((float) Math.PI / 180F);
        float pitch = (float) v.pitch() * ((float) Math.PI / 180F);
        // One factor scales and flips: GUI y runs down, the world's runs up.
        float k = c.fit * (float) v.scale();
        // Read right to left on a point: move the centre to the origin, rotate, scale by k with y
        // flipped, then move to the cell centre. The z shift of k·radius + DEPTH keeps every
        // scaled point at z ≥ DEPTH.
        c.view
                .translation(s.x() + s.w() / 2.0F, s.y() + s.h() / 2.0F, k * c.radius + DEPTH)
                .scale(k, -k, k)
                .rotateX(pitch)
                .rotateY(yaw)
                .translate(-c.cx, -c.cy, -c.cz);
        // Lights turn with the view, so the model keeps its shading as it rotates.
        c.light0.set(WORLD_LIGHT_0).rotateY(yaw).rotateX(pitch).mul(1, -1, 1);
        // Both lights turn by yaw then pitch, the same rotation the view applies, and are
        // y-flipped to match the view's flip.
        c.light1.set(WORLD_LIGHT_1).rotateY(yaw).rotateX(pitch).mul(1, -1, 1);
        // The notes use the same matrix as the blocks they annotate.
        s.notes().project(c.view, c.seen, k);
    }

    /** Pass the pointer to a preview's notes, refreshing the cached projection first. */
    static void hover(GuideInk.Scene s, double ux, double uy) {
        aim(s);
        s.notes().hover(ux, uy);
    }

    @Nullable
    private static BlockState state(SceneBlock b) {
        // Null for a malformed id. With the containsKey check, any id that does not name a
        // registered block is skipped.
        var rl = ResourceLocation.tryParse(b.id());
        if (rl == null || !BuiltInRegistries.BLOCK.containsKey(rl)) {
            // Unknown ids are logged and skipped.
            WirelessAutomate.LOGGER.warn("Livro: bloco desconhecido na cena: {}", b.id());
            return null;
        }
        var state =
                BuiltInRegistries.BLOCK.get(rl).defaultBlockState();
        for (var e : b.props().entrySet()) {
            // Null when the block has no property of that name.
            Property<?> prop = state.getBlock().getStateDefinition().getProperty(e.getKey());
            BlockState next = prop == null ? null : with(state, prop, e.getValue());
            if (next == null) {
                // Dropping the one property keeps the block.
                WirelessAutomate.LOGGER.warn(
                        "Livro: propriedade inválida na cena: {}[{}={}]", b.id(), e.getKey(), e.getValue());
                continue;
            }
            state = next;
        }
        return state;
    }

    /** Parses the value with the property's own parser; null if it does not parse. */
    @Nullable
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> prop, String value) {
        // Binding T through the method lets setValue take the parsed value; a Property<?> alone
        // could not name its type.
        Optional<T> v = prop.getValue(value);
        return v.map(t -> state.setValue(prop, t)).orElse(null);
    }

    static void draw(GuiGraphics g, GuideInk.Scene s) {
        int x0 = s.x();
        int y0 = s.y();
        int x1 = x0 + s.w();
        int y1 = y0 + s.h();
        // The frame is drawn even when no block resolved.
        GuidePainter.box(g, x0, y0, s.w(), s.h());
        if (s.states().length == 0) {
            return;
        }
        // Pending GUI draws go out before the scissor and scene lights change, so they are not
        // clipped or relit.
        g.flush();

        PoseStack pose = g.pose();
        // The corners go through the current pose, so the scissor follows the book's scaling.
        scissor(pose.last().pose(), x0 + BORDER, y0 + BORDER, x1 - BORDER, y1 - BORDER);
        aim(s);

        pose.pushPose();
        pose.mulPose(s.camera().view);
        RenderSystem.setShaderLights(s.camera().light0, s.camera().light1);

        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        MultiBufferSource.BufferSource buffers = g.bufferSource();
        var states = s.states();
        int[] pos = s.pos();
        for (int i = 0; i < states.length; i++) {
            float bx = pos[i * 3];
            float by = pos[i * 3 + 1];
            float bz = pos[i * 3 + 2];
            // Translate and undo rather than push per block.
            pose.translate(bx, by, bz);
            MachineView3D.renderBlock(blocks, pose, buffers, states[i]);
            pose.translate(-bx, -by, -bz);
        }
        // The blocks are drawn here, while the scene pose, lights and scissor still hold.
        buffers.endBatch();
        pose.popPose();

        // Restore the GUI's item lighting.
        Lighting.setupFor3DItems();
        // Clear depth so the scene does not hide what the GUI draws afterwards.
        RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);

        // Notes draw inside the same scissor; the factor is one framebuffer pixel in the pose's units.
        if (!s.notes().isEmpty()) {
            s.notes()
                    .draw(
                            g,
                            1.0F / (float) (pose.last().pose().m00()
                                            * Minecraft.getInstance().getWindow().getGuiScale()));
        }

        RenderSystem.disableScissor();
    }

    /** GUI rect to framebuffer, rounded inward: the cube may paint to an edge and never across it. */
    private static final Vector3f CORNER = new Vector3f();

    private static void scissor(Matrix4f m, int x0, int y0, int x1, int y1) {
        Window w = Minecraft.getInstance().getWindow();
        double gs = w.getGuiScale();
        m.transformPosition(x0, y0, 0, CORNER);
        // Ceil on the near corner and floor on the far one round inward: 10.3 becomes 11 and 50.7
        // becomes 50.
        int px0 = (int) Math.ceil(CORNER.x * gs);
        int py0 = (int) Math.ceil(CORNER.y * gs);
        m.transformPosition(x1, y1, 0, CORNER);
        int px1 = (int) Math.floor(CORNER.x * gs);
        int py1 = (int) Math.floor(CORNER.y * gs);
        // The scissor's y counts from the framebuffer's bottom, so the far GUI corner gives its
        // origin. Max(0) gives a rect that rounded to nothing a zero size.
        RenderSystem.enableScissor(px0, w.getHeight() - py1, Math.max(0, px1 - px0), Math.max(0, py1 - py0));
    }
}
