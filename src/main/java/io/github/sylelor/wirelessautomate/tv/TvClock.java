/*
 * Converts a day-time tick count into a minute of the day and a day number, using days of 24000
 * ticks.
 */
package io.github.sylelor.wirelessautomate.tv;

/** Conversões do tempo do dia de Minecraft. */
public final class TvClock {
    private static final long DAY_TICKS = 24_000L;
    private static final long MORNING_OFFSET = 6_000L;

    private TvClock() {
    }

    /** Minuto do dia: 0..1439. */
    public static int minuteOfDay(long dayTime) {
        // Tick 0 becomes minute 360, since (0+6000)*60/1000 = 360; floorMod keeps negative times
        // in 0..23999.
        long shifted = Math.floorMod(dayTime + MORNING_OFFSET, DAY_TICKS);
        return (int) ((shifted * 60L) / 1000L);
    }

    public static long day(long dayTime) {
        return Math.floorDiv(dayTime, DAY_TICKS);
    }
}
