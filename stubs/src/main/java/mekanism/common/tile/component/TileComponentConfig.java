// Stand-in for Mekanism's TileComponentConfig: a machine's side configuration, one ConfigInfo per transmission type.
package mekanism.common.tile.component;

import java.util.EnumMap;
import java.util.Map;

import mekanism.common.lib.transmitter.TransmissionType;
import mekanism.common.tile.component.config.ConfigInfo;

import org.jetbrains.annotations.Nullable;

public class TileComponentConfig {
    private final Map<TransmissionType, ConfigInfo> configs = new EnumMap<>(TransmissionType.class);

    public TileComponentConfig(TransmissionType... supported) {
        for (TransmissionType type : supported) {
            configs.put(type, new ConfigInfo());
        }
    }

    /** The configuration of that type; null when the machine does not support it. */
    @Nullable
    public ConfigInfo getConfig(TransmissionType type) {
        return configs.get(type);
    }
}
