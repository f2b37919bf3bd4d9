package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.compat.refinedstorage.Rs2Dock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Refined Storage autocrafter support for the dock. The loaded flag keeps every check off the
 * Refined Storage-bound code when the mod is absent.
 */
public final class DockRs2 {
    /**
     * Evaluated once at class load. The null check makes a missing mod list read as not loaded.
     */
    public static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("refinedstorage");

    private static final String NAMESPACE = "refinedstorage";
    private static final Direction[] DIRECTIONS = Direction.values();

    private DockRs2() {}

    public static void register(FMLCommonSetupEvent event) {
        // Rs2Dock is only referenced when the mod is loaded. enqueueWork defers its registration
        // to the main thread.
        if (LOADED)
            event.enqueueWork(Rs2Dock::register);
    }

    /** True when the side was offered to recently, or an autocrafter sits next to the dock on that side. */
    public static boolean hasProvider(PatternDockBlockEntity dock, int side) {
        if (!LOADED || !(dock.getLevel() instanceof ServerLevel level)) return false;
        DockSide slot = dock.side(side);
        // A recent offer answers without looking up the neighbouring block.
        if (slot != null && slot.offeredWithin(level.getServer().getTickCount())) return true;
        // side indexes Direction.values(), so it must be 0 to 5.
        return autocrafterAt(level, dock.getBlockPos().relative(DIRECTIONS[side]));
    }

    private static boolean autocrafterAt(ServerLevel level, BlockPos pos) {
        // An unloaded neighbour counts as no autocrafter.
        if (!level.isLoaded(pos)) return false;
        // Matched by registry name: any refinedstorage block whose path ends in "autocrafter".
        ResourceLocation block = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return block.getNamespace().equals(NAMESPACE) && block.getPath().endsWith("autocrafter");
    }

    /** The autocrafter's return target, or {@code null} when there is none. */
    public static @Nullable DockReturnNetwork target(ServerLevel level, BlockPos pos) {
        // Rs2Dock is reached only when the mod is loaded and an autocrafter is at pos.
        return LOADED && autocrafterAt(level, pos) ? Rs2Dock.target(level, pos) : null;
    }

    /** Record the current tick as the side's last provider offer. */
    public static void offered(PatternDockBlockEntity dock, int side) {
        DockSide slot = dock.side(side);
        // Does nothing without the side or off the server.
        if (slot != null && dock.getLevel() instanceof ServerLevel level)
            slot.setProviderOfferTick(level.getServer().getTickCount());
    }

    /** True when the side has nothing pending and none of its machines was active in the last 300 ticks. */
    public static boolean idle(PatternDockBlockEntity dock, int side) {
        DockSide slot = dock.side(side);
        // A missing side counts as idle.
        if (slot == null) return true;
        if (slot.hasPending()) return false;
        // Without a server level, a side with nothing pending counts as idle.
        if (!(dock.getLevel() instanceof ServerLevel level)) return true;
        long now = level.getServer().getTickCount();
        for (DockMachine machine : slot.machines())
            if (machine.lastActive() > 0L && now - machine.lastActive() < 300L) return false;
        return true;
    }
}
