/*
 * Collects timing samples in nanoseconds in a primitive long list and summarizes one repetition as
 * mean, nearest-rank percentile and maximum; clear empties the list so the next repetition can
 * refill it. The static meanAndDeviation then combines per-repetition figures into a mean and a
 * sample standard deviation.
 */
package io.github.sylelor.wirelessautomate.bench;

import it.unimi.dsi.fastutil.longs.LongArrayList;

/** Amostras em nanossegundos: média, percentil e máximo de uma repetição. */
final class Samples {

    private final LongArrayList values = new LongArrayList();

    void add(long value) {
        values.add(value);
    }

    void clear() {
        values.clear();
    }

    int size() {
        return values.size();
    }

    double mean() {
        // An empty list reports 0 instead of dividing by zero.
        if (values.isEmpty()) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < values.size(); i++) {
            sum += values.getLong(i);
        }
        return sum / values.size();
    }

    /** O percentil {@code p} (0–100), pelo posto mais próximo. */
    long percentile(int p) {
        if (values.isEmpty()) {
            return 0;
        }
        long[] sorted = values.toLongArray();
        java.util.Arrays.sort(sorted);
        // Nearest rank: with 4 values and p = 50, ceil(0.5 * 4) - 1 = 1 picks the second smallest;
        // p = 0 gives -1, which the next line clamps to index 0.
        int rank = (int) Math.ceil(p / 100.0 * sorted.length) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, rank))];
    }

    long max() {
        long max = 0;
        for (int i = 0; i < values.size(); i++) {
            max = Math.max(max, values.getLong(i));
        }
        return max;
    }

    /** Média e desvio-padrão amostral; um valor só tem desvio 0. */
    static double[] meanAndDeviation(double[] values) {
        if (values.length == 0) {
            return new double[] {0, 0};
        }
        double sum = 0;
        for (double v : values) {
            sum += v;
        }
        double mean = sum / values.length;
        if (values.length == 1) {
            return new double[] {mean, 0};
        }
        double squares = 0;
        for (double v : values) {
            squares += (v - mean) * (v - mean);
        }
        // Divides by n - 1 for the sample deviation: values 2 and 4 give mean 3, squared
        // deviations summing to 2, and a deviation of sqrt(2 / 1), about 1.41.
        return new double[] {mean, Math.sqrt(squares / (values.length - 1))};
    }
}
