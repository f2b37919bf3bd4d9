// Stand-in for Minecraft's GameTestRunner: finds @GameTest/@GameTestGenerator methods and runs tests on fresh areas of a level.
package net.minecraft.gametest.framework;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public class GameTestRunner {
    private static int nextArea;
    private final MinecraftServer server;
    private final ServerLevel level;

    public GameTestRunner(MinecraftServer server, ServerLevel level) { this.server = server; this.level = level; }

    /** The tests of a class: its @GameTest methods (named class.method, templates prefixed as NeoForge's @GameTestHolder / @PrefixGameTestTemplate say) and its @GameTestGenerator results. */
    public static List<TestFunction> testFunctions(Class<?> holder) {
        String namespace = annotationValue(holder, "net.neoforged.neoforge.gametest.GameTestHolder", "value", "minecraft");
        boolean prefix = annotationValue(holder, "net.neoforged.neoforge.gametest.PrefixGameTestTemplate", "value", Boolean.TRUE);
        String className = holder.getSimpleName().toLowerCase(Locale.ROOT);
        List<TestFunction> out = new ArrayList<>();
        for (Method m : holder.getDeclaredMethods()) {
            GameTest gt = m.getAnnotation(GameTest.class);
            if (gt != null) {
                String template = gt.template().isEmpty() ? m.getName().toLowerCase(Locale.ROOT) : gt.template();
                if (!template.contains(":")) template = namespace + ":" + (prefix ? className + "." : "") + template;
                String name = className + "." + m.getName().toLowerCase(Locale.ROOT);
                m.setAccessible(true);
                out.add(new TestFunction(gt.batch(), name, template, gt.timeoutTicks(), gt.setupTicks(), gt.required(), gt.manualOnly(), gt.attempts(), gt.requiredSuccesses(), gt.skyAccess(),
                        helper -> invoke(m, helper)));
            }
            if (m.isAnnotationPresent(GameTestGenerator.class)) {
                m.setAccessible(true);
                try {
                    Object r = m.invoke(Modifier.isStatic(m.getModifiers()) ? null : holder.getDeclaredConstructor().newInstance());
                    for (Object o : (Collection<?>) r) out.add((TestFunction) o);
                } catch (ReflectiveOperationException e) { throw new RuntimeException("Generator " + m + " failed", e); }
            }
        }
        return out;
    }
    private static void invoke(Method m, GameTestHelper helper) {
        try {
            m.invoke(Modifier.isStatic(m.getModifiers()) ? null : m.getDeclaringClass().getDeclaredConstructor().newInstance(), helper);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException re) throw re;
            if (e.getCause() instanceof Error er) throw er;
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }
    @SuppressWarnings("unchecked")
    private static <T> T annotationValue(Class<?> c, String type, String attr, T fallback) {
        for (Annotation a : c.getAnnotations()) {
            if (a.annotationType().getName().equals(type)) {
                try { return (T) a.annotationType().getMethod(attr).invoke(a); } catch (ReflectiveOperationException e) { return fallback; }
            }
        }
        return fallback;
    }
    /** The area size of a template: the trailing number of its name ("empty7" -> 7), else 5. */
    public static int templateSize(String template) {
        String s = template.replaceAll("^.*?(\\d+)$", "$1");
        return s.matches("\\d+") ? Integer.parseInt(s) : 5;
    }

    /** Starts a test on a fresh area; tick the server until it is done. */
    public GameTestInfo start(TestFunction fn, GameTestListener... listeners) {
        // The area size comes from the trailing digits of the template name here, whereas
        // Minecraft sizes a test area from the structure template itself.
        int size = templateSize(fn.structureName());
        int n = nextArea++;
        BlockPos origin = new BlockPos(2048 + 64 * (n % 64), 0, 2048 + 64 * (n / 64));
        GameTestInfo info = new GameTestInfo(fn, level, origin, size);
        for (GameTestListener l : listeners) info.addListener(l);
        info.startTest(this);
        return info;
    }
    /** Starts the test and ticks the server until it passes, fails or times out; returns the info. */
    public GameTestInfo run(TestFunction fn, GameTestListener... listeners) {
        GameTestInfo info = start(fn, listeners);
        int guard = fn.maxTicks() + (int) fn.setupTicks() + 5;
        while (!info.isDone() && guard-- > 0) server.tickServer();
        if (!info.isDone()) info.fail(new GameTestTimeoutException("Test did not finish"));
        return info;
    }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
}
