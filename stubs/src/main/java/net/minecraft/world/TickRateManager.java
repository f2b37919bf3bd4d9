// Stand-in for Minecraft's TickRateManager: tick rate and freezing of a level/server.
package net.minecraft.world;

public class TickRateManager {
    protected float tickrate = 20.0F;
    protected boolean isFrozen;
    protected int frozenTicksToRun;

    public void setTickRate(float rate) { tickrate = Math.max(rate, 1.0F); }
    public float tickrate() { return tickrate; }
    public long nanosecondsPerTick() { return (long) (1_000_000_000L / tickrate); }
    public void setFrozen(boolean frozen) { isFrozen = frozen; }
    public boolean isFrozen() { return isFrozen; }
    /**
     * Computed from the current fields on each call; Minecraft's returns a flag that tick() sets
     * instead.
     */
    public boolean runsNormally() { return !isFrozen || frozenTicksToRun > 0; }
    public boolean isSteppingForward() { return frozenTicksToRun > 0; }
    public void setFrozenTicksToRun(int n) { frozenTicksToRun = n; }
    public void tick() { if (isFrozen && frozenTicksToRun > 0) frozenTicksToRun--; }
}
