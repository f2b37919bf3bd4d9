// Stand-in for Mekanism's TileComponentUpgrade: the upgrades installed in a machine, each up to its maximum.
package mekanism.common.tile.component;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import mekanism.api.Upgrade;

public class TileComponentUpgrade {
    private final Set<Upgrade> supported;
    private final Map<Upgrade, Integer> installed = new EnumMap<>(Upgrade.class);

    public TileComponentUpgrade(Set<Upgrade> supported) {
        this.supported = supported;
    }

    public boolean supports(Upgrade upgrade) {
        return supported.contains(upgrade);
    }

    private int getUpgrades(Upgrade upgrade) {
        return installed.getOrDefault(upgrade, 0);
    }

    /** Installs up to {@code maxAvailable} of the upgrade, as many as still fit; returns how many went in. */
    public int addUpgrades(Upgrade upgrade, int maxAvailable) {
        int added = supports(upgrade) ? Math.max(0, Math.min(maxAvailable, upgrade.getMax() - getUpgrades(upgrade))) : 0;
        installed.put(upgrade, getUpgrades(upgrade) + added);
        return added;
    }
}
