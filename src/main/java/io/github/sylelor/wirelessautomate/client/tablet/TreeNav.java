package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.SelectTargetPayload;
import io.github.sylelor.wirelessautomate.packet.TabletTreePayload;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/// Keyboard navigation over the tree: a cursor moved by up/down, left/right arrows that close or
/// open nodes, collapse or expand groups, show all or move the cursor, and Enter to choose the row
/// beneath the cursor.
///
/// The cursor is a [Key] (node + kind + id), not a row index, so it survives snapshots that rebuild
/// the rows. The last lookup is cached per tree, so repeated finds on the same tree skip the rescan.
final class TreeNav {
  private final TabletList list;

  /**
   * Null means no keyboard cursor, and navigation then starts from the chosen node's line.
   */
  private @Nullable Key cursor;
  /**
   * Set by moveTo and cleared by takeReveal, so each move is revealed at most once.
   */
  private @Nullable Key reveal;
  /**
   * Lookup cache. It holds the tree instance, the key and its line, including a -1 miss.
   */
  private @Nullable ListTree foundIn;
  private @Nullable Key foundKey;
  private int foundLine = -1;

  /// The stable identity of a tree line: node, kind and id.
  record Key(NodeIndex.NodeKey node, ListTree.Kind kind, int id) {
  }

  TreeNav(TabletList list) {
    this.list = list;
  }

  /// Forgets the keyboard cursor.
  void clear() {
    cursor = null;
  }

  boolean hasCursor() {
    // False both without a cursor and when the cursor's row is no longer in the tree.
    return cursor != null && find(cursor) >= 0;
  }

  boolean isCursor(int line) {
    return cursor != null && line == find(cursor);
  }

  /// The stable role of a tree line — node + kind + id, valid across snapshot refreshes.
  Key keyOf(ListTree.Line line) {
    NodeIndex.NodeKey node = list.snapshot().nodes().get(line.node()).key();
    return switch (list.model.row(line)) {
      case TabletRows.Attached ignored -> new Key(node, ListTree.Kind.ATTACHED, 0);
      case TabletRows.Group group -> new Key(node, ListTree.Kind.GROUP, group.id());
      case TabletRows.Machine machine -> new Key(node, ListTree.Kind.MACHINE, machine.index());
      case TabletRows.More more -> new Key(node, ListTree.Kind.MORE, more.group());
    };
  }

  /// The current line of a key, or -1 once its line left the tree — cached while the tree stands.
  private int find(Key key) {
    ListTree tree = list.model.tree();
    // The tree is compared by identity, so any rebuilt tree forces a rescan even if its lines
    // match.
    if (tree != foundIn || !key.equals(foundKey)) {
      foundIn = tree;
      foundKey = key;
      foundLine = -1;
      List<ListTree.Line> lines = tree.lines();
      for (int i = 0; i < lines.size(); i++) {
        // The kind check runs first so keyOf is only built for lines that could match.
        if (lines.get(i).kind() == key.kind() && keyOf(lines.get(i)).equals(key)) {
          foundLine = i;
          break;
        }
      }
    }
    return foundLine;
  }

  /// The current line of a node or of a row key, or -1 once the row left the tree.
  int lineOf(NodeIndex.NodeKey node, ListTree.Kind kind, int id) {
    // keyOf never yields a NODE key, so node lines are found through lineOfNode instead of find.
    return kind == ListTree.Kind.NODE ? list.model.tree().lineOfNode(list.model.indexOf(node))
        : find(new Key(node, kind, id));
  }

  /// The line the cursor last moved to, handed out once so it can be scrolled into view; -1 when
  /// there is none or its line left the tree.
  int takeReveal() {
    if (reveal == null) {
      return -1;
    }
    int line = find(reveal);
    // Cleared even on a miss, so a reveal whose row has gone is dropped rather than retried.
    reveal = null;
    return line;
  }

