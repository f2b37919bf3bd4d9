/*
 * Turns dial and mode requests from the screen into packets for the server, each tagged with the
 * menu's container id. DialRow receives an instance and calls it when the player changes the dial
 * or the mode.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorDialPayload;
import io.github.sylelor.wirelessautomate.packet.ResonatorModePayload;
import io.github.sylelor.wirelessautomate.resonator.Tuning;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/** Client packet actions sent only by Resonator screens. */
final class ResonatorScreenActions {

    private final ResonatorMenu menu;

    ResonatorScreenActions(ResonatorMenu menu) {
        this.menu = menu;
    }

    void setDial(double mhz) {
        // The dial value is clamped with Tuning.clampDial before sending, so the payload always
        // carries an in-range value.
        send(new ResonatorDialPayload(this.menu.containerId, Tuning.clampDial(mhz)));
    }

    void setAuto(boolean auto) {
        send(new ResonatorModePayload(this.menu.containerId, auto));
    }

    /** Sends to the server; does nothing without a connection. */
    private static void send(CustomPacketPayload payload) {
        // Without a client connection the request is dropped silently, and nothing is queued for
        // later.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(payload);
        }
    }
}
