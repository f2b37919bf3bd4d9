/*
 * Holds one Core structure's animated state between frames. The renderer calls update once per
 * game tick. It adopts a new ChamberView when the reference changes, catches motion and flow up
 * over skipped ticks, spawns grain particles and samples light. setFrame then stores the frame's
 * partial tick, and the effects queue later calls draw. draw starts a pass, runs the effect
 * drawers in a fixed order and adds lights. Clock helpers turn ticks into seconds, and the
 * renderer's test fields can freeze them.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.client.fx.FxContext;
import io.github.sylelor.wirelessautomate.client.fx.FxJob;
import io.github.sylelor.wirelessautomate.client.fx.FxLights;
import io.github.sylelor.wirelessautomate.client.fx.FxSheets;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonatorLayout;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

final class ArmilarScene implements FxJob {

    /**
     * Seconds per tick, so 20 ticks make one second; every tick-to-second conversion here uses it.
     */
    private static final double TICK_SECONDS = 0.05;

    /**
     * Returned by sinceTuned when tunedAt is negative, a span far longer than any real elapsed
     * time.
     */
    private static final double LONG_AGO = 1_000_000_000;

    /** Relógio de fluxo fixo enquanto o relógio da cena está congelado. */
    private static final double FROZEN_FLOW_CLOCK = 1.3;

    private static final int SIZE = 5;

    /**
     * With origin (10, 64, 10), SIZE and this margin give a box from (9, 64, 9) to (16, 69, 16),
     * the same extent the renderer's fallback box uses.
     */
    private static final int BOX_MARGIN = 1;

    /**
     * The view's band is divided by this to give the motion target: band 7 gives 1.0, band 3 about
     * 0.43, and a tuned view always gives 1.0.
     */
    private static final int BAND_MAX = 7;

    /** Luzes com alfa até este valor são ignoradas. */
    private static final double LIGHT_MIN = 0.001;

    private static final DustParticleOptions REDSTONE =
            new DustParticleOptions(
                    new Vector3f(0.84f, 0.27f, 0.23f), 0.6f);

    /**
     * Half-size of the flash sprite passed to spr in drawFlashes.
     */
    static final double FLASH_HALF = 4;

    private final BlockPos core;
    private final ArmilarMotion motion = new ArmilarMotion();
    private final ArmilarFrame frame = new ArmilarFrame();
    private final FlashTracker flash = new FlashTracker();

    /**
     * Scratch arrays that are reused on every tick and draw so positions are converted without
     * allocating.
     */
    private final double[] sunAt = new double[3];

    private final ArmilarGrains grains = new ArmilarGrains();
    private final double[] grainFrom = new double[3];
    private final double[] grainTo = new double[3];
    private final double[] crystalAt = new double[3];
    /**
     * Three lights of eight values each, filled by ArmilarLights.compute in addLights.
     */
    private final double[][] lights = new double[3][8];
    private final double[] lightAt = new double[3];

    private final ArmilarPass pass = new ArmilarPass();

    private final BlockPos.MutableBlockPos sunPos = new BlockPos.MutableBlockPos();

    private AABB box;
    /**
     * Starts as EMPTY, so the first update with any real view adopts it, because the comparison is
     * by reference.
     */
    private ChamberView view = ChamberView.EMPTY;
    private byte[] chambers = new byte[0];
    private boolean full;
    private byte flowTarget;

    private float flowPrev;
    private float flowNow;
    private double flowClockPrev;
    private double flowClockNow;

    private long tunedAt = -1;
    private long gameTime;
    /**
     * Packed full-bright light used until the first update reads the real value.
     */
    private int sunLight = 0x00f000f0;

    /** O frame emitido por {@link ArmilarRenderer#render}; {@link #draw} toma estes. */
    private float framePartialTick;
    private long frameGameTime;

    /** Último tick em que {@link #update} rodou. */
    long lastUsed;

    ArmilarScene(BlockPos core) {
        this.core = core.immutable();
        this.box = new AABB(core);
    }

    static ResonatorLayout.Face faceOf(Direction facing) {
        return switch (facing) {
            case SOUTH -> ResonatorLayout.Face.SOUTH;
            case WEST -> ResonatorLayout.Face.WEST;
            case EAST -> ResonatorLayout.Face.EAST;
            default -> ResonatorLayout.Face.NORTH;
        };
    }

    /**
     * Avança a cena até {@code gameTime}: adota uma nova vista, alcança o
     * movimento e o fluxo pelos ticks perdidos, emite grãos e lê a luz do sol.
     */
    void update(ChamberView v, ResonatorLayout.Face face, long tunedAt, long gameTime, ClientLevel level) {
        // Compared by reference: a new view object resets chambers, frame, box and flash even when
        // its contents are equal.
        if (v != view) {
            view = v;
            chambers = v.chambers();
            byte[] flows = v.flows();
            // Only the first flow entry drives the scene; an empty array gives a target of 0.
            flowTarget = flows.length > 0 ? flows[0] : 0;
            full = v.full();
            int[] o = v.origin();
            frame.set(face, o);
            this.box = new AABB(o[0] - BOX_MARGIN, o[1], o[2] - BOX_MARGIN,
                    o[0] + SIZE + BOX_MARGIN, o[1] + SIZE, o[2] + SIZE + BOX_MARGIN);
            flash.onView(v, chambers, gameTime);
        }
        this.tunedAt = tunedAt;
        // Ticks covered by this update, never below 1. With lastUsed 100 and gameTime 104, dt is
        // 4. The first update, and a clock that went backwards, both count as 1.
        long dt = motion.started() ? Math.max(1, gameTime - lastUsed) : 1;

        this.gameTime = gameTime;
        boolean frozen = !Double.isNaN(ArmilarRenderer.freezeSecondsForTests);
        // When frozen, the step is 0, so the motion does not advance.
        motion.catchUp(v.tuned() ? 1.0 : v.band() / (double) BAND_MAX, dt,
                clockAtTick(gameTime), frozen ? 0 : TICK_SECONDS);
        float goal = ArmilarRenderer.forceBandForTests >= 0 ? ArmilarRenderer.forceBandForTests : flowTarget;
        // The dt - 1 skipped ticks are replayed with the approach, then one real step gives
        // flowNow. This keeps prev and now one tick apart for interpolation; if flowPrev is 0 and
        // the goal is 7, flowNow becomes 0.84.
        flowPrev = (float) ArmilarFlow.approach(flowNow, goal, 0.12f, dt - 1);
        flowNow = flowPrev + (goal - flowPrev) * 0.12f;
        // The flow clock integrates speed: skipped ticks run at flowPrev's speed and the current
        // tick at flowNow's.
        flowClockPrev = flowClockNow + ((dt - 1) * TICK_SECONDS) * ArmilarFlow.speed(ArmilarFlow.strength(flowPrev));
        flowClockNow = flowClockPrev + TICK_SECONDS * ArmilarFlow.speed(ArmilarFlow.strength(flowNow));
        flash.tick(v, chambers, gameTime);
        tickGrains(level);

        // A point 47.5 units above the local origin is converted to world space, floored to a
        // block, and its light is kept for sunLight().
        frame.toWorld(0, 47.5, 0, sunAt);
        sunPos.set(Mth.floor(sunAt[0]), Mth.floor(sunAt[1]), Mth.floor(sunAt[2]));
        sunLight = LevelRenderer.getLightColor(level, sunPos);
        lastUsed = gameTime;
    }

    private void tickGrains(ClientLevel level) {
        // Grains are driven by the first recharging chamber (-1 if none) and the current chamber
        // count.
        grains.tick(ArmilarRecharge.firstRecharging(chambers, view), chambers.length);

        double[] door = ArmilarSpec.PORTA_CRISTAIS;
        frame.toWorld(door[0], door[1], door[2], grainFrom);

        for (int g = 0; g < ArmilarGrains.MAX; g++) {
            if (!grains.alive(g)) continue;
            // Skips grains whose chamber no longer exists after the view shrank.
            if (grains.chamber(g) >= chambers.length) continue;
            // The crystal centre is taken at partial tick 0, then converted to world space in
            // place.
            crystalCenter(grains.chamber(g), 0, grainTo);
            frame.toWorld(grainTo[0], grainTo[1], grainTo[2], grainTo);
            double k = Ease.ss(0, 1, grains.progress(g));
            // Partícula parada no ponto interpolado entre a porta e o cristal.
            level.addParticle(REDSTONE,
                    grainFrom[0] + (grainTo[0] - grainFrom[0]) * k,
                    grainFrom[1] + (grainTo[1] - grainFrom[1]) * k,
                    grainFrom[2] + (grainTo[2] - grainFrom[2]) * k,
                    0, 0, 0);
        }
    }

    /** Centro do cristal da câmara {@code node}, em coordenadas locais da cena. */
    private void crystalCenter(int node, float partialTick, double[] out) {
        double t = clock(partialTick);
        double u = motion.u(partialTick);
        double since = sinceTuned(partialTick);
        int orbit = ArmilarNodes.orbit(node);
        // Uses the same per-orbit ring, precession, tilt and spin inputs that the pass holds for
        // drawing, so grains aim where crystals are drawn.
        ArmilarNodes.center(node, ArmilarAssembly.ring(assembly(partialTick), orbit),
                ArmilarPose.prec(orbit, t), ArmilarPose.tilt(orbit, t, u, since),
                motion.spin(orbit, partialTick), out);
    }

    private void drawFlashes(ArmilarPass p) {
        for (int i = 0; i < chambers.length; i++) {
            float f = flash.flash(i, frameGameTime, framePartialTick);
            // Negative values mean no flash, and 1 or more means it has ended; only 0 <= f < 1 is
            // drawn.
            if (f < 0 || f >= 1) continue;
            ArmilarNodes.center(i, p.ring[ArmilarNodes.orbit(i)], p.prec[ArmilarNodes.orbit(i)],
                    p.tilt[ArmilarNodes.orbit(i)], p.spin[ArmilarNodes.orbit(i)], crystalAt);
            // Alfa quadrático: o clarão some rápido no fim.
            p.spr(FxSheets.CLARAO, FxSheets.CLARAO.frameByFraction(f),
                    crystalAt[0], crystalAt[1], crystalAt[2],
                    FLASH_HALF, 0xFFF2D9, (1 - f) * (1 - f), 0, 0);
        }
    }

    /**
     * Unfrozen, gameTime 200 with partial tick 0.5 gives 10.025 seconds.
     */
    double clock(float partialTick) {
        return Double.isNaN(ArmilarRenderer.freezeSecondsForTests)
                ? worldSeconds(gameTime, partialTick)
                : ArmilarRenderer.freezeSecondsForTests;
    }

    static double worldSeconds(long gameTime, float partialTick) {
        return ((double) gameTime + partialTick) * TICK_SECONDS;
    }

    static double clockAtTick(long gameTime) {
        return Double.isNaN(ArmilarRenderer.freezeSecondsForTests)
                ? gameTime * TICK_SECONDS
                : ArmilarRenderer.freezeSecondsForTests;
    }

    double assembly(float partialTick) {
        long formedAt = view.formedAt();
        // Before the structure is formed (formedAt <= 0), the assembly is asked for time 0 with
        // the flag set.
        return ArmilarAssembly.a(formedAt > 0 ? seconds(gameTime - formedAt, partialTick) : 0, formedAt <= 0);
    }

    /** Segundos desde a sintonia; {@link #LONG_AGO} se nunca sintonizado. */
    double sinceTuned(float partialTick) {
        return tunedAt < 0 ? LONG_AGO : seconds(gameTime - tunedAt, partialTick);
    }

    static double seconds(long ticks, float partialTick) {
        // Clamped at 0, so a timestamp later than gameTime, such as ticks = -5, gives 0 seconds
        // instead of a negative time.
        return Math.max(0, ((double) ticks + partialTick) * TICK_SECONDS);
    }

    ArmilarMotion motion() {
        return motion;
    }

    ArmilarFrame frame() {
        return frame;
    }

    byte[] chambers() {
        return chambers;
    }

    int tier(int chamber) {
        return view.tierAt(chamber);
    }

    ChamberView view() {
        return view;
    }

    FlashTracker flash() {
        return flash;
    }

    float flow(float partialTick) {
        // Blends the values from the last two ticks for smooth per-frame flow.
        return Mth.lerp(partialTick, flowPrev, flowNow);
    }

    double flowClock(float partialTick) {
        // A frozen clock pins the flow clock to a fixed value so captured frames match.
        if (!Double.isNaN(ArmilarRenderer.freezeSecondsForTests)) return FROZEN_FLOW_CLOCK;
        return flowClockPrev + (flowClockNow - flowClockPrev) * partialTick;
    }

    boolean full() {
        return full;
    }

    int sunLight() {
        return sunLight;
    }

    AABB box() {
        return box;
    }

    BlockPos core() {
        return core;
    }

    long gameTime() {
        return gameTime;
    }

    /**
     * The renderer calls this every frame after update and before submitting to the FxQueue; draw
     * reads these values later, so they must be set first.
     */
    void setFrame(float partialTick, long gameTime) {
        framePartialTick = partialTick;
        frameGameTime = gameTime;
    }

    float framePartialTick() {
        return framePartialTick;
    }

    long frameGameTime() {
        return frameGameTime;
    }

    @Override
    public void draw(FxContext ctx, MultiBufferSource buffers) {
        pass.begin(this, ctx, buffers);
        // A pass with no positive alpha draws nothing and adds no lights.
        if (pass.a <= 0) return;

        // The effects run in a fixed order, with flashes and then lights last.
        ArmilarSun.draw(pass);
        ArmilarFilaments.draw(pass);
        ArmilarPointer.draw(pass);
        ArmilarStream.draw(pass);
        ArmilarBeam.draw(pass);
        ArmilarArc.draw(pass);
        ArmilarImpact.draw(pass);
        drawFlashes(pass);
        addLights();
    }

    /** Cada luz: x, y, z, r, g, b, alfa, intensidade. */
    private void addLights() {
        // Lights come from the pass's time, alpha, flow factor and phase.
        ArmilarLights.compute(pass.t, pass.a, pass.flowK, pass.phase, lights);
        for (double[] light : lights) {
            if (light[6] <= LIGHT_MIN) continue;
            frame.toWorld(light[0], light[1], light[2], lightAt);
            FxLights.add(lightAt[0], lightAt[1], lightAt[2],
                    (float) light[3], (float) light[4], (float) light[5],
                    (float) light[6], (float) (light[7] / 16.0));
        }
    }

    /** Números de sprite do último draw. */
    int spriteCount() {
        // Set by the last pass and read by the renderer's countsForTests.
        return pass.sprites;
    }

    int ribbonCount() {
        return pass.ribbons;
    }

    @Override
    public double distanceSq(FxContext ctx) {
        // Distância ao centro do conteúdo, usada para ordenação.
        double dx = frame.centerX() - ctx.camX;
        // The offset raises the sorting point above the frame centre.
        double dy = frame.centerY() + 2.96875 - ctx.camY;
        double dz = frame.centerZ() - ctx.camZ;
        return dx * dx + dy * dy + dz * dz;
    }
}
