// Stand-in for Refined Storage's own content that its API reaches: the pattern item, its component types, the autocrafter block.
package com.refinedmods.refinedstorage.standin;

import java.util.Set;

import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.ProcessingPatternState;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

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
        static final BlockEntityType<AutocrafterBlockEntity> AUTOCRAFTER_TYPE = register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                "autocrafter", new BlockEntityType<>(AutocrafterBlockEntity::new, Set.of(AUTOCRAFTER), null));

        static {
            register(BuiltInRegistries.ITEM, "autocrafter", new BlockItem(AUTOCRAFTER, new Item.Properties()));
        }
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
