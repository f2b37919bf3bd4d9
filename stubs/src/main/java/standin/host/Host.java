// Stand-in host: plays FML's part for the tests and the example. It finds the @Mod class on the
// class path, builds it with a real net.neoforged.bus event bus and keeps what it started.
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;

public final class Host {
    private final IEventBus modBus = BusBuilder.builder().build();
    private final List<Class<?>> classes;
    private ModContainer container;
    private Object mod;

    private Host(List<Class<?>> classes) {
        this.classes = classes;
    }

    /** Finds the mod's classes under the given package on the class path and starts the mod. */
    public static Host boot(String rootPackage) {
        Host host = new Host(scan(rootPackage));
        host.start();
        return host;
    }

    private void start() {
        for (Class<?> c : classes) {
            Mod m = c.getAnnotation(Mod.class);
            if (m == null) {
                continue;
            }
            container = new ModContainer(m.value(), modBus);
            try {
                mod = c.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot start " + c.getName(), e);
            }
        }
        if (mod == null) {
            throw new IllegalStateException("no @Mod class found");
        }
    }

    public IEventBus modBus() {
        return modBus;
    }

    public ModContainer container() {
        return container;
    }

    public Object mod() {
        return mod;
    }

    public List<Class<?>> classes() {
        return classes;
    }

    static List<Class<?>> scan(String rootPackage) {
        String folder = rootPackage.replace('.', '/');
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = Host.class.getClassLoader();
        try {
            for (var url : java.util.Collections.list(loader.getResources(folder))) {
                if (!"file".equals(url.getProtocol())) {
                    continue;
                }
                Path base = Path.of(url.toURI());
                try (Stream<Path> files = Files.walk(base)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        String name = base.relativize(p).toString();
                        if (!name.endsWith(".class") || name.contains("$")) {
                            continue;
                        }
                        String cls = rootPackage + "." + name.substring(0, name.length() - 6).replace('/', '.');
                        try {
                            found.add(Class.forName(cls, false, loader));
                        } catch (ClassNotFoundException | LinkageError e) {
                            // a class the host cannot load is skipped, as FML skips what it cannot read
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }
}
