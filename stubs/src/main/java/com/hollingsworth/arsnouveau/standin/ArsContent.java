// Stand-in for Ars Nouveau's own content that its API reaches: the source jar block and block entity.
package com.hollingsworth.arsnouveau.standin;

import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ArsContent {
    private static final ResourceLocation JAR = ResourceLocation.fromNamespaceAndPath("ars_nouveau", "source_jar");

    private ArsContent() {
    }

    /** Built on first use, so nothing of Ars Nouveau exists until a caller needs it. */
    private static final class Blocks {
        static final SourceJarBlock JAR_BLOCK = Registry.register(BuiltInRegistries.BLOCK, JAR,
                new SourceJarBlock(BlockBehaviour.Properties.of()));
        static final BlockEntityType<SourceJarBlockEntity> JAR_TYPE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
                JAR, new BlockEntityType<>(SourceJarBlockEntity::new, Set.of(JAR_BLOCK), null));

        static {
            new RegisterCapabilitiesEvent().registerBlockEntity(CapabilityRegistry.SOURCE_CAPABILITY, JAR_TYPE,
                    (be, side) -> be);
        }
    }

    /** Registers the source jar and its Source capability, as the loaded Ars Nouveau would. */
    public static void boot() {
        Blocks.JAR_TYPE.getClass();
    }

    public static BlockEntityType<SourceJarBlockEntity> sourceJarType() {
        return Blocks.JAR_TYPE;
    }
}
