// Stand-in for FML's ModList: the mods loaded in this run; the host and tests say which are present.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.BusBuilder;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
        setLoaded("minecraft", true);
        setLoaded("neoforge", true);
        // Other mods present from the start: -Dstandin.loadedMods=jei,ae2,... (classes may read the list in static init).
        for (String id : System.getProperty("standin.loadedMods", "").split(",")) {
            if (!id.isBlank()) {
                setLoaded(id.trim(), true);
            }
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public int size() {
        return mods.size();
    }

    /** Adds a loaded mod (the host adds the booted mod; tests and the example add other mods' ids). */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** Marks another mod as loaded or not, as a test or the example wants. */
    public void setLoaded(String modId, boolean loaded) {
        if (!loaded) {
            mods.remove(modId);
        } else if (!mods.containsKey(modId)) {
            mods.put(modId, new ModContainer(modId, BusBuilder.builder().build()));
        }
    }
}
