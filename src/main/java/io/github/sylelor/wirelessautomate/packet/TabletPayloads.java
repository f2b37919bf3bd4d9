package io.github.sylelor.wirelessautomate.packet;

import io.github.sylelor.wirelessautomate.menu.SuggestionsMenu;
import io.github.sylelor.wirelessautomate.menu.TabletAccess;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.jetbrains.annotations.Nullable;

/**
 * Registration and handlers of the tablet payloads. Every server handler acts only on the
 * sender's open {@link TabletMenu} with the payload's container id, and the public ones return
 * what they did so game tests can call them directly. Client-bound payloads go into the open
 * menu with the same id. The network access suggestions, shared with the signal screen, are
 * registered here too.
 */
public final class TabletPayloads {

    private TabletPayloads() {
    }

    static void register(PayloadRegistrar registrar) {
        // Client -> server.
        registrar.playToServer(TabletQueryPayload.TYPE, TabletQueryPayload.STREAM_CODEC,
                (payload, ctx) -> handleQuery(serverPlayer(ctx), payload));
        registrar.playToServer(TabletTabPayload.TYPE, TabletTabPayload.STREAM_CODEC,
                (payload, ctx) -> handleTab(serverPlayer(ctx), payload));
        registrar.playToServer(TabletSelectNodePayload.TYPE, TabletSelectNodePayload.STREAM_CODEC,
                (payload, ctx) -> handleSelectNode(serverPlayer(ctx), payload));
        registrar.playToServer(TabletTreePayload.TYPE, TabletTreePayload.STREAM_CODEC,
                (payload, ctx) -> handleTree(serverPlayer(ctx), payload));
        registrar.playToServer(TabletMachinesPayload.TYPE, TabletMachinesPayload.STREAM_CODEC,
                (payload, ctx) -> handleMachines(serverPlayer(ctx), payload));
        registrar.playToServer(TabletOpenNodePayload.TYPE, TabletOpenNodePayload.STREAM_CODEC,
                (payload, ctx) -> handleOpenNode(serverPlayer(ctx), payload));
        registrar.playToServer(TabletProfilePayload.TYPE, TabletProfilePayload.STREAM_CODEC,
                (payload, ctx) -> handleProfile(serverPlayer(ctx), payload));
        registrar.playToServer(TabletMoveNodesPayload.TYPE, TabletMoveNodesPayload.STREAM_CODEC,
                (payload, ctx) -> handleMoveNodes(serverPlayer(ctx), payload));
        registrar.playToServer(TabletActionPayload.TYPE, TabletActionPayload.STREAM_CODEC,
                (payload, ctx) -> handleAction(serverPlayer(ctx), payload));
        registrar.playToServer(NetworkSuggestPayload.TYPE, NetworkSuggestPayload.STREAM_CODEC,
                (payload, ctx) -> handleSuggest(serverPlayer(ctx), payload));
        registrar.playToServer(OpenTabletPayload.TYPE, OpenTabletPayload.STREAM_CODEC,
                (payload, ctx) -> handleOpen(serverPlayer(ctx)));

        // Server -> client, into the open menu of the same id.
        registrar.playToClient(TabletHeaderPayload.TYPE, TabletHeaderPayload.STREAM_CODEC, (payload, ctx) -> {
            TabletMenu menu = clientMenu(ctx.player(), payload.containerId());
            if (menu != null) menu.applyHeader(payload.header());
        });
        registrar.playToClient(TabletPagePayload.TYPE, TabletPagePayload.STREAM_CODEC, (payload, ctx) -> {
            TabletMenu menu = clientMenu(ctx.player(), payload.containerId());
            if (menu != null) menu.applyPage(payload.page());
        });
        registrar.playToClient(TabletLivePayload.TYPE, TabletLivePayload.STREAM_CODEC, (payload, ctx) -> {
            TabletMenu menu = clientMenu(ctx.player(), payload.containerId());
            if (menu != null) menu.applyLive(payload);
        });
        registrar.playToClient(TabletPanelPayload.TYPE, TabletPanelPayload.STREAM_CODEC, (payload, ctx) -> {
            TabletMenu menu = clientMenu(ctx.player(), payload.containerId());
            if (menu != null) menu.applyPanel(payload);
        });
        registrar.playToClient(TabletFlowsPayload.TYPE, TabletFlowsPayload.STREAM_CODEC, (payload, ctx) -> {
            TabletMenu menu = clientMenu(ctx.player(), payload.containerId());
            if (menu != null) menu.applyFlows(payload);
        });
        registrar.playToClient(TabletMapPayload.TYPE, TabletMapPayload.STREAM_CODEC, (payload, ctx) -> {
            TabletMenu menu = clientMenu(ctx.player(), payload.containerId());
            if (menu != null) menu.applyMap(payload);
        });
        // The reply carries no container id: it goes to whichever suggesting menu is open.
        registrar.playToClient(NetworkSuggestionsPayload.TYPE, NetworkSuggestionsPayload.STREAM_CODEC,
                (payload, ctx) -> {
                    if (ctx.player() != null && ctx.player().containerMenu instanceof SuggestionsMenu menu) {
                        menu.applySuggestions(payload);
                    }
                });
    }

