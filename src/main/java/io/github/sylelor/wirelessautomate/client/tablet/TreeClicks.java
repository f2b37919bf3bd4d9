/*
 * Turns a clicked hot spot in the tablet's tree column into an action, and builds each hot spot's
 * tooltip. The action can be starting a rename, a tree payload sent through the navigator
 * (open/close, group collapse or show-few), a local highlight toggle, or a row choice or mark.
 * Each method takes row.arg() as an index into the current tree's lines and then resolves that
 * line's node through the snapshot. A hot spot must therefore come from the same tree the model
 * holds now.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.menu.TabletRows;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.packet.TabletTreePayload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/// Tree-column clicks — the tree toggle, show-few, eye, rename and tooltips — kept out of the list
/// itself. Every hit carries the line index, so a click reads the clicked row directly.
final class TreeClicks {
  /**
   * The owning list, which supplies everything this class reads: the model, snapshot, multi flag
   * and the rename, treeNav, treeRows and markRows helpers.
   */
  private final TabletList list;

  TreeClicks(TabletList list) {
    this.list = list;
  }

  /**
   * Returns true only when the rename helper takes the click. Only attached lines outside
   * multi-select qualify, and the name span runs from the attached name's x to 3 pixels inside the
   * row's right edge.
   */
  boolean rename(ListLayout.Hot row, double mouseX, double mouseY) {
    ListTree.Line line = list.model.tree().lines().get(row.arg());
    if (line.kind() == ListTree.Kind.ATTACHED && !list.multi) {
      TabletSnapshot.NodeView node = list.snapshot().nodes().get(line.node());
      return list.rename.click(ListRename.Kind.ATTACHED, node.key(), row,
          list.treeRows.attachedNameX(row, line),
          row.x() + row.w() - 3, mouseX, mouseY);
    }
    return false;
  }

  void click(ListLayout.Hot row) {
    ListTree tree = list.model.tree();
    ListTree.Line line = tree.lines().get(row.arg());
    TabletSnapshot.NodeView node = list.snapshot().nodes().get(line.node());
    switch (row.kind()) {
      case TREE_TOGGLE -> {
        if (line.kind() == ListTree.Kind.NODE) {
          // A node line flips its current open state, so an open node sends CLOSE and a closed one
          // sends OPEN. Group id 0 is passed because no group is involved.
          list.treeNav.send(tree.open(line.node()) ? TabletTreePayload.Action.CLOSE : TabletTreePayload.Action.OPEN,
              node.key(), 0);
        } else if (list.model.row(line) instanceof TabletRows.Group group) {
          list.treeNav.send(group.collapsed() ? TabletTreePayload.Action.EXPAND_GROUP
              : TabletTreePayload.Action.COLLAPSE_GROUP, node.key(), group.id());
        }
      }
      case TREE_FEW -> {
        if (list.model.row(line) instanceof TabletRows.Group group) {
          list.treeNav.send(TabletTreePayload.Action.SHOW_FEW, node.key(), group.id());
        }
      }
      case TREE_EYE -> {
        if (list.model.row(line) instanceof TabletRows.Machine machine) {
          // The highlight is toggled on the client only, keyed by the node's dimension, the
          // machine's position and the node's position.
          HighlightRenderer.toggle(node.key().dimension(), BlockPos.of(machine.pos()), node.key().pos());
        }
      }
      case TREE -> {
        // A "more" line, or any line in single-select mode, is chosen through the navigator. In
        // multi mode the other lines toggle their mark instead.
        if (line.kind() == ListTree.Kind.MORE || !list.multi) {
          list.treeNav.choose(row.arg());
        } else {
          list.markRows.clickTree(row.arg());
        }
      }
      default -> {
      }
    }
  }

  @Nullable Component tooltip(ListLayout.Hot row) {
    ListTree.Line line = list.model.tree().lines().get(row.arg());
    TabletSnapshot.NodeView node = list.snapshot().nodes().get(line.node());
    return switch (row.kind()) {
      // Names what a click would do: the "off" text while the machine is lit, and the "on" text
      // otherwise, including for rows that are not machines.
      case TREE_EYE -> list.model.row(line) instanceof TabletRows.Machine machine
          && HighlightRenderer.isLit(node.key().dimension(), machine.pos())
          ? Component.translatable("gui.wirelessautomate.highlight.eye.off.tooltip")
          : Component.translatable("gui.wirelessautomate.highlight.eye.on.tooltip");
      // The show-few hint is given 8 as its argument.
      case TREE_FEW -> TabletText.tr("tree.show_few.tooltip", 8);
      case TREE_TOGGLE -> line.kind() == ListTree.Kind.NODE
          ? TabletText.tr(list.model.tree().open(line.node()) ? "tree.close.tooltip" : "tree.open.tooltip")
          : TabletText.tr(line.collapsed() ? "tree.group.open" : "tree.group.close");
      case TREE -> lineTooltip(line);
      // Hot spots outside the tree column get no tooltip.
      default -> null;
    };
  }

  /// Multi-line tooltip for a tree row: the name, the secondary line and a muted hint. Machines add
  /// the follow / exception sentence and, when live data is present, their status with its rates.
  private Component lineTooltip(ListTree.Line line) {
    TreeTexts texts = list.treeRows.texts;
    // r indexes the per-row text arrays held in TreeTexts.
    int r = line.row();
    return switch (list.model.row(line)) {
      case TabletRows.Attached ignored -> texts.names[r].copy()
          .append("\n").append(texts.seconds[r].copy().withColor(GuiPaint.TOOLTIP_MUTED))
          .append("\n").append(Component.translatable("gui.wirelessautomate.router.range.attached.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
      case TabletRows.Group group -> {
        MutableComponent text = texts.names[r].copy();
        // The secondary line is left out when its measured width is zero.
        if (texts.secondW[r] > 0) {
          text.append("\n").append(texts.seconds[r].copy().withColor(GuiPaint.TOOLTIP_MUTED));
        }
        yield text.append("\n").append(Component.translatable("gui.wirelessautomate.router.range.group.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
      }
      case TabletRows.Machine machine -> machineTooltip(machine, r, texts);
      case TabletRows.More ignored -> TabletText.tr("tree.more.tooltip");
    };
  }

  private Component machineTooltip(TabletRows.Machine machine, int r, TreeTexts texts) {
    MutableComponent text = texts.names[r].copy();
    Component follows = Component.translatable(
        "gui.wirelessautomate.router.range.machine." + (machine.exception() ? "exception" : "follows"));
    // The follow or exception sentence is joined to the secondary line by the separator, and both
    // are muted together.
    text.append("\n").append(texts.seconds[r].copy().append(TreeTexts.SEPARATOR).append(follows).withColor(GuiPaint.TOOLTIP_MUTED));
    TabletRows.MachineLive live = texts.lives[r];
    // Without live data the status and rates are skipped, leaving the name, secondary line and
    // hint.
    if (live != null) {
      text.append("\n").append(texts.states[r].copy().withColor(TreeTexts.stateColor(live.status())));
      text.append(TreeTexts.rateTooltip(live));
    }
    return text
        .append("\n").append(Component.translatable("gui.wirelessautomate.router.range.machine.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
  }
}
