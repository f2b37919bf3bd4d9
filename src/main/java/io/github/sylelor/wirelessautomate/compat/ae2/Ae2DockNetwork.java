/*
 * Acts as a dock's return target on an AE2 grid: insert-only item, fluid and chemical handler
 * methods forward into the ME storage reached from the grid-node host at pos. The node, grid,
 * storage and action source are cached and resolved lazily, and resolved again when the node goes
 * inactive or changes grid; reset drops them so the next insert resolves afresh. The last used
 * item, fluid and chemical keys are cached so repeated inserts of the same resource reuse one AE
 * key. Extraction and slot contents always report empty, behind one slot and one tank of unlimited
 * capacity.
 */
package io.github.sylelor.wirelessautomate.compat.ae2;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import io.github.sylelor.wirelessautomate.dock.DockReturnNetwork;
import io.github.sylelor.wirelessautomate.network.Chemicals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/** AE2 return target for a dock: inserts items, fluids and chemicals into the grid's storage. */
final class Ae2DockNetwork implements DockReturnNetwork {

    private final ServerLevel level;
    private final BlockPos pos;
    private final Direction face;

    /**
     * Grid connection cache, all filled together by storage() and cleared together by reset.
     */
    @Nullable
    private IGridNode node;
    @Nullable
    private IGrid grid;
    @Nullable
    private MEStorage storage;
    @Nullable
    private IActionSource source;
    /**
     * Key caches describe resources, not the grid, so reset leaves them intact.
     */
    @Nullable
    private AEItemKey itemKey;
    @Nullable
    private AEFluidKey fluidKey;
    @Nullable
    private AEKey chemicalKey;

    Ae2DockNetwork(ServerLevel level, BlockPos pos, Direction face) {
        this.level = level;
        // Stored immutable so a mutable position passed by the caller cannot move the target
        // later.
        this.pos = pos.immutable();
        this.face = face;
    }

    @Override
    public void reset() {
        node = null;
        grid = null;
        storage = null;
        source = null;
    }

    /** The grid's storage, re-resolved when the node left its grid or went dead. */
    @Nullable
    private MEStorage storage() {
        // Fast path: the cached storage stays valid while its node is active and still belongs to
        // the same grid.
        if (node != null && node.isActive() && node.getGrid() == grid) return storage;
        reset();
        // An unloaded position yields null instead of loading the chunk.
        if (!level.isLoaded(pos)) return null;
        IGridNode current = find(level, pos, face);
        if (current == null || !current.isActive()) return null;
        node = current;
        grid = current.getGrid();
        storage = grid.getStorageService().getInventory();
        // The source captures this node so inserts are attributed to the machine at pos.
        source = IActionSource.ofMachine(() -> current);
        return storage;
    }

    /**
     * The grid node behind the grid-node host at {@code pos}: its node on {@code face},
     * else its actionable node when it is an action host, else the node of its part on
     * {@code face}.
     */
    @Nullable
    static IGridNode find(ServerLevel level, BlockPos pos, Direction face) {
        // Lookup order: the host's node on the face, then its actionable node if it is an action
        // host, then the node of its part on that face.
        IInWorldGridNodeHost host = level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, null);
        if (host == null) return null;
        IGridNode direct = host.getGridNode(face);
        if (direct != null) return direct;
        if (host instanceof IActionHost actionHost) return actionHost.getActionableNode();
        IPart part = host instanceof IPartHost partHost ? partHost.getPart(face) : null;
        return part == null ? null : part.getGridNode();
    }

    private long insert(@Nullable AEKey key, long amount, boolean simulate) {
        // A null key short-circuits before storage is resolved; with no reachable storage nothing
        // is inserted. The result is what storage accepted, and SIMULATE leaves storage unchanged.
        MEStorage stor = key == null ? null : storage();
        if (stor == null) return 0;
        long inserted = stor.insert(key, amount,
                simulate ? Actionable.SIMULATE : Actionable.MODULATE, source);
        return inserted;
    }

    // --- chemicals ---

    @Override
    public boolean acceptsChemicals() {
        return Ae2Chemicals.LOADED;
    }

    @Override
    public long insertChemical(Object stack, boolean simulate) {
        // Ae2Chemicals.key reuses the previous key when it still matches, and gives null when
        // chemicals or AppMek are absent, which makes insert return 0.
        chemicalKey = Ae2Chemicals.key(stack, chemicalKey);
        return insert(chemicalKey, Chemicals.amount(stack), simulate);
    }

    // --- items ---

    @Override
    public int getSlots() {
        return 1;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Returns the remainder: inserting 64 with 40 accepted returns a copy holding 24, a full
        // insert returns EMPTY, and a refused insert returns the same stack. The slot is ignored.
        if (stack.isEmpty()) return stack;
        if (itemKey == null || !itemKey.matches(stack)) itemKey = AEItemKey.of(stack);
        long inserted = insert(itemKey, stack.getCount(), simulate);
        if (inserted <= 0) return stack;
        return inserted >= stack.getCount() ? ItemStack.EMPTY
                : stack.copyWithCount(stack.getCount() - (int) inserted);
    }

    @Override
    public long insertItems(ItemStack stack, long amount, boolean simulate) {
        // Bulk variant: takes a long amount and returns how much went in, not a remainder.
        if (stack.isEmpty() || amount <= 0) return 0;
        if (itemKey == null || !itemKey.matches(stack)) itemKey = AEItemKey.of(stack);
        return insert(itemKey, amount, simulate);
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

    // --- fluids ---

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
        // The result is clamped to the requested amount so it fits the int return; the tank index
        // is not used.
        if (resource.isEmpty()) return 0;
        if (fluidKey == null || !fluidKey.matches(resource)) fluidKey = AEFluidKey.of(resource);
        long inserted = insert(fluidKey, resource.getAmount(), action.simulate());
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
