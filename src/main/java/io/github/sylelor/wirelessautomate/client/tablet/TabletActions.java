/*
 * Each tablet action becomes one client-to-server payload stamped with the bound menu's container
 * id. Every sender funnels through send, which drops the payload when this instance was built for
 * preview. The only state is the final menu and preview flag, so the methods can be called in any
 * order. Most world edits share the TabletActionPayload layout: an action, an optional primary id,
 * an optional secondary id, a text slot and an int argument. Unused slots are filled with empty,
 * "" or 0.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.menu.TabletMarks;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.ClearIdleNetworksPayload;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;
import io.github.sylelor.wirelessautomate.packet.TabletActionPayload;
import io.github.sylelor.wirelessautomate.packet.TabletMachinesPayload;
import io.github.sylelor.wirelessautomate.packet.TabletMoveNodesPayload;
import io.github.sylelor.wirelessautomate.packet.TabletOpenNodePayload;
import io.github.sylelor.wirelessautomate.packet.TabletProfilePayload;
import io.github.sylelor.wirelessautomate.packet.TabletQueryPayload;
import io.github.sylelor.wirelessautomate.packet.TabletSelectNodePayload;
import io.github.sylelor.wirelessautomate.packet.TabletTabPayload;
import io.github.sylelor.wirelessautomate.packet.TabletTreePayload;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side senders for every C2S packet the tablet mutates the world with —
 * one call per action the screen can take. The bound container id rides every
 * payload. All senders are no-ops in preview mode.
 */
final class TabletActions {
	/**
	 * The container id is read from the menu on each send rather than copied at construction.
	 */
	private final TabletMenu menu;
	private final boolean preview; // preview mode: senders are no-ops

	TabletActions(TabletMenu menu, boolean preview) {
		this.menu = menu;
		this.preview = preview;
	}

	/** The bound container id, for payload constructors that stamp it. */
	int containerId() {
		return menu.containerId;
	}

	/** Ships a payload to the server; a no-op in preview mode. */
	void send(CustomPacketPayload payload) {
		// The preview check lives only here, so every typed sender below inherits the no-op
		// behaviour without its own guard.
		if (!preview) {
			PacketDistributor.sendToServer(payload);
		}
	}

	void tab(int tab) {
		send(new TabletTabPayload(menu.containerId, tab));
	}

	void query(TabletSnapshot.Query query) {
		send(new TabletQueryPayload(menu.containerId, query));
	}

	void selectNode(@Nullable NodeIndex.NodeKey key) {
		// A null key is sent as an empty Optional instead of failing.
		send(new TabletSelectNodePayload(menu.containerId, Optional.ofNullable(key)));
	}

	void tree(TabletTreePayload.Action action, NodeIndex.NodeKey node, int group) {
		send(new TabletTreePayload(menu.containerId, action, node, group));
	}

	void machines(TabletMachinesPayload.Action action, Optional<ResourceLocation> block) {
		send(new TabletMachinesPayload(menu.containerId, action, block));
	}

	void openNode(NodeIndex.NodeKey key) {
		send(new TabletOpenNodePayload(menu.containerId, key));
	}

	void moveNodes(List<NodeIndex.NodeKey> keys, TabletMarks marks, Optional<ResourceType> type, Optional<UUID> network) {
		// List.copyOf gives the payload an immutable snapshot of the keys, so later edits to the
		// caller's list do not reach it; a null element throws NullPointerException here.
		send(new TabletMoveNodesPayload(menu.containerId, List.copyOf(keys), marks, type, network));
	}

	void profile(TabletProfilePayload.Action action, @Nullable NodeIndex.NodeKey key, List<NodeIndex.NodeKey> keys) {
		// Key-only profile actions go out with TabletMarks.EMPTY as their marks.
		profile(action, key, keys, TabletMarks.EMPTY);
	}

