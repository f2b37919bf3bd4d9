package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvAccessActions;
import io.github.sylelor.wirelessautomate.tv.TvClientHooks;
import io.github.sylelor.wirelessautomate.tv.TvEditing;
import io.github.sylelor.wirelessautomate.tv.TvImageUploads;
import io.github.sylelor.wirelessautomate.tv.TvLibraryActions;
import io.github.sylelor.wirelessautomate.tv.TvPictureSender;
import io.github.sylelor.wirelessautomate.tv.TvPreview;
import io.github.sylelor.wirelessautomate.tv.TvStorageContents;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Registration of the signal screen payloads. The server handlers answer the player themselves;
 * the client side hands each payload to its {@link TvClientHooks} hook, so this class names no
 * client code. The access suggestions ({@link NetworkSuggestionsPayload}) are shared with the
 * tablet and registered with its group.
 */
public final class TvPayloads {

    private TvPayloads() {}

    static void register(PayloadRegistrar registrar) {
        // Client -> server: the edits of an open screen menu.
        registrar.playToServer(TvSizePayload.TYPE, TvSizePayload.STREAM_CODEC,
                (payload, ctx) -> TvEditing.handleSize(serverPlayer(ctx), payload));
        registrar.playToServer(TvLayoutPayload.TYPE, TvLayoutPayload.STREAM_CODEC,
                (payload, ctx) -> TvEditing.handleLayout(serverPlayer(ctx), payload));
        registrar.playToServer(TvLibraryActionPayload.TYPE, TvLibraryActionPayload.STREAM_CODEC,
                (payload, ctx) -> TvLibraryActions.handle(serverPlayer(ctx), payload));
        registrar.playToServer(TvAccessActionPayload.TYPE, TvAccessActionPayload.STREAM_CODEC,
                (payload, ctx) -> TvAccessActions.handle(serverPlayer(ctx), payload));
        registrar.playToServer(TvPreviewPayload.TYPE, TvPreviewPayload.STREAM_CODEC,
                (payload, ctx) -> TvPreview.handle(serverPlayer(ctx), payload));
        registrar.playToServer(TvStorageContentsRequestPayload.TYPE, TvStorageContentsRequestPayload.STREAM_CODEC,
                (payload, ctx) -> TvStorageContents.handle(serverPlayer(ctx), payload));
        // Pictures: the upload handshake and the list of pictures a client already has cached.
        registrar.playToServer(TvImageUploadPayload.TYPE, TvImageUploadPayload.STREAM_CODEC,
                (payload, ctx) -> TvImageUploads.handle(serverPlayer(ctx), payload));
        registrar.playToServer(TvImageHavePayload.TYPE, TvImageHavePayload.STREAM_CODEC,
                (payload, ctx) -> TvPictureSender.onHave(serverPlayer(ctx), payload));

        // Server -> client.
        registrar.playToClient(TvValuesPayload.TYPE, TvValuesPayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.values.accept(payload));
        registrar.playToClient(TvArtsPayload.TYPE, TvArtsPayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.arts.accept(payload));
        registrar.playToClient(TvLayoutAckPayload.TYPE, TvLayoutAckPayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.layoutAck.accept(payload));
        registrar.playToClient(TvLibraryPayload.TYPE, TvLibraryPayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.library.accept(payload));
        registrar.playToClient(TvPreviewValuesPayload.TYPE, TvPreviewValuesPayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.preview.accept(payload));
        registrar.playToClient(TvStorageContentsPayload.TYPE, TvStorageContentsPayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.storageContents.accept(payload));
        registrar.playToClient(TvImageReplyPayload.TYPE, TvImageReplyPayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.imageReply.accept(payload));
        registrar.playToClient(TvImageDataPayload.TYPE, TvImageDataPayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.imageData.accept(payload));
        registrar.playToClient(TvImageStatePayload.TYPE, TvImageStatePayload.STREAM_CODEC,
                (payload, ctx) -> TvClientHooks.imageState.accept(payload));
        // The access list goes to the screen menu it was edited in, if that menu is still open.
        registrar.playToClient(TvAccessPayload.TYPE, TvAccessPayload.STREAM_CODEC, (payload, ctx) -> {
            if (ctx.player().containerMenu instanceof TvMenu menu && menu.containerId == payload.containerId()) {
                menu.applyAccess(payload);
            }
        });
    }

    /** The sending player, or null when it is not a server player. */
    @Nullable
    private static ServerPlayer serverPlayer(IPayloadContext ctx) {
        return ctx.player() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }
}
