// Stand-in for Mekanism's Chemical: a registered chemical type (gas, infuse type, pigment, slurry).
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Chemical {
    private final int tint;

    /**
     * Mekanism builds a chemical from a ChemicalBuilder with texture, tint and attributes; this
     * stub keeps only the tint.
     */
    public Chemical(int tint) {
        this.tint = tint;
    }

    public int getTint() {
        return tint;
    }

    public boolean isEmptyType() {
        return this == MekanismAPI.EMPTY_CHEMICAL;
    }

    public ResourceLocation getRegistryName() {
        return MekanismAPI.CHEMICAL_REGISTRY.getKey(this);
    }

    public String getTranslationKey() {
        ResourceLocation id = getRegistryName();
        return id == null ? "chemical.unregistered" : "chemical." + id.getNamespace() + "." + id.getPath();
    }

    public Component getTextComponent() {
        return Component.translatable(getTranslationKey());
    }

    public Holder<Chemical> getAsHolder() {
        return MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        return "Chemical[" + getRegistryName() + "]";
    }
}