	void profile(TabletProfilePayload.Action action, @Nullable NodeIndex.NodeKey key, List<NodeIndex.NodeKey> keys,
			TabletMarks marks) {
		send(new TabletProfilePayload(menu.containerId, action, Optional.ofNullable(key), keys, marks));
	}

	void clearIdleNetworks(boolean undo) {
		send(new ClearIdleNetworksPayload(menu.containerId, undo));
	}

	void networkPublic(UUID network, boolean value) {
		// The boolean rides in the int slot: true is sent as 1, false as 0.
		send(new TabletActionPayload(menu.containerId, TabletMenu.Action.NETWORK_PUBLIC, Optional.of(network),
				Optional.empty(), "", value ? 1 : 0));
	}

	void networkUse(UUID network) {
		// Uses the id-only payload constructor, the same form as remove.
		send(new TabletActionPayload(menu.containerId, TabletMenu.Action.NETWORK_USE, network));
	}

	void networkColor(UUID network, int color) {
		// The colour value travels unchanged in the int slot.
		send(new TabletActionPayload(menu.containerId, TabletMenu.Action.NETWORK_COLOR, Optional.of(network),
				Optional.empty(), "", color));
	}

	void groupPause(UUID group, boolean paused) {
		// Polarity is the reverse of networkPublic: paused true is sent as 0 and paused false as
		// 1.
		send(new TabletActionPayload(menu.containerId, TabletMenu.Action.GROUP_PAUSE, Optional.of(group),
				Optional.empty(), "", paused ? 0 : 1));
	}

	void groupIcon(UUID group, String icon) {
		// The icon string travels in the text slot, with the int argument fixed at 0.
		send(new TabletActionPayload(menu.containerId, TabletMenu.Action.GROUP_ICON, Optional.of(group),
				Optional.empty(), icon, 0));
	}

	void groupNetwork(UUID group, UUID network, boolean inGroup) {
		// The action is chosen against the current membership: a network already in the group is
		// removed, otherwise it is added.
		TabletMenu.Action action = inGroup
				? TabletMenu.Action.GROUP_REMOVE_NETWORK
				: TabletMenu.Action.GROUP_ADD_NETWORK;
		// The group id fills the primary slot and the network id the secondary slot.
		send(new TabletActionPayload(menu.containerId, action, Optional.of(group),
				Optional.of(network), "", 0));
	}

	void member(UUID network, @Nullable UUID player, String text, boolean add) {
		// The add flag selects add or remove; both the optional player id and the raw text are
		// sent, and a null player becomes an empty Optional.
		send(new TabletActionPayload(menu.containerId,
				add ? TabletMenu.Action.NETWORK_MEMBER_ADD : TabletMenu.Action.NETWORK_MEMBER_REMOVE,
				Optional.of(network), Optional.ofNullable(player), text, 0));
	}

	void team(UUID network, @Nullable UUID team, String text, boolean add) {
		// Same layout as member, with a team id in the secondary slot.
		send(new TabletActionPayload(menu.containerId,
				add ? TabletMenu.Action.NETWORK_TEAM_ADD : TabletMenu.Action.NETWORK_TEAM_REMOVE,
				Optional.of(network), Optional.ofNullable(team), text, 0));
	}

	void suggest(NetworkSuggestPayload.Kind kind, String text, UUID network) {
		send(new NetworkSuggestPayload(menu.containerId, kind, text, network));
	}

	/** A simple remove action: id-only {@link TabletActionPayload}. */
	void remove(TabletMenu.Action action, UUID id) {
		send(new TabletActionPayload(menu.containerId, action, id));
	}

	/** A simple create action: name-only {@link TabletActionPayload}. */
	void create(TabletMenu.Action action, String name) {
		send(new TabletActionPayload(menu.containerId, action, Optional.empty(), Optional.empty(), name, 0));
	}

	/** A simple rename action: id + name {@link TabletActionPayload}. */
	void rename(TabletMenu.Action action, UUID id, String name) {
		send(new TabletActionPayload(menu.containerId, action, Optional.of(id), Optional.empty(), name, 0));
	}
}
