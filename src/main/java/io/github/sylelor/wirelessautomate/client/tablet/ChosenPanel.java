package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.menu.PanelAccess;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.packet.TabletProfilePayload;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.Nullable;

/**
 * The chosen node's {@link NodePanel} on the tablet, fed by the {@link TabletPanelPayload}
 * the menu carries for that node.
 */
final class ChosenPanel {

  private final TabletList list;
  private final TabletMenu menu;
  private @Nullable NodePanel panel;
  private NodeIndex.@Nullable NodeKey panelNode;
  private int panelVersion = -1;
  // The node the server last reported an open panel for.
  private NodeIndex.@Nullable NodeKey serverNode;
  private int dropCheckedVersion = -1;
  // Type to show once the chosen node's panel is created.
  private @Nullable ResourceType openOn;

  ChosenPanel(TabletList list, TabletMenu menu, NodeIndex.@Nullable NodeKey restored) {
    this.list = list;
    this.menu = menu;
    // Seeded with the restored node, so a "no open node" report right after reopening can clear
    // that choice.
    this.serverNode = restored;
  }

  /** The fed payload for the chosen node, or null when its data has not arrived yet. */
  @Nullable TabletPanelPayload payload() {
    TabletPanelPayload payload = menu.panel();
    // The menu holds one payload for whichever node it last received. A payload for any other node
    // is treated as not arrived, so stale data never shows under a new choice.
    return payload != null && list.chosen != null && payload.node().equals(Optional.of(list.chosen))
        ? payload
        : null;
  }

  /** The chosen node's panel, or null when no node is chosen or its data has not arrived yet. */
  @Nullable NodePanel panel() {
    syncPanel();
    return panel;
  }

  /** Shows the given type on the chosen node's panel, now or once the panel is created. */
  void openOn(ResourceType type) {
    list.chipType = type;
    // Selects now only if the panel belongs to the chosen node; otherwise the type is kept until
    // syncPanel builds the panel.
    if (panel != null && list.chosen != null && list.chosen.equals(panelNode)) {
      panel.select(type);
    } else {
      openOn = type;
    }
  }

  /** The panel as of the last sync, without syncing. */
  @Nullable NodePanel current() {
    return panel;
  }

  private void syncPanel() {
    TabletPanelPayload payload = payload();
    Optional<RouterSnapshot> snap = payload == null ? Optional.empty() : payload.snapshot();
    if (snap.isEmpty()) {
      panel = null;
      panelNode = null;
    } else {
      RouterSnapshot s = snap.get();
      // list.chosen is non-null here, since payload() returns null without a chosen node.
      if (panel == null || !list.chosen.equals(panelNode)) {
        // Page priority: a pending openOn, then the previous panel's page (carried across node
        // switches), then the list's chip type.
        ResourceType type = openOn != null ? openOn : panel != null ? panel.type() : list.chipType;
        openOn = null;
        // Initial facing is the range face when a range is present, else the node's facing.
        panel = new NodePanel(new PanelActions(), s, s.range().present() ? s.range().face() : s.facing());
        panel.showType(type);
        panelNode = list.chosen;
      } else if (panelVersion != menu.panelVersion()) {
        panel.setSnapshot(s);
      }
      panelVersion = menu.panelVersion();
      // Reapplied each sync, because access can change without a new panel being built.
      panel.readOnly(readOnlyReason(payload));
      // Keep the list's chip type in step with the panel's page.
      list.chipType = panel.type();
    }
  }

  /** Null when editable; otherwise the reason the panel is read-only. */
  static @Nullable Component readOnlyReason(TabletPanelPayload payload) {
    if (payload.access() == PanelAccess.EDIT) return null;
    if (payload.access() == PanelAccess.READ_UNLOADED) {
      return Component.translatable("gui.wirelessautomate.panel.readonly.unloaded");
    }
    Component tier = payload.snapshot()
        .map(s -> Component.translatable(s.tier().translationKey()))
        .orElse(Component.empty());
    // A negative distance means the node is in another dimension.
    return payload.distance() < 0
        ? Component.translatable("gui.wirelessautomate.panel.readonly.dimension", tier)
        : Component.translatable(
            "gui.wirelessautomate.panel.readonly.range", tier, payload.range());
  }

  /** True when the chosen node's panel answers edit commands. */
  boolean canEdit() {
    TabletPanelPayload payload = payload();
    return payload != null && payload.access() == PanelAccess.EDIT;
  }

  private final class PanelActions implements NodePanel.Actions {
    @Override public int containerId() {
      return list.actions.containerId();
    }
    @Override public void send(CustomPacketPayload payload) {
      list.actions.send(payload);
    }
    @Override public void undoPaste() {
      list.actions.profile(
          TabletProfilePayload.Action.UNDO,
          null, List.of());
    }
    @Override public void clearIdleNetworks(boolean undo) {
      list.actions.clearIdleNetworks(undo);
    }
  }

  /** When the server reports no open node, drops the local choice if it was the node the
   * server had open. */
  void followServerDrop() {
    int version = menu.panelVersion();
    // Runs once per panel version, however often it is called.
    if (version == dropCheckedVersion) return;
    dropCheckedVersion = version;
    TabletPanelPayload payload = menu.panel();
    if (payload == null) return;
    // A present node is only remembered. A drop clears the local choice only if it is the node the
    // server had open, so a newly chosen node still awaiting data is kept.
    if (payload.node().isPresent()) {
      serverNode = payload.node().get();
      return;
    }
    if (list.chosen != null && list.chosen.equals(serverNode)) list.chosen = null;
    serverNode = null;
  }
}
