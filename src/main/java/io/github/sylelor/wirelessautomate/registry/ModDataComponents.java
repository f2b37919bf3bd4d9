/*
 * Declares the item data component types the mod's stacks carry. Each type is built with two
 * codecs: a persistent Codec used when the stack is saved, and a stream codec used to send it to
 * clients. The two must describe the same value, or a client will see something other than what
 * the server stored. Many components are optional, and the code that reads them chooses a default
 * when a stack lacks one. CONFIGURATOR_TYPE is the one whose two forms differ in shape. On disk it
 * stores ResourceType's string key through byKey and key, while the network form comes from the
 * enum class itself. Changing a key therefore affects saved stacks but not what is sent to
 * clients.
 */
package io.github.sylelor.wirelessautomate.registry;

import com.mojang.serialization.Codec;

import io.github.sylelor.wirelessautomate.dock.DockChoice;
import io.github.sylelor.wirelessautomate.dock.DockPendingContents;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.item.FilterCardItem;
import io.github.sylelor.wirelessautomate.linker.LinkerArea;
import io.github.sylelor.wirelessautomate.linker.LinkerMode;
import io.github.sylelor.wirelessautomate.linker.LinkerModeCodecs;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.preset.ProfileSource;
import io.github.sylelor.wirelessautomate.storage.StorageContents;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingRules;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Item data components: saved with the stack and synced to clients. */
public final class ModDataComponents {

    /**
     * Every holder below resolves only after DATA_COMPONENTS has been registered on the mod event
     * bus, and calling get() on one before then fails.
     */
    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "wirelessautomate");

    /** Charge of a signal crystal; absent reads as full. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CRYSTAL_CHARGE =
            DATA_COMPONENTS.registerComponentType("crystal_charge",
                    b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    /** Recharges a crystal has left; absent reads as the config maximum. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> CRYSTAL_INTEGRITY =
            DATA_COMPONENTS.registerComponentType("crystal_integrity",
                    b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));
    /** Eco kept by a broken Ultimate core. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> RESONATOR_ECO =
            DATA_COMPONENTS.registerComponentType("resonator_eco",
                    b -> b.persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));
    /**
     * Pattern Dock state kept on its item stack, encoded entirely by DockPendingContents' own
     * codecs.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DockPendingContents>> PATTERN_DOCK_PENDING =
            DATA_COMPONENTS.registerComponentType("pattern_dock_pending",
                    b -> b.persistent(DockPendingContents.CODEC).networkSynchronized(DockPendingContents.STREAM_CODEC));
    /** A router profile copied onto the Configurator or the Tablet. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RouterPreset>> PRESET =
            DATA_COMPONENTS.registerComponentType("preset",
                    b -> b.persistent(RouterPreset.CODEC).networkSynchronized(RouterPreset.STREAM_CODEC));
    /**
     * Encoded with ProfileSource's own codecs. Components are independent, so a stack can carry
     * this with or without PRESET.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ProfileSource>> PROFILE_SOURCE =
            DATA_COMPONENTS.registerComponentType("profile_source",
                    b -> b.persistent(ProfileSource.CODEC).networkSynchronized(ProfileSource.STREAM_CODEC));
    /** Pointer to the contents of a broken storage block, kept in the server's saved data. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<StorageContents>> STORAGE_CONTENTS =
            DATA_COMPONENTS.registerComponentType("storage_contents",
                    b -> b.persistent(StorageContents.CODEC).networkSynchronized(StorageContents.STREAM_CODEC));
    /** The type and filter of a Filter Card. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<FilterCardItem.Contents>> FILTER_CARD =
            DATA_COMPONENTS.registerComponentType("filter_card",
                    b -> b.persistent(FilterCardItem.Contents.CODEC).networkSynchronized(FilterCardItem.Contents.STREAM_CODEC));
    /**
     * A Filter value kept on a storage item, written with Filter's own codecs.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Filter>> STORAGE_FILTER =
            DATA_COMPONENTS.registerComponentType("storage_filter",
                    b -> b.persistent(Filter.CODEC).networkSynchronized(Filter.STREAM_CODEC));
    /**
     * Vanilla ItemContainerContents keeps the slot positions and stack counts of the upgrade items
     * through both saving and syncing.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> STORAGE_UPGRADES =
            DATA_COMPONENTS.registerComponentType("storage_upgrades",
                    b -> b.persistent(ItemContainerContents.CODEC).networkSynchronized(ItemContainerContents.STREAM_CODEC));
    /**
     * This uses the same container type as STORAGE_UPGRADES but is a separate component, so
     * crafting grid items and upgrade items never share one list.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ItemContainerContents>> STORAGE_CRAFT_GRID =
            DATA_COMPONENTS.registerComponentType("storage_craft_grid",
                    b -> b.persistent(ItemContainerContents.CODEC).networkSynchronized(ItemContainerContents.STREAM_CODEC));
    /**
     * Compacting settings, encoded by CompactingRules' own codecs.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CompactingRules>> COMPACTING_RULES =
            DATA_COMPONENTS.registerComponentType("compacting_rules",
                    b -> b.persistent(CompactingRules.CODEC).networkSynchronized(CompactingRules.STREAM_CODEC));

    /** The Linker's chosen router, Signal Screen and dock side, its mode and its marked area. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> LINKER_ROUTER =
            DATA_COMPONENTS.registerComponentType("linker_router",
                    b -> b.persistent(GlobalPos.CODEC).networkSynchronized(GlobalPos.STREAM_CODEC));
    /**
     * GlobalPos stores the dimension together with the block position, so a link made in one
     * dimension keeps pointing into that dimension.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GlobalPos>> LINKER_TV =
            DATA_COMPONENTS.registerComponentType("linker_tv",
                    b -> b.persistent(GlobalPos.CODEC).networkSynchronized(GlobalPos.STREAM_CODEC));
    /**
     * The chosen dock side, encoded with DockChoice's codecs.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<DockChoice>> LINKER_DOCK =
            DATA_COMPONENTS.registerComponentType("linker_dock",
                    b -> b.persistent(DockChoice.CODEC).networkSynchronized(DockChoice.STREAM_CODEC));
    /**
     * LinkerMode's codecs live in the separate LinkerModeCodecs class rather than on LinkerMode,
     * and both forms are taken from there.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LinkerMode>> LINKER_MODE =
            DATA_COMPONENTS.registerComponentType("linker_mode",
                    b -> b.persistent(LinkerModeCodecs.CODEC).networkSynchronized(LinkerModeCodecs.STREAM_CODEC));
    /**
     * The marked area, encoded with the codecs defined on LinkerArea.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LinkerArea>> LINKER_AREA =
            DATA_COMPONENTS.registerComponentType("linker_area",
                    b -> b.persistent(LinkerArea.CODEC).networkSynchronized(LinkerArea.STREAM_CODEC));
    /** The resource type the Configurator pastes; absent pastes every type. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceType>> CONFIGURATOR_TYPE =
            DATA_COMPONENTS.registerComponentType("configurator_type",
                    b -> b.persistent(Codec.STRING.xmap(ResourceType::byKey, ResourceType::key))
                            .networkSynchronized(NeoForgeStreamCodecs.enumCodec(ResourceType.class)));

    /**
     * Holds only static fields; never instantiated.
     */
    private ModDataComponents() {
    }
}
