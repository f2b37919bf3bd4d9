// Stand-in host part: NeoForge's own fluid registrations for vanilla content: a bucket holds 1000 mB of water
// or lava (an empty one takes 1000 mB of either). Cauldrons are registered by CapabilityHooks.
package standin.host;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

final class VanillaFluids {
    private static final int BUCKET_VOLUME = 1000;

    private VanillaFluids() {
    }

    static void register(RegisterCapabilitiesEvent event) {
        Map<Item, Fluid> filled = Map.of(Items.WATER_BUCKET, Fluids.WATER, Items.LAVA_BUCKET, Fluids.LAVA);
        // NeoForge gives every plain BucketItem a fluid handler, mods' buckets included; this stub
        // registers only these three items, and they hold only water or lava.
        event.registerItem(Capabilities.FluidHandler.ITEM, (stack, ctx) -> new Bucket(stack, filled),
                Items.BUCKET, Items.WATER_BUCKET, Items.LAVA_BUCKET);
    }

    /** One bucket as a fluid handler: full (its fluid) or empty. */
    private static final class Bucket implements IFluidHandlerItem {
        private final Map<Item, Fluid> filled;
        private ItemStack container;

        Bucket(ItemStack container, Map<Item, Fluid> filled) {
            this.container = container;
            this.filled = filled;
        }

        private FluidStack fluid() {
            Fluid f = filled.get(container.getItem());
            return f == null ? FluidStack.EMPTY : new FluidStack(f, BUCKET_VOLUME);
        }

        @Override
        public ItemStack getContainer() {
            return container;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return fluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return BUCKET_VOLUME;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return filled.containsValue(stack.getFluid()) && stack.isComponentsPatchEmpty();
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (container.getCount() != 1 || resource.getAmount() < BUCKET_VOLUME || !fluid().isEmpty()
                    || !isFluidValid(0, resource)) {
                return 0;
            }
            if (action.execute()) {
                for (Map.Entry<Item, Fluid> e : filled.entrySet()) {
                    if (e.getValue() == resource.getFluid()) {
                        container = new ItemStack(e.getKey());
                    }
                }
            }
            return BUCKET_VOLUME;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !FluidStack.isSameFluidSameComponents(resource, fluid())) {
                return FluidStack.EMPTY;
            }
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            FluidStack in = fluid();
            if (container.getCount() != 1 || maxDrain < BUCKET_VOLUME || in.isEmpty()) {
                return FluidStack.EMPTY;
            }
            if (action.execute()) {
                container = new ItemStack(Items.BUCKET);
            }
            return in;
        }
    }
}
