package io.github.sylelor.wirelessautomate.tv;

// Ring buffer of the last CAPACITY samples for a graph.
// Age 0 is the most recent sample.
public final class TvGraphHistory {
    /**
     * Ten minutes at one sample per second, the unit seconds() assumes.
     */
    public static final int CAPACITY = 10 * 60;

    private final double[] samples = new double[CAPACITY];
    private int head;
    private int count;

    // Window length for the given minutes, at least one minute and at most
    // the whole buffer.
    public static int seconds(int minutes) {
        // E.g. 0 minutes gives 60, 3 gives 180, and 20 is capped at 600.
        return Math.min(CAPACITY, Math.max(1, minutes) * 60);
    }

    public void push(double value) {
        samples[head] = value;
        // head is the next slot to write. Once full, the oldest sample is overwritten.
        head = (head + 1) % CAPACITY;
        if (count < CAPACITY) count++;
    }

    public int size() {
        return count;
    }

    public double ago(int age) {
        // Ages not yet filled read as NaN.
        if (age < 0 || age >= count) return Double.NaN;
        // E.g. with head 0, age 0 reads slot 599.
        return samples[Math.floorMod(head - 1 - age, CAPACITY)];
    }

    /**
     * NaN samples are skipped. An empty window or all-NaN data gives NaN.
     */
    public double min(int seconds) {
        double min = Double.NaN;
        int n = Math.min(seconds, count);
        for (int age = 0; age < n; age++) {
            double v = ago(age);
            if (!Double.isNaN(v) && (Double.isNaN(min) || v < min)) min = v;
        }
        return min;
    }

    public double max(int seconds) {
        double max = Double.NaN;
        int n = Math.min(seconds, count);
        for (int age = 0; age < n; age++) {
            double v = ago(age);
            if (!Double.isNaN(v) && (Double.isNaN(max) || v > max)) max = v;
        }
        return max;
    }

    // [min, max] for the vertical axis: the fixed range when maxY > minY,
    // otherwise the range of the data, and never zero wide.
    public double[] scale(int seconds, double minY, double maxY) {
        if (maxY > minY) return new double[] { minY, maxY };

        double min = min(seconds);
        double max = max(seconds);
        // No data gives a default range of 0 to 1.
        if (Double.isNaN(min)) return new double[] { 0, 1 };
        // Flat data is padded by 1 on each side: all samples at 5 give [4, 6].
        if (max - min < 1e-9) return new double[] { min - 1, max + 1 };
        return new double[] { min, max };
    }
}
