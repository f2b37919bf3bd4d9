/*
 * Checks the world-effects renderer in end-to-end steps. After the effect shaders are ready, a 3x3
 * stone wall is built near the player, and a listener on RenderFrameEvent.Pre submits the current
 * ProbeJob to FxQueue every frame. The camera is then moved to three spots around the wall. The
 * job must be drawn behind the wall and at 2 blocks, and must not be drawn at about 60 blocks;
 * ProbeJob counts its own draws so the checks can tell. The wall step saves the player's position,
 * rotation, HUD flag and flying state into arrays shared across the steps, and the final teardown
 * step restores them, so the steps must run in order.
 */
package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.Step;
import io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.StepFailure;
import io.github.sylelor.wirelessautomate.client.fx.FxContext;
import io.github.sylelor.wirelessautomate.client.fx.FxDraw;
import io.github.sylelor.wirelessautomate.client.fx.FxJob;
import io.github.sylelor.wirelessautomate.client.fx.FxQueue;
import io.github.sylelor.wirelessautomate.client.fx.FxRibbon;
import io.github.sylelor.wirelessautomate.client.fx.FxShaders;
import io.github.sylelor.wirelessautomate.client.fx.FxSheets;
import io.github.sylelor.wirelessautomate.client.fx.FxTypes;
import io.github.sylelor.wirelessautomate.client.fx.ShaderPackCheck;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import static io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.capture;
import static io.github.sylelor.wirelessautomate.client.dev.DevEndToEnd.stepTicks;
import static io.github.sylelor.wirelessautomate.client.dev.E2eResonatorSteps.camera;
import static io.github.sylelor.wirelessautomate.client.dev.E2eWorld.onServer;

/** Checks the world effects: shaders compiled, a job behind a wall, near and far from the camera. */
final class E2eFxProbeSteps {
    // Offsets from the player to the wall corner, and from the wall corner to cameras and jobs.
    private static final int[] WALL_AT = {-24, 0, 20};
    /**
     * Job offset on the far side of the wall plane from the occlusion camera: that camera's z is 6
     * and the job's z is -4, with the wall at z 0.
     */
    private static final double[] BEHIND = {4.5, 1.5, -4.0};
    private static final double[] OCCLUSION_FEET = {1.5, 0.0, 6.0};
    /**
     * Near camera at z 30 and its job at z 28, giving the 2-block gap.
     */
    private static final double[] NEAR_FEET = {1.5, 0.0, 30.0}, NEAR_JOB = {1.5, 1.7, 28.0};
    /**
     * Far camera at z 56 with the job at the BEHIND offset (z -4): 56 - (-4) = 60 blocks.
     */
    private static final double[] FAR_FEET = {1.5, 0.0, 56.0};

    private E2eFxProbeSteps() {
    }

    /**
     * True while HOOK is registered on the event bus; keeps it from being added twice.
     */
    private static boolean hooked;
    /**
     * Job that onFrame submits; null when no probe is active.
     */
    private static ProbeJob job;

    /**
     * Held in a field so the same listener object that was added can later be unregistered.
     */
    private static final Consumer<RenderFrameEvent.Pre> HOOK = E2eFxProbeSteps::onFrame;

    /** Teardown: drops the job and unhooks the frame listener. */
    static void restoreHooks() {
        // Can be called more than once: the flag makes a second call only clear the job.
        job = null;
        if (hooked) {
            hooked = false;
            NeoForge.EVENT_BUS.unregister(HOOK);
        }
    }

    private static void onFrame(RenderFrameEvent.Pre event) {
        // Reads the job once, so a teardown that sets it to null during this call does not matter.
        final ProbeJob current = job;
        // Not submitted during a shader pack's shadow pass.
        if (current != null && !ShaderPackCheck.shadowPass()) FxQueue.submit(current);
    }

