// Stand-in for an AE2 crafting CPU: its storage and co-processors, busy while it runs a job.
package appeng.standin;

import appeng.api.networking.crafting.ICraftingCPU;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class CraftingCpu implements ICraftingCPU {
    private final long storage;
    private final int coProcessors;
    @Nullable
    private final Component name;
    @Nullable
    MemoryGrid.Job job;

    public CraftingCpu(long storage, int coProcessors, @Nullable Component name) {
        this.storage = storage;
        this.coProcessors = coProcessors;
        this.name = name;
    }

    @Override
    public boolean isBusy() {
        return job != null;
    }

    @Override
    public long getAvailableStorage() {
        return storage;
    }

    @Override
    public int getCoProcessors() {
        return coProcessors;
    }

    @Override
    @Nullable
    public Component getName() {
        return name;
    }
}
