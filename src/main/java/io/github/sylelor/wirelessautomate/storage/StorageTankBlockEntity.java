/*
 * Block entity holding two stores, a keyed FluidStorage and a ChemicalStorage, both built with
 * this tank's capacity; total and types add the two together. The contents tag for the dropped
 * item comes from the chemicals when kind() is CHEMICAL_TANK and from the fluids for any other
 * kind. The world save writes each store under its own key, and only when it is not empty. Pipes
 * reach the fluids through TankView, an IFluidHandler whose fill and drain go straight to the
 * storage.
 */
package io.github.sylelor.wirelessautomate.storage;

import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * The storage tank (also the chemical tank's entity): a keyed {@link FluidStorage}, served to
 * pipes as one tank per fluid plus an empty one for a new fluid.
 */
public class StorageTankBlockEntity extends StorageBlockEntity {
    private final FluidStorage storage = new FluidStorage(this::capacity, this);
    private final TankView handler = new TankView();
    private final ChemicalStorage chemicals = new ChemicalStorage(this::capacity, this);

    public StorageTankBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TANK.get(), pos, state);
    }

    @Override
    protected StorageKind defaultKind() {
        return StorageKind.TANK;
    }

    public FluidStorage storage() {
        return storage;
    }

    public IFluidHandler handler() {
        return handler;
    }

    /** The chemical tank's contents; {@code network/Chemicals} serves them to Mekanism. */
    public ChemicalStorage chemicals() {
        return chemicals;
    }

    @Override
    public long total() {
        return storage.total() + chemicals.total();
    }

    @Override
    protected int types() {
        return storage.types() + chemicals.types();
    }

    @Override
    protected ListTag contentsTag(HolderLookup.Provider registries) {
        return kind() == StorageKind.CHEMICAL_TANK ? chemicals.save() : storage.save(registries);
    }

    @Override
    protected void loadContentsTag(ListTag data, HolderLookup.Provider registries) {
        if (kind() == StorageKind.CHEMICAL_TANK) chemicals.load(data);
        else storage.load(data, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty fluid list is left out; on load, getList returns an empty list for the missing
        // key, so the storage just reads nothing.
        ListTag fluids = storage.save(registries);
        if (!fluids.isEmpty()) tag.put("fluids", fluids);
        if (chemicals.types() > 0) tag.put("chemicals", chemicals.save());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        storage.load(tag.getList("fluids", Tag.TAG_COMPOUND), registries);
        chemicals.load(tag.getList("chemicals", Tag.TAG_COMPOUND));
    }

    /** Tanks over the slices; the stack of a tank is reused until its amount changes. */
    private final class TankView implements IFluidHandler {
        private final List<FluidStack> views = new ArrayList<>();

        @Override
        public int getTanks() {
            // The extra tank at index slots() lets a pipe see room for a fluid not yet stored;
            // fill ignores the tank index anyway.
            return storage.slots() + 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // A tank with no amount returns EMPTY before the views list is touched, so the list
            // only grows for stored slots.
            long amount = storage.count(tank);
            if (amount <= 0) return FluidStack.EMPTY;
            while (views.size() <= tank) views.add(FluidStack.EMPTY);
            FluidStack view = views.get(tank);
            // Amounts past int range are clamped: 3,000,000,000 mB is shown as 2,147,483,647.
            int shown = (int) Math.min(amount, Integer.MAX_VALUE);
            // The cached stack is replaced when the amount shown or the fluid and components
            // differ, so callers get a new stack only after a change.
            if (view.isEmpty() || view.getAmount() != shown
                    || !FluidStack.isSameFluidSameComponents(view, storage.key(tank))) {
                view = storage.key(tank).copyWithAmount(shown);
                views.set(tank, view);
            }
            return view;
        }

        @Override
        public int getTankCapacity(int tank) {
            long capacity = capacity();
            // A capacity of 0 or less means unlimited, as for the ultimate tier's default of 0,
            // and is reported as Integer.MAX_VALUE.
            return capacity <= 0 ? Integer.MAX_VALUE : (int) Math.min(capacity, Integer.MAX_VALUE);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) return 0;
            // The tank index plays no part; storage matches by fluid and components.
            return (int) storage.insert(resource, resource.getAmount(), action.simulate());
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) return FluidStack.EMPTY;
            long taken = storage.extract(resource, resource.getAmount(), action.simulate());
            return taken <= 0 ? FluidStack.EMPTY : resource.copyWithAmount((int) taken);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            // Draining by amount alone takes the fluid of slot 0; with no stored slots nothing
            // drains.
            if (maxDrain <= 0 || storage.slots() == 0) return FluidStack.EMPTY;
            FluidStack key = storage.key(0);
            long taken = storage.extract(key, maxDrain, action.simulate());
            return taken <= 0 ? FluidStack.EMPTY : key.copyWithAmount((int) taken);
        }
    }
}
