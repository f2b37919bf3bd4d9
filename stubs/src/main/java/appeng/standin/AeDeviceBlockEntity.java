// Stand-in for AE2's energy cell, ME drive, crafting storage and ME interface block entities, reduced to what their grid needs.
package appeng.standin;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class AeDeviceBlockEntity extends AeHostBlockEntity {
    private final AeDeviceBlock.Kind kind;
    /** The drive's cells, and the storage of each cell (kept in memory while the cell sits in its slot). */
    private final MemoryStorage[] cells = new MemoryStorage[10];
    private final ItemStackHandler drive = new ItemStackHandler(10) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof AeCellItem;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        protected void onContentsChanged(int slot) {
            remount(slot);
        }
    };
    private final GenericInventory interfaceInv = new GenericInventory(9, Long.MAX_VALUE);
    @Nullable
    private CraftingCpu cpu;

    public AeDeviceBlockEntity(BlockPos pos, BlockState state) {
        super(AeContent.deviceType(), pos, state);
        this.kind = ((AeDeviceBlock) state.getBlock()).kind();
    }

    public AeDeviceBlock.Kind kind() {
        return kind;
    }

    public ItemStackHandler driveInventory() {
        return drive;
    }

    public GenericInventory interfaceInventory() {
        return interfaceInv;
    }

    /** The storage of the grid this interface is on (empty without a grid). */
    @Nullable
    public MEStorage networkStorage() {
        MemoryGrid grid = grid();
        return grid == null ? null : grid.getInventory();
    }

    @Override
    protected boolean powers() {
        return kind == AeDeviceBlock.Kind.ENERGY;
    }

    private void remount(int slot) {
        MemoryGrid grid = grid();
        if (cells[slot] != null && grid != null) grid.unmount(cells[slot]);
        ItemStack stack = drive.getStackInSlot(slot);
        // Each change to a slot builds a new, empty storage, so a cell's contents do not travel
        // with the item; AE2 keeps them on the cell stack itself.
        cells[slot] = stack.getItem() instanceof AeCellItem cell ? cellStorage(cell) : null;
        if (cells[slot] != null && grid != null) grid.mount(cells[slot]);
    }

    private static MemoryStorage cellStorage(AeCellItem cell) {
        return new MemoryStorage(cell.capacity()) {
            @Override
            public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
                return cell.accepts(what) ? super.insert(what, amount, mode, source) : 0;
            }
        };
    }

    @Override
    protected void joined(MemoryGrid grid) {
        for (MemoryStorage cell : cells) {
            if (cell != null) grid.mount(cell);
        }
        // Each crafting storage block becomes its own CPU here, whereas AE2 merges touching
        // crafting blocks into one multiblock CPU.
        if (kind == AeDeviceBlock.Kind.CPU) cpu = grid.addCpu(kind.bytes(), 0);
    }

    @Override
    protected void leaving(MemoryGrid grid) {
        for (MemoryStorage cell : cells) {
            if (cell != null) grid.unmount(cell);
        }
        if (cpu != null) grid.removeCpu(cpu);
        cpu = null;
    }
}
