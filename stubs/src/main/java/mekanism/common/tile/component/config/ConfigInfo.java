// Stand-in for Mekanism's ConfigInfo: the data type of each relative side for one transmission type.
package mekanism.common.tile.component.config;

import java.util.EnumMap;
import java.util.Map;

import mekanism.api.RelativeSide;

public class ConfigInfo {
    private final Map<RelativeSide, DataType> sides = new EnumMap<>(RelativeSide.class);

    public DataType getDataType(RelativeSide side) {
        return sides.getOrDefault(side, DataType.NONE);
    }

    public void setDataType(DataType dataType, RelativeSide... sides) {
        for (RelativeSide side : sides) {
            this.sides.put(side, dataType);
        }
    }
}
