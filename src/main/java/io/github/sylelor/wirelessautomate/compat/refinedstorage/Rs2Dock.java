/*
 * Hooks the dock into RefinedStorage 2: register installs a sink factory, and target builds a new
 * Rs2DockNetwork for returning results to the network at a dock position.
 */
package io.github.sylelor.wirelessautomate.compat.refinedstorage;

import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;

import io.github.sylelor.wirelessautomate.dock.DockReturnNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** RefinedStorage 2 adapter: registration and network resolution. */
public final class Rs2Dock {
    private Rs2Dock() {}

    public static void register() {
        // The factory is called with a level, position and side, the same arguments Rs2DockSink
        // takes.
        RefinedStorageApi.INSTANCE.addPatternProviderExternalPatternSinkFactory(Rs2DockSink::new);
    }

    public static DockReturnNetwork target(ServerLevel level, BlockPos dock) {
        return new Rs2DockNetwork(level, dock);
    }
}
