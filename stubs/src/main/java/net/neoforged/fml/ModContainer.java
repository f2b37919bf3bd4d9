// Stand-in for FML's ModContainer: the loaded mod's id, its mod bus and its registered configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final IModInfo info;

    public ModContainer(String modId, IEventBus eventBus) {
        this(modId, modId, eventBus);
    }

    public ModContainer(String modId, String displayName, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
        this.info = new IModInfo() {
            public String getModId() {
                return modId;
            }

            public String getDisplayName() {
                return displayName;
            }

            // Every mod reports version 1.0.0 here; NeoForge reads it from the mod's metadata.
            public String getVersion() {
                return "1.0.0";
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String name = modId + "-" + type.extension() + ".toml";
        registerConfig(type, spec, name);
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, this, fileName));
    }

    /** The configs registered so far, in order; the host loads them. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }

    /**
     * Does nothing, so the extension is not kept; NeoForge stores it for later lookup.
     */
    public void registerExtensionPoint(Class<?> point, Object extension) {
    }
}
