package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.SignalCrystalItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * The signal crystals orbiting the coil, in their three states:
 * <ul>
 *   <li><b>live</b> — full, turning, with a beam to the head;</li>
 *   <li><b>dull</b> — spent or cracked, sunk below the ring and tilted;</li>
 *   <li><b>recharging</b> — the one dull, uncracked crystal rising back into the ring.</li>
 * </ul>
 */
final class ChamberCrystals {
    /** How far a dull crystal sinks below the ring. */
    private static final double DULL_DROP = 0.35;
    /** Tilt of a dull crystal, in radians. */
    private static final double DULL_TILT = 0.5;
    private static final float SCALE = 0.4F;
    private static final double CRYSTAL_DELAY = 0.6;
    private static final double BEAM_DELAY = 1.2;

    private ChamberCrystals() {}

    /** Band colour for a crystal without a tier. */
    private static final int GOLD = 0xDDBC5C;

    private static final RouterTier[] TIERS = RouterTier.values();
    /**
     * Chamber codes: 0 empty, 1 signal, 2 cut, 3 and 4 dull, 5 and 6 cracked. Even codes are the
     * cut crystal, and each code indexes stacks().
     */
    private static final byte EMPTY = 0;
    private static final byte DULL_SIGNAL = 3;
    private static final byte CRACKED_SIGNAL = 5;
    private static ItemStack[] stacks;
    /**
     * Shared scratch buffers, overwritten on every call, so rendering must stay on one thread and
     * must not re-enter.
     */
    private static final double[] AT = new double[3];

    private static final float[] FROM = new float[3];
    private static final float[] TO = new float[3];

    private static final double PULSE_SECONDS = 1.6;
    private static final float BEAM_HALF = 0.009F;
    /** Game ticks to seconds. */
    private static final double TICK_SECONDS = 1.0 / 20.0;

    static void render(PoseStack poseStack, MultiBufferSource buffer, ChamberScene scene, long gameTime,
                       float partialTick, ClientLevel level, boolean gem, boolean plasma) {
        byte[] chambers = scene.chambers();
        // Measured from formation.
        double since = scene.sinceFormed(gameTime, partialTick);

        float scale = (float) (SCALE * ChamberScene.on(since, CRYSTAL_DELAY));
        // A zero ramp returns before the beams as well, so no beam shows before the crystals.
        if (scale <= 0) return;

        double ticks = gameTime + partialTick;
        ChamberView view = scene.view();
        int recharging = recharging(chambers, view);

        for (int i = 0; i < chambers.length; i++) {
            if (chambers[i] == EMPTY) continue;
            boolean dull = isDull(chambers[i]);
            double[] at = crystalPos(i, chambers, ticks, view, AT);
            // t stays 0 for every crystal except the one recharging, so other dull crystals are
            // fully sunk and fully tilted.
            double t = recharge(i, chambers, ticks, view);
            double fallen = 1.0 - ChamberCrystals.smoothstep(t);

            poseStack.pushPose();
            poseStack.translate(at[0], at[1], at[2]);
            poseStack.mulPose(Axis.YP.rotation((float) (scene.spin(dull, partialTick) + ChamberRing.seed(i))));
            if (dull) poseStack.mulPose(Axis.ZP.rotation((float) (DULL_TILT * fallen)));
            poseStack.scale(scale, scale, scale);

            if (gem) {
                int state = !dull ? 0
                        : recharging == i ? CrystalParam.recharging(t)
                        : chambers[i] >= CRACKED_SIGNAL ? 1003 : 1;
                float flash = scene.flash(i, gameTime, partialTick);
                // The ring fades quadratically. A flash of 0.5 gives round(0.25 * 255) = 64.
                // Values outside [0, 1) draw no ring.
                int ring = flash < 0 || flash >= 1 ? 0 :
                        Math.round((1.0F - flash) * (1.0F - flash) * 255.0F);
                CrystalGem.render(poseStack.last(), buffer, bandColor(scene.tier(i)), ring, state,
                        i, (chambers[i] & 1) == 0);
            } else {
                // The code indexes stacks() directly, so it must stay within 0..6. 0xF000F0 is
                // full brightness.
                Minecraft.getInstance().getItemRenderer().renderStatic(stacks()[chambers[i]],
                        ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY,
                        poseStack, buffer, level, 0);
            }

            poseStack.popPose();
        }

        if (!plasma) beams(poseStack.last(), buffer, scene, chambers, since, ticks, partialTick);
    }

