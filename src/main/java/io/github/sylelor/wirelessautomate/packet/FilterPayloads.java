/*
 * Registers the filter editor's three payloads on the shared registrar. The open and edit requests
 * go to the server, with the sender narrowed to a ServerPlayer; the filter view goes to
 * FilterMenu.onState on the client.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.menu.FilterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterFaceFilterTarget;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Registration of the filter editor payloads: opening a face's filter, the edits, and the view
 * sent back to the client.
 */
public final class FilterPayloads {

    private FilterPayloads() {}

    static void register(PayloadRegistrar registrar) {
        registrar.playToServer(OpenFilterPayload.TYPE, OpenFilterPayload.STREAM_CODEC,
                (payload, ctx) -> RouterFaceFilterTarget.handleOpen(serverPlayer(ctx), payload));
        registrar.playToServer(EditFilterPayload.TYPE, EditFilterPayload.STREAM_CODEC,
                (payload, ctx) -> FilterMenu.handleEdit(serverPlayer(ctx), payload));
        registrar.playToClient(FilterStatePayload.TYPE, FilterStatePayload.STREAM_CODEC,
                FilterMenu::onState);
    }

    @Nullable
    private static ServerPlayer serverPlayer(IPayloadContext ctx) {
        // Gives null when the context's player is not a server player, and that null is passed to
        // the open or edit handler as it is.
        return ctx.player() instanceof ServerPlayer player ? player : null;
    }
}
