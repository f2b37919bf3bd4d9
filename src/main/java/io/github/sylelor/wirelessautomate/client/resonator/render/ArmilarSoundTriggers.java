package io.github.sylelor.wirelessautomate.client.resonator.render;

import io.github.sylelor.wirelessautomate.resonator.ChamberView;

import java.util.Arrays;

/**
 * Turns the replicated chamber view of one core into sound events. Events fire
 * on a threshold crossing of the base phase or on a change between two views,
 * and each event kind is rate limited on its own.
 */
final class ArmilarSoundTriggers {
    /**
     * Each constant's ordinal indexes the per event rate limit arrays, so adding or reordering
     * entries resizes and reshuffles them.
     */
    enum Event { ASSEMBLE, TUNE_LOCK, TUNE_LOST, CONJ_CHARGE, CONJ_BURST,
                 CONJ_ARC, CONJ_IMPACT, GRAIN, DONE, CRACK, DULL }

    /** Most plays of one event inside WINDOW_TICKS. */
    static final int MAX_PER_SECOND = 3;
    /**
     * One second at 20 ticks per second; with the three slot ring, a fourth play inside any 20
     * ticks is refused.
     */
    private static final int WINDOW_TICKS = 20;

    static final long FRESH_TICKS = 60L;

    /** Sentinel older than any real stamp, so an unused slot is always free. */
    static final long NEVER = Long.MIN_VALUE / 2;

    /** Longest gap between two ticks over which conjunction crossings are still trusted. */
    static final long MAX_JUMP_TICKS = 3;

    /* Base phase values at which the conjunction sounds fire. */
    static final double CHARGE_D = -0.6;
    static final double BURST_D = 0.15;
    static final double ARC_D = 0.1;
    static final double IMPACT_D = 0.6;

    /** Pitch range of the flow loop. */
    static final double PITCH_MIN = 0.9;
    static final double PITCH_MAX = 1.15;

    private static final double TICK_SECONDS = 1.0 / 20.0;
    private static final int BAND_MAX = 7;

    /* Chamber codes: live up to 2, dull from 3 to 4, cracked from 5. */
    private static final byte DULL_FROM_MAX = 2;
    private static final byte DULL_MIN = 3;
    private static final byte DULL_MAX = 4;
    private static final byte CRACKED_MIN = 5;

    /** Per event ring of the last allowed game times. */
    private final long[][] stamps = new long[Event.values().length][MAX_PER_SECOND];
    private final int[] head = new int[Event.values().length];
    /** The game time an event was last allowed through. */
    private final long[] lastTick = new long[Event.values().length];

    private long assembledFor;
    private boolean primed;
    private long lastGameTime;
    private ChamberView view = ChamberView.EMPTY;
    private byte[] chambers = new byte[0];
    private ArmilarGrains grains = new ArmilarGrains();
    private FlashTracker flash = new FlashTracker();
    private boolean tuned;
    private boolean full;

    private byte flowTarget;
    private double flowNow;
    private double u;
    private double ignition;
    private double prevD;

    ArmilarSoundTriggers(long assembledFor) {
        this.assembledFor = assembledFor;
        // Every slot starts at NEVER, so the first MAX_PER_SECOND plays of each event always pass.
        for (long[] row : stamps) Arrays.fill(row, NEVER);
        Arrays.fill(lastTick, NEVER);
    }

    long assembledFor() { return assembledFor; }
    /** Whether a tick has run since the last reset. */
    boolean active() { return primed; }

