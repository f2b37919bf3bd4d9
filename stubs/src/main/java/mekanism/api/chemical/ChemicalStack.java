// Stand-in for Mekanism's ChemicalStack: a chemical with an amount (mB), saved to and read from NBT.
package mekanism.api.chemical;

import java.util.Objects;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack((Chemical) null, 0);

    private final Chemical chemical;
    private long amount;

    public ChemicalStack(Holder<Chemical> chemical, long amount) {
        this(chemical.value(), amount);
    }

    public ChemicalStack(Chemical chemical, long amount) {
        this.chemical = chemical == null ? MekanismAPI.EMPTY_CHEMICAL : chemical;
        this.amount = amount;
    }

    public Chemical getChemical() {
        return isEmpty() ? MekanismAPI.EMPTY_CHEMICAL : chemical;
    }

    public Holder<Chemical> getChemicalHolder() {
        return getChemical().getAsHolder();
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(long amount) {
        if (this == EMPTY) throw new IllegalStateException("cannot change the empty stack");
        this.amount = amount;
    }

    public void grow(long n) {
        setAmount(amount + n);
    }

    public void shrink(long n) {
        setAmount(amount - n);
    }

    public boolean isEmpty() {
        return this == EMPTY || chemical == null || chemical.isEmptyType() || amount <= 0;
    }

    public boolean is(Chemical other) {
        return getChemical() == other;
    }

    public ChemicalStack copy() {
        return isEmpty() ? EMPTY : new ChemicalStack(chemical, amount);
    }

    public ChemicalStack copyWithAmount(long n) {
        return isEmpty() || n <= 0 ? EMPTY : new ChemicalStack(chemical, n);
    }

    public ResourceLocation getTypeRegistryName() {
        return getChemical().getRegistryName();
    }

    public Component getTextComponent() {
        return getChemical().getTextComponent();
    }

    public static boolean isSameChemical(ChemicalStack a, ChemicalStack b) {
        return a.getChemical() == b.getChemical();
    }

    /** {id, amount}; the stack must not be empty. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("cannot save an empty chemical stack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", getTypeRegistryName().toString());
        tag.putLong("amount", amount);
        return tag;
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        return isEmpty() ? new CompoundTag() : save(registries);
    }

    /** The stack saved in {@code tag}; empty when the tag is empty or names an unknown chemical. */
    public static ChemicalStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        // The registries argument is ignored here, and the id is looked up in MekanismAPI's static
        // registry, while Mekanism reads the tag through its codec with the given registries.
        if (!tag.contains("id")) return EMPTY;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Chemical chemical = id == null ? null : MekanismAPI.CHEMICAL_REGISTRY.get(id);
        return chemical == null ? EMPTY : new ChemicalStack(chemical, tag.getLong("amount"));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChemicalStack s && s.getChemical() == getChemical() && s.getAmount() == getAmount();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getChemical(), getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + " mB " + getTypeRegistryName();
    }
}
