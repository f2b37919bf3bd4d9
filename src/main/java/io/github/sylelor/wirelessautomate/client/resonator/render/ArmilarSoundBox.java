package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.registry.ModSounds;
import io.github.sylelor.wirelessautomate.resonator.ChamberView;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonatorPartBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Plays the one-shot and looping sounds of one resonance core's {@code Armilar} at fixed world points derived from
 * its facing and origin.
 */
final class ArmilarSoundBox implements ArmilarSoundTriggers.Sink {
    /** Hearing range of the sun and flow loops. */
    static final double SUN_RANGE = 24.0;
    static final double FLOW_RANGE = 24.0;
    /** Hearing range of the full loop. */
    static final double FULL_RANGE = 16.0;
    /** Margin around the range, so a loop does not flicker on and off at its edge. */
    private static final double RANGE_SLACK = 2.0;
    /** Volume of the full loop. */
    static final float FULL_GAIN = 0.6F;
    /** Loops quieter than this are not started. */
    private static final float MIN_LEVEL = 0.01F;

    private final ResonanceCoreBlockEntity core;
    private final ArmilarSoundTriggers triggers;
    private final ArmilarFrame frame = new ArmilarFrame();
    /** World points, recomputed when the chamber view changes. */
    private final double[] sunAt = new double[3];
    private final double[] horizonAt = new double[3];
    private final double[] doorAt = new double[3];
    private final double[] crystalDoorAt = new double[3];
    private final double[] crystalAt = new double[3];
    private ChamberView seen = ChamberView.EMPTY;
    private int chamberCount;

    private ArmilarLoopSound sun;
    private ArmilarLoopSound flow;
    private ArmilarLoopSound full;

    /** Last assembly mark reported by {@link #assembledChanged()}. */
    private long remembered = Long.MIN_VALUE / 2;

    /** Whether the assembly mark changed since the last call (consuming it). */
    boolean assembledChanged() {
        long now = triggers.assembledFor();
        // Any mark other than the last reported one counts as a change, including on the first
        // call.
        if (now == remembered) {
            return false;
        }
        // Consumes the change: a second call with the same mark returns false.
        remembered = now;
        return true;
    }

    ArmilarSoundBox(ResonanceCoreBlockEntity core, long assembledFor) {
        this.core = core;
        this.triggers = new ArmilarSoundTriggers(assembledFor);
    }

    ResonanceCoreBlockEntity core() {
        return core;
    }

    long assembledFor() {
        return triggers.assembledFor();
    }

    /** Advances one tick: fixed points, triggers and loops. Returns false once the core or the player is gone. */
    boolean tick(Minecraft minecraft) {
        LocalPlayer player = minecraft.player;
        // false tells the caller this box is finished: the core was removed, the player is in
        // another level, or there is no player.
        if (core.isRemoved() || core.getLevel() != minecraft.level || player == null) {
            return false;
        }
        BlockState state = core.getBlockState();
        ChamberView view = core.clientView();
        // Identity check: the points are recomputed only when a new view object arrives.
        if (view != seen) {
            refresh(view, state);
        }
        // Silent unless there are chambers and the block state says FORMED.
        boolean active = chamberCount > 0
                && state.hasProperty(ResonatorPartBlock.FORMED)
                && state.getValue(ResonatorPartBlock.FORMED);
        long gameTime = minecraft.level.getGameTime();
        triggers.tick(view, active, gameTime, ArmilarScene.clockAtTick(gameTime), this);
        loops(minecraft, player.getX(), player.getY(), player.getZ());
        return true;
    }

    /** Recomputes the fixed points from the facing, the origin and the chamber count. */
    private void refresh(ChamberView view, BlockState state) {
        seen = view;
        chamberCount = view.chambers().length;
        // The old points stay; with no chambers the updated chamberCount keeps tick inactive.
        if (chamberCount == 0 || !state.hasProperty(ResonatorPartBlock.FACING)) {
            return;
        }
        frame.set(ArmilarScene.faceOf(state.getValue(ResonatorPartBlock.FACING)), view.origin());
        // 47.5 pixels up, the same ring pivot height ArmilarSolids uses.
        frame.toWorld(0.0, 47.5, 0.0, sunAt);
        frame.toWorld(ArmilarSpec.HORIZ_BURST[0], ArmilarSpec.HORIZ_BURST[1], ArmilarSpec.HORIZ_BURST[2], horizonAt);
        frame.toWorld(ArmilarSpec.PORTA_IMPACTO[0], ArmilarSpec.PORTA_IMPACTO[1], ArmilarSpec.PORTA_IMPACTO[2], doorAt);
        frame.toWorld(ArmilarSpec.PORTA_CRISTAIS[0], ArmilarSpec.PORTA_CRISTAIS[1], ArmilarSpec.PORTA_CRISTAIS[2], crystalDoorAt);
    }

