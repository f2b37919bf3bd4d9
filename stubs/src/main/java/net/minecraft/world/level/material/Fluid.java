// Stand-in for Minecraft's Fluid: a registered fluid kind.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class Fluid {
    private final FluidState defaultState = new FluidState(this, true);
    private final java.util.function.Supplier<Item> bucket;

    public Fluid() { this(() -> Items.AIR); }
    public Fluid(java.util.function.Supplier<Item> bucket) { this.bucket = bucket; }

    public FluidState defaultFluidState() { return defaultState; }
    public Item getBucket() { return bucket.get(); }
    /**
     * Flowing water is not the same as water here, unlike Minecraft.
     */
    public boolean isSame(Fluid other) { return other == this; }
    public boolean is(TagKey<Fluid> tag) { return builtInRegistryHolder().is(tag); }
    /**
     * True even for the empty fluid, unlike Minecraft.
     */
    public boolean isSource(FluidState state) { return true; }
    public Holder.Reference<Fluid> builtInRegistryHolder() {
        return BuiltInRegistries.FLUID.getResourceKey(this).flatMap(BuiltInRegistries.FLUID::getHolder).orElseThrow();
    }
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock(FluidState state) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
    @Override public String toString() { var k = BuiltInRegistries.FLUID.getKey(this); return k == null ? super.toString() : k.toString(); }
}
