/*
 * Lets a dock push items, fluids and chemicals into the RefinedStorage 2 storage network it is
 * connected to, and pull them back out. Item inserts arrive through insertItem, fluid inserts
 * through fill, and chemical inserts through insertChemical; all of them go through insert and
 * then the storage component. The node, network and storage are found lazily, kept until the
 * node's network changes, and cleared by reset. Keys for the most recent item, fluid and chemical
 * are cached so that repeated identical stacks reuse them. The handler views expose one unlimited
 * slot and one unlimited tank that never hold anything and can't be drained or extracted from.
 */
package io.github.sylelor.wirelessautomate.compat.refinedstorage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.node.NetworkNode;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.support.network.AbstractNetworkNodeContainerBlockEntity;
import com.refinedmods.refinedstorage.common.api.support.network.InWorldNetworkNodeContainer;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import io.github.sylelor.wirelessautomate.dock.DockReturnNetwork;
import io.github.sylelor.wirelessautomate.network.Chemicals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/** Cached access to the RS2 storage component behind a dock block entity. */
final class Rs2DockNetwork implements DockReturnNetwork {
    /**
     * Every insert and extract is reported to RS2 under this single actor.
     */
    private static final Actor ACTOR = () -> "Pattern Dock";

    private final ServerLevel level;
    private final BlockPos pos;
    /**
     * The node, network and storage fields form one cached lookup, which is valid only while
     * node.getNetwork() still returns the same network object.
     */
    @Nullable private NetworkNode node;
    @Nullable private Network network;
    @Nullable private StorageNetworkComponent storage;
    /**
     * Each cached key is paired with a one-count snapshot of the stack it was built from, which is
     * used to decide whether the key can be reused.
     */
    @Nullable private ItemResource itemKey;
    private ItemStack itemKeyStack = ItemStack.EMPTY;
    @Nullable private FluidResource fluidKey;
    private FluidStack fluidKeyStack = FluidStack.EMPTY;
    @Nullable private ResourceKey chemicalKey;

    Rs2DockNetwork(ServerLevel level, BlockPos pos) {
        this.level = level;
        // The position is copied as immutable so that a mutable BlockPos passed in can't change
        // the target later.
        this.pos = pos.immutable();
    }

    @Override
    public void reset() {
        // Only the storage lookup is cleared; the cached resource keys stay, since they don't
        // depend on the network.
        node = null;
        network = null;
        storage = null;
    }

    @Nullable
    private StorageNetworkComponent storage() {
        // The fast path compares networks by identity, so a node that has joined a different
        // network forces a new scan.
        if (node != null && storage != null && node.getNetwork() == network) return storage;
        reset();
        // Returns null when the chunk isn't loaded, the block isn't an RS2 node container, or the
        // entity has been removed; callers turn null into 0 transferred.
        if (!level.isLoaded(pos)
                || !(level.getBlockEntity(pos) instanceof AbstractNetworkNodeContainerBlockEntity<?> host)
                || host.isRemoved()) return null;
        // The first container whose node belongs to a network is used and cached.
        for (InWorldNetworkNodeContainer container : host.getContainerProvider().getContainers()) {
            var found = container.getNode().getNetwork();
            if (found == null) continue;
            node = container.getNode();
            network = found;
            storage = found.getComponent(StorageNetworkComponent.class);
            return storage;
        }
        // If no container is connected, the cache stays empty and the next call scans again.
        return null;
    }

    private long insert(ResourceKey key, long amount, boolean simulate) {
        StorageNetworkComponent rs2 = storage();
        // Returns the amount RS2 accepted, which is 0 when no storage is reachable.
        return rs2 == null ? 0L : rs2.insert(key, amount,
                simulate ? Action.SIMULATE : Action.EXECUTE, ACTOR);
    }

    @Override
    public boolean insertsFirst() {
        return true;
    }

    @Override
    public long reclaim(ItemStack stack) {
        StorageNetworkComponent rs2 = storage();
        // An empty stack returns 0; otherwise the full count is extracted, and the amount actually
        // extracted is returned.
        return rs2 == null || stack.isEmpty() ? 0L
                : rs2.extract(itemKey(stack), stack.getCount(), Action.EXECUTE, ACTOR);
    }

    @Override
    public long reclaim(FluidStack stack) {
        StorageNetworkComponent rs2 = storage();
        return rs2 == null || stack.isEmpty() ? 0L
                : rs2.extract(fluidKey(stack), stack.getAmount(), Action.EXECUTE, ACTOR);
    }

    @Override
    public boolean acceptsChemicals() {
        return Rs2Chemicals.LOADED;
    }

    @Override
    public long insertChemical(Object stack, boolean simulate) {
        return insert(chemicalKey(stack), Chemicals.amount(stack), simulate);
    }

    @Override
    public long reclaimChemical(Object stack) {
        StorageNetworkComponent rs2 = storage();
        return rs2 == null ? 0L : rs2.extract(chemicalKey(stack), Chemicals.amount(stack),
                Action.EXECUTE, ACTOR);
    }

    private ResourceKey chemicalKey(Object stack) {
        // The key returned is stored and passed back in as the cached key on the next call.
        return chemicalKey = Rs2Chemicals.resource(stack, chemicalKey);
    }

    private ItemResource itemKey(ItemStack stack) {
        // The count is ignored, so stacks of 64 and 3 of the same item with the same components
        // reuse the same key.
        if (itemKey == null || !ItemStack.isSameItemSameComponents(itemKeyStack, stack)) {
            itemKey = ItemResource.ofItemStack(stack);
            itemKeyStack = stack.copyWithCount(1);
        }
        return itemKey;
    }

    private FluidResource fluidKey(FluidStack stack) {
        // Works the same way for fluids: the key is rebuilt only when the fluid or its components
        // differ from the snapshot.
        if (fluidKey == null || !FluidStack.isSameFluidSameComponents(fluidKeyStack, stack)) {
            fluidKey = new FluidResource(stack.getFluid(), stack.getComponentsPatch());
            fluidKeyStack = stack.copyWithAmount(1);
        }
        return fluidKey;
    }

    @Override
    public int getSlots() {
        return 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // Always reports empty, so nothing ever looks extractable from the dock's return slot.
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) return stack;
        long inserted = insert(itemKey(stack), stack.getCount(), simulate);
        // When nothing is accepted, the caller's own stack comes back unchanged.
        if (inserted <= 0) return stack;
        // The remainder is the count minus what was inserted: offering 64 with 40 accepted returns
        // a copy of 24. The int cast happens only when inserted is below the count.
        return inserted >= stack.getCount()
                ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - (int) inserted);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return ItemStack.EMPTY;
    }

    @Override
    public int getSlotLimit(int slot) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return FluidStack.EMPTY;
    }

    @Override
    public int getTankCapacity(int tank) {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
        if (resource.isEmpty()) return 0;
        long inserted = insert(fluidKey(resource), resource.getAmount(), action.simulate());
        // The accepted amount is clamped to the amount requested before the int cast; for example,
        // 1000 mB offered with 1000 accepted returns 1000.
        return (int) Math.min(inserted, resource.getAmount());
    }

    @Override
    public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
        return FluidStack.EMPTY;
    }
}
