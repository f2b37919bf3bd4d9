// Stand-in for AE2's ICraftingMachine: a block that pattern providers push pattern inputs into.
package appeng.api.implementations.blockentities;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.KeyCounter;

import net.minecraft.core.Direction;

public interface ICraftingMachine {
    PatternContainerGroup getCraftingMachineInfo();

    /** Takes the inputs of one run of the pattern; false when the machine refuses them. */
    boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder, Direction ejectionDirection);

    /** Whether the machine takes a push now. */
    boolean acceptsPlans();
}
