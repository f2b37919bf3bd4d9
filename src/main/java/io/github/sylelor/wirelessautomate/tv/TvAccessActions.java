/*
 * Server-side handling of access edits sent from a TV's editing screen. handle first needs an open
 * TV that the player may manage, then a pass from a per-player rate gate. Suggestion requests are
 * answered with name or team candidates; every other action goes to apply, which edits the TV's
 * access and replies with the refreshed view, a result key and a clipped argument. The reply is
 * sent only when the client's connection knows the payload's channel, and it is returned either
 * way.
 */
package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.menu.TabletAccess;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.KnownPlayers;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.TeamAccess;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;
import io.github.sylelor.wirelessautomate.packet.TvAccessActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvAccessPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class TvAccessActions {

    private TvAccessActions() {}

    @Nullable
    public static CustomPacketPayload handle(
            @Nullable ServerPlayer player, TvAccessActionPayload action) {
        var tv = TvEditing.open(player, action.containerId());
        // Any failed check returns null and sends no reply. Because || short-circuits, the rate
        // gate is consulted only after the TV and permission checks pass.
        if (tv == null || !tv.canManage(player) || !GATE.allow(player.getUUID(), player.level().getGameTime())) {
            return null;
        }

        CustomPacketPayload reply = switch (action.action()) {
            // Player suggestions leave out the owner and current guests; team suggestions leave
            // out teams already listed.
            case SUGGEST_PLAYER -> new NetworkSuggestionsPayload(NetworkSuggestPayload.Kind.PLAYER,
                    action.text(), TabletAccess.players(player.server, id -> taken(tv, id), action.text()));
            case SUGGEST_TEAM -> new NetworkSuggestionsPayload(NetworkSuggestPayload.Kind.TEAM,
                    action.text(), TabletAccess.teams(tv.access().teams()::contains, action.text()));
            // apply covers the add and remove actions; any other kind reaches its default branch
            // and throws IllegalArgumentException.
            default -> apply(player, tv, action);
        };

        // Só envia se o cliente conhece o canal da resposta.
        if (player.connection != null && player.connection.hasChannel(reply)) {
            PacketDistributor.sendToPlayer(player, reply);
        }
        return reply;
    }

    // Dono e quem já está no acesso não viram sugestão.
    private static boolean taken(TvBlockEntity tv, UUID id) {
        return id.equals(tv.owner()) || tv.access().hasPlayer(id);
    }

    private static TvAccessPayload apply(
            ServerPlayer player, TvBlockEntity tv, TvAccessActionPayload action) {
        var server = player.server;
        var access = tv.access();
        String note;
        String arg = "";

        switch (action.action()) {
            // Checks run in order: unresolved name, the owner, already invited, then the member
            // cap against the current guest count. Only the last branch changes the TV, and it
            // stores the player's current known name as the guest's snapshot.
            case ADD_PLAYER -> {
                var id = TabletAccess.resolvePlayer(server, action.id(), action.text());
                if (id == null) {
                    note = "refused.known";
                } else if (id.equals(tv.owner())) {
                    note = "refused.owner";
                } else if (access.hasPlayer(id)) {
                    note = "refused.exists";
                } else if (NetworkSavedData.memberCapReached(player, access.players().size())) {
                    note = "refused.limit";
                } else {
                    arg = KnownPlayers.name(server, id);
                    tv.setAccess(access.withPlayer(id, arg));
                    note = "member.added";
                }
            }
            case REMOVE_PLAYER -> {
                var id = action.id().orElse(null);
                // A missing id and an id not on the list both give "refused.known".
                if (id == null || !access.hasPlayer(id)) {
                    note = "refused.known";
                } else {
                    // The name is looked up before the guest is removed, while its snapshot is
                    // still in the access.
                    arg = nameOf(server, access, id);
                    tv.setAccess(access.withoutPlayer(id));
                    note = "member.removed";
                }
            }
            case ADD_TEAM -> {
                var id = TabletAccess.resolveTeam(action.id(), action.text());
                if (id == null) {
                    note = "refused.team";
                } else if (access.teams().contains(id)) {
                    note = "refused.exists";
                } else if (NetworkSavedData.teamCapReached(player, access.teams().size())) {
                    note = "refused.limit";
                } else {
                    arg = teamName(id);
                    tv.setAccess(access.withTeam(id));
                    note = "team.added";
                }
            }
            case REMOVE_TEAM -> {
                var id = action.id().orElse(null);
                if (id == null || !access.teams().contains(id)) {
                    note = "refused.team";
                } else {
                    arg = teamName(id);
                    tv.setAccess(access.withoutTeam(id));
                    note = "team.removed";
                }
            }
            default -> throw new IllegalArgumentException(action.action().name());
        }

        // The view is built after setAccess, so it shows the change just made; note is the result
        // key and arg is the name shown with it.
        return new TvAccessPayload(action.containerId(), view(server, tv), note, clip(arg));
    }

    /**
     * A single gate shared by all TVs, keyed by player UUID and game time.
     */
    private static final TvRateGate GATE = new TvRateGate();

    /** Esquece o limite de taxa do jogador. */
    public static void forget(UUID player) {
        GATE.forget(player);
    }

    /** Limpa o limite de taxa de todos os jogadores. */
    public static void reset() {
        GATE.clear();
    }

    /**
     * Nome atual via KnownPlayers quando o servidor conhece o jogador; senão o
     * nome salvo no acesso.
     */
    public static TabletSnapshot.AccessView view(MinecraftServer server, TvBlockEntity tv) {
        var access = tv.access();
        if (access.isEmpty()) {
            return TabletSnapshot.AccessView.EMPTY;
        }
        var players = new ArrayList<TabletSnapshot.Guest>(access.players().size());
        for (var guest : access.players()) {
            // The online flag comes from KnownPlayers regardless of which name is used.
            var name = KnownPlayers.knows(server, guest.id())
                    ? KnownPlayers.name(server, guest.id()) : guest.name();
            players.add(new TabletSnapshot.Guest(guest.id(), name, KnownPlayers.isOnline(server, guest.id())));
        }
        return new TabletSnapshot.AccessView(players, TabletAccess.teamInfos(access.teams()));
    }

    // Nome conhecido pelo servidor, senão o salvo no acesso, senão o início do UUID.
    private static String nameOf(MinecraftServer server, TvAccess access, UUID id) {
        if (KnownPlayers.knows(server, id)) {
            return KnownPlayers.name(server, id);
        }
        for (var guest : access.players()) {
            if (guest.id().equals(id)) {
                return guest.name();
            }
        }
        // Last resort is the first eight characters of the UUID text, e.g. "123e4567" from
        // "123e4567-e89b-12d3-a456-426614174000".
        return id.toString().substring(0, 8);
    }

    private static String teamName(UUID id) {
        var info = TeamAccess.info(id);
        // An unknown team gives an empty name rather than null.
        return info == null ? "" : info.name();
    }

    private static String clip(String text) {
        // Keeps at most the first 64 characters, the same limit load applies to guest names.
        return text.length() > 64 ? text.substring(0, 64) : text;
    }
}