    @Override
    public void play(ArmilarSoundTriggers.Event event, int chamber) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        double[] at = switch (event) {
            case ASSEMBLE, TUNE_LOCK, TUNE_LOST, CONJ_CHARGE -> sunAt;
            case CONJ_BURST, CONJ_ARC -> horizonAt;
            case CONJ_IMPACT -> doorAt;
            case GRAIN -> crystalDoorAt;
            case DONE, CRACK, DULL -> crystalPoint(chamber);
        };
        // The final false plays the sound without a distance delay.
        minecraft.level.playLocalSound(at[0], at[1], at[2], soundOf(event), SoundSource.BLOCKS, 1.0F, 1.0F, false);
        ArmilarSounds.played(event);
    }

    /** World position of the chamber's crystal, with the chamber clamped to a valid node. */
    private double[] crystalPoint(int chamber) {
        // crystalAt is reused, so the returned array is overwritten by the next call.
        double[] center = crystalAt;
        // Chamber -1 becomes node 0; any chamber past the last node becomes FIRST[2] + NOS[2] - 1.
        ArmilarNodes.center(
                Math.max(0, Math.min(chamber, ArmilarNodes.FIRST[2] + ArmilarSpec.NOS[2] - 1)),
                1.0,
                0.0,
                0.0, 0.0, center
        );
        frame.toWorld(center[0], center[1], center[2], center);
        return center;
    }

    private static SoundEvent soundOf(ArmilarSoundTriggers.Event event) {
        return switch (event) {
            case ASSEMBLE -> ModSounds.ARMILAR_ASSEMBLE.get();
            case TUNE_LOCK -> ModSounds.ARMILAR_TUNE_LOCK.get();
            case TUNE_LOST -> ModSounds.ARMILAR_TUNE_LOST.get();
            case CONJ_CHARGE -> ModSounds.ARMILAR_CONJ_CHARGE.get();
            case CONJ_BURST -> ModSounds.ARMILAR_CONJ_BURST.get();
            case CONJ_ARC -> ModSounds.ARMILAR_CONJ_ARC.get();
            case CONJ_IMPACT -> ModSounds.ARMILAR_CONJ_IMPACT.get();
            case GRAIN -> ModSounds.ARMILAR_RECHARGE_GRAIN.get();
            case DONE -> ModSounds.ARMILAR_RECHARGE_DONE.get();
            case CRACK -> ModSounds.ARMILAR_CRYSTAL_CRACK.get();
            case DULL -> ModSounds.ARMILAR_CRYSTAL_DULL.get();
        };
    }

    /** Updates the three loops: drops dead ones, starts those in range, follows their level and pitch. */
    private void loops(Minecraft minecraft, double px, double py, double pz) {
        boolean active = triggers.active();
        sun = loop(minecraft, sun, ModSounds.ARMILAR_SUN_LOOP.get(),
                sunAt, SUN_RANGE, active, (float) triggers.sunLevel(), 1.0F, px, py, pz);
        flow = loop(minecraft, flow, ModSounds.ARMILAR_FLOW_LOOP.get(),
                doorAt, FLOW_RANGE, active, (float) triggers.flowLevel(), (float) triggers.flowPitch(), px, py, pz);
        full = loop(minecraft, full, ModSounds.ARMILAR_FULL_LOOP.get(),
                sunAt, FULL_RANGE, active && triggers.full(), FULL_GAIN, 1.0F, px, py, pz);
    }

    private ArmilarLoopSound loop(Minecraft minecraft, ArmilarLoopSound current, SoundEvent event,
                                  double[] at, double range, boolean wanted, float level, float pitch,
                                  double px, double py, double pz) {
        long now = minecraft.level.getGameTime();
        boolean playing = current != null
                && ArmilarLoopLife.alive(current.isStopped(), minecraft.getSoundManager().isActive(current),
                now, current.startedAt);
        /* A loop that is no longer alive but not yet stopped is halted. */
        if (current != null && !playing && !current.isStopped()) {
            current.halt();
        }
        double dx = at[0] - px;
        double dy = at[1] - py;
        double dz = at[2] - pz;
        // Hysteresis: the 24-block sun loop starts only within 22 blocks but keeps playing out to
        // 26.
        double limit = playing ? range + RANGE_SLACK : range - RANGE_SLACK;
        // Squared distances, so no square root is needed.
        boolean near = dx * dx + dy * dy + dz * dz <= limit * limit;

        if (wanted && near && level > MIN_LEVEL) {
            if (!playing) {
                // Each start is a new sound; startedAt feeds ArmilarLoopLife.alive on later ticks.
                current = new ArmilarLoopSound(event, at[0], at[1], at[2], pitch);
                current.startedAt = now;
                minecraft.getSoundManager().play(current);
            }
            // Level and pitch are refreshed every tick while the loop is wanted.
            current.drive(level, pitch);
        } else if (playing) {
            // Fades instead of halting; the sound is kept so later ticks can see when it ends.
            current.fadeOut();
        }
        return current;
    }

    /** Whether a loop is unstopped and active in the sound engine. */
    boolean loopActive(Loop which) {
        ArmilarLoopSound sound = switch (which) {
            case SUN -> sun;
            case FLOW -> flow;
            case FULL -> full;
        };
        return sound != null && !sound.isStopped() && Minecraft.getInstance().getSoundManager().isActive(sound);
    }

    enum Loop {SUN, FLOW, FULL}

    /** Stops all loops at once. */
    void dispose() {
        sun = halt(sun);
        flow = halt(flow);
        full = halt(full);
    }

    private static ArmilarLoopSound halt(ArmilarLoopSound sound) {
        if (sound != null && !sound.isStopped()) {
            sound.halt();
        }
        // Always null, so the caller's field is cleared in the same assignment.
        return null;
    }
}
