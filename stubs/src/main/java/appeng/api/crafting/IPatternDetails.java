// Stand-in for AE2's IPatternDetails: a decoded pattern (its inputs, outputs and how it is run).
package appeng.api.crafting;

import java.util.List;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface IPatternDetails {
    /** The pattern item this was decoded from. */
    AEItemKey getDefinition();

    IInput[] getInputs();

    List<GenericStack> getOutputs();

    default GenericStack getPrimaryOutput() {
        return getOutputs().getFirst();
    }

    /** False for patterns that only a molecular assembler can run (crafting patterns). */
    default boolean supportsPushInputsToExternalInventory() {
        return true;
    }

    interface IInput {
        GenericStack[] getPossibleInputs();

        long getMultiplier();

        default boolean isValid(AEKey input, Level level) {
            for (GenericStack s : getPossibleInputs()) {
                if (s.what().equals(input)) return true;
            }
            return false;
        }

        @Nullable
        default AEKey getRemainingKey(AEKey template) {
            return null;
        }
    }
}
