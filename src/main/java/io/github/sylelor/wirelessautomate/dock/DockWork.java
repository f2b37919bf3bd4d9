package io.github.sylelor.wirelessautomate.dock;

/** Estado do trabalho da máquina, puro, para a animação da frente. */
public final class DockWork {
    /** Intervalo mínimo, em ticks, entre dois envios de evento. */
    public static final int EVENT_INTERVAL = 100;

    /** Quanto tempo depois de um evento a máquina conta como trabalhando. */
    public static final long WORKING_TICKS = 300;

    /** Duração de um ciclo da animação. */
    public static final int LOOP_TICKS = 120;

    /** Duração da rampa de velocidade, na subida e na descida. */
    public static final int RAMP_TICKS = 20;

    /**
     * Marks "no event yet". Every subtraction from a tick checks for it first, which avoids
     * overflow.
     */
    public static final long NEVER = Long.MIN_VALUE;

    /** O tick do último evento. */
    private long lastEvent = NEVER;

    /**
     * A face atual da frente e os valores congelados do ciclo em que chegou o primeiro evento depois
     * do início dele.
     */
    private int side;
    private long frozenLoop = NEVER;
    private boolean frozenWorking;
    private int frozenSide;

    /** O início do período atual da curva de velocidade. */
    private long periodStart = NEVER;

    /** A velocidade no início do período, e a integral dos períodos anteriores. */
    private double startSpeed;

    private double extraBase;

    public static boolean shouldSend(long now, long lastSent) {
        // Example: last sent at 40, the next send is allowed at 140.
        return lastSent == NEVER || now - lastSent >= EVENT_INTERVAL;
    }

    /** Um evento: acende a frente na face informada e renova o tempo de trabalho. */
    public void event(long tick, int side) {
        long start = loopStart(tick);
        // Freezes only once per cycle, and only for an event after the cycle's first tick. This
        // keeps the cycle showing the state it started with.
        if (tick > start && start != frozenLoop) {
            // Congela o estado do ciclo corrente como estava no início dele.
            frozenLoop = start;
            frozenWorking = working(start);
            // Before any event there is no earlier side, so the new one is frozen.
            frozenSide = lastEvent == NEVER ? side : this.side;
        }
        this.side = side;
        // A new period starts only on the first event or after the working window ended. Otherwise
        // the event just moves end() forward.
        if (periodStart == NEVER || tick >= end()) {
            // Novo período: acumula a integral do anterior e parte da velocidade atual.
            double now = speed(tick);
            if (periodStart != NEVER) extraBase += periodIntegral(tick);
            periodStart = tick;
            startSpeed = now;
        }
        lastEvent = tick;
    }

    /** O tick do último evento. */
    public long lastEvent() {
        return lastEvent;
    }

    public boolean working(long tick) {
        // Example: an event at 1000 counts as working for ticks 1000 to 1299.
        return lastEvent != NEVER && tick >= lastEvent && tick - lastEvent < WORKING_TICKS;
    }

    /** A fase 0..1 do ciclo da animação no tick informado. */
    public static double loopPhase(double t) {
        // % keeps the sign of t. Example: t = -30 gives -0.25, shifted to 0.75.
        double phase = (t % LOOP_TICKS) / LOOP_TICKS;
        return phase < 0.0 ? phase + 1.0 : phase;
    }

    /** O tick de início do ciclo da animação que contém t. */
    public static long loopStart(double t) {
        // floor rounds negative t down. Example: t = -30 starts at -120.
        return (long) Math.floor(t / LOOP_TICKS) * LOOP_TICKS;
    }

    /** Se a máquina trabalhava no início do ciclo informado. */
    public boolean workLoop(double t) {
        long start = loopStart(t);
        return start == frozenLoop ? frozenWorking : working(start);
    }

    /** A face da frente no ciclo informado. */
    public int loopSide(double t) {
        return loopStart(t) == frozenLoop ? frozenSide : side;
    }

    /** A face da frente: a do último evento, zero até ter o primeiro. */
    public int side() {
        return side;
    }

    /** A velocidade da animação: 0 ociosa, 1 cheia, em rampa linear de RAMP_TICKS na subida e na descida. */
    public double speed(double t) {
        if (periodStart == NEVER || t <= periodStart) return periodStart == NEVER ? 0.0 : startSpeed;
        double end = end();
        // Example: starting from 0, 10 ticks in gives 0.5, capped at 1.
        if (t < end) return Math.min(1.0, startSpeed + (t - periodStart) / RAMP_TICKS);
        // Example: 5 ticks after the end gives 0.75, and 0 from 20 ticks on.
        return Math.max(0.0, 1.0 - (t - end) / RAMP_TICKS);
    }

    /** Avanço extra da animação: a integral da velocidade, para o ciclo não saltar quando o trabalho se renova. */
    public double extra(double t) {
        return extraBase + (periodStart == NEVER ? 0.0 : periodIntegral(t));
    }

    private long end() {
        return lastEvent + WORKING_TICKS;
    }

    private double periodIntegral(double t) {
        if (t <= periodStart) return 0.0;
        double end = end();
        double rising = Math.min(t, end) - periodStart;
        // Ticks to reach full speed. Example: startSpeed 0.5 gives 10.
        double toFull = (1.0 - startSpeed) * RAMP_TICKS;
        // The area under the rising ramp, then 1 per tick once full. Example: startSpeed 0 and
        // rising 30 give 10 + 10 = 20.
        double sum = rising <= toFull
                ? startSpeed * rising + (rising * rising) / (2 * RAMP_TICKS)
                : startSpeed * toFull + (toFull * toFull) / (2 * RAMP_TICKS) + (rising - toFull);
        if (t > end) {
            // The fall lasts at most RAMP_TICKS, so a full fall adds 20 - 10 = 10.
            double falling = Math.min(t - end, (double) RAMP_TICKS);
            sum += falling - (falling * falling) / (2 * RAMP_TICKS);
        }
        return sum;
    }
}
