package io.github.sylelor.wirelessautomate.client.tuner;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.packet.ConfiguratorProposalPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The proposal seen in the world.
 *
 * <p>Each proposed face gets a faint veil in the color of its first entry's mode and one ring per
 * entry in that entry's mode color. Faces with more than one entry also show the entries' initials
 * on a dark backdrop in the center.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class TunerPaint {
    /**
     * Cached because values() returns a new array on every call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /** Width of one ring as a fraction of a block side. */
    private static final float RING = 0.09f;
    /** Separation between rings. */
    private static final float GAP = 0.035f;
    /** Offsets of the painted planes above the block face. */
    private static final float LIFT_VEIL = 0.006f;

    /**
     * The layers stack veil < ring < backdrop < text, so each draws over the one below.
     */
    private static final float LIFT_RING = 0.008f;
    private static final float LIFT_BACK = 0.010f;
    private static final float LIFT_TEXT = 0.012f;

    /**
     * Alpha bytes, shifted into the top 8 bits of an ARGB color.
     */
    private static final int VEIL_ALPHA = 0x38;
    private static final int RING_ALPHA = 0xD0;

    /** Largest scale of the lettering. */
    private static final float TEXT_SCALE = 0.0275f;
    private static final float TEXT_MAX_WIDTH = 0.9f;
    /** The backdrop behind the letters. */
    private static final int TEXT_BACKGROUND = 0xA0000000;

    /** Squared distance from the camera beyond which nothing is painted. */
    private static final double REACH_SQR = 32.0d * 32.0d;

    /** Face-local to block transform for the six faces. */
    private static final Matrix4f[] FACE = new Matrix4f[6];

    static {
        // SOUTH is the unrotated face; the others are turned onto it around the block center.
        for (Direction d : DIRECTIONS) {
            // Translating first makes each rotation pivot about the block center.
            Matrix4f m = new Matrix4f().translate(0.5f, 0.5f, 0.5f);
            switch (d) {
                // Face-local z = +0.5 lands on the SOUTH face; each other face is rotated onto
                // that plane.
                case NORTH -> m.rotateY((float) Math.PI);
                case WEST -> m.rotateY((float) -Math.PI / 2);
                case EAST -> m.rotateY((float) Math.PI / 2);
                case UP -> m.rotateX(-((float) Math.PI / 2));
                case DOWN -> m.rotateX((float) Math.PI / 2);
                default -> {
                }
            }
            FACE[d.ordinal()] = m;
        }
    }

    private static @Nullable BlockPos machine;
    /**
     * These fields are replaced whole, never edited in place; onRender copies them to locals.
     */
    private static float[] vertices = new float[0]; // x,y,z per corner, four corners per quad
    private static int[] colors = new int[0]; // one ARGB per quad
    private static Letters[] letters = new Letters[0];

    /** A face's row of initials: the line, its left offset, its width in font pixels and its scale. */
    private record Letters(int face, FormattedCharSequence line, float x, int width, float scale) {}

    private static final Matrix4f TEXT = new Matrix4f();
    private static final int TEXT_BUFFER_BYTES = 4096;
    private static MultiBufferSource.@Nullable BufferSource textBuffers;

    private TunerPaint() {}

    static void build(TunerProposal.@Nullable Shown shown) {
        if (shown == null) {
            machine = null;
            vertices = new float[0];
            colors = new int[0];
            letters = new Letters[0];
            return;
        }
        // Group the entries by face, skipping invalid faces and entries without a mode.
        List<List<ConfiguratorProposalPayload.Face>> byFace = new ArrayList<>(6);
        for (int i = 0; i < 6; i++) byFace.add(new ArrayList<>());
        for (ConfiguratorProposalPayload.Face f : shown.faces()) {
            // Face indices are Direction ordinals 0..5; anything else is dropped silently.
            if (f.face() >= 0 && f.face() < 6 && f.mode() != PortMode.NONE) byFace.get(f.face()).add(f);
        }

        List<float[]> quads = new ArrayList<>();
        List<Integer> quadColors = new ArrayList<>();
        List<Letters> faceLetters = new ArrayList<>();
        Font font = Minecraft.getInstance().font;
        for (int d = 0; d < 6; d++) {
            List<ConfiguratorProposalPayload.Face> entries = byFace.get(d);
            if (entries.isEmpty()) continue;
            // Sorting by type makes ring order, veil color and letter order independent of arrival
            // order.
            entries.sort((p, q) -> Integer.compare(p.type().ordinal(), q.type().ordinal()));
            // The veil over the whole face takes the first entry's mode color.
            int first = GuiPaint.modeColor(entries.getFirst().mode()) & 0x00FFFFFF;
            quad(quads, quadColors, d, 0f, 0f, 1f, 1f, LIFT_VEIL, (VEIL_ALPHA << 24) | first);

            // Nested rings, one per entry, shrinking their step so all of them fit in half a side.
            float step = Math.min(RING + GAP, 0.5f / entries.size());
            float width = step * RING / (RING + GAP);
            for (int k = 0; k < entries.size(); k++) {
                float a = k * step, b = a + width;
                int color = (RING_ALPHA << 24) | (GuiPaint.modeColor(entries.get(k).mode()) & 0x00FFFFFF);
                float lift = LIFT_RING + k * 0.0005f; // stacked planes must never interleave
                ring(quads, quadColors, d, a, b, lift, color);
            }

            // Letters only when the face has more than one entry.
            if (entries.size() > 1) {
                Letters row = letters(font, d, entries);
                faceLetters.add(row);
                // Backdrop sized to the lettering plus one font pixel on each side.
                float half = (row.width() / 2f + 1f) * row.scale();
                float halfHeight = 5f * row.scale();
                quad(quads, quadColors, d, 0.5f - half, 0.5f - halfHeight,
                        0.5f + half, 0.5f + halfHeight, LIFT_BACK, TEXT_BACKGROUND);
            }
        }

        // 12 floats per quad: four corners of x, y, z.
        float[] v = new float[quads.size() * 12];
        int[] c = new int[quads.size()];
        for (int i = 0; i < quads.size(); i++) {
            System.arraycopy(quads.get(i), 0, v, i * 12, 12);
            c[i] = quadColors.get(i);
        }
        vertices = v;
        colors = c;
        letters = faceLetters.toArray(Letters[]::new);
        // Set last; onRender bails out while machine is null.
        machine = shown.machine();
    }

    /**
     * The first letter of each entry's type name, in the entry's mode color, separated by spaces and
     * scaled down to fit the face.
     */
    private static Letters letters(Font font, int face, List<ConfiguratorProposalPayload.Face> entries) {
        MutableComponent line = Component.empty();
        for (int i = 0; i < entries.size(); i++) {
            String name = ResourceStyle.name(entries.get(i).type()).getString();
            // offsetByCodePoints keeps a surrogate pair whole; an empty name shows "?".
            String letter = name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT);
            if (i > 0) line.append(" ");
            line.append(Component.literal(letter).withColor(GuiPaint.modeColor(entries.get(i).mode()) & 0x00FFFFFF));
        }
        int width = font.width(line);
        // Caps the line at 0.9 of a side. Example: 40 font pixels gives 0.9/40 = 0.0225, below
        // TEXT_SCALE. Zero width keeps TEXT_SCALE.
        float scale = width <= 0 ? TEXT_SCALE : Math.min(TEXT_SCALE, TEXT_MAX_WIDTH / width);
        // Starting at -width/2 centers the line on the face.
        return new Letters(face, line.getVisualOrderText(), -width / 2f, width, scale);
    }

    /** Four quads forming the frame between the insets a and b. */
    private static void ring(List<float[]> quads, List<Integer> colors, int face, float a, float b,
                             float lift, int argb) {
        // Top and bottom span the full width, while left and right stay between b and 1-b, so no
        // corner is painted twice under the translucent color.
        quad(quads, colors, face, a, a, 1f - a, b, lift, argb);   // top
        quad(quads, colors, face, a, 1f - b, 1f - a, 1f - a, lift, argb); // bottom
        quad(quads, colors, face, a, b, b, 1f - b, lift, argb);   // left
        quad(quads, colors, face, 1f - b, b, 1f - a, 1f - b, lift, argb); // right
    }

    private static void quad(List<float[]> quads, List<Integer> colors, int face, float u0, float v0,
                             float u1, float v1, float lift, int argb) {
        float[] out = new float[12];
        Vector3f p = new Vector3f();
        // Face coordinates in 0..1, centered and pushed out to the face plane plus the lift.
        float[][] corners = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
        for (int i = 0; i < 4; i++) {
            // Shifted to -0.5..0.5, then placed at z = 0.5 + lift, just outside the face.
            FACE[face].transformPosition(corners[i][0] - 0.5f, corners[i][1] - 0.5f, 0.5f + lift, p);
            out[i * 3] = p.x;
            out[i * 3 + 1] = p.y;
            out[i * 3 + 2] = p.z;
        }
        quads.add(out);
        colors.add(argb);
    }

    @SubscribeEvent
    static void onTick(ClientTickEvent.Post event) {
        BlockPos at = machine;
        if (at == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // The paint goes once the machine's block is gone.
        if (minecraft.level != null && minecraft.level.getBlockState(at).isAir()) {
            TunerProposal.clear();
            return;
        }
        HitResult hit = minecraft.hitResult;
        // A missed hit passes null, which leaves the aim-away count unchanged.
        TunerProposal.tickAim(hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                ? block.getBlockPos() : null);
    }

    @SubscribeEvent
    static void onRender(RenderLevelStageEvent event) {
        BlockPos at = machine;
        // current() is null for an expired proposal or one from another level, so stale paint
        // isn't drawn before the next tick clears it.
        if (at == null || event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || TunerProposal.current() == null) {
            return;
        }
        Vec3 camera = event.getCamera().getPosition();
        // Camera-relative offsets keep float precision near the camera.
        float ox = (float) (at.getX() - camera.x);
        float oy = (float) (at.getY() - camera.y);
        float oz = (float) (at.getZ() - camera.z);
        // Squared distance without a Vec3 allocation.
        if (ox * (double) ox + oy * (double) oy + oz * (double) oz > REACH_SQR) return;

        PoseStack.Pose pose = event.getPoseStack().last();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer out = buffers.getBuffer(TunerRenderTypes.paint());
        float[] v = vertices;
        int[] c = colors;
        for (int q = 0; q < c.length; q++) {
            for (int i = 0; i < 4; i++) {
                int j = q * 12 + i * 3;
                out.addVertex(pose, ox + v[j], oy + v[j + 1], oz + v[j + 2]).setColor(c[q]);
            }
        }
        // Flushed right away, so the quads draw before the letters.
        buffers.endBatch(TunerRenderTypes.paint());
        paintLetters(pose, ox, oy, oz);
    }

    private static void paintLetters(PoseStack.Pose pose, float ox, float oy, float oz) {
        if (letters.length == 0) return;
        Font font = Minecraft.getInstance().font;
        MultiBufferSource.BufferSource buffers = textBuffers();
        for (Letters face : letters) {
            // Y is scaled negative because font coordinates grow downward.
            TEXT.set(pose.pose()).translate(ox, oy, oz).mul(FACE[face.face()])
                    .translate(0f, 0f, 0.5f + LIFT_TEXT).scale(face.scale(), -face.scale(), face.scale());
            // -3.5 font pixels moves the line up toward the center, inside the backdrop's ±5.
            font.drawInBatch(face.line(), face.x(), -3.5f, 0xFFFFFFFF, false, TEXT, buffers,
                    Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.FULL_BRIGHT);
        }
        buffers.endBatch();
    }

    private static MultiBufferSource.BufferSource textBuffers() {
        // A separate immediate buffer, created on first use, so flushing the letters doesn't flush
        // the shared buffer source.
        if (textBuffers == null) textBuffers = MultiBufferSource.immediate(new ByteBufferBuilder(TEXT_BUFFER_BYTES));
        return textBuffers;
    }
}