    /**
     * Advances one client tick.
     *
     * @param view   the freshest replicated view
     * @param active whether the core should sound at all
     * @param clock  the clock the base phase is read from
     */
    void tick(ChamberView view, boolean active, long gameTime, double clock, Sink sink) {
        if (!active) {
            if (primed) reset();
            return;
        }
        // A second call within the same game tick does nothing, so the smoothing and the events
        // advance once per game tick.
        if (primed && gameTime == lastGameTime) return; // this game tick was already handled

        /* The first tick after a reset only settles state; nothing sounds on it. */
        boolean quiet = !primed;
        // Elapsed is at least 1, and exactly 1 on the settling tick, so the smoothing always moves
        // and never runs backwards.
        long elapsed = quiet ? 1 : Math.max(1L, gameTime - lastGameTime);

        /* A new view object replaces the cached chambers, flow target and fullness. */
        boolean viewChanged = view != this.view;
        // Captured before the swap so chamberEvents can compare the previous chambers with the new
        // ones.
        byte[] before = chambers;
        if (viewChanged) {
            this.view = view;
            chambers = view.chambers();
            byte[] flows = view.flows();
            // Only the first flow counts; with no flows the target is 0.
            flowTarget = flows.length > 0 ? flows[0] : 0;
            full = view.full();
            flash.onView(view, chambers, gameTime);
        }

        smooth(quiet, elapsed);
        ignition = ignition(view.formedAt(), gameTime);
        double d = ArmilarSpec.tau(clock);

        // Unlike the other events, assembly may sound on the settling tick, so a core first seen
        // shortly after forming still plays it.
        if (viewChanged) assemble(view.formedAt(), gameTime, sink);

        if (!quiet) {
            if (view.tuned() != tuned) {
                emit(view.tuned() ? Event.TUNE_LOCK : Event.TUNE_LOST, -1, gameTime, sink);
            }
            if (viewChanged) chamberEvents(before, chambers, gameTime, sink);
            // Crossings compare against prevD, which is stored every tick, including the settling
            // one.
            conjunction(view.tuned(), d, elapsed, gameTime, sink);
        }

        int target = ArmilarRecharge.firstRecharging(chambers, view);
        if (grains.tick(target, chambers.length) && !quiet) {
            emit(Event.GRAIN, target, gameTime, sink);
        }
        flash.tick(view, chambers, gameTime);
        if (!quiet) {
            for (int i = 0; i < chambers.length; i++) {
                if (flash.flash(i, gameTime, 0.0F) == 0.0F) emit(Event.DONE, i, gameTime, sink);
            }
        }

        tuned = view.tuned();
        // Keeping d even when the conjunction was skipped stops a later tick from firing on a
        // stale phase.
        prevD = d;
        lastGameTime = gameTime;
        primed = true;
    }

    /**
     * Rate limit stamps, assembledFor, prevD and lastGameTime survive a reset, so the same
     * formedAt never replays the assembly.
     */
    private void reset() {
        primed = false;
        view = ChamberView.EMPTY;
        chambers = new byte[0];
        grains = new ArmilarGrains();
        flash = new FlashTracker();
        flowNow = 0;
        u = 0;
        ignition = 0;
        tuned = false;
        full = false;
        flowTarget = 0;
    }

    /** Eases the band level and the flow toward their targets over the elapsed ticks; the first tick jumps
     * straight to them. */
    private void smooth(boolean first, long elapsed) {
        // Tuned pins the level to 1; otherwise band 0 maps to 0 and band 7 to 1.
        double targetU = view.tuned() ? 1 : view.band() / (double) BAND_MAX;
        if (first) {
            u = targetU;
            flowNow = flowTarget;
            return;
        }
        // The gap to the target keeps 0.92 of itself per tick; after 3 elapsed ticks 0.92^3 ≈
        // 0.779 of it is left.
        u = targetU + (u - targetU) * Math.pow(1 - Math.min(1, 0.08000000000000002), elapsed);
        flowNow = ArmilarFlow.approach(flowNow, flowTarget, 0.12F, elapsed);
    }

    /** Sun ignition at gameTime for a core formed at formedAt. */
    static double ignition(long formedAt, long gameTime) {
        // A formedAt of 0 or less means no formation time: age is 0 and the unformed flag is
        // passed instead.
        double age = formedAt > 0 ? Math.max(0, (gameTime - formedAt) * TICK_SECONDS) : 0;
        return ArmilarAssembly.ignition(ArmilarAssembly.a(age, formedAt <= 0));
    }

