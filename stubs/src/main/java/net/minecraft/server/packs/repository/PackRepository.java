// Stand-in for Minecraft's PackRepository: the server's data packs (the built-in one and the world's datapacks/ folder packs), by id, and which are selected.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class PackRepository {
    /** The built-in data (vanilla and the mods), always present. */
    public static final String BUILT_IN = "vanilla";
    private final Path datapacks;
    private final Map<String, Path> available = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>(List.of(BUILT_IN));

    public PackRepository(Path datapacks) {
        this.datapacks = datapacks;
        reload();
    }

    /** Rescans the world's datapacks folder: each sub-folder with a pack.mcmeta is the pack "file/<name>". */
    public void reload() {
        available.clear();
        available.put(BUILT_IN, null);
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> dirs = Files.list(datapacks)) {
                for (Path d : dirs.sorted().toList()) {
                    if (Files.isRegularFile(d.resolve("pack.mcmeta"))) available.put("file/" + d.getFileName(), d);
                }
            } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        selected.retainAll(available.keySet());
    }

    public Collection<String> getAvailableIds() { return List.copyOf(available.keySet()); }
    public Collection<String> getSelectedIds() { return List.copyOf(selected); }
    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.add(BUILT_IN);
        for (String id : ids) if (available.containsKey(id)) selected.add(id);
    }
    /** Folder of a "file/" pack, null for the built-in one or an unknown id. */
    public Path folder(String id) { return available.get(id); }
    /** The selected folder packs' data roots (…/data), lowest priority first. */
    public List<Path> selectedDataRoots() {
        List<Path> out = new ArrayList<>();
        for (String id : selected) { Path f = available.get(id); if (f != null) out.add(f.resolve("data")); }
        return out;
    }
}
