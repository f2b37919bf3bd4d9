package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the solid parts of a formed {@code Armilar}: the horizon plate, its markers, the pins, the rings and the
 * crystals. Rings and crystals whose assembly scale is below the visibility threshold, and empty chambers, are not
 * drawn.
 */
final class ArmilarSolids {
    static final ResourceLocation RING_TEX = WirelessAutomate.id("textures/armilar/anel.png");
    static final ResourceLocation PIN_TEX = WirelessAutomate.id("textures/armilar/grafite.png");
    static final ResourceLocation HORIZON_TEX = WirelessAutomate.id("textures/block/armilar_latao.png");
    /** Texture of the markers painted on the horizon plate. */
    static final ResourceLocation MARKER_TEXTURE = WirelessAutomate.id("textures/block/armilar_coral.png");

    /**
     * One model pixel, a sixteenth of a block; draw scales by it so all meshes are in pixel units.
     */
    private static final float PX = 0.0625F;
    /** Number of rows in a row-segmented crystal mesh. */
    private static final int ROWS = CrystalPlan.rows();

    private static final RenderType RING_TYPE = RenderType.entityCutoutNoCull(RING_TEX);
    private static final RenderType PIN_TYPE = RenderType.entityCutoutNoCull(PIN_TEX);
    private static final RenderType HORIZON_TYPE = RenderType.entityCutoutNoCull(HORIZON_TEX);
    private static final RenderType MARKER_TYPE = RenderType.entityCutoutNoCull(MARKER_TEXTURE);
    /** One cutout render type per crystal texture, indexed by the texture's ordinal. */
    private static final RenderType[] CRYSTAL_TYPES = crystalTypes();
    /** Cached because {@code values()} allocates a new array on every call. */
    private static final RouterTier[] TIERS = RouterTier.values();

    /** Tilt of a dull crystal, scaled by how far it has fallen. */
    private static final float OPACO_TILT = (float) Math.toRadians(ArmilarSpec.OPACO_TILT_DEG);

    /** Reused vector for transformed points and normals; avoids allocating one per vertex. */
    private static final Vector3f SCRATCH = new Vector3f();

    /** Cached because {@code values()} allocates a new array on every call. */
    private static final CrystalLook.Tex[] TEXES = CrystalLook.Tex.values();

    /** Assembly scale at or below which a ring or a crystal is not drawn. */
    private static final float RING_MIN = 0.001F;
    private static final float CRYSTAL_MIN = 0.001F;

    /** Per-node results of {@code classify}, read back when the crystals are drawn. */
    private static final int NODES = ArmilarNodes.FIRST[2] + ArmilarSpec.NOS[2];
    /**
     * Shared by every Armilar and by both passes of crystals: a classify pass must finish before
     * its draw pass, and two calls must not interleave.
     */
    private static final int[] NODE_MASK = new int[NODES];
    private static final double[] NODE_PROGRESS = new double[NODES];
    private static final int[] NODE_LIT = new int[NODES];
    private static final boolean[] NODE_ROWS = new boolean[NODES];

    /** Base and motion-dependent share of the crystal glow, as fractions of full block light. */
    private static final double GLOW_BASE = 0.35;
    private static final double GLOW_UP = 0.35;

    /** Raises the block light to a level that grows with the motion {@code u}, keeping the sky light. */
    static int glowLight(int light, double u) {
        // With u = 0 the glow is round(15 × 0.35) = 5; with u = 1 it is round(10.5) = 11. A
        // brighter existing block light is kept.
        int glow = (int) Math.round(15.0 * (GLOW_BASE + GLOW_UP * u));
        return LightTexture.pack(Math.max(LightTexture.block(light), glow), LightTexture.sky(light));
    }

    /** One {@code entityCutoutNoCull} type per crystal texture, the same kind used for the rings and pins. */
    private static RenderType[] crystalTypes() {
        CrystalLook.Tex[] texes = CrystalLook.Tex.values();
        RenderType[] types = new RenderType[texes.length];
        for (int i = 0; i < texes.length; i++) {
            types[i] = RenderType.entityCutoutNoCull(texes[i].texture());
        }
        return types;
    }

