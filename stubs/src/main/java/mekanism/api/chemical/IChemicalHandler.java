// Stand-in for Mekanism's IChemicalHandler: a block's chemical tanks, filled and drained by stack.
package mekanism.api.chemical;

import mekanism.api.Action;

public interface IChemicalHandler {
    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    void setChemicalInTank(int tank, ChemicalStack stack);

    long getChemicalTankCapacity(int tank);

    boolean isValid(int tank, ChemicalStack stack);

    /** Returns what did not fit. */
    ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action);

    /** Returns what came out. */
    ChemicalStack extractChemical(int tank, long amount, Action action);

    /** Into every tank in turn; returns what did not fit. */
    default ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        ChemicalStack left = stack;
        for (int i = 0; i < getChemicalTanks() && !left.isEmpty(); i++) left = insertChemical(i, left, action);
        return left;
    }

    /** Out of the first tank that holds something; returns what came out. */
    default ChemicalStack extractChemical(long amount, Action action) {
        for (int i = 0; i < getChemicalTanks(); i++) {
            ChemicalStack out = extractChemical(i, amount, action);
            if (!out.isEmpty()) return out;
        }
        return ChemicalStack.EMPTY;
    }

    /** Out of the tanks holding this chemical; returns what came out. */
    default ChemicalStack extractChemical(ChemicalStack stack, Action action) {
        long got = 0;
        for (int i = 0; i < getChemicalTanks() && got < stack.getAmount(); i++) {
            if (!ChemicalStack.isSameChemical(getChemicalInTank(i), stack)) continue;
            got += extractChemical(i, stack.getAmount() - got, action).getAmount();
        }
        return stack.copyWithAmount(got);
    }
}
