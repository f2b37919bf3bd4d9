// Stand-in for Mekanism's ISideConfiguration: a machine whose sides can be configured.
package mekanism.common.tile.interfaces;

import mekanism.common.tile.component.TileComponentConfig;

public interface ISideConfiguration {
    TileComponentConfig getConfig();
}