    /** The list's search. */
    public static boolean handleQuery(@Nullable ServerPlayer player, TabletQueryPayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        if (menu == null) return false;
        menu.requestQuery(payload.query());
        return true;
    }

    /** The tab switch; an unknown tab is refused. */
    public static boolean handleTab(@Nullable ServerPlayer player, TabletTabPayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        return menu != null && menu.setTab(payload.tab());
    }

    /** Chooses (or, empty, clears) the node whose panel is sent; an invisible node is refused. */
    public static boolean handleSelectNode(@Nullable ServerPlayer player, TabletSelectNodePayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        return menu != null && menu.chooseNode(payload.node().orElse(null));
    }

    /** Opens or closes a router in the tree, collapses or expands a group, shows all or few. */
    public static boolean handleTree(@Nullable ServerPlayer player, TabletTreePayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        return menu != null && menu.tree(payload.action(), payload.node(), payload.group());
    }

    /** The machine view: mode switch and block toggles. */
    public static boolean handleMachines(@Nullable ServerPlayer player, TabletMachinesPayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        return menu != null && menu.machines(payload.action(), payload.block());
    }

    /** Opens the node's router screen from afar. */
    public static boolean handleOpenNode(@Nullable ServerPlayer player, TabletOpenNodePayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        return menu != null && menu.openNode(payload.node());
    }

    /** A profile copy, paste, undo or forget; -1 when refused, else how many nodes it touched. */
    public static int handleProfile(@Nullable ServerPlayer player, TabletProfilePayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        // A key list over the codec's cap is refused whole, before any key is looked at.
        return menu == null || payload.keys().size() > TabletProfilePayload.MAX_KEYS ? -1
                : menu.profile(payload.action(), payload.key().orElse(null), payload.keys(), payload.marks());
    }

    /** Moves routers (or what is marked) to a network; -1 when refused, else how many moved. */
    public static int handleMoveNodes(@Nullable ServerPlayer player, TabletMoveNodesPayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        return menu == null ? -1
                : menu.moveNodes(payload.nodes(), payload.marks(), payload.resource(), payload.network());
    }

    /** A network or group action of the Networks tab. */
    public static boolean handleAction(@Nullable ServerPlayer player, TabletActionPayload payload) {
        TabletMenu menu = menu(player, payload.containerId());
        return menu != null && menu.action(payload.action(), payload.target(), payload.other(),
                payload.text(), payload.value());
    }

    /** Player or team suggestions for a network's access box, answered to the open suggesting menu. */
    public static boolean handleSuggest(@Nullable ServerPlayer player, NetworkSuggestPayload payload) {
        if (player == null || !(player.containerMenu instanceof SuggestionsMenu)
                || player.containerMenu.containerId != payload.containerId()) {
            return false;
        }
        List<NetworkSuggestionsPayload.Suggestion> found =
                TabletAccess.suggestions(player, payload.kind(), payload.text(), payload.network());
        if (found == null) return false;
        NetworkSuggestionsPayload reply = new NetworkSuggestionsPayload(payload.kind(), payload.text(),
                found.size() > 8 ? List.copyOf(found.subList(0, 8)) : found);
        if (player.connection != null && player.connection.hasChannel(reply)) {
            PacketDistributor.sendToPlayer(player, reply);
        }
        return true;
    }

    /** Opens the tablet the player carries, as using it in the air does; an open tablet stays as it is. */
    public static boolean handleOpen(@Nullable ServerPlayer player) {
        if (player == null || player.containerMenu instanceof TabletMenu || TabletMenu.tabletStack(player).isEmpty()) {
            return false;
        }
        TabletMenu.open(player);
        return true;
    }

    /** The sender's open tablet menu with that id, or null. */
    @Nullable
    private static TabletMenu menu(@Nullable ServerPlayer player, int containerId) {
        return player != null && player.containerMenu instanceof TabletMenu menu && menu.containerId == containerId
                ? menu : null;
    }

    @Nullable
    private static TabletMenu clientMenu(@Nullable Player player, int containerId) {
        if (player == null) return null;
        AbstractContainerMenu open = player.containerMenu;
        return open instanceof TabletMenu menu && menu.containerId == containerId ? menu : null;
    }

    /** The sending player, or null when it is not a server player. */
    @Nullable
    private static ServerPlayer serverPlayer(IPayloadContext ctx) {
        return ctx.player() instanceof ServerPlayer player ? player : null;
    }
}
