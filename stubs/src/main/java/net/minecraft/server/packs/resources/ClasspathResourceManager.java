// Stand-in helper for Minecraft's pack resource manager: serves <root>/<namespace>/<path> files from the classpath (root "assets" or "data").
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;
    private final ClassLoader loader;
    private final List<Path> roots = new ArrayList<>();
    private final Map<Path, String> folderPacks = new java.util.HashMap<>();

    public ClasspathResourceManager(String root) { this(root, ClasspathResourceManager.class.getClassLoader()); }
    public ClasspathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
        try {
            Enumeration<URL> urls = loader.getResources(root);
            while (urls.hasMoreElements()) {
                URI uri = urls.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    FileSystem fs;
                    try { fs = FileSystems.newFileSystem(uri, Map.of()); } catch (FileSystemAlreadyExistsException e) { fs = FileSystems.getFileSystem(uri); }
                    roots.add(fs.getPath(root));
                } else roots.add(Path.of(uri));
            }
        } catch (Exception e) { throw new RuntimeException("Cannot scan classpath " + root, e); }
    }

    /** Adds a folder pack's data root above the classpath (its resources win); its resources report packId as source. */
    public ClasspathResourceManager withFolderPack(String packId, Path dataRoot) {
        if (Files.isDirectory(dataRoot)) { roots.add(dataRoot); folderPacks.put(dataRoot, packId); }
        return this;
    }
    /**
     * Resources from a classpath root have no pack id, so they report the root's path string as
     * their source; Minecraft's resource manager reports the pack's id instead.
     */
    private String packId(Path r) { return folderPacks.getOrDefault(r, r.toString()); }

    @Override public Set<String> getNamespaces() {
        Set<String> s = new LinkedHashSet<>();
        for (Path r : roots) try (Stream<Path> l = Files.list(r)) { l.filter(Files::isDirectory).forEach(p -> s.add(p.getFileName().toString().replace("/", ""))); } catch (IOException ignored) {}
        return s;
    }
    @Override public Optional<Resource> getResource(ResourceLocation id) {
        List<Resource> l = getResourceStack(id);
        return l.isEmpty() ? Optional.empty() : Optional.of(l.get(l.size() - 1));
    }
    @Override public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> l = new ArrayList<>();
        for (Path r : roots) {
            Path p = r.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(p)) l.add(new Resource(packId(r), () -> Files.newInputStream(p)));
        }
        return l;
    }
    @Override public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> m = new TreeMap<>();
        listResourceStacks(path, filter).forEach((k, v) -> m.put(k, v.get(v.size() - 1)));
        return m;
    }
    @Override public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> m = new TreeMap<>();
        for (Path r : roots) {
            try (Stream<Path> nss = Files.list(r)) {
                for (Path ns : nss.filter(Files::isDirectory).toList()) {
                    String namespace = ns.getFileName().toString().replace("/", "");
                    Path dir = ns.resolve(path);
                    if (!Files.isDirectory(dir)) continue;
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path f : files.filter(Files::isRegularFile).toList()) {
                            String rel = ns.relativize(f).toString().replace('\\', '/');
                            // Any file name with a character outside [a-z0-9/._-], such as a
                            // capital letter, makes fromNamespaceAndPath throw, and that stops the
                            // whole listing. Minecraft's pack resources skip such a path with a
                            // warning instead.
                            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, rel);
                            if (filter.test(id)) m.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(packId(r), () -> Files.newInputStream(f)));
                        }
                    }
                }
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        return m;
    }
}
