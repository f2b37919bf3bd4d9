// Stand-in for FML's mixin loading: a Java agent that boots the served sponge-mixin with the mixin configs
// the mods' META-INF/neoforge.mods.toml list ([[mixins]] config = "..."), and passes the classes the JVM
// loads through the mixin transformer, so that mixins take effect as in the game.
package standin.mixin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent implements ClassFileTransformer {
    private static final String[] SKIP = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/", "standin/mixin/", "org/junit/", "org/apache/maven/", "org/codehaus/"};
    private static volatile List<String> configs = List.of();
    private static volatile List<String> mixinPackages = List.of();
    /** Class files newer than ASM 9.6 reads (none of the game's or the mod's, which are Java 21) pass untouched. */
    private static final int MAX_MAJOR = 66; // Java 22
    private final IMixinTransformer transformer;
    private final ThreadLocal<Boolean> busy = ThreadLocal.withInitial(() -> false);

    private MixinAgent(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /** The mixin configs applied, empty when the JVM runs without the agent. */
    public static List<String> configs() {
        return configs;
    }

    /** Whether a class lies in a mixin package: the game never loads those as classes, so a class scan skips them. */
    public static boolean inMixinPackage(String className) {
        for (String pkg : mixinPackages) if (className.startsWith(pkg)) return true;
        return false;
    }

    public static void premain(String args, Instrumentation inst) throws Exception {
        if (System.getProperty("mixin.service") == null) System.setProperty("mixin.service", HostMixinService.class.getName());
        MixinBootstrap.init();
        List<String> found = modsTomlConfigs(ClassLoader.getSystemClassLoader());
        for (String config : found) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        configs = List.copyOf(found);
        List<String> packages = new ArrayList<>();
        for (var config : Mixins.getConfigs()) packages.add(config.getConfig().getMixinPackage());
        mixinPackages = List.copyOf(packages);
        inst.addTransformer(new MixinAgent(((HostMixinService) MixinService.getService()).createTransformer()));
    }

    /** The [[mixins]] config entries of every META-INF/neoforge.mods.toml on the class path, as FML reads them. */
    static List<String> modsTomlConfigs(ClassLoader loader) throws java.io.IOException {
        Set<String> out = new LinkedHashSet<>();
        for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                boolean inMixins = false;
                for (String line; (line = r.readLine()) != null; ) {
                    String t = line.strip();
                    if (t.startsWith("[")) inMixins = t.equals("[[mixins]]");
                    else if (inMixins && t.startsWith("config") && t.indexOf('"') >= 0)
                        out.add(t.substring(t.indexOf('"') + 1, t.lastIndexOf('"')));
                }
            }
        }
        return new ArrayList<>(out);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || className == null || redefined != null || busy.get()) return null;
        if (((bytes[6] & 0xff) << 8 | (bytes[7] & 0xff)) > MAX_MAJOR) return null;
        for (String prefix : SKIP) if (className.startsWith(prefix)) return null;
        busy.set(true);
        try {
            synchronized (this) {
                HostMixinService.loader = loader;
                String name = className.replace('/', '.');
                byte[] out = transformer.transformClassBytes(name, name, bytes);
                return out == bytes ? null : out;
            }
        } catch (Throwable t) {
            // The JVM drops a transformer's exceptions; a mixin that fails to apply must still be seen.
            System.err.println("[standin mixin] failed to transform " + className + ": " + t);
            t.printStackTrace();
            return null;
        } finally {
            busy.set(false);
        }
    }
}
