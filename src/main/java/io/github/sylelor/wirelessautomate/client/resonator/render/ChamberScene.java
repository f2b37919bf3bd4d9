/*
 * Holds the client-side animation state for one resonator chamber anchored at a core block, and
 * advances it each time update is fed a synced ChamberView. Each update eases tuning, resonance q,
 * port flows and spin, then refills the curve buffers. It also re-reads port blocks when needed,
 * tracks recharge flashes and ticks the particles. Draw passes read this state through the
 * accessors and interpolate with partialTick between previous and current values. The accessors
 * hand out the internal arrays and lists directly, so readers share the live buffers.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** State for one animated chamber, read by the draw passes. */
final class ChamberScene {
    /**
     * Per-second easing rate for q; with TICK_SECONDS it gives a step fraction of 1.6 × 0.05 =
     * 0.08 per update.
     */
    private static final double Q_RATE = 1.6;
    private static final float TUNE_RATE = 0.25F;
    private static final float FLOW_RATE = 0.12F;
    /**
     * One game tick at 20 ticks per second; every per-update advance and every tick-to-seconds
     * conversion uses it.
     */
    private static final double TICK_SECONDS = 0.05;
    /**
     * Ports are re-read every 200 ticks (10 seconds) even when the origin is unchanged.
     */
    private static final int PORT_REFRESH_TICKS = 200;
    private static final double FADE_SECONDS = 0.9;
    private static final double BREATH_SECONDS = 2.4;
    /**
     * Returned by sinceFormed and sinceTuned when no time is known, so every on() ramp reads as
     * finished.
     */
    private static final double LONG_AGO = 1e9;
    /**
     * Sentinel in flashAt for a chamber with no active flash.
     */
    private static final long NEVER = -4611686018427387904L;
    /**
     * flash() divides elapsed ticks by this, so fade progress runs from 0 to 1 over 14 ticks.
     */
    static final int FLASH_TICKS = 14;

    /**
     * Edge length of the cubic chamber in blocks; origin is its minimum corner.
     */
    private static final int SIZE = 5;
    private static final double DULL_SPIN = 0.1;
    /* How far a port's inner point sits from its block centre, against the port's facing. */
    private static final double PORT_INSET = 0.51;

    private final BlockPos core;
    /**
     * Curve points as x,y,z triples (780 values, 260 points); headPoint reads the last triple.
     */
    private final double[] current = new double[780];
    /**
     * Copy of current from the previous update, for partialTick interpolation.
     */
    private final double[] previous = new double[780];
    /**
     * Scratch buffer reused by headPoint, so each call overwrites the array returned by the one
     * before.
     */
    private final double[] headAt = new double[3];

    private ChamberView view = ChamberView.EMPTY;
    private byte[] chambers = new byte[0];
    private int[] origin;
    private Vec3 center = Vec3.ZERO;
    private Vec3 worldCenter = Vec3.ZERO;
    private AABB box;
    /**
     * -1 means not tuned; sinceTuned then reports LONG_AGO.
     */
    private long tunedAt = -1;
    /**
     * Long.MIN_VALUE forces readPorts on the next update.
     */
    private long portsReadAt;
    private List<Vec3> energyInner = List.of();
    private List<Vec3> crystalInner = List.of();
    private final ChamberParticles particles = new ChamberParticles();
    private byte[] flowTarget = new byte[0];
    private float[] flowPrev = new float[0];
    private float[] flowNow = new float[0];
    private boolean full;
    private boolean conduit;
    private float tunePrev;
    private float tuneNow;
    private double q;
    private double liveSpin;
    private double dullSpin;
    private double head;
    private boolean started;
    private long[] flashAt = new long[0];
    /**
     * Chamber that was recharging at the last trackRecharge, or -1 for none.
     */
    private int rechargingPrev = -1;
    /* Set once the flash has fired for the current recharge, so it fires only once. */
    private boolean flashFired;
    /* Game time of the last update. */
    long lastUsed;

    ChamberScene(BlockPos core) {
        this.core = core.immutable();
        this.box = new AABB(core);
    }

