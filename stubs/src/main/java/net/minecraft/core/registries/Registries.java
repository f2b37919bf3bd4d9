// Stand-in for Minecraft's Registries: the keys of the registries the mod and the stand-in use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluid;

/**
 * Declares keys for only a subset of vanilla's registries.
 */
public final class Registries {
    public static final ResourceLocation ROOT_REGISTRY_NAME = ResourceLocation.withDefaultNamespace("root");
    public static final ResourceKey<Registry<Block>> BLOCK = create("block");
    public static final ResourceKey<Registry<Item>> ITEM = create("item");
    public static final ResourceKey<Registry<Fluid>> FLUID = create("fluid");
    public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPE = create("block_entity_type");
    public static final ResourceKey<Registry<MenuType<?>>> MENU = create("menu");
    public static final ResourceKey<Registry<RecipeType<?>>> RECIPE_TYPE = create("recipe_type");
    public static final ResourceKey<Registry<RecipeSerializer<?>>> RECIPE_SERIALIZER = create("recipe_serializer");
    public static final ResourceKey<Registry<CreativeModeTab>> CREATIVE_MODE_TAB = create("creative_mode_tab");
    public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENT = create("sound_event");
    public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPE = create("particle_type");
    public static final ResourceKey<Registry<DataComponentType<?>>> DATA_COMPONENT_TYPE = create("data_component_type");
    public static final ResourceKey<Registry<MobEffect>> MOB_EFFECT = create("mob_effect");
    public static final ResourceKey<Registry<Level>> DIMENSION = create("dimension");
    public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT = create("enchantment");
    public static final ResourceKey<Registry<Biome>> BIOME = create("worldgen/biome");
    public static final ResourceKey<Registry<PlacedFeature>> PLACED_FEATURE = create("worldgen/placed_feature");

    private Registries() { }

    private static <T> ResourceKey<Registry<T>> create(String name) { return ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(name)); }
    public static String elementsDirPath(ResourceKey<? extends Registry<?>> key) { return key.location().getPath(); }
    public static String tagsDirPath(ResourceKey<? extends Registry<?>> key) { return "tags/" + key.location().getPath(); }
}
