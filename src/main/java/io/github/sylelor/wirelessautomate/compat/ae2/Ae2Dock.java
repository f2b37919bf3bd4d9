package io.github.sylelor.wirelessautomate.compat.ae2;

import appeng.api.AECapabilities;
import appeng.api.config.LockCraftingMode;
import appeng.api.config.Settings;
import appeng.api.implementations.blockentities.ICraftingMachine;
import appeng.api.parts.IPartHost;
import appeng.api.util.IConfigManager;
import appeng.api.util.IConfigurableObject;

import io.github.sylelor.wirelessautomate.dock.DockReturnNetwork;
import io.github.sylelor.wirelessautomate.dock.PatternDockBlockEntity;
import io.github.sylelor.wirelessautomate.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * AE2 side of the pattern dock: one {@code ICraftingMachine} per dock side, plus lookups
 * of the AE2 blocks around the dock.
 */
public final class Ae2Dock {

    /**
     * Cached once so that the side-ordinal lookups below do not copy the values array on each
     * call.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    private Ae2Dock() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // A query without a side gets no machine. Otherwise the side ordinal selects that side's
        // cached machine.
        event.registerBlockEntity(AECapabilities.CRAFTING_MACHINE, ModBlockEntities.PATTERN_DOCK.get(),
                (dock, side) -> side == null ? null : machine(dock, side.ordinal()));
    }

    /** One machine per side, cached on the dock. */
    static Ae2DockMachine machine(PatternDockBlockEntity dock, int side) {
        // The same instance is reused for each side, so AE2 always talks to one machine per side.
        // Anything else stored in that slot is replaced.
        if (dock.ae2Face(side) instanceof Ae2DockMachine machine) return machine;
        Ae2DockMachine created = new Ae2DockMachine(dock, side);
        dock.setAe2Face(side, created);
        return created;
    }

    /**
     * Whether the neighbour on {@code side} looks like a pattern provider: it exposes an
     * internal generic inventory but no ME storage.
     */
    public static boolean providerNextTo(PatternDockBlockEntity dock, int side) {
        Level level = dock.getLevel();
        if (level == null) return false;
        Direction face = DIRECTIONS[side];
        BlockPos neighbour = dock.getBlockPos().relative(face);
        // An unloaded neighbour counts as no provider, and its capabilities are never queried.
        if (!level.isLoaded(neighbour)) return false;
        // The face the neighbour exposes toward the dock, not the side the dock sees.
        Direction outside = face.getOpposite();
        return level.getCapability(AECapabilities.GENERIC_INTERNAL_INV, neighbour, outside) != null
                && level.getCapability(AECapabilities.ME_STORAGE, neighbour, outside) == null;
    }

    @Nullable
    public static DockReturnNetwork target(ServerLevel level, BlockPos pos, Direction face) {
        // This is null when nothing at pos hosts a grid node. The returned network resolves the
        // actual node later and on its own.
        if (level.getCapability(AECapabilities.IN_WORLD_GRID_NODE_HOST, pos, null) == null) return null;
        return new Ae2DockNetwork(level, pos, face);
    }

    /**
     * Whether the AE2 block or part facing the dock on {@code side} is set to
     * LOCK_UNTIL_RESULT lock-crafting mode.
     */
    public static boolean lockedUntilResult(PatternDockBlockEntity dock, int side) {
        Level level = dock.getLevel();
        if (level == null) return false;
        Direction face = DIRECTIONS[side];
        BlockPos neighbour = dock.getBlockPos().relative(face);
        if (!level.isLoaded(neighbour)) return false;
        BlockEntity be = level.getBlockEntity(neighbour);
        // On a part host, the setting lives on the part facing the dock, which is on the opposite
        // face. Otherwise the block entity itself is checked.
        Object config = be instanceof IPartHost host ? host.getPart(face.getOpposite()) : be;
        if (!(config instanceof IConfigurableObject configurable)) return false;
        IConfigManager manager = configurable.getConfigManager();
        // Objects without this setting count as not locked.
        return manager.hasSetting(Settings.LOCK_CRAFTING_MODE)
                && manager.getSetting(Settings.LOCK_CRAFTING_MODE) == LockCraftingMode.LOCK_UNTIL_RESULT;
    }
}
