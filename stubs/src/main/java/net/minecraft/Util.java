// Stand-in for Minecraft's Util: clock, shared executors, memoize, platform and small helpers.
package net.minecraft;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.util.TimeSource;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);
    public static TimeSource.NanoTimeSource timeSource = System::nanoTime;
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(daemon("Worker-Main-"));
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(daemon("IO-Worker-"));

    private Util() { }

    private static ThreadFactory daemon(String prefix) {
        AtomicInteger n = new AtomicInteger(1);
        return r -> { Thread t = new Thread(r, prefix + n.getAndIncrement()); t.setDaemon(true); return t; };
    }

    public static long getMillis() { return getNanos() / 1_000_000L; }
    public static long getNanos() { return timeSource.getAsLong(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }
    /**
     * An unbounded cached pool of daemon threads, unlike Minecraft's background executor, which is
     * a ForkJoinPool sized from the processor count.
     */
    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
    public static ExecutorService ioPool() { return IO_POOL; }
    public static ExecutorService nonCriticalIoPool() { return IO_POOL; }
    public static OS getPlatform() {
        String n = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (n.contains("win")) return OS.WINDOWS;
        if (n.contains("mac")) return OS.OSX;
        if (n.contains("solaris") || n.contains("sunos")) return OS.SOLARIS;
        if (n.contains("linux") || n.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }
    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new java.util.concurrent.ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }
    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> f) {
        Map<java.util.List<Object>, R> cache = new HashMap<>();
        return (t, u) -> { synchronized (cache) { return cache.computeIfAbsent(java.util.Arrays.asList(t, u), k -> f.apply(t, u)); } };
    }
    public static <T> T make(Supplier<T> f) { return f.get(); }
    public static <T> T make(T object, Consumer<? super T> init) { init.accept(object); return object; }
    public static String makeDescriptionId(String type, net.minecraft.resources.ResourceLocation id) { return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.'); }
    public static <T> T lastOf(java.util.List<T> list) { return list.get(list.size() - 1); }
    public static <T> T getRandom(java.util.List<T> list, net.minecraft.util.RandomSource random) { return list.get(random.nextInt(list.size())); }
    /**
     * Only prints to standard error and ignores IS_RUNNING_IN_IDE, unlike Minecraft's Util, which
     * logs the error and pauses when running in an IDE.
     */
    public static void logAndPauseIfInIde(String message) { System.err.println(message); }
    public static void logAndPauseIfInIde(String message, Throwable t) { System.err.println(message); t.printStackTrace(); }

    public enum OS {
        LINUX("linux"), SOLARIS("solaris"), WINDOWS("windows"), OSX("mac"), UNKNOWN("unknown");
        private final String telemetryName;
        OS(String telemetryName) { this.telemetryName = telemetryName; }
        public String telemetryName() { return telemetryName; }
        /** No browser or file manager is opened here; the request is only logged. */
        public void openUri(java.net.URI uri) { System.out.println("[stand-in] open " + uri); }
        public void openUri(String uri) { openUri(java.net.URI.create(uri)); }
        public void openFile(java.io.File file) { openUri(file.toURI()); }
        public void openPath(java.nio.file.Path path) { openUri(path.toUri()); }
    }
}