    private ArmilarSolids() {
    }

    /** Draws the plate, pins, rings and crystals in the scene's frame, scaled to model pixels. */
    static void draw(ArmilarScene s, PoseStack ps, MultiBufferSource buf, float pt) {
        double t = s.clock(pt);
        double a = s.assembly(pt);
        double u = s.motion().u(pt);
        double since = s.sinceTuned(pt);
        int light = s.sunLight();
        int glow = glowLight(light, u);

        ps.pushPose();
        // The offsets are taken relative to the core block's position.
        ps.translate(s.frame().centerX() - s.core().getX(), s.frame().centerY() - s.core().getY(),
                s.frame().centerZ() - s.core().getZ());
        rotY(ps, s.frame().yaw());
        ps.scale(PX, PX, PX);

        /* The horizon plate and its markers do not turn with the rings. */
        mesh(buf.getBuffer(HORIZON_TYPE), ArmilarMeshes.horizon(), ps.last(), light, 0xffffff);
        mesh(buf.getBuffer(MARKER_TYPE), ArmilarMeshes.markers(), ps.last(), light, 0xffffff);

        /* Ring pivot height, in model pixels. */
        ps.translate(0.0, 47.5, 0.0);

        /* Pins of every orbit first, then the rings. */
        for (int i = 0; i < 3; i++) {
            if ((float) ArmilarAssembly.ring(a, i) > RING_MIN) {
                orbitPose(ps, i, t, a, u, since);
                mesh(buf.getBuffer(PIN_TYPE), ArmilarMeshes.pins(i), ps.last(), light, 0xffffff);
                // Pops the pose pushed by orbitPose.
                ps.popPose();
            }
        }
        for (int i = 0; i < 3; i++) {
            if ((float) ArmilarAssembly.ring(a, i) > RING_MIN) {
                orbitPose(ps, i, t, a, u, since);
                // Only the rings take the spin; the pins keep the bare orbit pose.
                rotY(ps, Ease.wrap(s.motion().spin(i, pt)));
                mesh(buf.getBuffer(RING_TYPE), ArmilarMeshes.ring(i), ps.last(), light, 0xffffff);
                ps.popPose();
            }
        }

        crystals(s, ps, buf, light, glow, t, a, u, since, pt);

        ps.popPose();
    }

    /** Pushes a pose with the orbit's precession, tilt and assembly scale; the caller pops it. */
    private static void orbitPose(PoseStack ps, int i, double t, double a, double u, double since) {
        float ai = (float) ArmilarAssembly.ring(a, i);
        ps.pushPose();
        rotY(ps, Ease.wrap(ArmilarPose.prec(i, t)));
        rotX(ps, Ease.wrap(ArmilarPose.tilt(i, t, u, since)));
        ps.scale(ai, ai, ai);
    }

    /** Draws the crystals grouped by texture, so each crystal buffer is fetched at most once. */
    private static void crystals(ArmilarScene s, PoseStack ps, MultiBufferSource buf, int light, int glow, double t,
                                 double a, double u, double since, float pt) {
        /* First pass classifies every node and collects the textures in use; the second draws each texture,
           orbit by orbit, skipping orbits that have no node of that texture. */
        int count = Math.min(s.chambers().length, NODE_MASK.length);
        // count caps the nodes to the static arrays, so a longer chamber array cannot overflow
        // them; nodes past it are not drawn. all gathers the texture bits of every visible
        // crystal.
        int all = 0;
        for (int node = 0; node < count; node++) {
            all |= classify(s, a, pt, node);
        }
        for (CrystalLook.Tex tex : TEXES) {
            // One bit per texture ordinal; an int mask holds at most 32 textures, since Java wraps
            // larger shifts.
            int bit = 1 << tex.ordinal();
            if ((all & bit) == 0) {
                continue;
            }
            VertexConsumer vc = null;
            for (int i = 0; i < 3; i++) {
                // Same visibility test as the rings, so the crystals of a hidden orbit are skipped
                // too.
                if ((float) ArmilarAssembly.ring(a, i) <= RING_MIN || !orbitUses(i, count, bit)) {
                    continue;
                }
                // The buffer is fetched only once some orbit actually draws this texture.
                if (vc == null) {
                    vc = buf.getBuffer(CRYSTAL_TYPES[tex.ordinal()]);
                }
                orbitPose(ps, i, t, a, u, since);
                rotY(ps, Ease.wrap(s.motion().spin(i, pt)));
                int orbit = i;
                for (int k = 0; k < ArmilarSpec.NOS[i]; k++) {
                    int node = ArmilarNodes.FIRST[orbit] + k;
                    // The bits come from this call's classify; nodes at or past count were never
                    // classified.
                    if (node < count && (NODE_MASK[node] & bit) != 0) {
                        crystal(s, ps, vc, light, glow, a, tex, node);
                    }
                }
                ps.popPose();
            }
        }
    }

