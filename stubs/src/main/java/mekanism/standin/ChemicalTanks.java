// Stand-in for Mekanism's basic chemical tanks: a fixed number of tanks of one capacity, in memory.
package mekanism.standin;

import java.util.Arrays;

import mekanism.api.Action;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

/**
 * Keeps one stack per tank in an array, all starting EMPTY and sharing one capacity; isValid
 * accepts any chemical, insert fills only an empty or same-chemical tank and returns the rest.
 */
public class ChemicalTanks implements IChemicalHandler {
    private final ChemicalStack[] tanks;
    private final long capacity;

    public ChemicalTanks(int count, long capacity) {
        tanks = new ChemicalStack[count];
        Arrays.fill(tanks, ChemicalStack.EMPTY);
        this.capacity = capacity;
    }

    @Override
    public int getChemicalTanks() {
        return tanks.length;
    }

    @Override
    public ChemicalStack getChemicalInTank(int tank) {
        return tanks[tank];
    }

    @Override
    public void setChemicalInTank(int tank, ChemicalStack stack) {
        tanks[tank] = stack.isEmpty() ? ChemicalStack.EMPTY : stack.copy();
    }

    @Override
    public long getChemicalTankCapacity(int tank) {
        return capacity;
    }

    @Override
    public boolean isValid(int tank, ChemicalStack stack) {
        return true;
    }

    @Override
    public ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action) {
        ChemicalStack in = tanks[tank];
        if (stack.isEmpty() || !isValid(tank, stack) || (!in.isEmpty() && !ChemicalStack.isSameChemical(in, stack))) {
            return stack;
        }
        long move = Math.min(stack.getAmount(), capacity - in.getAmount());
        if (move <= 0) return stack;
        if (action.execute()) tanks[tank] = stack.copyWithAmount(in.getAmount() + move);
        return stack.copyWithAmount(stack.getAmount() - move);
    }

    @Override
    public ChemicalStack extractChemical(int tank, long amount, Action action) {
        ChemicalStack in = tanks[tank];
        long move = Math.min(amount, in.getAmount());
        if (move <= 0) return ChemicalStack.EMPTY;
        if (action.execute()) tanks[tank] = in.copyWithAmount(in.getAmount() - move);
        return in.copyWithAmount(move);
    }
}
