// Stand-in for Minecraft's Biomes: resource keys of vanilla biomes.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private Biomes() {}
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains"));
    public static final ResourceKey<Biome> THE_VOID = ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("the_void"));
}