    static void probeSteps(List<Step> steps) {
        // Read on the client when the steps are built; the server lambdas use it to find the
        // player.
        final UUID playerId = Minecraft.getInstance().player.getUUID();
        // Single-element arrays let the step lambdas share values that one step sets and a later
        // one reads.
        final BlockPos[] wall = new BlockPos[1];
        // Player position, rotation, HUD and flying, saved so the teardown can restore them.
        final Vec3[] back = new Vec3[1];
        final float[] backRot = new float[2];
        final boolean[] saved = new boolean[2];
        steps.add(E2eSteps.close("fx-base: fechar a tela de antes"));

        // Empty action: only waits for FxShaders.ready; the message reports the ink, additive and
        // light shaders.
        steps.add(new Step("fx-base: os shaders dos efeitos compilaram", 20000L, () -> { },
                FxShaders::ready,
                () -> "tinta " + FxShaders.ink() + ", aditivo " + FxShaders.add()
                        + ", luz " + FxShaders.light()));

        // Saves yaw in backRot[0] and pitch in backRot[1]. It hides the HUD and releases sneak,
        // reads flying on the server, then builds the wall on the server and hooks the frame
        // listener.
        steps.add(new Step("fx-base: a parede de pedra", 20000L, () -> {
            final Minecraft mc = Minecraft.getInstance();
            back[0] = mc.player.position();
            backRot[0] = mc.player.getYRot();
            backRot[1] = mc.player.getXRot();
            saved[0] = mc.options.hideGui;
            mc.options.hideGui = true;
            mc.options.keyShift.setDown(false);
            saved[1] = onServer(s -> s.getPlayerList().getPlayer(playerId)
                    .getAbilities().flying);
            onServer(server -> {
                final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                final ServerLevel level = player.serverLevel();
                wall[0] = player.blockPosition().offset(WALL_AT[0], WALL_AT[1], WALL_AT[2]);
                setWall(level, wall[0], true);
                return null;
            });
            if (!hooked) {
                hooked = true;
                NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, HOOK);
            }
        }, () -> Minecraft.getInstance().level.getBlockState(wall[0]).is(Blocks.STONE)
                && Minecraft.getInstance().level.getBlockState(wall[0].offset(2, 2, 0)).is(Blocks.STONE),
                () -> "bloco no cliente " + Minecraft.getInstance().level.getBlockState(wall[0])));

        // The camera step receives the wall corner and two offsets from it, the feet position and
        // the job position.
        steps.add(camera("fx-base: câmera da oclusão", playerId, () -> wall[0],
                OCCLUSION_FEET, BEHIND));
        // A new job starts with 0 draws. The check waits at least 40 step ticks and one draw.
        steps.add(new Step("fx-base: o job atrás da parede", 20000L,
                () -> job = new ProbeJob(wall[0], BEHIND),
                () -> stepTicks >= 40 && job.draws > 0,
                () -> "desenhos " + job.draws));
        steps.add(capture("fx-base-oclusao"));

        // Near: the job 2 blocks in front of the camera.
        steps.add(camera("fx-base: câmera de perto", playerId, () -> wall[0],
                NEAR_FEET, NEAR_JOB));
        steps.add(new Step("fx-base: o job a 2 blocos", 20000L,
                () -> job = new ProbeJob(wall[0], NEAR_JOB),
                () -> stepTicks >= 40 && job.draws > 0,
                () -> "desenhos " + job.draws));
        steps.add(capture("fx-base-perto"));

        // Far: the job 60 blocks away must not be drawn.
        steps.add(camera("fx-base: câmera de longe", playerId, () -> wall[0],
                FAR_FEET, new double[]{1.5, 1.5, 0.5}));
        // Any draw fails the step at once. With no draw, it passes after 40 ticks.
        steps.add(new Step("fx-base: o job a 60 blocos não é desenhado", 20000L,
                () -> job = new ProbeJob(wall[0], BEHIND),
                () -> {
                    if (stepTicks < 40) return false;
                    if (job.draws > 0) throw new StepFailure("o job a 60 blocos foi desenhado "
                            + job.draws + " vez(es)");
                    return true;
                },
                () -> "desenhos " + job.draws));
        steps.add(capture("fx-base-longe"));

