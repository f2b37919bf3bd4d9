// Stand-in for AE2's AEFluidKey: a fluid with its data components, as a grid key (value type).
package appeng.api.stacks;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

public final class AEFluidKey extends AEKey {
    /** One millibucket of the fluid, with the key's components. */
    private final FluidStack stack;

    private AEFluidKey(FluidStack stack) {
        this.stack = stack;
    }

    public static AEFluidKey of(Fluid fluid) {
        return new AEFluidKey(new FluidStack(fluid, 1));
    }

    @Nullable
    public static AEFluidKey of(FluidStack stack) {
        return stack.isEmpty() ? null : new AEFluidKey(stack.copyWithAmount(1));
    }

    public Fluid getFluid() {
        return stack.getFluid();
    }

    public boolean matches(FluidStack other) {
        return !other.isEmpty() && FluidStack.isSameFluidSameComponents(stack, other);
    }

    public FluidStack toStack(int amount) {
        return amount <= 0 ? FluidStack.EMPTY : stack.copyWithAmount(amount);
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.FLUID.getKey(stack.getFluid());
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEFluidKey other && FluidStack.isSameFluidSameComponents(stack, other.stack);
    }

    @Override
    public int hashCode() {
        return stack.getFluid().hashCode();
    }
}
