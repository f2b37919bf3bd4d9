// Stand-in for Mekanism's IUpgradeTile: a machine that takes upgrades.
package mekanism.common.tile.interfaces;

import mekanism.api.Upgrade;
import mekanism.common.tile.component.TileComponentUpgrade;

public interface IUpgradeTile {
    boolean supportsUpgrades();

    TileComponentUpgrade getComponent();

    default boolean supportsUpgrade(Upgrade upgrade) {
        return supportsUpgrades() && getComponent().supports(upgrade);
    }
}
