// Stand-in for Minecraft's BuiltInRegistries: the global in-memory registries (filled by the stand-in's vanilla content and DeferredRegister).
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds only a subset of vanilla's built-in registries. Vanilla's bootStrap also validates and
 * freezes its registries, but nothing in this class freezes them.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> WRITABLE_REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registries.ROOT_REGISTRY_NAME));
    public static final Registry<? extends Registry<?>> REGISTRY = WRITABLE_REGISTRY;

    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.BLOCK));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("minecraft:air", Registries.ITEM));
    public static final DefaultedRegistry<Fluid> FLUID = add(new DefaultedMappedRegistry<>("minecraft:empty", Registries.FLUID));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<MenuType<?>> MENU = add(new MappedRegistry<>(Registries.MENU));
    public static final Registry<RecipeType<?>> RECIPE_TYPE = add(new MappedRegistry<>(Registries.RECIPE_TYPE));
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = add(new MappedRegistry<>(Registries.RECIPE_SERIALIZER));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new MappedRegistry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new MappedRegistry<>(Registries.SOUND_EVENT));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new MappedRegistry<>(Registries.PARTICLE_TYPE));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));

    private BuiltInRegistries() { }

    private static <T, R extends MappedRegistry<T>> R add(R registry) {
        WRITABLE_REGISTRY.register((ResourceKey) registry.key(), registry, RegistrationInfo.BUILT_IN);
        return registry;
    }
    /** Nothing to bootstrap: entries are added as the stand-in's vanilla classes and the mod register them. */
    public static void bootStrap() { }
}
