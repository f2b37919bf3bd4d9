/*
 * Registers the mod's block entity types in one deferred register under the wirelessautomate
 * namespace. Each holder keeps a supplier that pairs a block entity constructor with the blocks
 * allowed to carry it. The type is only built when the register runs, after the blocks in
 * ModBlocks exist, and other code reads it through the holder's get().
 */
package io.github.sylelor.wirelessautomate.registry;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.repairer.RepairerBlockEntity;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageBatteryBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageChestBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.StorageSourceTankBlockEntity;
import io.github.sylelor.wirelessautomate.storage.StorageTankBlockEntity;
import io.github.sylelor.wirelessautomate.tv.TvBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Block entity types. The chemical tank shares the tank's type: both hold a keyed fluid-like store. */
public final class ModBlockEntities {

    /**
     * Nothing below is built until this register is attached to the mod event bus; until then
     * every holder is unbound and get() on it fails.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "wirelessautomate");

    /**
     * ModBlocks.ROUTER.get() stays inside the supplier because calling it while this class loads
     * would run before the blocks are registered. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RouterBlockEntity>> ROUTER =
            BLOCK_ENTITIES.register("router", () -> BlockEntityType.Builder.of(RouterBlockEntity::new,
                    ModBlocks.ROUTER.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageChestBlockEntity>> CHEST =
            BLOCK_ENTITIES.register("storage_chest", () -> BlockEntityType.Builder.of(StorageChestBlockEntity::new,
                    ModBlocks.STORAGE.get(StorageKind.CHEST).get()).build(null));
    /**
     * Both the tank and the chemical tank block are valid for this one type, so either block, once
     * placed, gets a StorageTankBlockEntity.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageTankBlockEntity>> TANK =
            BLOCK_ENTITIES.register("storage_tank", () -> BlockEntityType.Builder.of(StorageTankBlockEntity::new,
                    ModBlocks.STORAGE.get(StorageKind.TANK).get(),
                    ModBlocks.STORAGE.get(StorageKind.CHEMICAL_TANK).get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageBatteryBlockEntity>> BATTERY =
            BLOCK_ENTITIES.register("storage_battery", () -> BlockEntityType.Builder.of(StorageBatteryBlockEntity::new,
                    ModBlocks.STORAGE.get(StorageKind.BATTERY).get()).build(null));
    /**
     * Storage kinds are named one by one here, while ModBlocks makes a block for every
     * StorageKind, so a new kind gets a block but no block entity type until it is added to this
     * file.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageSourceTankBlockEntity>> SOURCE_TANK =
            BLOCK_ENTITIES.register("storage_source_tank", () -> BlockEntityType.Builder.of(
                    StorageSourceTankBlockEntity::new, ModBlocks.STORAGE.get(StorageKind.SOURCE_TANK).get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternDockBlockEntity>> PATTERN_DOCK =
            BLOCK_ENTITIES.register("pattern_dock", () -> BlockEntityType.Builder.of(PatternDockBlockEntity::new,
                    ModBlocks.PATTERN_DOCK.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResonanceCoreBlockEntity>> RESONANCE_CORE =
            BLOCK_ENTITIES.register("resonance_core", () -> BlockEntityType.Builder.of(ResonanceCoreBlockEntity::new,
                    ModBlocks.RESONANCE_CORE.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RepairerBlockEntity>> CRYSTAL_REPAIRER =
            BLOCK_ENTITIES.register("crystal_repairer", () -> BlockEntityType.Builder.of(RepairerBlockEntity::new,
                    ModBlocks.CRYSTAL_REPAIRER.get()).build(null));
    /**
     * Saved block entities carry this id, so changing the path breaks their lookup on load.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TvBlockEntity>> SIGNAL_SCREEN =
            BLOCK_ENTITIES.register("signal_screen", () -> BlockEntityType.Builder.of(TvBlockEntity::new,
                    ModBlocks.SIGNAL_SCREEN.get()).build(null));

    private ModBlockEntities() {
    }
}
