// Stand-in for Minecraft's DataComponents: the vanilla component types the mod and the stand-in use (registered by id).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemEnchantments;

/**
 * Registers only a subset of vanilla's data component types. Each one goes into the built-in
 * component registry under its vanilla id when its field initialises.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", b -> b.persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", b -> b.persistent(Codec.intRange(1, 99)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", b -> b.persistent(Codec.intRange(1, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Integer> DAMAGE = register("damage", b -> b.persistent(Codec.intRange(0, Integer.MAX_VALUE)).networkSynchronized(ByteBufCodecs.VAR_INT));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", b -> b.persistent(ComponentSerialization.FLAT_CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC).cacheEncoding());
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", b -> b.persistent(ComponentSerialization.FLAT_CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC).cacheEncoding());
    /**
     * An unknown rarity name makes Rarity.valueOf throw here, where vanilla's rarity codec returns
     * an error result instead.
     */
    public static final DataComponentType<Rarity> RARITY = register("rarity", b -> b
            .persistent(Codec.STRING.xmap(s -> Rarity.valueOf(s.toUpperCase(java.util.Locale.ROOT)), r -> r.name().toLowerCase(java.util.Locale.ROOT)))
            .networkSynchronized(ByteBufCodecs.idMapper(i -> Rarity.values()[i], Rarity::ordinal)));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", b -> b
            .persistent(Codec.unboundedMap(net.minecraft.resources.RegistryFixedCodec.create(net.minecraft.core.registries.Registries.ENCHANTMENT), Codec.intRange(0, 255))
                    .xmap(DataComponents::enchantments, e -> { java.util.Map<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>, Integer> m = new java.util.LinkedHashMap<>(); e.entrySet().forEach(x -> m.put(x.getKey(), x.getValue())); return m; }))
            .networkSynchronized(ByteBufCodecs.map(java.util.LinkedHashMap::new, ByteBufCodecs.holderRegistry(net.minecraft.core.registries.Registries.ENCHANTMENT), ByteBufCodecs.VAR_INT)
                    .map(DataComponents::enchantments, e -> { java.util.LinkedHashMap<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>, Integer> m = new java.util.LinkedHashMap<>(); e.entrySet().forEach(x -> m.put(x.getKey(), x.getValue())); return m; })));
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", b -> b.persistent(ItemContainerContents.CODEC).networkSynchronized(ItemContainerContents.STREAM_CODEC).cacheEncoding());
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", b -> b.persistent(BlockItemStateProperties.CODEC).networkSynchronized(BlockItemStateProperties.STREAM_CODEC).cacheEncoding());
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", b -> b.persistent(CustomData.CODEC).networkSynchronized(CustomData.STREAM_CODEC));

    private DataComponents() { }

    private static ItemEnchantments enchantments(java.util.Map<net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment>, Integer> levels) {
        ItemEnchantments e = ItemEnchantments.EMPTY;
        for (var x : levels.entrySet()) e = e.with(x.getKey(), x.getValue());
        return e;
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.withDefaultNamespace(name), builder.apply(DataComponentType.builder()).build());
    }
}
