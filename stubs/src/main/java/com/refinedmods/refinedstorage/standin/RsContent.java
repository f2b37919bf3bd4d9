// Stand-in for Refined Storage's own content that its API reaches: the pattern item, its component types, the autocrafter block.
package com.refinedmods.refinedstorage.standin;

import java.util.HashSet;
import java.util.Set;

import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.ProcessingPatternState;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;

/**
 * Unlike the loaded mod, this stub registers its content only on first use and ignores a
 * registration that fails because the id is taken or the registry is frozen, keeping the
 * unregistered object in memory.
 */
public final class RsContent {
    private RsContent() {
    }

    /** Built on first use, so nothing of Refined Storage exists until a caller needs it. */
    private static final class Lazy {
        static final DataComponentType<PatternState> PATTERN_STATE =
                register(BuiltInRegistries.DATA_COMPONENT_TYPE, "pattern_state", DataComponentType.<PatternState>builder().build());
        static final DataComponentType<CraftingPatternState> CRAFTING = register(BuiltInRegistries.DATA_COMPONENT_TYPE,
                "crafting_pattern_state", DataComponentType.<CraftingPatternState>builder().build());
        static final DataComponentType<ProcessingPatternState> PROCESSING = register(BuiltInRegistries.DATA_COMPONENT_TYPE,
                "processing_pattern_state", DataComponentType.<ProcessingPatternState>builder().build());
        static final Item PATTERN = register(BuiltInRegistries.ITEM, "pattern", new Item(new Item.Properties()));
    }

    /** The autocrafter block, its item and block entity type, registered on first use. */
    private static final class Blocks {
        static final AutocrafterBlock AUTOCRAFTER = register(BuiltInRegistries.BLOCK, "autocrafter",
                new AutocrafterBlock(BlockBehaviour.Properties.of()));
        /** The dyed autocrafters ("red_autocrafter"...), the same block in another colour. */
        static final Set<Block> ALL = colours();
        static final BlockEntityType<AutocrafterBlockEntity> AUTOCRAFTER_TYPE = register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                "autocrafter", new BlockEntityType<>(AutocrafterBlockEntity::new, ALL, null));

        static {
            register(BuiltInRegistries.ITEM, "autocrafter", new BlockItem(AUTOCRAFTER, new Item.Properties()));
        }

        private static Set<Block> colours() {
            Set<Block> all = new HashSet<>(Set.of(AUTOCRAFTER));
            for (DyeColor colour : DyeColor.values()) {
                String path = colour.getName() + "_autocrafter";
                AutocrafterBlock block = register(BuiltInRegistries.BLOCK, path, new AutocrafterBlock(BlockBehaviour.Properties.of()));
                register(BuiltInRegistries.ITEM, path, new BlockItem(block, new Item.Properties()));
                all.add(block);
            }
            return all;
        }
    }

    /** The controller and storage blocks, and the processor item. */
    private static final class Devices {
        static final RsDeviceBlock CONTROLLER = device("refinedstorage", "creative_controller", true, 0);
        static final RsDeviceBlock STORAGE = device("refinedstorage", "1k_storage_block", false, 1024);
        static final Set<Block> ALL = chemicalStorage();
        static final BlockEntityType<RsDeviceBlockEntity> TYPE = register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                "device", new BlockEntityType<>(RsDeviceBlockEntity::new, ALL, null));

        static {
            register(BuiltInRegistries.ITEM, "advanced_processor", new Item(new Item.Properties()));
        }

        private static Set<Block> chemicalStorage() {
            Set<Block> all = new HashSet<>(Set.of(CONTROLLER, STORAGE));
            if (ModList.get().isLoaded("refinedstorage_mekanism_integration")) {
                all.add(device("refinedstorage_mekanism_integration", "64b_chemical_storage_block", false, 64_000));
            }
            return all;
        }

        private static RsDeviceBlock device(String namespace, String path, boolean controller, long capacity) {
            RsDeviceBlock block = new RsDeviceBlock(controller, capacity, BlockBehaviour.Properties.of());
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, path);
            Registry.register(BuiltInRegistries.BLOCK, id, block);
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
            return block;
        }
    }

    /** Registers Refined Storage's blocks and items, as the loaded mod would. */
    public static void boot() {
        Blocks.AUTOCRAFTER_TYPE.getClass();
        Devices.TYPE.getClass();
        Lazy.PATTERN.getClass();
    }

    public static BlockEntityType<RsDeviceBlockEntity> deviceType() {
        return Devices.TYPE;
    }

    public static AutocrafterBlock autocrafter() {
        return Blocks.AUTOCRAFTER;
    }

    public static BlockEntityType<AutocrafterBlockEntity> autocrafterType() {
        return Blocks.AUTOCRAFTER_TYPE;
    }

    static <T> T register(Registry<? super T> registry, String path, T value) {
        try {
            Registry.register(registry, ResourceLocation.fromNamespaceAndPath("refinedstorage", path), value);
        } catch (RuntimeException frozenOrTaken) {
            // already registered or frozen: the object still works in memory
        }
        return value;
    }

    public static DataComponentType<PatternState> patternState() {
        return Lazy.PATTERN_STATE;
    }

    public static DataComponentType<CraftingPatternState> craftingPatternState() {
        return Lazy.CRAFTING;
    }

    public static DataComponentType<ProcessingPatternState> processingPatternState() {
        return Lazy.PROCESSING;
    }

    public static Item pattern() {
        return Lazy.PATTERN;
    }
}
