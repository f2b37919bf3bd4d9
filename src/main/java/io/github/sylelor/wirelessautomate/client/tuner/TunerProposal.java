package io.github.sylelor.wirelessautomate.client.tuner;

import io.github.sylelor.wirelessautomate.packet.ConfiguratorCancelPayload;
import io.github.sylelor.wirelessautomate.packet.ConfiguratorProposalPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The configurator proposal currently shown in the world, as received from the server.
 *
 * <p>It stays until its time runs out, the player looks at another block for long enough, the
 * machine disappears, or the player respawns or logs out.
 */
@EventBusSubscriber(modid = "wirelessautomate", value = Dist.CLIENT)
public final class TunerProposal {
    /** Upper bound on how long a proposal stays shown, in ticks. */
    static final int MAX_TICKS = 8 * 50;

    /** Consecutive ticks aimed at another block before the proposal is dismissed. */
    static final int AIM_AWAY_TICKS = 40;

    /**
     * until is an absolute game time in ticks.
     */
    public record Shown(BlockPos machine, List<ConfiguratorProposalPayload.Face> faces, long until) {}

    /**
     * Remembered so a proposal from another level is never shown.
     */
    private static @Nullable ClientLevel level;
    private static @Nullable Shown shown;
    private static int aimAway;

    private TunerProposal() {}

    public static void receive(ConfiguratorProposalPayload payload) {
        ClientLevel current = Minecraft.getInstance().level;
        if (payload.faces().isEmpty() || current == null) {
            clear();
            return;
        }
        // The server's duration is kept within MAX_TICKS.
        int ticks = Math.clamp(payload.ticks(), 0, MAX_TICKS);
        level = current;
        shown = new Shown(payload.machine(), payload.faces(), current.getGameTime() + ticks);
        aimAway = 0;
        TunerPaint.build(shown);
    }

    public static @Nullable Shown current() {
        Shown proposal = shown;
        ClientLevel current = Minecraft.getInstance().level;
        // until is inclusive: the proposal still shows on that tick.
        if (proposal == null || current == null || current != level || current.getGameTime() > proposal.until()) {
            return null;
        }
        return proposal;
    }

    /** The player was recreated (respawn or dimension change): dismiss the proposal and tell the server. */
    @SubscribeEvent
    static void onClone(ClientPlayerNetworkEvent.Clone event) {
        if (shown != null) dismiss();
    }

    /** Logging out drops the proposal locally. */
    @SubscribeEvent
    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        if (shown != null) clear();
    }

    /**
     * Called every client tick with the block the player aims at, if any. Clears an expired proposal;
     * aiming at another block for {@link #AIM_AWAY_TICKS} ticks in a row dismisses it.
     */
    static void tickAim(@Nullable BlockPos aimed) {
        Shown proposal = current();
        if (proposal == null) {
            // Expiry clears locally only; no cancel is sent.
            if (shown != null) clear();
            return;
        }
        // Aiming at nothing neither resets nor advances the count.
        if (aimed == null) return;
        if (aimed.equals(proposal.machine())) {
            aimAway = 0;
            return;
        }
        if (++aimAway >= AIM_AWAY_TICKS) dismiss();
    }

    private static void dismiss() {
        Shown proposal = shown;
        // Cleared before sending; the cancel goes out only while a connection exists.
        clear();
        // The server is told as well, so it drops its copy of the proposal.
        if (proposal != null && Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new ConfiguratorCancelPayload(proposal.machine()));
        }
    }

    public static void clear() {
        level = null;
        shown = null;
        aimAway = 0;
        // Building with null empties the paint and sets machine to null.
        TunerPaint.build(null);
    }
}
