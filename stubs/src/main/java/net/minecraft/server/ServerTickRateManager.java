// Stand-in for Minecraft's ServerTickRateManager: the server's tick rate manager (freeze, step).
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

public class ServerTickRateManager extends TickRateManager {
    public boolean stepGameIfPaused(int ticks) { if (!isFrozen) return false; frozenTicksToRun = ticks; return true; }
    public boolean stopStepping() { if (frozenTicksToRun <= 0) return false; frozenTicksToRun = 0; return true; }
}