        // Teardown: removes the wall and the hook, and gives back HUD, flying and position.
        steps.add(new Step("fx-base: limpar", 20000L, () -> {
            // Unhooks first so no new submission reaches FxQueue after it is cleared.
            restoreHooks();
            FxQueue.clear();
            final Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = saved[0];
            onServer(server -> {
                final ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                setWall(player.serverLevel(), wall[0], false);
                player.getAbilities().flying = saved[1];
                // Sends the restored flying state to the client.
                player.onUpdateAbilities();
                // Teleports back to the saved position with the saved yaw and pitch.
                player.teleportTo(player.serverLevel(), back[0].x, back[0].y, back[0].z,
                        backRot[0], backRot[1]);
                return null;
            });
        }, () -> Minecraft.getInstance().level.getBlockState(wall[0]).isAir()
                && Minecraft.getInstance().player.position().distanceTo(back[0]) < 0.5,
                () -> "jogador em " + Minecraft.getInstance().player.position()));
    }

    /** Server side of the wall: a 3x3 stone wall, or air again. */
    private static void setWall(ServerLevel level, BlockPos corner, boolean on) {
        // Three blocks along x and three up along y, one block thick in z; placing and clearing
        // visit the same nine blocks.
        for (int x = 0; x < 3; x++)
            for (int y = 0; y < 3; y++)
                level.setBlockAndUpdate(corner.offset(x, y, 0),
                        on ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
    }

    /** The probe shape: a golden spline around a fixed point, drawn for real. */
    private static final class ProbeJob implements FxJob {
        /**
         * Multiplied by 40 and 20 sixteenths: the spline runs from -48 to 48 sixteenths, so 3
         * blocks on each side of the centre in x.
         */
        private static final float HALF = 1.2F;
        private static final int GOLD = 0xFFC878;
        // Five control points in sixteenths of a block, relative to the job's centre.
        private static final float[] CONTROLS = {
                -HALF * 40, -6, 0,     -HALF * 20, 8, 6,   0, -2, -6,
                 HALF * 20,  8, 6,      HALF * 40, -6, 0,
        };
        /**
         * World position of the centre: the origin block's corner plus the given offset.
         */
        private final double cx, cy, cz;
        private final FxRibbon.Buffer base = new FxRibbon.Buffer();
        private final FxRibbon.Buffer work = new FxRibbon.Buffer();
        private final int samples;
        private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        /**
         * Counted on every draw call and read by the steps' checks.
         */
        int draws;

        ProbeJob(BlockPos origin, double[] at) {
            this.cx = origin.getX() + at[0];
            this.cy = origin.getY() + at[1];
            this.cz = origin.getZ() + at[2];
            // Samples the five control points into base and keeps the count, which bounds every
            // array index used afterwards.
            samples = FxRibbon.catmullRom(CONTROLS, 5, 1.0F, base);
            for (int i = 0; i < samples; i++) {
                // Width and fade are set once here; draw only rewrites the points.
                work.w[i] = 0.25F;
                // Fades in and out over the first and last 8 samples.
                work.a[i] = Math.min(1F, Math.min(i, samples - 1 - i) / 8F);
            }
        }

        /**
         * Squared distance from the centre to the camera: 60 blocks away gives 3600.
         */
        @Override public double distanceSq(FxContext ctx) {
            final double dx = cx - ctx.camX, dy = cy - ctx.camY, dz = cz - ctx.camZ;
            return dx * dx + dy * dy + dz * dz;
        }

        @Override public void draw(FxContext ctx, MultiBufferSource buffers) {
            draws++;
            // Centre relative to the camera, in the same frame as the ribbon points built below.
            final float rx = (float) (cx - ctx.camX);
            final float ry = (float) (cy - ctx.camY);
            final float rz = (float) (cz - ctx.camZ);
            // Light at the job's centre for the ink ribbon.
            probe.set(cx, cy, cz);
            final Minecraft mc = Minecraft.getInstance();
            // 0xF000F0 below is the packed full-brightness light value, used for the gold ribbon
            // and glow.
            final int inkLight = LevelRenderer.getLightColor(mc.level, probe);
            final int full = 0xF000F0;

            for (int i = 0; i < samples; i++) {
                // Converts each sampled point from sixteenths to blocks and shifts it to the
                // camera-relative centre.
                work.pts[i * 3] = base.pts[i * 3] / 16F + rx;
                work.pts[i * 3 + 1] = base.pts[i * 3 + 1] / 16F + ry;
                work.pts[i * 3 + 2] = base.pts[i * 3 + 2] / 16F + rz;
            }
            // An ink ribbon, a scrolling gold ribbon over it, and a gold glow at the centre.
            final float scroll = ((ctx.gameTime + ctx.partialTick) / 20F) * 0.5F;
            // The ink ribbon is white with the light sampled at the centre. The gold ribbon and
            // the glow use full brightness, so only the ink layer follows world light.
            FxDraw.ribbon(buffers.getBuffer(FxTypes.of(FxSheets.TRILHOS)), ctx, FxSheets.TRILHOS,
                    0, work, samples, 0xFFFFFF, 4F, 0F, 0, inkLight);
            FxDraw.ribbon(buffers.getBuffer(FxTypes.of(FxSheets.FLUXO)), ctx, FxSheets.FLUXO,
                    0, work, samples, GOLD, 4F, scroll, 0, full);
            FxDraw.sprite(buffers.getBuffer(FxTypes.of(FxSheets.BRILHO_G)), ctx, FxSheets.BRILHO_G,
                    0, rx, ry, rz, 1.2F, 0F, GOLD, 1F, 0, full);
        }
    }
}
