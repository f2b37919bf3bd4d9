package io.github.sylelor.wirelessautomate.client.tv.image;

import java.util.Arrays;

/** Linha do tempo de um GIF animado, alinhada ao relógio global.
 *
 *  <p>O quadro sai do instante pedido, então todo painel que usa o mesmo
 *  relógio mostra o mesmo quadro.</p>
 *
 *  <p>Atraso de até 10 ms é tratado como 100 ms.</p> */
public final class TvGifClock {

    static final int DEFAULT_MS = 100;
    static final int FAST_MS = 10;

    private final long[] ends;

    public TvGifClock(final int[] delaysMs) {
        // Empty delays still give one frame of DEFAULT_MS, so loop() is never zero.
        final int count = Math.max(1, delaysMs.length);
        this.ends = new long[count];
        long acc = 0L;
        for (int i = 0; i < count; i++) {
            acc += i < delaysMs.length ? duration(delaysMs[i]) : DEFAULT_MS;
            this.ends[i] = acc;
        }
    }

    static int duration(final int delayMs) {
        return delayMs <= FAST_MS ? DEFAULT_MS : delayMs;
    }

    public int frames() {
        return ends.length;
    }

    public long loop() {
        return ends[ends.length - 1];
    }

    /** Qual quadro está passando no instante. */
    public int frameAt(final long nowMs) {
        if (ends.length == 1) {
            return 0;
        }
        // floorMod keeps t in [0, loop()) even for negative nowMs. Example: delays {50, 0, 200}
        // give ends {50, 150, 350}. t = 50 hits index 0 and shows frame 1; t = 40 gets insertion
        // point 0 and shows frame 0.
        final long t = Math.floorMod(nowMs, loop());
        final int hit = Arrays.binarySearch(ends, t);
        return hit >= 0 ? hit + 1 : -hit - 1;
    }
}