    /** Whether this orbit has at least one node drawing the given texture bit. */
    private static boolean orbitUses(int orbit, int count, int bit) {
        for (int k = 0; k < ArmilarSpec.NOS[orbit]; k++) {
            int node = ArmilarNodes.FIRST[orbit] + k;
            if (node < count && (NODE_MASK[node] & bit) != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves, per crystal, its texture mask, recharge progress, lit rows and whether it is drawn by rows, and stores
     * them for the drawing pass. Returns the texture mask, 0 for an empty or not yet visible crystal.
     */
    private static int classify(ArmilarScene s, double a, float pt, int node) {
        byte[] chambers = s.chambers();
        // Cleared first so an early return leaves no mask from an earlier frame.
        NODE_MASK[node] = 0;
        if (CrystalLook.empty(chambers[node])
                || (float) ArmilarAssembly.crystal(a, ArmilarNodes.popIndex(node)) <= CRYSTAL_MIN) {
            return 0;
        }
        byte code = chambers[node];
        boolean dull = CrystalLook.dull(code);
        boolean recharging = ArmilarRecharge.isRecharging(node, chambers, s.view());
        double progress = recharging ? ArmilarRecharge.progress(node, chambers, (double) s.gameTime() + pt, s.view())
                : 0.0;
        // A recharging crystal lights rows by its progress, a dull one none, any other all ROWS.
        int lit = recharging ? CrystalPlan.litRows(progress) : dull ? 0 : ROWS;
        int tier = s.tier(node);
        // && binds before ||: the rows are split when some are lit and either not all are, or the
        // crystal is cut at a tier above 0.
        boolean rows = lit > 0 && (lit < ROWS || tier > 0 && CrystalLook.cut(code));

        /* A whole crystal uses one texture; a row-split crystal uses the texture of each row. */
        int mask = 0;
        if (!rows) {
            // An unlit crystal uses its body texture, a lit one its live texture.
            mask = 1 << (lit == 0 ? CrystalLook.bodyTex(code) : CrystalLook.liveTex(code)).ordinal();
        } else {
            for (int row = 0; row < ROWS; row++) {
                mask |= 1 << CrystalPlan.rowTex(row, code, tier, lit).ordinal();
            }
        }

        NODE_MASK[node] = mask;
        NODE_PROGRESS[node] = progress;
        NODE_LIT[node] = lit;
        NODE_ROWS[node] = rows;
        return mask;
    }

    private static void crystal(ArmilarScene s, PoseStack ps, VertexConsumer vc, int light, int glow, double a,
                                CrystalLook.Tex only, int node) {
        byte code = s.chambers()[node];
        int lit = NODE_LIT[node];
        // The same assembly scale classify tested against CRYSTAL_MIN.
        float ck = (float) ArmilarAssembly.crystal(a, ArmilarNodes.popIndex(node));
        float r = (float) ArmilarSpec.RAIOS[ArmilarNodes.orbit(node)];

        ps.pushPose();
        /* Turns to the node's angle on the ring. */
        rotY(ps, (float) ArmilarNodes.angle(node));
        if (CrystalLook.dull(code)) {
            /* A dull crystal tips over as it falls. */
            float fall = (float) ArmilarRecharge.fall(NODE_PROGRESS[node]);
            ps.translate(r, 1.6 + 0.0 * fall, 0.0);
            rotZ(ps, -OPACO_TILT * fall);
            // The tilt pivots 1.6 pixels up; this lift brings the total to 1.6 + 3.4 = 5.0, the
            // height of an upright crystal.
            ps.translate(0.0, 3.4, 0.0);
        } else {
            ps.translate(r, ArmilarSpec.CENTRO, 0.0);
        }
        ps.scale(ck, ck, ck);

        if (!NODE_ROWS[node]) {
            /* Whole crystal in one texture; it glows unless no row is lit. */
            mesh(vc, ArmilarMeshes.crystal(), ps.last(), lit == 0 ? light : glow, 0xffffff);
        } else {
            /* Only the rows of the texture being drawn; tinted rows take the tier colour. */
            int tier = s.tier(node);
            QuadMesh[] meshes = ArmilarMeshes.crystalRows();
            // Tier 0 means no tint; tier n takes the colour of TIERS[n - 1], with the alpha byte
            // dropped.
            int tint = tier > 0 ? GuiPaint.tierColor(TIERS[tier - 1]) & 0xffffff : 0xffffff;
            for (int row = 0; row < ROWS; row++) {
                // Rows of other textures are drawn in their own texture's pass.
                if (CrystalPlan.rowTex(row, code, tier, lit) != only) {
                    continue;
                }
                int rgb = CrystalPlan.rowTinted(row, code, tier, lit) ? tint : 0xffffff;
                /* Lit rows glow; the rest take the plain light. */
                mesh(vc, meshes[row], ps.last(), row < lit ? glow : light, rgb);
            }
        }
        ps.popPose();
    }

    /** Emits a quad mesh through the pose, shaded per quad and tinted by {@code rgb}. */
    private static void mesh(VertexConsumer vc, QuadMesh m, PoseStack.Pose pose, int light, int rgb) {
        Matrix4f matrix = pose.pose();
        int r = rgb >> 16 & 0xff;
        int g = rgb >> 8 & 0xff;
        int b = rgb & 0xff;
        for (int q = 0; q < m.quads(); q++) {
            /* The per-quad tone scales the tint. */
            int tone = Math.round(255F * m.tone(q));
            int cr = r * tone / 255;
            int cg = g * tone / 255;
            int cb = b * tone / 255;
            /* Normals go through the same pose as the positions. */
            pose.transformNormal(m.nx(q), m.ny(q), m.nz(q), SCRATCH);
            // The normal is copied out before SCRATCH is overwritten by the positions below.
            float nx = SCRATCH.x();
            float ny = SCRATCH.y();
            float nz = SCRATCH.z();
            for (int v = 0; v < 4; v++) {
                matrix.transformPosition(m.x(q, v), m.y(q, v), m.z(q, v), SCRATCH);
                vc.addVertex(SCRATCH.x(), SCRATCH.y(), SCRATCH.z())
                        .setColor(cr, cg, cb, 255)
                        .setUv(m.u(q, v), m.v(q, v))
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(nx, ny, nz);
            }
        }
    }

    /**
     * The normal matrix turns with the pose so lighting normals follow the geometry.
     */
    private static void rotX(PoseStack ps, float a) {
        PoseStack.Pose pose = ps.last();
        pose.pose().rotateX(a);
        pose.normal().rotateX(a);
    }

    private static void rotY(PoseStack ps, float a) {
        PoseStack.Pose pose = ps.last();
        pose.pose().rotateY(a);
        pose.normal().rotateY(a);
    }

    private static void rotZ(PoseStack ps, float a) {
        PoseStack.Pose pose = ps.last();
        pose.pose().rotateZ(a);
        pose.normal().rotateZ(a);
    }
}
