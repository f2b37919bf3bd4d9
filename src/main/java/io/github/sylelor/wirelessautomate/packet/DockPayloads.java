package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.client.linker.ReachPaint;
import io.github.sylelor.wirelessautomate.dock.DockReachSync;
import io.github.sylelor.wirelessautomate.menu.DockMenu;
import io.github.sylelor.wirelessautomate.range.RouterReachSync;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Registration of the dock payloads: dock state and the linker/router reach display.
 */
public final class DockPayloads {

    private DockPayloads() {}

    /**
     * Direction is fixed per payload here: dock state and reach go to the client, and the reach
     * request goes to the server.
     */
    static void register(PayloadRegistrar registrar) {
        // Dock state -> the open dock menu.
        registrar.playToClient(DockStatePayload.TYPE, DockStatePayload.STREAM_CODEC,
                (payload, ctx) -> DockMenu.onState(payload, ctx));

        // Reach of a linker/router, painted on the client.
        registrar.playToClient(LinkerReachPayload.TYPE, LinkerReachPayload.STREAM_CODEC,
                (payload, ctx) -> ReachPaint.receive(payload));

        // Client asks for the reach: kind 0 = router, kind 1 = dock.
        registrar.playToServer(LinkerReachRequestPayload.TYPE, LinkerReachRequestPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    // Kinds other than 0 and 1 are silently dropped, with no reply sent.
                    if (payload.kind() == 0) {
                        RouterReachSync.request(serverPlayer(ctx), payload.pos());
                    } else if (payload.kind() == 1) {
                        DockReachSync.request(serverPlayer(ctx), payload.pos());
                    }
                });
    }

    /** The sending player, or null when it is not a server player. */
    @Nullable
    private static ServerPlayer serverPlayer(IPayloadContext ctx) {
        // Null whenever the context's player is not a ServerPlayer, for example outside a
        // server-side context.
        return ctx.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }
}