    /** The filaments from each live crystal to the focused head. */
    private static void beams(PoseStack.Pose pose, MultiBufferSource buffer, ChamberScene scene,
                              byte[] chambers, double since, double ticks, float partialTick) {
        double q = scene.q();
        // Beams need q above 0.5 and reach full strength at q = 1. Example: q = 0.75 gives half
        // the delay ramp.
        double form = ChamberScene.on(since, BEAM_DELAY) * Math.max(0, q - 0.5) * 2.0;
        if (form <= 0) return;

        double t = ticks * TICK_SECONDS;
        double[] head = scene.headPoint(partialTick);
        TO[0] = (float) head[0];
        TO[1] = (float) head[1];
        TO[2] = (float) head[2];

        VertexConsumer out = null;
        for (int i = 0; i < chambers.length; i++) {
            if (chambers[i] == EMPTY || isDull(chambers[i])) continue;
            // Above q = 0.9 every beam pulses in phase; below that, each crystal is offset by its
            // seed.
            double pulse = 0.5 + 0.5 * Math.sin(2.0 * Math.PI * t / PULSE_SECONDS + (q > 0.9 ? 0.0 : ChamberRing.seed(i)));
            // At full form, alpha swings from round(89.25) = 89 up to round(178.5) = 179.
            int alpha = (int) Math.round(255.0 * form * (0.5 + 0.5 * pulse) * 0.7);
            if (alpha <= 0) continue;

            double[] at = crystalPos(i, chambers, ticks, scene.view(), AT);
            FROM[0] = (float) at[0];
            FROM[1] = (float) at[1];
            FROM[2] = (float) at[2];
            // Fetched only when a beam actually draws, so a frame with no live crystal requests no
            // lightning buffer.
            if (out == null) out = buffer.getBuffer(RenderType.lightning());
            LissajousTrace.segment(pose, out, FROM, TO, BEAM_HALF, 0xFFFFB39E, alpha, alpha);
        }
    }

    /** Where a crystal sits right now: on its slot, sunk below the ring when it has gone dull. */
    static double[] crystalPos(int i, byte[] chambers, double ticks, ChamberView view, double[] out) {
        ChamberRing.position(i, chambers.length, ticks, out);
        // A recharging crystal rises from DULL_DROP below the ring back to it as smoothstep goes
        // from 0 to 1.
        if (isDull(chambers[i])) out[1] -= DULL_DROP * (1.0 - smoothstep(recharge(i, chambers, ticks, view)));
        return out;
    }

    /** The tier colour, or gold for a crystal without a tier. */
    private static int bandColor(int tier) {
        // Tiers are 1-based here; 0 means no tier.
        return tier > 0 ? GuiPaint.tierColor(TIERS[tier - 1]) : GOLD;
    }

    /** The first dull, uncracked crystal while a recharge runs, or {@code -1}. */
    static int recharging(byte[] chambers, ChamberView view) {
        if (view.rechargeStart() < 0) return -1;
        for (int i = 0; i < chambers.length; i++) {
            // Cracked crystals never qualify, and only the first match is taken, so at most one
            // crystal recharges at a time.
            if (isDull(chambers[i]) && chambers[i] < CRACKED_SIGNAL) return i;
        }
        return -1;
    }

    /** 0 at the start of the recharge, 1 fully home. */
    static double recharge(int i, byte[] chambers, double ticks, ChamberView view) {
        if (recharging(chambers, view) != i) return 0;
        // Example: 50 ticks into a 100-tick recharge gives 0.5.
        return Math.clamp((ticks - view.rechargeStart()) / view.rechargeTicks(), 0, 1);
    }

    /** Codes from 3 up are dull crystals, spent or cracked. */
    static boolean isDull(byte code) {
        return code >= DULL_SIGNAL;
    }

    /** Ease in and out, so a returning crystal arrives rather than pops. */
    static double smoothstep(double x) {
        double c = Math.clamp(x, 0, 1);
        // Example: 0.25 maps to 0.15625 and 0.5 stays 0.5; the slope is zero at both ends.
        return c * c * (3 - 2 * c);
    }

    /**
     * Built once, on first use rather than at class init, since building stacks needs the
     * item registries.
     */
    private static ItemStack[] stacks() {
        if (stacks == null) {
            ItemStack signal = new ItemStack(ModItems.SIGNAL_CRYSTAL.get());
            ItemStack cut = new ItemStack(ModItems.CUT_SIGNAL_CRYSTAL.get());
            ItemStack dullSignal = signal.copy();
            SignalCrystalItem.setCharge(dullSignal, 0);
            ItemStack dullCut = cut.copy();
            SignalCrystalItem.setCharge(dullCut, 0);
            // The order must match the chamber codes 0..6.
            stacks = new ItemStack[] {
                    ItemStack.EMPTY,
                    signal,
                    cut,
                    dullSignal,
                    dullCut,
                    cracked(dullSignal),
                    cracked(dullCut)
            };
        }
        return stacks;
    }

    private static ItemStack cracked(ItemStack dull) {
        // Copied, so the dull stack keeps its own integrity.
        ItemStack stack = dull.copy();
        stack.set(ModDataComponents.CRYSTAL_INTEGRITY.get(), 0);
        return stack;
    }
}