    /** Feeds one frame of synced state. */
    void update(ChamberView view, long tunedAt, long gameTime, ClientLevel level) {
        // Derived state is rebuilt only when a different view object arrives; the same instance
        // counts as unchanged.
        if (view != this.view) {
            this.view = view;
            this.chambers = view.chambers();
            this.flowTarget = view.flows();
            this.full = view.full();
            // Arrays are reallocated only when the port count changes; new ones start at 0, so
            // flows ease up from zero.
            if (flowNow.length != flowTarget.length) {
                flowPrev = new float[flowTarget.length];
                flowNow = new float[flowTarget.length];
            }
            // A changed chamber count clears every flash and forgets the recharging chamber, so
            // trackRecharge starts fresh.
            if (flashAt.length != chambers.length) {
                flashAt = new long[chambers.length];
                Arrays.fill(flashAt, NEVER);
                rechargingPrev = -1;
            }
            trackRecharge(gameTime);
            int[] next = view.origin();
            if (!Arrays.equals(next, origin)) {
                origin = next;
                // Example: origin (10, 64, -3) gives worldCenter (12.5, 66.5, -0.5); center is the
                // same point relative to the core block.
                worldCenter = new Vec3(origin[0] + SIZE / 2.0, origin[1] + SIZE / 2.0, origin[2] + SIZE / 2.0);
                center = worldCenter.subtract(core.getX(), core.getY(), core.getZ());
                box = new AABB(origin[0], origin[1], origin[2], origin[0] + SIZE, origin[1] + SIZE, origin[2] + SIZE);
                portsReadAt = Long.MIN_VALUE;
            }
        }
        this.tunedAt = tunedAt;

        tunePrev = tuneNow;
        // Exponential easing that closes 25% of the gap each update; from 0 towards 1 it goes
        // 0.25, then 0.4375.
        tuneNow += ((view.tuned() ? 1f : view.band() / 7f) - tuneNow) * TUNE_RATE;

        double target = view.band() / 7.0;
        // The first update snaps q and copies current into previous, so nothing interpolates from
        // the zeroed buffers.
        if (started) {
            q += (target - q) * Math.min(1.0, Q_RATE * TICK_SECONDS);
            head += LissajousCurve.advance(q) * TICK_SECONDS;
            liveSpin += liveSpinRate() * TICK_SECONDS;
            dullSpin += DULL_SPIN * TICK_SECONDS;
            // previous must be copied before fill overwrites current; otherwise headPoint would
            // lerp between identical points.
            System.arraycopy(current, 0, previous, 0, current.length);
            LissajousCurve.fill(current, head, q, gameTime * TICK_SECONDS);
        } else {
            q = target;
            LissajousCurve.fill(current, head, q, gameTime * TICK_SECONDS);
            System.arraycopy(current, 0, previous, 0, current.length);
            started = true;
        }

        // Re-read when the origin changed, when PORT_REFRESH_TICKS have passed, or when game time
        // went backwards.
        if (origin != null && (portsReadAt == Long.MIN_VALUE || gameTime - portsReadAt >= PORT_REFRESH_TICKS || gameTime < portsReadAt)) {
            readPorts(level);
            portsReadAt = gameTime;
        }

        for (int i = 0; i < flowNow.length; i++) {
            flowPrev[i] = flowNow[i];
            // A non-negative test override replaces every port's target band.
            float flowGoal = ResonatorRenderer.forceBandForTests >= 0 ? (float) ResonatorRenderer.forceBandForTests : flowTarget[i];
            flowNow[i] += (flowGoal - flowNow[i]) * FLOW_RATE;
        }

        // The flash fires once, on the first update where the recharging chamber's recharge
        // progress reaches 1.
        if (rechargingPrev >= 0 && !flashFired && ChamberCrystals.recharge(rechargingPrev, chambers, gameTime, view) >= 1.0) {
            flashAt[rechargingPrev] = gameTime;
            flashFired = true;
        }
        for (int i = 0; i < flashAt.length; i++) {
            // Flashes expire FLASH_TICKS after they start.
            if (flashAt[i] != NEVER && gameTime - flashAt[i] >= FLASH_TICKS) flashAt[i] = NEVER;
        }

        particles.tick(this, view, level, gameTime, !conduit);
        this.lastUsed = gameTime;
    }

    /** Notes when the recharging chamber changes; a previous one left in state 1 or 2 without its flash gets it now. */
    private void trackRecharge(long gameTime) {
        int now = ChamberCrystals.recharging(chambers, view);
        // While the same chamber keeps recharging nothing changes, and flashFired keeps its value.
        if (now == rechargingPrev) return;
        if (rechargingPrev >= 0 && !flashFired) {
            // A chamber whose recharge was left before it completed still gets a flash here, but
            // only if its state is 1 or 2.
            if (chambers[rechargingPrev] == 1
                    || chambers[rechargingPrev] == 2) {
                flashAt[rechargingPrev] = gameTime;
            }
        }
        rechargingPrev = now;
        flashFired = false;
    }

    /**
     * A chamber's flash as fade progress counting up from {@code 0}, or {@code -1} when it is not flashing.
     */
    float flash(int i, long gameTime, float partialTick) {
        // Example: a flash stamped at tick 100 and read at tick 107 with partialTick 0 gives 7 /
        // 14 = 0.5.
        return i < flashAt.length && flashAt[i] != NEVER ? (gameTime - flashAt[i] + partialTick) / FLASH_TICKS : -1f;
    }

