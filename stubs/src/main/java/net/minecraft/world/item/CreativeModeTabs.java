// Stand-in for Minecraft's CreativeModeTabs: all registered tabs and rebuilding their contents.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private CreativeModeTabs() {}

    public static List<CreativeModeTab> allTabs() {
        List<CreativeModeTab> l = new ArrayList<>();
        for (CreativeModeTab t : BuiltInRegistries.CREATIVE_MODE_TAB) l.add(t);
        return l;
    }
    public static boolean tryRebuildTabContents(FeatureFlagSet flags, boolean hasPermissions, HolderLookup.Provider registries) {
        var params = new CreativeModeTab.ItemDisplayParameters(flags, hasPermissions, registries);
        for (CreativeModeTab t : allTabs()) t.buildContents(params);
        // Always rebuilds and returns true; Minecraft rebuilds only when the parameters change.
        return true;
    }
}
