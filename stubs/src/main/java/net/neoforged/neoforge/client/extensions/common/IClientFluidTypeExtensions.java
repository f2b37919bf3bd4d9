// Stand-in for NeoForge's IClientFluidTypeExtensions: a fluid's client look (textures, tint).
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    /** The extension of that fluid: textures named after its id (block/&lt;path&gt;_still, _flow). */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        // NeoForge returns the fluid type's registered extensions; this stub derives textures from
        // the id: flowing_water gives block/water_still and block/water_flow.
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        String base = id.getPath().startsWith("flowing_") ? id.getPath().substring(8) : id.getPath();
        return new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + base + "_still");
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + base + "_flow");
            }
        };
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }
}
