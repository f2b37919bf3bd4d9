// Stand-in for Minecraft's Fluids: the vanilla fluids, registered under minecraft:<name>.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

public final class Fluids {
    private Fluids() {}
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final Fluid WATER = register("water", new Fluid(() -> Items.WATER_BUCKET));
    /**
     * The flowing kinds are plain fluids here, so their states count as sources, unlike
     * Minecraft's.
     */
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid(() -> Items.WATER_BUCKET));
    public static final Fluid LAVA = register("lava", new Fluid(() -> Items.LAVA_BUCKET));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid(() -> Items.LAVA_BUCKET));

    private static Fluid register(String name, Fluid f) { return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), f); }
    public static void bootstrap() {}
}
