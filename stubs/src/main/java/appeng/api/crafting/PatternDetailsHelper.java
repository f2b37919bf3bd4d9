// Stand-in for AE2's PatternDetailsHelper: encodes patterns into pattern items and decodes them back.
package appeng.api.crafting;

import java.util.ArrayList;
import java.util.List;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.standin.AeContent;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternDetailsHelper {
    private PatternDetailsHelper() {
    }

    /** What an encoded pattern item carries. */
    public record Encoded(boolean crafting, List<GenericStack> inputs, List<GenericStack> outputs,
                          boolean substitutes, boolean fluidSubstitutes) {
    }

    public static ItemStack encodeProcessingPattern(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs) {
        List<GenericStack> in = sparseInputs.stream().filter(s -> s != null).toList();
        List<GenericStack> out = sparseOutputs.stream().filter(s -> s != null).toList();
        if (in.isEmpty() || out.isEmpty()) throw new IllegalArgumentException("a pattern needs inputs and outputs");
        ItemStack stack = new ItemStack(AeContent.processingPattern());
        stack.set(AeContent.encodedPattern(), new Encoded(false, in, out, false, false));
        return stack;
    }

    /**
     * The recipe argument is ignored here, and the substitution flags are only stored: decoded
     * inputs accept just the exact encoded item. AE2 instead builds crafting inputs from the
     * recipe's ingredients.
     */
    public static ItemStack encodeCraftingPattern(RecipeHolder<?> recipe, ItemStack[] in, ItemStack out,
                                                  boolean allowSubstitutes, boolean allowFluidSubstitutes) {
        List<GenericStack> inputs = new ArrayList<>();
        for (ItemStack s : in) {
            if (!s.isEmpty()) inputs.add(new GenericStack(AEItemKey.of(s), s.getCount()));
        }
        if (inputs.isEmpty() || out.isEmpty()) throw new IllegalArgumentException("a pattern needs inputs and outputs");
        ItemStack stack = new ItemStack(AeContent.craftingPattern());
        stack.set(AeContent.encodedPattern(), new Encoded(true, List.copyOf(inputs),
                List.of(new GenericStack(AEItemKey.of(out), out.getCount())), allowSubstitutes, allowFluidSubstitutes));
        return stack;
    }

    public static boolean isEncodedPattern(ItemStack stack) {
        return stack.get(AeContent.encodedPattern()) != null;
    }

    @Nullable
    public static IPatternDetails decodePattern(ItemStack stack, Level level) {
        Encoded encoded = stack.isEmpty() ? null : stack.get(AeContent.encodedPattern());
        if (encoded == null) return null;
        AEItemKey definition = AEItemKey.of(stack);
        // Each stored stack becomes its own input, with its amount as the multiplier, and equal
        // keys are not merged. AE2's processing patterns condense equal inputs.
        IPatternDetails.IInput[] inputs = encoded.inputs().stream()
                .map(s -> new Input(new GenericStack(s.what(), 1), s.amount()))
                .toArray(IPatternDetails.IInput[]::new);
        return new Details(definition, inputs, encoded.outputs(), !encoded.crafting());
    }

    private record Input(GenericStack template, long multiplier) implements IPatternDetails.IInput {
        @Override
        public GenericStack[] getPossibleInputs() {
            return new GenericStack[]{template};
        }

        @Override
        public long getMultiplier() {
            return multiplier;
        }
    }

    private record Details(AEItemKey getDefinition, IPatternDetails.IInput[] getInputs, List<GenericStack> getOutputs,
                           boolean supportsPushInputsToExternalInventory) implements IPatternDetails {
        @Override
        public boolean equals(Object o) {
            return o instanceof Details d && d.getDefinition.equals(getDefinition);
        }

        @Override
        public int hashCode() {
            return getDefinition.hashCode();
        }
    }
}