    private void assemble(long formedAt, long gameTime, Sink sink) {
        long age = gameTime - formedAt;
        // Only a new formedAt that is not in the future and under 60 ticks old sounds the
        // assembly.
        if (formedAt > 0 && formedAt != assembledFor && age >= 0 && age < FRESH_TICKS) {
            assembledFor = formedAt;
            emit(Event.ASSEMBLE, -1, gameTime, sink);
        }
    }

    private void chamberEvents(byte[] before, byte[] now, long gameTime, Sink sink) {
        // Lengths differ on the first view after a reset (the cached array is empty), so no
        // chamber events fire then.
        if (before.length != now.length) return;
        for (int i = 0; i < now.length; i++) {
            byte was = before[i], is = now[i];
            // Crack wins over dull; CRACK needs a non-empty, not yet cracked code, and DULL only
            // comes from a live code of 1 or 2.
            if (is >= CRACKED_MIN && was > 0 && was < CRACKED_MIN) emit(Event.CRACK, i, gameTime, sink);
            else if (is >= DULL_MIN && is <= DULL_MAX && was > 0 && was <= DULL_FROM_MAX) emit(Event.DULL, i, gameTime, sink);
        }
    }

    private void conjunction(boolean tunedNow, double d, long elapsed, long gameTime, Sink sink) {
        // Over a gap of more than 3 ticks the phase may have jumped past several thresholds, so no
        // conjunction sound fires.
        if (!tunedNow || elapsed > MAX_JUMP_TICKS) return;
        if (crossed(CHARGE_D, d)) emit(Event.CONJ_CHARGE, -1, gameTime, sink);
        if (crossed(BURST_D, d)) emit(Event.CONJ_BURST, -1, gameTime, sink);
        /* The arc and impact only sound while there is flow. */
        if (ArmilarFlow.strength(flowNow) > 0) {
            if (crossed(ARC_D, d)) emit(Event.CONJ_ARC, -1, gameTime, sink);
            if (crossed(IMPACT_D, d)) emit(Event.CONJ_IMPACT, -1, gameTime, sink);
        }
    }

    private boolean crossed(double at, double d) {
        // Only upward crossings count: prevD -0.7 and d -0.6 fires CHARGE_D, while the wrap from
        // +P/2 back to -P/2 fires nothing.
        return prevD < at && at <= d;
    }

    private void emit(Event event, int chamber, long gameTime, Sink sink) {
        if (allow(event, gameTime)) sink.play(event, chamber);
    }

    private boolean allow(Event event, long gameTime) {
        int e = event.ordinal();
        /* At most one play per event per tick, and at most MAX_PER_SECOND within WINDOW_TICKS. */
        if (lastTick[e] == gameTime) return false;
        int head = this.head[e];
        // head is the oldest of the three stamps; with plays at ticks 0, 5 and 10, the next is
        // refused until tick 20.
        if (gameTime - stamps[e][head] < WINDOW_TICKS) return false;
        stamps[e][head] = gameTime;
        this.head[e] = (head + 1) % MAX_PER_SECOND;
        lastTick[e] = gameTime;
        return true;
    }

    /** Target level of the sun loop: ignition times the smoothed band's multiplier. */
    double sunLevel() { return primed ? ignition * ArmilarFlow.sunMul(u) : 0; }
    double flowStrength() { return primed ? ArmilarFlow.strength(flowNow) : 0; }
    double flowLevel() {
        double k = flowStrength();
        return ArmilarFlow.presence(k) * (0.4 + 0.6 * k) * ignition;
    }
    /**
     * Pitch runs linearly from 0.9 at strength 0 to 1.15 at 1; strength 0.5 gives 1.025.
     */
    double flowPitch() { return PITCH_MIN + (PITCH_MAX - PITCH_MIN) * flowStrength(); }

    boolean full() { return primed && full; }

    /** Receives the events that pass the rate limit; chamber is -1 for events of the whole core. */
    interface Sink {
        void play(Event event, int chamber);
    }
}
