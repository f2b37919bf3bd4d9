// Stand-in for AE2's AEKey: what a grid stores (item, fluid, or an addon's resource), without an amount.
package appeng.api.stacks;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AEKey {
    public abstract ResourceLocation getId();

    public abstract Component getDisplayName();

    public final boolean matches(GenericStack stack) {
        return stack != null && equals(stack.what());
    }

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    @Override
    public String toString() {
        return getId().toString();
    }
}
