// Stand-in for Mekanism's MekanismAPI: the chemical registry, with the empty chemical and a few of Mekanism's gases.
package mekanism.api;

import com.mojang.serialization.Lifecycle;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class MekanismAPI {
    public static final String MEKANISM_MODID = "mekanism";
    public static final ResourceKey<Registry<Chemical>> CHEMICAL_REGISTRY_NAME =
            ResourceKey.createRegistryKey(rl("chemical"));
    /**
     * This registry is filled directly when the class loads; Mekanism builds its chemical registry
     * through NeoForge and registers its gases elsewhere with deferred registers.
     */
    public static final Registry<Chemical> CHEMICAL_REGISTRY = new MappedRegistry<>(CHEMICAL_REGISTRY_NAME, Lifecycle.stable());
    public static final ResourceLocation EMPTY_CHEMICAL_NAME = rl("empty");
    public static final Chemical EMPTY_CHEMICAL = Registry.register(CHEMICAL_REGISTRY, EMPTY_CHEMICAL_NAME, new Chemical(0xFFFFFF));

    static {
        // Mekanism's basic gases, so chemicals exist by their usual ids
        Registry.register(CHEMICAL_REGISTRY, rl("hydrogen"), new Chemical(0xFFFFFF));
        Registry.register(CHEMICAL_REGISTRY, rl("oxygen"), new Chemical(0x6CE2FF));
        Registry.register(CHEMICAL_REGISTRY, rl("water_vapor"), new Chemical(0xBFDDFF));
        Registry.register(CHEMICAL_REGISTRY, rl("chlorine"), new Chemical(0xCFE800));
        Registry.register(CHEMICAL_REGISTRY, rl("steam"), new Chemical(0xC4C4C4));
    }

    private MekanismAPI() {
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath(MEKANISM_MODID, path);
    }
}
