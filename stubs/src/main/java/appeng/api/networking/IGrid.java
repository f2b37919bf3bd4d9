// Stand-in for AE2's IGrid: a network of grid nodes with its storage and crafting services.
package appeng.api.networking;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.networking.storage.IStorageService;

public interface IGrid {
    ICraftingService getCraftingService();

    IStorageService getStorageService();

    Iterable<IGridNode> getNodes();

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }
}
