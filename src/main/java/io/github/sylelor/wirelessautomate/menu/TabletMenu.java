package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;
import io.github.sylelor.wirelessautomate.packet.TabletFlowsPayload;
import io.github.sylelor.wirelessautomate.packet.TabletHeaderPayload;
import io.github.sylelor.wirelessautomate.packet.TabletLivePayload;
import io.github.sylelor.wirelessautomate.packet.TabletMachinesPayload;
import io.github.sylelor.wirelessautomate.packet.TabletMapPayload;
import io.github.sylelor.wirelessautomate.packet.TabletPagePayload;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.packet.TabletProfilePayload;
import io.github.sylelor.wirelessautomate.packet.TabletTreePayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;
import io.github.sylelor.wirelessautomate.registry.ModItems;
import io.github.sylelor.wirelessautomate.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The network tablet's menu. On the server it holds one viewer's parts (query, tree, machine
 * view, chosen node, flows, map, profile, actions), rebuilds the snapshot when something changed
 * and queues what the client lacks: the header, the page or only its live states, the panel, the
 * flows and the map. On the client it holds what arrived. The per-player state outlives the menu
 * through {@link TabletPlayers}.
 */
public class TabletMenu extends AbstractContainerMenu implements RouterEditHost, SuggestionsMenu {
    /** Tabs: 0 list, 1 flows, 2 map, 3 networks. */
    public static final int TABS = 4;

    /** The network and group actions of the Networks tab. */
    public enum Action {
        NETWORK_CREATE,
        NETWORK_RENAME,
        NETWORK_COLOR,
        NETWORK_PUBLIC,
        NETWORK_REMOVE,
        NETWORK_USE,
        NETWORK_MEMBER_ADD,
        NETWORK_MEMBER_REMOVE,
        NETWORK_TEAM_ADD,
        NETWORK_TEAM_REMOVE,
        GROUP_CREATE,
        GROUP_RENAME,
        GROUP_REMOVE,
        GROUP_ADD_NETWORK,
        GROUP_REMOVE_NETWORK,
        GROUP_PAUSE,
        GROUP_ICON
    }

    /** What is kept per player between openings: the chosen node and target, the tab, the tree and the machine view. */
    public record State(@Nullable NodeIndex.NodeKey chosen, EditTargetRef target, int tab,
                        TabletTree.Saved tree, TabletMachines.Saved machines) {
        public static final State EMPTY =
                new State(null, EditTargetRef.ATTACHED, 0, TabletTree.Saved.EMPTY, TabletMachines.Saved.EMPTY);
    }

    // -- server parts (null on the client) --
    @Nullable private final ServerPlayer viewer;
    @Nullable private final TabletQuery query;
    @Nullable private final TabletTree tree;
    @Nullable private final TabletMachines machines;
    @Nullable private final TabletSnapshotBuilder builder;
    @Nullable private final TabletChosenNode chosen;
    @Nullable private final TabletFlows flows;
    @Nullable private final TabletMap map;
    @Nullable private final TabletProfile profile;
    @Nullable private final TabletMenuActions actions;
    /** The next poll rebuilds at once. */
    private boolean rebuild;
    /** A throttled query waits for the next allowed rebuild. */
    private boolean queryPending;
    /** What the client has: set at open (through the open data) and at each sent header or page. */
    @Nullable private TabletSnapshot sent;
    private boolean closed;

    // -- both sides --
    private TabletSnapshot snapshot;
    private int tab;
    private final int restoredTab;
    @Nullable private final NodeIndex.NodeKey restoredNode;

    // -- client copies --
    private int version;
    @Nullable private TabletPanelPayload panel;
    private int panelVersion;
    @Nullable private TabletFlowsPayload flowsPayload;
    @Nullable private TabletMapPayload mapPayload;
    @Nullable private NetworkSuggestionsPayload suggestions;
    private int suggestionsVersion;

    /** Server: the viewer's menu, restored from the viewer's saved state, with its first snapshot built. */
    public TabletMenu(int containerId, Inventory inventory, ServerPlayer player) {
        super(ModMenus.NETWORK_TABLET.get(), containerId);
        viewer = player;
        query = new TabletQuery();
        tree = new TabletTree(player);
        machines = new TabletMachines(player.server);
        builder = new TabletSnapshotBuilder(player, query, tree, machines);
        chosen = new TabletChosenNode(player, containerId);
        flows = new TabletFlows(player, containerId);
        map = new TabletMap(player, containerId);
        profile = new TabletProfile(player, containerId, query, builder, machines);
        actions = new TabletMenuActions(this, player);
        State state = TabletPlayers.saved(player.getUUID());
        if (state != null) {
            tree.restore(state.tree());
            machines.restore(state.machines());
            if (state.chosen() != null && chosen.choose(state.chosen())) chosen.restoreTarget(state.target());
            tab = state.tab() >= 0 && state.tab() < TABS ? state.tab() : 0;
        }
        applyTab();
        restoredTab = tab;
        restoredNode = chosen.chosen();
        snapshot = builder.build(false, actions.notice(), actions.noticeId());
        sent = snapshot;
    }

