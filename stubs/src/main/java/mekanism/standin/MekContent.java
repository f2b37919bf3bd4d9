// Stand-in for Mekanism's own content that the mod's game tests reach: the basic smelting factory block, its
// block entity type and the capabilities it exposes.
package mekanism.standin;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class MekContent {
    private MekContent() {
    }

    /** Built on first use, so nothing of Mekanism exists until a caller needs it. */
    private static final class Blocks {
        static final SmeltingFactoryBlock FACTORY = register(BuiltInRegistries.BLOCK, "basic_smelting_factory",
                new SmeltingFactoryBlock(BlockBehaviour.Properties.of()));
        static final BlockEntityType<SmeltingFactoryBlockEntity> FACTORY_TYPE = register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                "basic_smelting_factory", new BlockEntityType<>(SmeltingFactoryBlockEntity::new, Set.of(FACTORY), null));

        static {
            RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();
            event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, FACTORY_TYPE, SmeltingFactoryBlockEntity::items);
            event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, FACTORY_TYPE, SmeltingFactoryBlockEntity::energy);
        }
    }

    /** Registers Mekanism's factory and its capabilities, as the loaded Mekanism mod would. */
    public static void boot() {
        Blocks.FACTORY_TYPE.getClass();
    }

    public static BlockEntityType<SmeltingFactoryBlockEntity> factoryType() {
        return Blocks.FACTORY_TYPE;
    }

    private static <T> T register(Registry<? super T> registry, String path, T value) {
        try {
            Registry.register(registry, ResourceLocation.fromNamespaceAndPath("mekanism", path), value);
        } catch (RuntimeException frozenOrTaken) {
            // already registered or frozen: the object still works in memory
        }
        return value;
    }
}