  /// Choose the row on a line: a node line selects the node, a "more" line asks the server to show
  /// all, and any other row is sent as the selected target and takes the cursor.
  void choose(int line) {
    ListTree.Line viewed = list.model.tree().lines().get(line);
    TabletSnapshot.NodeView node = list.snapshot().nodes().get(viewed.node());
    if (viewed.kind() == ListTree.Kind.NODE) {
      // Choosing a node drops the cursor. From then on, current() falls back to the chosen node's
      // line.
      cursor = null;
      list.choose(node.key());
      return;
    }
    TabletRows.Row row = list.model.row(viewed);
    // "More" is handled here and returns, so the More case in the switch below cannot be reached.
    if (row instanceof TabletRows.More more) {
      send(TabletTreePayload.Action.SHOW_ALL, node.key(), more.group());
      return;
    }
    int id = list.actions.containerId();
    SelectTargetPayload target = switch (row) {
      case TabletRows.Attached ignored -> SelectTargetPayload.attached(id);
      case TabletRows.Group group -> SelectTargetPayload.group(id, group.id(), group.block());
      case TabletRows.Machine machine -> SelectTargetPayload.machine(id, machine.index(), BlockPos.of(machine.pos()));
      case TabletRows.More ignored -> throw new IllegalStateException();
    };
    cursor = keyOf(viewed);
    list.choose(node.key());
    list.revealKey = null;
    list.actions.send(target);
  }

  void send(TabletTreePayload.Action action, NodeIndex.NodeKey node, int group) {
    list.actions.tree(action, node, group);
  }

  private int current() {
    int line = cursor == null ? -1 : find(cursor);
    // With no cursor, or one whose row has gone, the chosen node's line is the starting point.
    return line >= 0 ? line : list.model.tree().lineOfNode(list.model.indexOf(list.chosen));
  }

  /// Move the cursor to the next line in the given direction.
  void upDown(int step) {
    ListTree tree = list.model.tree();
    int line = tree.next(current(), step);
    // -1 means there is no line in that direction, and the cursor stays where it is.
    if (line >= 0) {
      moveTo(line);
    }
  }

  /// Land the cursor on a line: a node line selects the node and drops the cursor, a tree row takes
  /// the cursor and is marked to be revealed.
  private void moveTo(int line) {
    ListTree.Line landed = list.model.tree().lines().get(line);
    if (landed.kind() == ListTree.Kind.NODE) {
      cursor = null;
      list.choose(list.snapshot().nodes().get(landed.node()).key());
    } else if (landed.kind().tree()) {
      cursor = keyOf(landed);
      reveal = cursor;
    }
  }

  /// Enter chooses the row beneath the key-nav cursor; false when there is none.
  boolean enter() {
    int line = cursor == null ? -1 : find(cursor);
    if (line < 0) {
      return false;
    }
    choose(line);
    return true;
  }

  /// Left / right: close or open a node, collapse or expand a group, show all, or move the cursor.
  void arrow(boolean left) {
    ListTree tree = list.model.tree();
    int current = current();
    ListTree.Arrow result = left ? tree.left(current) : tree.right(current);
    // NONE returns before result.line() is read.
    if (result.step() == ListTree.Step.NONE) {
      return;
    }
    ListTree.Line line = tree.lines().get(result.line());
    switch (result.step()) {
      // Node open and close carry group 0, as in TreeClicks.
      case CLOSE_NODE -> send(TabletTreePayload.Action.CLOSE,
          list.snapshot().nodes().get(line.node()).key(), 0);
      case OPEN_NODE -> send(TabletTreePayload.Action.OPEN,
          list.snapshot().nodes().get(line.node()).key(), 0);
      // Group, show-all and move steps rely on keyOf, so the target line must hold a row, not a
      // node.
      case COLLAPSE_GROUP -> send(TabletTreePayload.Action.COLLAPSE_GROUP,
          keyOf(line).node(), keyOf(line).id());
      case EXPAND_GROUP -> send(TabletTreePayload.Action.EXPAND_GROUP,
          keyOf(line).node(), keyOf(line).id());
      case SHOW_ALL -> send(TabletTreePayload.Action.SHOW_ALL, keyOf(line).node(), keyOf(line).id());
      case MOVE_TO -> moveTo(result.line());
      default -> {
      }
    }
  }
}
