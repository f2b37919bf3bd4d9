/*
 * Registers the server-bound handlers for unlinking a machine group, copying and pasting machine
 * settings and making same-block links. Each handler resolves its RouterEditHost from the
 * payload's container id and returns early when that fails. Unlink and paste results are turned
 * into PanelNoticePayload messages and sent back to the player. The public handlers return their
 * outcome so callers outside packet dispatch can check it.
 */
package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.dock.DockSameBlock;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.menu.MachineCopyPaste;
import io.github.sylelor.wirelessautomate.menu.RouterEditHost;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.range.MachineGroup;
import io.github.sylelor.wirelessautomate.range.RemoteMachines;
import io.github.sylelor.wirelessautomate.range.SameBlockLinks;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

public final class RangePayloads {
    /**
     * Each handler receives the context's player only if it is a ServerPlayer, and otherwise null,
     * so every handler must accept a null player.
     */
    static void register(PayloadRegistrar registrar) {
        registrar.playToServer(UnlinkGroupPayload.TYPE, UnlinkGroupPayload.STREAM_CODEC,
                (payload, ctx) -> handleUnlinkGroup(serverPlayer(ctx), payload));
        registrar.playToServer(MachineCopyPayload.TYPE, MachineCopyPayload.STREAM_CODEC,
                (payload, ctx) -> handleMachineCopy(serverPlayer(ctx), payload));
        registrar.playToServer(MachinePastePayload.TYPE, MachinePastePayload.STREAM_CODEC,
                (payload, ctx) -> handleMachinePaste(serverPlayer(ctx), payload));
        registrar.playToServer(LinkSameBlockPayload.TYPE, LinkSameBlockPayload.STREAM_CODEC,
                (payload, ctx) -> handleSameBlock(serverPlayer(ctx), payload));
    }

    /**
     * A dock in the main hand sends the link through DockSameBlock. In every other case, including
     * a null player, it goes to SameBlockLinks.
     */
    static void handleSameBlock(@Nullable ServerPlayer player, LinkSameBlockPayload payload) {
        if (player != null && LinkerItem.dock(player.getMainHandItem()) != null) {
            DockSameBlock.link(player, payload.pos());
        } else {
            SameBlockLinks.link(player, payload.pos());
        }
    }

    private static final String NOTICE = "gui.wirelessautomate.panel.notice.range.";

    private RangePayloads() {
    }

    @Nullable
    private static ServerPlayer serverPlayer(IPayloadContext ctx) {
        return ctx.player() instanceof ServerPlayer sp ? sp : null;
    }

    /**
     * Returns null, and sends nothing, when the host is missing, range is inactive, the group is
     * gone or stale, or the unlink changed nothing. On success it updates the editor selection,
     * marks the edit as applied, and sends and returns the notice.
     */
    @Nullable
    public static PanelNoticePayload handleUnlinkGroup(@Nullable ServerPlayer player, UnlinkGroupPayload payload) {
        RouterEditHost host = ModPayloads.host(player, payload.containerId());
        if (host == null || !host.editedRouter().rangeActive()) return null;
        RouterBlockEntity router = host.editedRouter();
        MachineGroup group = router.remoteMachines().group(payload.group());
        // The payload's block must still match the group's block, so a request naming a group id
        // that now refers to another block is ignored.
        if (group == null || !group.block().equals(payload.block())) return null;
        RemoteMachines.GroupUnlink result = router.unlinkGroup(group.id(), player);
        if (result == null || !result.changed()) return null;
        // A kept group still exists, so the editor selects ATTACHED_TARGET. Otherwise the group is
        // gone and validTarget is asked to settle the selection.
        if (result.kept()) {
            host.selectTarget(EditTarget.ATTACHED_TARGET, null, null);
        } else {
            host.validTarget();
        }
        host.editApplied();
        PanelNoticePayload notice = unlinkedGroupNotice(result);
        ModPayloads.sendNotice(player, notice);
        return notice;
    }

    /**
     * Builds the message from the unlinked machine count and the returned card count. For example,
     * 3 machines and 1 card give "unlinked" (3) · "cards_returned.one" (1). With 0 machines and 0
     * cards it falls back to group_cleared or group_removed, depending on kept.
     */
    public static PanelNoticePayload unlinkedGroupNotice(RemoteMachines.GroupUnlink result) {
        int machines = result.machines();
        MutableComponent message = null;
        if (machines > 0) {
            message = Component.translatable(NOTICE + (machines == 1 ? "unlinked.one" : "unlinked"), machines);
        }
        message = withCards(message, result.cards().size());
        if (message == null) {
            message = Component.translatable(NOTICE + (result.kept() ? "group_cleared" : "group_removed"));
        }
        return PanelNoticePayload.plain(message);
    }

    /**
     * Unlike the unlink notice, this always names the destination count, even when it is 0, and
     * adds the card part only when cards were returned.
     */
    public static PanelNoticePayload updatedNotice(RemoteMachines.Regroup result) {
        int machines = result.destinations().size();
        return PanelNoticePayload.plain(withCards(
                Component.translatable(NOTICE + (machines == 1 ? "updated.one" : "updated"), machines),
                result.cards().size()));
    }

    /**
     * Returns the message unchanged when no cards were returned, and that message may be null.
     * Otherwise it appends the card part to the message after a " · " separator, which changes the
     * message object in place.
     */
    @Nullable
    private static MutableComponent withCards(@Nullable MutableComponent message, int cards) {
        if (cards <= 0) return message;
        MutableComponent part = Component.translatable(NOTICE + (cards == 1 ? "cards_returned.one" : "cards_returned"), cards);
        return message == null ? part : message.append(" · ").append(part);
    }

    /**
     * Returns false when no host resolves. A forget request always returns true, and a copy
     * returns whatever MachineCopyPaste.copy reports.
     */
    public static boolean handleMachineCopy(@Nullable ServerPlayer player, MachineCopyPayload payload) {
        RouterEditHost host = ModPayloads.host(player, payload.containerId());
        if (host == null) return false;
        if (payload.forget()) {
            MachineCopyPaste.forget(player, host);
            return true;
        }
        return MachineCopyPaste.copy(player, host);
    }

    public static boolean handleMachinePaste(@Nullable ServerPlayer player, MachinePastePayload payload) {
        RouterEditHost host = ModPayloads.host(player, payload.containerId());
        if (host == null) return false;
        // A null notice from undo means nothing was undone, so nothing is sent and the method
        // returns false.
        if (payload.undo()) {
            PanelNoticePayload notice = MachineCopyPaste.undo(player, host);
            if (notice != null) ModPayloads.sendNotice(player, notice);
            return notice != null;
        }
        MachineCopyPaste.Pasted pasted =
                MachineCopyPaste.paste(player, host, payload.wholeGroup());
        if (pasted == null) return false;
        // The notice is sent whenever a paste result exists, even if nothing changed. The return
        // value reports only whether something changed.
        ModPayloads.sendNotice(player, pasted.notice(host.containerId()));
        return pasted.changed();
    }
}
