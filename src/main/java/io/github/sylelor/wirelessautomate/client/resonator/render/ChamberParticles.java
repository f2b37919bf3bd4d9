package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.resonator.ChamberView;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The chamber's own client-side particles: sparks from the core to the flowing energy ports,
 * and redstone dust carried to a recharging crystal. Nothing here is persisted.
 */
final class ChamberParticles {
    /** Squared distance past which nothing is spawned. */
    private static final double NEAR = 32.0 * 32.0;
    /** Ticks a spark takes to fly from the core to its port. */
    static final int SPARK_TICKS = 25;

    /**
     * Pooled and reused. start() must reset every field, because a freed spark keeps its old
     * values.
     */
    static final class Spark {
        final double[] from = new double[3], to = new double[3];
        /** This spark's perpendiculars, fixed at launch: the arc holds its plane. */
        final float[] side = new float[3], up = new float[3];
        /** Flight progress, 0 at launch to 1 at arrival, and its value the tick before. */
        double t, previousT;
        int seed;
        boolean alive;

        void point(double at, float[] out) {
            double s = ChamberCrystals.smoothstep(at);
            for (int k = 0; k < 3; k++) out[k] = (float) (from[k] + (to[k] - from[k]) * s);
        }

        /** Flight progress at a frame fraction, between the last tick and this one. */
        double at(float partialTick) {
            return previousT + (t - previousT) * partialTick;
        }

        private void start(Vec3 from, Vec3 to, int seed) {
            this.from[0] = from.x;
            this.from[1] = from.y;
            this.from[2] = from.z;
            this.to[0] = to.x;
            this.to[1] = to.y;
            this.to[2] = to.z;

            // A horizontal side vector and an up vector perpendicular to the segment, fixed for
            // the whole flight.
            float dx = (float) (to.x - from.x);
            float dy = (float) (to.y - from.y);
            float dz = (float) (to.z - from.z);
            float flat = (float) Math.sqrt(dx * dx + dz * dz);
            // A vertical segment has no horizontal direction, so +X is used and side never becomes
            // zero.
            side[0] = flat < 1e-6F ? 1 : -dz / flat;
            side[1] = 0;
            side[2] = flat < 1e-6F ? 0 : dx / flat;
            // Floored so a zero-length segment cannot divide by zero.
            float length = Math.max(1e-6F, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
            // up = direction × side / length. side is a unit vector perpendicular to the segment,
            // so up is a unit vector too.
            up[0] = side[2] * dy / length;
            up[1] = (side[0] * dz - side[2] * dx) / length;
            up[2] = -side[0] * dy / length;

            this.seed = seed;
            t = 0;
            previousT = 0;
            alive = true;
        }
    }

    private static final int MAX_SPARKS = 8;
    private static final int MAX_REDSTONE = 4;
    /** Ticks a redstone grain takes to reach its crystal. */
    private static final int REDSTONE_TICKS = 33;
    /** Spread of a spark's start around the center, in blocks. */
    private static final double JITTER = 0.04;

    private static final DustParticleOptions REDSTONE =
            new DustParticleOptions(new Vector3f(0.84F, 0.27F, 0.23F), 0.6F);

    /** A redstone grain flying from a crystal port to the recharging crystal. */
    private static final class Grain {
        /** The port it leaves from, in world space. */
        private Vec3 from;
        private int chamber = -1;
        private double t;
        private boolean alive;

        private boolean advance() {
            if (!alive) return false;
            // Example: a grain arrives after 33 ticks and dies on that tick.
            t += 1.0 / REDSTONE_TICKS;
            if (t >= 1) alive = false;
            return alive;
        }
    }

    /**
     * Fixed pools. When one is full, a due spark or grain is skipped, but its clock has already
     * been spent.
     */
    private final Spark[] sparks = new Spark[MAX_SPARKS];
    private final Grain[] redstone = new Grain[MAX_REDSTONE];
    private final double[] crystalAt = new double[3];
    private double sparkClock, redClock;
    private int born;

    ChamberParticles() {
        for (int i = 0; i < MAX_SPARKS; i++) sparks[i] = new Spark();
        for (int i = 0; i < MAX_REDSTONE; i++) redstone[i] = new Grain();
    }

    Spark[] sparks() {
        return sparks;
    }

