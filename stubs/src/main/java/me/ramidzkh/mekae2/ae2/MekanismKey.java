// Stand-in for Applied Mekanistics' MekanismKey: a Mekanism chemical as an AE2 grid key.
package me.ramidzkh.mekae2.ae2;

import appeng.api.stacks.AEKey;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Only the chemical, id and name are kept; Applied Mekanistics' key also gives AE2 its key type
 * and NBT and packet writing.
 */
public final class MekanismKey extends AEKey {
    private final ChemicalStack stack;

    private MekanismKey(ChemicalStack stack) {
        this.stack = stack;
    }

    @Nullable
    public static MekanismKey of(ChemicalStack stack) {
        return stack.isEmpty() ? null : new MekanismKey(stack.copyWithAmount(1));
    }

    /** The key's chemical, one mB. */
    public ChemicalStack getStack() {
        return stack;
    }

    public Chemical getChemical() {
        return stack.getChemical();
    }

    public ChemicalStack withAmount(long amount) {
        return stack.copyWithAmount(amount);
    }

    @Override
    public ResourceLocation getId() {
        return stack.getTypeRegistryName();
    }

    @Override
    public Component getDisplayName() {
        return stack.getTextComponent();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MekanismKey other && other.stack.getChemical() == stack.getChemical();
    }

    @Override
    public int hashCode() {
        return stack.getChemical().hashCode();
    }
}
