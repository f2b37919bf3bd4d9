package io.github.sylelor.wirelessautomate.dock;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.packet.LinkerReachPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The dock's reach payload and the two entry points that deliver it: {@link #send} and
 * {@link #request}.
 */
public final class DockReachSync {
    public static final int PLACED_TICKS = 100;

    private DockReachSync() {}

    /** The dock's payload: its position, radius, tier and up to 512 tracked machines with their sides. */
    public static LinkerReachPayload payload(PatternDockBlockEntity dock, int placedTicks) {
        // The cap bounds the payload arrays; machines beyond 512 are left out.
        int count = Math.min(dock.machineCount(), LinkerReachPayload.MAX_MACHINES);
        long[] tracked = new long[count];
        byte[] sides = new byte[count];
        int n = 0;
        // Sides are walked from 0 to 5, so under the cap the lower sides fill first.
        for (int s = 0; s < 6 && n < count; s++) {
            DockSide side = dock.side(s);
            if (side == null) continue;
            for (DockMachine m : side.machines()) {
                // Stops once the arrays are full, so n never passes count.
                if (n == count) break;
                tracked[n] = m.pos().asLong();
                // sides[n] is the dock side index of tracked[n].
                sides[n] = (byte) s;
                n++;
            }
        }
        return new LinkerReachPayload(LinkerReachPayload.DOCK, dock.getBlockPos(),
                Config.dockRadius(dock.tier()), dock.tier().ordinal(), tracked, sides, placedTicks);
    }

    /**
     * Deliver the reach payload to one real player, guarded by channel presence.
     */
    public static void send(ServerPlayer player, PatternDockBlockEntity dock, int placedTicks) {
        // Fake players and players without a connection get nothing.
        if (player instanceof FakePlayer || player.connection == null) return;
        LinkerReachPayload packet = payload(dock, placedTicks);
        // Clients that have not registered this payload's channel are skipped.
        if (player.connection.hasChannel(packet))
            PacketDistributor.sendToPlayer(player, packet, new CustomPacketPayload[0]);
    }

    /**
     * Push the dock's reach payload, but only for a dock chosen in a held linker, loaded, and
     * interactable by the player.
     */
    public static void request(@Nullable ServerPlayer player, BlockPos pos) {
        if (player == null) return;
        // A linker in either hand that chose this position is enough.
        if (!chose(player, player.getMainHandItem(), pos)
                && !chose(player, player.getOffhandItem(), pos)) return;
        ServerLevel level = player.serverLevel();
        // Checked before the block-entity lookup so it only runs on a loaded position.
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof PatternDockBlockEntity dock)
                || dock.isRemoved() || !level.mayInteract(player, pos)) return;
        send(player, dock, 0);
    }

    private static boolean chose(ServerPlayer player, ItemStack stack, BlockPos pos) {
        DockChoice dock = stack.getItem() instanceof LinkerItem ? LinkerItem.dock(stack) : null;
        // The dimension must match the player's current one, so the same coordinates chosen in
        // another dimension are ignored.
        return dock != null
                && dock.pos().pos().equals(pos)
                && dock.pos().dimension().equals(player.level().dimension());
    }
}
