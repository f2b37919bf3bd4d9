// Stand-in for Minecraft's FluidState: a fluid in a block position (source only here).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;
    private final boolean source;

    FluidState(Fluid fluid, boolean source) { this.fluid = fluid; this.source = source; }
    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean isSource() { return source && !isEmpty(); }
    public boolean is(Fluid f) { return fluid == f; }
    public boolean is(TagKey<Fluid> tag) { return fluid.is(tag); }
    /**
     * Always 8 unless empty, while Minecraft's flowing fluids report lower levels.
     */
    public int getAmount() { return isEmpty() ? 0 : 8; }
    @Override public String toString() { return String.valueOf(fluid); }
}
