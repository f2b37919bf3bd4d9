package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.menu.RepairerMenu;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.resonator.ResonanceCoreBlockEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Registration and server handlers of the resonator screen (dial, mode, state) and the crystal
 * repairer's state.
 */
public final class ResonatorPayloads {

    private ResonatorPayloads() {}

    static void register(PayloadRegistrar registrar) {
        registrar.playToServer(ResonatorDialPayload.TYPE, ResonatorDialPayload.STREAM_CODEC,
                (payload, ctx) -> handleDial(serverPlayer(ctx), payload));
        registrar.playToServer(ResonatorModePayload.TYPE, ResonatorModePayload.STREAM_CODEC,
                (payload, ctx) -> handleMode(serverPlayer(ctx), payload));
        registrar.playToClient(ResonatorStatePayload.TYPE, ResonatorStatePayload.STREAM_CODEC,
                ResonatorMenu::onState);
        registrar.playToClient(RepairerStatePayload.TYPE, RepairerStatePayload.STREAM_CODEC,
                RepairerMenu::onState);
    }

    /**
     * Sets the dial of the core behind the player's open menu. Refused for another container, a
     * non-finite value, automatic mode, or a player out of reach; the core snaps the value.
     */
    public static boolean handleDial(@Nullable ServerPlayer player, ResonatorDialPayload payload) {
        ResonanceCoreBlockEntity core = core(player, payload.containerId());
        if (core == null || !Double.isFinite(payload.mhz()) || core.auto()) {
            return false;
        }
        core.setDial(payload.mhz());
        return true;
    }

    /** Turns automatic tuning on or off; the core refuses "on" without a tuner in its frame. */
    public static boolean handleMode(@Nullable ServerPlayer player, ResonatorModePayload payload) {
        ResonanceCoreBlockEntity core = core(player, payload.containerId());
        return core != null && core.setAuto(payload.auto());
    }

    /** The formed core of the player's open resonator menu with that id, while the player is in reach. */
    @Nullable
    private static ResonanceCoreBlockEntity core(@Nullable ServerPlayer player, int containerId) {
        if (player == null || !(player.containerMenu instanceof ResonatorMenu menu)
                || menu.containerId != containerId || !menu.stillValid(player)) {
            return null;
        }
        ResonanceCoreBlockEntity core = menu.core();
        return core == null || core.isRemoved() || !core.formed() ? null : core;
    }

    @Nullable
    private static ServerPlayer serverPlayer(IPayloadContext ctx) {
        return ctx.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }
}