    /** One client tick: advance what is airborne, emit what is due. */
    void tick(ChamberScene scene, ChamberView view, ClientLevel level, long gameTime, boolean legacy) {
        Player player = Minecraft.getInstance().player;
        Vec3 center = scene.worldCenter();
        // Nobody in range: drop the sparks in flight and spawn nothing.
        if (player == null || player.distanceToSqr(center) >= NEAR) {
            for (Spark spark : sparks) spark.alive = false;
            return;
        }
        RandomSource random = level.getRandom();
        byte[] chambers = scene.chambers();

        // Advance the sparks in flight; they die on arrival or when legacy rendering is off.
        for (Spark spark : sparks) {
            if (spark.alive) {
                spark.previousT = spark.t;
                spark.t += 1.0 / SPARK_TICKS;
                // previousT is kept, so the last frame before death still interpolates.
                spark.alive = spark.t < 1 && legacy;
            }
        }

        // Which ports are flowing, and the total spark rate: 2 to 5 per second per port by band.
        List<Vec3> ports = scene.energyInner();
        int flowing = 0;
        double rate = 0;
        for (int i = 0; legacy && i < ports.size(); i++) {
            int band = scene.flowBand(i);
            if (band > 0) {
                flowing++;
                // Per tick, per port. Band 7 gives 5/20 = 0.25; band 1 gives about 0.121.
                rate += (2.0 + 3.0 * band / 7.0) / 20.0;
            }
        }
        // Reset when nothing flows, so flow that resumes does not burst out a backlog.
        sparkClock = flowing == 0 ? 0 : sparkClock + rate;
        // At most one spark launches per tick. A rate above 1 per tick piles up in the clock.
        if (sparkClock > 1) {
            sparkClock -= 1;
            // Take the flowing ports in turn.
            Vec3 port = flowingPort(scene, ports, Math.floorMod(born, flowing));
            Spark spark = freeSpark();
            if (port != null && spark != null) {
                // Start near the center with a little jitter; each spark gets its own seed.
                Vec3 from = new Vec3(0, (random.nextDouble() * 2 - 1) * JITTER,
                        (random.nextDouble() * 2 - 1) * JITTER);
                // born advances only on a launch, so both the port rotation and the seeds skip
                // failed launches.
                spark.start(from, port.subtract(center), born++ * 7919 + 13);
            }
        }

        // Two redstone grains per second while a crystal recharges.
        int recharging = ChamberCrystals.recharging(chambers, view);
        // Unlike sparkClock, this is not reset when no recharge runs; it just stops growing. While
        // active, one grain spawns about every ten ticks.
        redClock += 2.0 * (recharging >= 0 && legacy ? 1 : 0) / 20.0;
        if (redClock > 1) {
            redClock -= 1;
            // From the crystal port nearest the center.
            Vec3 port = nearest(scene.crystalInner(), center);
            Grain grain = freeGrain();
            if (port != null && grain != null) {
                grain.from = port;
                grain.chamber = recharging;
                grain.t = 0;
                grain.alive = true;
            }
        }

        for (Grain grain : redstone) {
            // Drop grains whose chamber no longer exists.
            if (grain.alive && (!legacy || grain.chamber >= chambers.length)) grain.alive = false;
            if (!grain.advance()) continue;
            double[] crystal = ChamberCrystals.crystalPos(grain.chamber, chambers, gameTime, view, crystalAt);
            Vec3 to = center.add(crystal[0], crystal[1], crystal[2]);
            // The grain interpolates in world space from the port to the crystal, using the
            // whole-tick game time.
            Vec3 at = grain.from.add(to.subtract(grain.from).scale(ChamberCrystals.smoothstep(grain.t)));
            level.addParticle(REDSTONE, at.x, at.y, at.z, 0, 0, 0);
        }
    }

    private static Vec3 flowingPort(ChamberScene scene, List<Vec3> ports, int k) {
        for (int i = 0, seen = 0; i < ports.size(); i++) {
            // Returns the k-th flowing port in index order, or null when fewer than k + 1 ports
            // flow.
            if (scene.flowBand(i) > 0 && seen++ == k) return ports.get(i);
        }
        return null;
    }

    private static Vec3 nearest(List<Vec3> points, Vec3 center) {
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (Vec3 point : points) {
            double d = point.distanceToSqr(center);
            if (d < bestD) {
                bestD = d;
                best = point;
            }
        }
        // Null for an empty list. On a tie, the first point wins.
        return best;
    }

    private Spark freeSpark() {
        for (Spark spark : sparks) if (!spark.alive) return spark;
        return null;
    }

    private Grain freeGrain() {
        for (Grain grain : redstone) if (!grain.alive) return grain;
        return null;
    }
}
