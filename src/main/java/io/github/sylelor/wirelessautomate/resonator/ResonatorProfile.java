package io.github.sylelor.wirelessautomate.resonator;

/**
 * Quanto tick custa a varredura dos núcleos: último valor e média móvel, em nanos.
 */
public final class ResonatorProfile {

    /** Uma foto das contagens e medições do momento. */
    public record Snapshot(int cores, int formed, double averageManagerNanos, long lastManagerNanos,
                           double averageRevalidationNanos, long lastRevalidationNanos) {
    }

    /** Peso da média móvel: 5% do tick novo entra, o histórico fica 95%. */
    private static final double AVERAGE_WEIGHT = 0.05;

    /**
     * Process-wide measurements, shared by every level and closed once per tick by tickEnded.
     */
    private static long lastManagerNanos;
    private static double averageManagerNanos;
    private static long pendingRevalidationNanos;
    private static long lastRevalidationNanos;
    private static double averageRevalidationNanos;

    private ResonatorProfile() {
    }

    /** Fecha o tick: o tempo do manager entra na média, e as revalidações somadas viram a medição da vez. */
    static void tickEnded(long managerNanos) {
        lastManagerNanos = managerNanos;
        // Exponential moving average. With an average of 1000 and a tick of 2000, the new average
        // is 1050.
        averageManagerNanos += (managerNanos - averageManagerNanos) * AVERAGE_WEIGHT;
        // The sum is read before it is zeroed. Swapping these lines would record 0 every tick.
        lastRevalidationNanos = pendingRevalidationNanos;
        averageRevalidationNanos += (pendingRevalidationNanos - averageRevalidationNanos) * AVERAGE_WEIGHT;
        pendingRevalidationNanos = 0;
    }

    /** Acumula o tempo de revalidação do tick corrente. */
    static void revalidated(long nanos) {
        // Many revalidations can happen in one tick; they add up here until tickEnded closes it.
        pendingRevalidationNanos += nanos;
    }

    public static Snapshot snapshot() {
        return new Snapshot(ResonatorManager.coreCount(), ResonatorManager.formedCount(),
                averageManagerNanos, lastManagerNanos, averageRevalidationNanos, lastRevalidationNanos);
    }

    /** Zera todas as medições. */
    public static void reset() {
        lastManagerNanos = 0;
        averageManagerNanos = 0;
        pendingRevalidationNanos = 0;
        lastRevalidationNanos = 0;
        averageRevalidationNanos = 0;
    }
}