    /** Client: built from the open data the server wrote with {@link #writeOpenData}. */
    public TabletMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(containerId, TabletSnapshot.HEADER_CODEC.decode(buf)
                        .withPage(TabletSnapshot.Page.STREAM_CODEC.decode(buf)),
                buf.readVarInt(), buf.readOptional(b -> NodeIndex.NodeKey.STREAM_CODEC.decode(b)).orElse(null));
    }

    /** Preview (screenshots): a client menu over a ready snapshot. */
    public TabletMenu(int containerId, Inventory inventory, TabletSnapshot snapshot) {
        this(containerId, snapshot, 0, null);
    }

    private TabletMenu(int containerId, TabletSnapshot snapshot, int tab, @Nullable NodeIndex.NodeKey node) {
        super(ModMenus.NETWORK_TABLET.get(), containerId);
        viewer = null;
        query = null;
        tree = null;
        machines = null;
        builder = null;
        chosen = null;
        flows = null;
        map = null;
        profile = null;
        actions = null;
        this.snapshot = snapshot;
        this.tab = tab;
        restoredTab = tab;
        restoredNode = node;
    }

    // ---------------------------------------------------------------- opening

    /** Opens the tablet as it was left (the overview on first use). */
    public static void open(ServerPlayer player) {
        TabletMenu[] built = new TabletMenu[1];
        player.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> built[0] = new TabletMenu(id, inventory, player),
                        Component.translatable("item.wirelessautomate.network_tablet")),
                buf -> built[0].writeOpenData(buf));
    }

    /** Opens the tablet on the list with {@code node} chosen and its target set to {@code target}. */
    public static void open(ServerPlayer player, NodeIndex.NodeKey node, EditTargetRef target) {
        // An open tablet saves its own state when it closes, so it closes before the new state is set.
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        State base = TabletPlayers.saved(player.getUUID());
        if (base == null) base = State.EMPTY;
        TabletPlayers.save(player.getUUID(), new State(node, target, 0, base.tree(), base.machines()));
        open(player);
    }

    /** Writes what the client constructor reads: the header, the page, the tab and the chosen node. */
    public void writeOpenData(RegistryFriendlyByteBuf buf) {
        TabletSnapshot.HEADER_CODEC.encode(buf, snapshot);
        TabletSnapshot.Page.STREAM_CODEC.encode(buf, snapshot.page());
        buf.writeVarInt(tab);
        buf.writeOptional(Optional.ofNullable(chosenNode()), (b, key) -> NodeIndex.NodeKey.STREAM_CODEC.encode(b, key));
    }

    @Nullable
    public static State savedState(UUID player) {
        return TabletPlayers.saved(player);
    }

    /** Drops what was kept for the player (logout). */
    public static void forget(UUID player) {
        TabletPlayers.forget(player);
    }

    /** Drops every player's tablet state and the shared sample (a new server). */
    public static void reset() {
        TabletPlayers.reset();
        TabletSample.reset();
    }

    /**
     * Whether the router is within its tier's range of the player (0 = no limit); from another
     * dimension only when the tier talks across dimensions.
     */
    public static boolean inReach(ServerPlayer player, RouterBlockEntity router) {
        Config.TierValues tier = Config.TIERS.get(router.tier());
        if (router.getLevel() != player.level()) return tier.crossDimension().get();
        double range = tier.range().get();
        return range == 0 || player.distanceToSqr(router.getBlockPos().getCenter()) <= range * range;
    }

    /** The tablet the player carries: in a hand first, then anywhere in the inventory; EMPTY without one. */
    public static ItemStack tabletStack(Player player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.is(ModItems.NETWORK_TABLET.get())) return stack;
        }
        Inventory inventory = player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(ModItems.NETWORK_TABLET.get())) return stack;
        }
        return ItemStack.EMPTY;
    }

    // ---------------------------------------------------------------- server loop

    public TabletSnapshot.Query query() {
        return query != null ? query.query() : snapshot.query();
    }

    /** Sets the list's search; the next poll rebuilds at once. */
    public void setQuery(TabletSnapshot.Query next) {
        if (query == null) return;
        query.set(next);
        rebuild = true;
    }

    /**
     * A search sent by the client: rebuilt at once while the player's forced-rebuild budget
     * lasts, else picked up by the next throttled rebuild.
     */
    public void requestQuery(TabletSnapshot.Query next) {
        if (query == null || viewer == null) return;
        query.set(next);
        if (TabletPlayers.takeForced(viewer.getUUID(), viewer.server.getTickCount())) {
            rebuild = true;
        } else {
            queryPending = true;
        }
    }

    public int tab() {
        return tab;
    }

    /** Switches the tab; refused outside 0..3. */
    public boolean setTab(int next) {
        if (next < 0 || next >= TABS) return false;
        if (next != tab) {
            tab = next;
            rebuild = true;
        }
        applyTab();
        return true;
    }

    private void applyTab() {
        if (builder == null) return;
        builder.listOpen(tab == 0);
        flows.tab(tab);
        map.tab(tab);
    }

    /** A machine view toggle; true when it changed something. */
    public boolean machines(TabletMachinesPayload.Action action, Optional<ResourceLocation> block) {
        if (machines == null || !machines.apply(action, block)) return false;
        rebuild = true;
        return true;
    }

    /** A tree toggle; true when accepted. */
    public boolean tree(TabletTreePayload.Action action, NodeIndex.NodeKey node, int group) {
        if (tree == null || !tree.apply(action, node, group)) return false;
        rebuild = true;
        return true;
    }

    /** A profile action; -1 when refused, else how many nodes it touched. */
    public int profile(TabletProfilePayload.Action action, @Nullable NodeIndex.NodeKey key,
                       List<NodeIndex.NodeKey> keys, TabletMarks marks) {
        if (profile == null) return -1;
        int result = profile.run(action, key, keys, marks);
        rebuild = true;
        return result;
    }

    /** Moves the chosen or marked nodes to a network; -1 when refused. */
    public int moveNodes(List<NodeIndex.NodeKey> keys, TabletMarks marks, Optional<ResourceType> type,
                         Optional<UUID> network) {
        return actions == null ? -1 : actions.moveNodes(keys, marks, type, network, machines);
    }

    /** Opens a node's router screen from afar. */
    public boolean openNode(NodeIndex.NodeKey key) {
        return actions != null && actions.openNode(key);
    }

    /** A network or group action of the Networks tab. */
    public boolean action(Action act, Optional<UUID> target, Optional<UUID> other, String text, int value) {
        return actions != null && actions.apply(act, target, other, text, value);
    }

    public void requestRebuild() {
        rebuild = true;
    }

    public boolean chooseNode(@Nullable NodeIndex.NodeKey key) {
        return chosen != null && chosen.choose(key);
    }

    @Nullable
    public NodeIndex.NodeKey chosenNode() {
        return chosen != null ? chosen.chosen() : null;
    }

    public boolean canUndo() {
        return profile != null && profile.canUndo();
    }

    /** The last profile notice shown to the viewer, or null. */
    @Nullable
    public Component lastNotice() {
        return profile != null ? profile.lastNotice() : null;
    }

    public TabletTree treeState() {
        return tree;
    }

    public TabletMachines machinesState() {
        return machines;
    }

    /**
     * The rebuilt snapshot, or null while nothing is due: a forced rebuild, a sample every 20
     * ticks, or a change of the index or the networks at most every 5 ticks.
     */
    @Nullable
    public TabletSnapshot pollSnapshot() {
        if (viewer == null || builder == null) return null;
        long now = viewer.server.getTickCount();
        boolean sample = builder.sampleDue(now);
        boolean due = rebuild || sample
                || (queryPending || builder.worldChanged(viewer.server)) && builder.rebuildAllowed(now);
        if (!due) return null;
        rebuild = false;
        queryPending = false;
        snapshot = builder.build(sample, actions.notice(), actions.noticeId());
        return snapshot;
    }

    @Nullable
    public TabletPanelPayload pollPanel() {
        return chosen != null ? chosen.poll() : null;
    }

    @Nullable
    public TabletFlowsPayload pollFlows() {
        return flows != null ? flows.poll() : null;
    }

    /**
     * Everything due for the viewer now: the header when it changed, the page when it changed
     * beyond its live states (else only the live states), the panel, the flows and the map.
     */
    public List<CustomPacketPayload> pollPayloads() {
        List<CustomPacketPayload> out = new ArrayList<>();
        if (viewer == null) return out;
        TabletSnapshot built = pollSnapshot();
        if (built != null) {
            TabletSnapshot.Page page = built.page();
            if (sent == null || !header(sent).equals(header(built))) {
                out.add(new TabletHeaderPayload(containerId, built));
            }
            TabletSnapshot.Page before = sent == null ? null : sent.page();
            if (before == null || !before.sameExceptLive(page)) {
                out.add(new TabletPagePayload(containerId, page));
            } else if (!before.equals(page)) {
                out.add(new TabletLivePayload(containerId, page.lives(), page.machineLives()));
            }
            sent = built;
        }
        TabletPanelPayload panelNow = pollPanel();
        if (panelNow != null) out.add(panelNow);
        TabletFlowsPayload flowsNow = pollFlows();
        if (flowsNow != null) out.add(flowsNow);
        TabletMapPayload mapNow = map.poll();
        if (mapNow != null) out.add(mapNow);
        return out;
    }

    private static final TabletSnapshot.Page NO_PAGE = TabletSnapshot.EMPTY.page();

    private static TabletSnapshot header(TabletSnapshot snapshot) {
        return snapshot.withPage(NO_PAGE);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (viewer == null || closed) return;
        for (CustomPacketPayload payload : pollPayloads()) {
            if (viewer.connection != null && viewer.connection.hasChannel(payload)) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (viewer == null) return;
        closed = true;
        TabletPlayers.save(viewer.getUUID(),
                new State(chosen.chosen(), chosen.targetRef(), tab, tree.save(), machines.save()));
        flows.stop();
        map.stop();
        machines.stop();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return viewer == null || !tabletStack(player).isEmpty();
    }

    // ---------------------------------------------------------------- RouterEditHost

    @Override
    public int containerId() {
        return containerId;
    }

    @Override
    @Nullable
    public RouterBlockEntity editedRouter() {
        return chosen != null ? chosen.editedRouter() : null;
    }

    /** Editable while open, with the tablet carried and the chosen router loaded and in reach. */
    @Override
    public boolean canEdit(ServerPlayer player) {
        if (viewer == null || closed || tabletStack(player).isEmpty()) return false;
        RouterBlockEntity router = editedRouter();
        return router != null && inReach(player, router);
    }

    @Override
    public EditTargetRef targetRef() {
        return chosen != null ? chosen.targetRef() : EditTargetRef.ATTACHED;
    }

    @Override
    @Nullable
    public EditTarget actionTarget() {
        return chosen != null ? chosen.actionTarget() : null;
    }

    @Override
    public EditTarget validTarget() {
        return chosen != null ? chosen.validTarget() : EditTarget.ATTACHED_TARGET;
    }

    @Override
    public boolean selectTarget(EditTarget target, @Nullable BlockPos pos, @Nullable ResourceLocation id) {
        return chosen != null && chosen.selectTarget(target, pos, id);
    }

    @Override
    public FilterOrigin filterOrigin() {
        return FilterOrigin.TABLET;
    }

    @Override
    public void editApplied() {
        if (chosen != null) chosen.editApplied();
        rebuild = true;
    }

    // ---------------------------------------------------------------- client side

    public TabletSnapshot snapshot() {
        return snapshot;
    }

    /** Grows with every snapshot change the client applied. */
    public int version() {
        return version;
    }

    public void applySnapshot(TabletSnapshot next) {
        snapshot = next;
        version++;
    }

    public void applyHeader(TabletSnapshot header) {
        applySnapshot(header.withPage(snapshot.page()));
    }

    public void applyPage(TabletSnapshot.Page page) {
        applySnapshot(snapshot.withPage(page));
    }

    public void applyLive(TabletLivePayload live) {
        applySnapshot(snapshot.withPage(snapshot.page().withLives(live.lives(), live.machines())));
    }

    @Nullable
    public TabletPanelPayload panel() {
        return panel;
    }

    public int panelVersion() {
        return panelVersion;
    }

    public void applyPanel(TabletPanelPayload payload) {
        panel = payload;
        panelVersion++;
    }

    @Nullable
    public TabletFlowsPayload flows() {
        return flowsPayload;
    }

    public void applyFlows(TabletFlowsPayload payload) {
        flowsPayload = payload;
    }

    /** The map points last received, or null before the map tab got any. */
    @Nullable
    public TabletMapPayload mapPoints() {
        return mapPayload;
    }

    public void applyMap(TabletMapPayload payload) {
        mapPayload = payload;
    }

    /** The tab the tablet was left on. */
    public int restoredTab() {
        return restoredTab;
    }

    /** The node chosen when the tablet opened, or null. */
    @Nullable
    public NodeIndex.NodeKey restoredNode() {
        return restoredNode;
    }

    @Override
    public void applySuggestions(NetworkSuggestionsPayload payload) {
        suggestions = payload;
        suggestionsVersion++;
    }

    @Override
    @Nullable
    public NetworkSuggestionsPayload suggestions() {
        return suggestions;
    }

    @Override
    public int suggestionsVersion() {
        return suggestionsVersion;
    }
}
