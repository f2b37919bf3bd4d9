package io.github.sylelor.wirelessautomate.linker;

import io.github.sylelor.wirelessautomate.item.LinkerItem;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Shared pieces of the Linker's messages and its release in the air. */
public final class LinkerActions {
    private static final String KEY = "item.wirelessautomate.linker.released.";

    private LinkerActions() {
    }

    /** What a release let go of. */
    public enum Release { NOTHING, ROUTER, TV, DOCK }

    /** A block position as the Linker's messages show it, e.g. {@code 12, 64, -3}. */
    public static Component position(BlockPos pos) {
        return Component.literal(pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
    }

    /** Forgets whichever target the Linker holds and says so on the action bar. */
    public static Release release(ServerPlayer player, ItemStack linker) {
        Release released;
        // A linker holds one target at a time; the checks still clear every kind in case of old data.
        if (LinkerItem.router(linker) != null) {
            released = Release.ROUTER;
        } else if (LinkerItem.tv(linker) != null) {
            released = Release.TV;
        } else if (LinkerItem.dock(linker) != null) {
            released = Release.DOCK;
        } else {
            released = Release.NOTHING;
        }
        LinkerItem.setRouter(linker, null);
        LinkerItem.setTv(linker, null);
        LinkerItem.setDock(linker, null);
        player.displayClientMessage(Component.translatable(
                KEY + released.name().toLowerCase(java.util.Locale.ROOT)), true);
        return released;
    }
}
