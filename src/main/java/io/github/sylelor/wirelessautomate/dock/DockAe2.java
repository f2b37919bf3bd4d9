package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.compat.ae2.Ae2Dock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Entry point to the AE2 integration. Every call into Ae2Dock is fenced
 * behind the AE2 presence check.
 */
public final class DockAe2 {
    /**
     * Evaluated once at class load, so a missing mod list leaves this false for good.
     */
    public static final boolean LOADED = ModList.get() != null && ModList.get().isLoaded("ae2");

    private DockAe2() {}

    public static void register(RegisterCapabilitiesEvent event) {
        // Ae2Dock is only reached when AE2 is present, so its AE2 types are never resolved without
        // it.
        if (LOADED) Ae2Dock.register(event);
    }

    /**
     * Whether a provider offered on the dock's side recently, or one sits
     * next to that side.
     */
    public static boolean hasProvider(PatternDockBlockEntity dock, int src) {
        if (!LOADED) return false;
        // Client-side or missing levels never report a provider.
        if (!(dock.getLevel() instanceof ServerLevel level)) return false;
        DockSide side = dock.side(src);
        // A recent offer skips the neighbour check below.
        if (side != null && side.offeredWithin(level.getServer().getTickCount())) return true;
        return Ae2Dock.providerNextTo(dock, src);
    }

    /** Records the tick at which a provider offered on this side. */
    public static void offered(PatternDockBlockEntity dock, int src) {
        DockSide side = dock.side(src);
        // Offers are dropped on the client or when the side index has no DockSide.
        if (side != null && dock.getLevel() instanceof ServerLevel level) {
            side.setProviderOfferTick(level.getServer().getTickCount());
        }
    }

    @Nullable
    public static DockReturnNetwork target(ServerLevel level, BlockPos pos, Direction face) {
        return LOADED ? Ae2Dock.target(level, pos, face) : null;
    }

    public static boolean lockedUntilResult(PatternDockBlockEntity dock, int src) {
        // The && stops before Ae2Dock when AE2 is absent.
        return LOADED && Ae2Dock.lockedUntilResult(dock, src);
    }
}
