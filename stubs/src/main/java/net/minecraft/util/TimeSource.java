// Stand-in for Minecraft's TimeSource: a clock.
package net.minecraft.util;

import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

@FunctionalInterface
public interface TimeSource {
    long get(TimeUnit unit);

    @FunctionalInterface
    interface NanoTimeSource extends TimeSource, LongSupplier {
        @Override default long get(TimeUnit unit) { return unit.convert(getAsLong(), TimeUnit.NANOSECONDS); }
    }
}
