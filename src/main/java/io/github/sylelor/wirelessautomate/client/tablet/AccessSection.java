/*
 * Adapts the tablet to AccessPanel. Frame derives position and row counts from TabletLayout, and
 * Host reads access data from the current network view and forwards member, team and suggestion
 * edits to TabletActions. The network is fetched from the Supplier on every call, so edits target
 * whichever network is shown at that moment.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.access.AccessHost;
import io.github.sylelor.wirelessautomate.client.access.AccessPanel;
import io.github.sylelor.wirelessautomate.menu.SuggestionsMenu;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;

import java.util.UUID;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/** Builds the tablet's {@link AccessPanel}. */
final class AccessSection {

  /**
   * Vertical offset of the access label from the tablet's top.
   */
  static final int LABEL_Y = 112;

  private AccessSection() {}

  static AccessPanel create(TabletLayout layout, TabletMenu menu, TabletActions actions,
                            Supplier<TabletSnapshot.@Nullable NetworkView> network) {
    return new AccessPanel(new Frame(layout), new Host(menu, actions, network));
  }

  private record Frame(TabletLayout layout) implements AccessPanel.Frame {
    /**
     * Height of one access row in pixels.
     */
    private static final int ROW = 13;
    // Height beyond the base screen becomes extra access rows.
    private int extraRows() {
      // Example: a layout 30 pixels taller than MIN_H gives 30 / 13 = 2 extra rows; a shorter
      // layout gives 0.
      return Math.max(0, (layout.h - TabletLayout.MIN_H) / ROW);
    }
    @Override public int x() {
      return layout.left + TabletLayout.RX;
    }
    @Override public int labelY() {
      return layout.top + LABEL_Y;
    }
    @Override public int width() {
      return layout.rw();
    }
    @Override public int guestRows() {
      // With teams, guests take the rounded-up half of the extra rows and teams the rest, so 3
      // extra rows give 2 + 2 = 4 guest rows and 1 + 1 = 2 team rows. Without teams, every extra
      // row goes to guests.
      return AccessPanel.withTeams() ? 2 + (extraRows() + 1) / 2 : 5 + extraRows();
    }
    @Override public int teamRows() {
      return 1 + extraRows() / 2;
    }
    @Override public int bottom() {
      // Leaves an 8-pixel margin above the layout's bottom edge.
      return layout.top + layout.h - 8;
    }
  }

  private record Host(
      TabletMenu tablet, TabletActions actions, Supplier<TabletSnapshot.@Nullable NetworkView> network)
      implements AccessHost {
    @Override public TabletSnapshot.@Nullable AccessView access() {
      TabletSnapshot.NetworkView n = network.get();
      // No network view means no access data to show.
      return n == null ? null : n.access();
    }
    @Override public SuggestionsMenu menu() {
      return tablet;
    }
    /**
     * Each edit is dropped when no network is shown; otherwise it is sent with that network's id.
     */
    @Override public void member(@Nullable UUID player, String name, boolean add) {
      TabletSnapshot.NetworkView n = network.get();
      if (n != null) actions.member(n.id(), player, name, add);
    }
    @Override public void team(@Nullable UUID team, String name, boolean add) {
      TabletSnapshot.NetworkView n = network.get();
      if (n != null) actions.team(n.id(), team, name, add);
    }
    @Override public void suggest(NetworkSuggestPayload.Kind kind, String name) {
      TabletSnapshot.NetworkView n = network.get();
      if (n != null) actions.suggest(kind, name, n.id());
    }
  }
}
