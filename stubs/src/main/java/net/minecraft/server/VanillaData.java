// Stand-in helper for Minecraft's data-driven vanilla registries the mod looks up (enchantments, biomes, placed features), added to the registry of registries.
package net.minecraft.server;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public final class VanillaData {
    public static final MappedRegistry<Enchantment> ENCHANTMENT = new MappedRegistry<>(Registries.ENCHANTMENT);
    public static final MappedRegistry<Biome> BIOME = new MappedRegistry<>(Registries.BIOME);
    public static final MappedRegistry<PlacedFeature> PLACED_FEATURE = new MappedRegistry<>(Registries.PLACED_FEATURE);
    private VanillaData() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void bootstrap() {
        for (var k : new ResourceKey[] {Enchantments.PROTECTION, Enchantments.SILK_TOUCH, Enchantments.EFFICIENCY, Enchantments.FORTUNE, Enchantments.UNBREAKING, Enchantments.MENDING, Enchantments.SHARPNESS}) {
            ResourceLocation id = k.location();
            int max = id.getPath().equals("silk_touch") || id.getPath().equals("mending") ? 1 : id.getPath().equals("fortune") || id.getPath().equals("unbreaking") ? 3 : id.getPath().equals("efficiency") || id.getPath().equals("sharpness") ? 5 : 4;
            Registry.register(ENCHANTMENT, (ResourceKey<Enchantment>) k, new Enchantment(Component.translatable("enchantment." + id.getNamespace() + "." + id.getPath()), max));
        }
        Registry.register(BIOME, Biomes.PLAINS, new Biome(BiomeGenerationSettings.EMPTY));
        Registry.register(BIOME, Biomes.THE_VOID, new Biome(BiomeGenerationSettings.EMPTY));
        for (MappedRegistry<?> r : new MappedRegistry[] {ENCHANTMENT, BIOME, PLACED_FEATURE}) {
            if (!BuiltInRegistries.REGISTRY.containsKey(r.key().location()))
                BuiltInRegistries.WRITABLE_REGISTRY.register((ResourceKey) r.key(), r, RegistrationInfo.BUILT_IN);
        }
    }
}
