package io.github.sylelor.wirelessautomate.compat.appmek;

import appeng.api.stacks.AEKey;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.chemical.ChemicalStack;

import org.jetbrains.annotations.Nullable;

/** Conversão entre químicos do Mekanism e a {@link MekanismKey} do AE2. */
public final class AppMekDock {

    private AppMekDock() {}

    @Nullable
    public static Object chemical(final AEKey key, final long amount) {
        // Returns null for any key that is not a MekanismKey, so callers can tell non-chemical
        // keys apart.
        return key instanceof MekanismKey chem ? chem.withAmount(amount) : null;
    }

    @Nullable
    public static AEKey key(final Object stack, @Nullable final AEKey last) {
        // The stack must be a ChemicalStack; any other type fails here with a ClassCastException.
        final var chem = (ChemicalStack) stack;
        // Reaproveita a última chave quando o químico é o mesmo.
        if (last instanceof MekanismKey known && known.getStack().getChemical() == chem.getChemical()) {
            return last;
        }
        return MekanismKey.of(chem);
    }
}
