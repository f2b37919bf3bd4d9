package io.github.sylelor.wirelessautomate.block;

import io.github.sylelor.wirelessautomate.network.NetworkManager;
import io.github.sylelor.wirelessautomate.range.MachineCaches;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Everything touching the router's neighbourhood: the attached machine's cached
 * {@link MachineCaches caches}, the machine block whose swaps reach it
 * ({@link #machineNeighborChanged}), the powered state behind Redstone mode, and the
 * {@link #attachedFront} read for the menu.
 */
final class RouterNeighbors {
    private final RouterBlockEntity router;
    private final RouterAttached attached;
    private final MachineCaches attachedCaches;
    /** Block at the machine position, to detect relevant neighbour updates cheaply. */
    @Nullable
    private Block machineBlock;
    /** Last known vanilla powered state, to detect Redstone-Control transitions. */
    private boolean powered;

    RouterNeighbors(RouterBlockEntity router, RouterAttached attached) {
        this.router = router;
        this.attached = attached;
        // This starts at BlockPos.ZERO. rotated() retargets it to the machine position.
        this.attachedCaches = MachineCaches.attached(router, BlockPos.ZERO);
    }

    MachineCaches attachedCaches() {
        return attachedCaches;
    }

    boolean powered() {
        return powered;
    }

    /**
     * The front of the attached machine, or -1 when there is no level or the machine
     * position is not loaded.
     */
    int attachedFront() {
        Level level = router.getLevel();
        BlockPos machine = router.machinePos();

        // The loaded check keeps the state read off positions that are not loaded.
        return level != null && level.isLoaded(machine) ? RemoteMachines.frontOf(level.getBlockState(machine)) : -1;
    }

    /**
     * A block changed next to the router: when the block at the machine position was
     * swapped, report the change and wake the manager; a front-only change just
     * re-syncs the attached side.
     */
    void machineNeighborChanged() {
        Level level = router.getLevel();

        if (level == null) {
            return;
        }

        BlockState state = level.getBlockState(router.machinePos());
        Block block = state.getBlock();

        // machineBlock is null before loaded() and after rotated(), so the first update after
        // either counts as a swap.
        if (block != machineBlock) {
            // A real block swap: re-sync the attached side and wake the manager.
            machineBlock = block;
            // This runs on both sides. The re-sync and the wake below are server only.
            router.machineChanged();

            if (!level.isClientSide) {
                if (attached.sync(state)) {
                    router.changed(NetworkManager.ALL_TYPES);
                }

                NetworkManager.get().wake(router);
            }
        } else if (!level.isClientSide && attached.frontChanged(state)) {
            // Same block, another front.
            router.changed(NetworkManager.ALL_TYPES);
        }
    }

    /**
     * Track the vanilla powered state: the manager is told about transitions only,
     * and only when some type uses redstone control.
     */
    void updatePowered() {
        Level level = router.getLevel();

        if (level == null || level.isClientSide) {
            return;
        }

        BlockPos pos = router.getBlockPos();
        boolean now = level.hasNeighborSignal(pos);

        if (now != powered) {
            powered = now;
            // Marks the block entity changed, so the new powered state gets saved.
            level.blockEntityChanged(pos);

            // The manager is only told when some type uses redstone control. The powered state
            // itself is tracked either way.
            if (router.redstoneTypes() != 0) {
                NetworkManager.get().poweredChanged(router);
            }
        }
    }

    /** Block rotated: the machine position moved. */
    void rotated() {
        attachedCaches.retarget(router.machinePos());
        machineBlock = null;
    }

    void loaded(Level level) {
        // Only read the neighbours once the surrounding area is loaded.
        if (level.isAreaLoaded(router.getBlockPos(), 1)) {
            powered = level.hasNeighborSignal(router.getBlockPos());
            machineBlock = level.getBlockState(router.machinePos()).getBlock();
        }
    }

    void save(CompoundTag tag) {
        // Only true is written. getBoolean reads a missing key as false.
        if (powered) {
            tag.putBoolean("powered", true);
        }
    }

    void load(CompoundTag tag) {
        powered = tag.getBoolean("powered");
    }
}
