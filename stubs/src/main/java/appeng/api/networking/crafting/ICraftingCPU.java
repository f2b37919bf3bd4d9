// Stand-in for AE2's ICraftingCPU: a crafting CPU (storage and co-processors) that runs one job.
package appeng.api.networking.crafting;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public interface ICraftingCPU {
    boolean isBusy();

    long getAvailableStorage();

    int getCoProcessors();

    @Nullable
    Component getName();
}