    /** Re-reads the shell cells' part blocks and records where each port's inner face sits. */
    private void readPorts(ClientLevel level) {
        List<Vec3> energy = new ArrayList<>();
        List<Vec3> crystal = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                for (int z = 0; z < SIZE; z++) {
                    // Only the shell is scanned: the inner 3×3×3 of the 125 cells are skipped,
                    // leaving 98.
                    if (x != 0 && x != SIZE - 1 && y != 0 && y != SIZE - 1 && z != 0 && z != SIZE - 1) continue;
                    pos.set(origin[0] + x, origin[1] + y, origin[2] + z);
                    BlockState state = level.getBlockState(pos);
                    // Blocks that are not part blocks, and part blocks that are not formed, are
                    // ignored.
                    if (!(state.getBlock() instanceof ResonatorPartBlock part) || !state.getValue(ResonatorPartBlock.FORMED)) continue;
                    Vec3 inner = Vec3.atCenterOf(pos).subtract(Vec3.atLowerCornerOf(state.getValue(ResonatorPartBlock.FACING).getNormal()).scale(PORT_INSET));
                    switch (part.kind()) {
                        case ENERGY_PORT -> energy.add(inner);
                        case CRYSTAL_PORT -> crystal.add(inner);
                        default -> { }
                    }
                }
            }
        }
        // Immutable copies are swapped in whole, so readers never see a half-built list.
        energyInner = List.copyOf(energy);
        crystalInner = List.copyOf(crystal);
    }

    void useConduit(boolean on) {
        this.conduit = on;
    }

    /** @return the target flow band for the given port, 0 when out of range. */
    int flowBand(int port) {
        return port < flowTarget.length ? flowTarget[port] : 0;
    }

    /** @return the eased flow for the given port, lerped by {@code partialTick}, 0 when out of range. */
    float flow(int port, float partialTick) {
        return port < flowNow.length ? Mth.lerp(partialTick, flowPrev[port], flowNow[port]) : 0f;
    }

    boolean full() {
        return full;
    }

    ChamberParticles.Spark[] sparks() {
        return particles.sparks();
    }

    ChamberView view() {
        return view;
    }

    byte[] chambers() {
        return chambers;
    }

    /** The tier recorded for the given chamber. */
    int tier(int chamber) {
        return view.tierAt(chamber);
    }

    /** The eased tuning level: 1 when tuned, otherwise the band over 7. */
    float tune(float partialTick) {
        return Mth.lerp(partialTick, tunePrev, tuneNow);
    }

    /** The spin phase of the dull or the live line; each advances on its own phase, the dull one slower. */
    double spin(boolean dull, float partialTick) {
        // Extrapolates from the stored phase by rate × partialTick instead of lerping two stored
        // values, so this rate must match the one used in update.
        return dull ? dullSpin + DULL_SPIN * TICK_SECONDS * partialTick : liveSpin + liveSpinRate() * TICK_SECONDS * partialTick;
    }

    private double liveSpinRate() {
        // Example: q = 0.5 gives 1.0 per second; q = 0 gives 0.4.
        return 0.4 + 1.2 * q;
    }

    /** The eased resonance factor {@code q}. */
    double q() {
        return q;
    }

    double[] current() {
        return current;
    }

    double[] previous() {
        return previous;
    }

    Vec3 center() {
        return center;
    }

    AABB box() {
        return box;
    }

    Vec3 worldCenter() {
        return worldCenter;
    }

    List<Vec3> energyInner() {
        return energyInner;
    }

    List<Vec3> crystalInner() {
        return crystalInner;
    }

    /** Where the tracing point sits between its last two settled positions. */
    double[] headPoint(float partialTick) {
        // The head is the final x,y,z triple of the buffers.
        int at = current.length - 3;
        for (int k = 0; k < 3; k++) {
            headAt[k] = previous[at + k] + (current[at + k] - previous[at + k]) * partialTick;
        }
        return headAt;
    }

    double sinceFormed(long gameTime, float partialTick) {
        long formedAt = view.formedAt();
        // A formedAt of 0 or less counts as never formed.
        return formedAt <= 0 ? LONG_AGO : seconds(gameTime - formedAt, partialTick);
    }

    double sinceTuned(long gameTime, float partialTick) {
        return tunedAt < 0 ? LONG_AGO : seconds(gameTime - tunedAt, partialTick);
    }

    private static double seconds(long ticks, float partialTick) {
        // Clamped at 0, so a stamp later than the current time reads as just happened.
        return Math.max(0.0, (ticks + partialTick) * TICK_SECONDS);
    }

    /** Smoothstep ramp on {@code 0..1} across {@link #FADE_SECONDS} from {@code delay}. */
    static double on(double since, double delay) {
        // Example: since 1.45 with delay 1.0 gives x = 0.45 / 0.9 = 0.5, and the smoothstep of
        // that is 0.5.
        double x = Math.clamp((since - delay) / FADE_SECONDS, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }

    double breath(long gameTime, float partialTick) {
        double t = (gameTime + partialTick) * TICK_SECONDS;
        // Sine pulse on 0..1 with a 2.4 second (48 tick) period.
        return 0.5 + 0.5 * Math.sin(2.0 * Math.PI * t / BREATH_SECONDS);
    }
}
