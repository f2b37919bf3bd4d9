/*
 * Acts as the hub of the tablet's list view: it holds the shared view state and builds the
 * helpers, most of which receive this instance and read or change that state through it. The
 * shared state is the scroll, the chosen node, the row to reveal, multi-select marks and the chip
 * type. The screen calls in through the hook, lifecycle, input and drawing methods, which mostly
 * forward to one helper. The layout is arranged before each paint and before each position query,
 * so reported points match the current state. The preview methods set state directly without the
 * actions the normal paths trigger, and the centre methods return screen points of rows and
 * buttons, or null when absent.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The tablet's list view: search, rows, the chosen node's panel and the helpers that lay
 * them out, paint them and handle input. Geometry belongs to {@link ListLayout}.
 */
public final class TabletList {
  final TabletMenu menu;
  final TabletActions actions;
  final NodeText nodes;
  final IntSupplier screenHeight;

  final ListModel model;
  final ListRename rename;
  final ListSearch search;
  final ChosenPanel chosenPanel;
  final ListTexts texts;
  private final ListLayout layout;
  private final ListPainter painter;
  private final ListRows rows;
  private final ListKeys keys;
  private final ListTooltips tooltips;
  private final ListClicks clicks;
  final TreeRows treeRows;
  final TreeNav treeNav;
  final TreeClicks treeClicks;
  final MachineRows machineRows;
  final GridRows gridRows;
  final MachineNav machineNav;
  final ListProfileActions profileActions;

  /** First visible list row. */
  int scroll;
  /** The opened node, or null; starts from the menu's restored node. */
  @Nullable NodeIndex.NodeKey chosen;
  /** Row the list should bring into view. */
  @Nullable NodeIndex.NodeKey revealKey;
  /** Multi-select mode. */
  boolean multi;
  final ListMarks marks = new ListMarks();
  final Set<NodeIndex.NodeKey> selected = marks.nodes();
  final MarkRows markRows;
  /**
   * The chip type defaults to the first loaded resource type, or ITEM when none are loaded; a type
   * filter in the restored query replaces it in the constructor.
   */
  ResourceType chipType = LoadedTypes.LIST.isEmpty() ? ResourceType.ITEM : LoadedTypes.LIST.getFirst();

  /** Whether the list is shown as a grid; static, so it is kept between screens. */
  private static boolean grid;

  TabletList(TabletMenu menu, TabletActions actions, NodeText nodes, IntSupplier screenHeight) {
    this.menu = menu;
    this.actions = actions;
    this.nodes = nodes;
    this.screenHeight = screenHeight;
    model = new ListModel(menu::snapshot);
    profileActions = new ListProfileActions(this);
    markRows = new MarkRows(this);
    rename = new ListRename(this);
    // The search starts from the query stored in the current snapshot, so a reopened tablet keeps
    // its filters.
    var query = menu.snapshot().query();
    search = new ListSearch(this, query);
    search.typeFilter.ifPresent(t -> chipType = t);
    // The restored node is chosen, marked for reveal, and handed to the chosen panel before the
    // drawing helpers are built.
    chosen = menu.restoredNode();
    revealKey = chosen;
    chosenPanel = new ChosenPanel(this, menu, chosen);
    texts = new ListTexts(this);
    treeRows = new TreeRows(this);
    treeNav = new TreeNav(this);
    treeClicks = new TreeClicks(this);
    machineRows = new MachineRows(this);
    gridRows = new GridRows(this);
    machineNav = new MachineNav(this);
    // The layout is created before the painter, rows, tooltips and clicks, because each of those
    // takes it as an argument.
    layout = new ListLayout(this);
    painter = new ListPainter(this, layout);
    rows = new ListRows(this, layout);
    keys = new ListKeys(this);
    tooltips = new ListTooltips(this, layout);
    clicks = new ListClicks(this, layout);
  }

  // ---------- screen hooks ----------

  void attach(EditBox box) {
    search.attach(box);
  }

  TabletSnapshot snapshot() {
    return menu.snapshot();
  }

  static Font font() {
    return Minecraft.getInstance().font;
  }

  boolean filtering() {
    return search.filtering();
  }

  Optional<ResourceType> typeFilter() {
    return search.typeFilter;
  }

  boolean multi() {
    return multi;
  }

  Set<NodeIndex.NodeKey> selected() {
    return selected;
  }

  public @Nullable NodeIndex.NodeKey chosen() {
    return chosen;
  }

  ResourceType chipType() {
    return chipType;
  }

  Optional<TabletSnapshot.ProfileSummary> profile() {
    return snapshot().profile();
  }

  @Nullable
  TabletPanelPayload panelPayload() {
    return chosenPanel.payload();
  }

  @Nullable
  NodePanel panel() {
    return chosenPanel.panel();
  }

  void tick() {
    search.tick();
    chosenPanel.followServerDrop();
  }

  boolean gridView() {
    // The grid flag is ignored while machine view is on, so that view never shows as a grid.
    return grid && !machineView();
  }

  void setGrid(boolean on) {
    grid = on;
  }

  /** Whether the list shows machines instead of nodes. */
  boolean machineView() {
    return snapshot().machineRows().active();
  }

  boolean listEmpty() {
    // Emptiness is checked against whichever list is currently shown.
    return machineView() ? snapshot().machineRows().rows().isEmpty() : snapshot().nodes().isEmpty();
  }

  // ---------- lifecycle ----------

  /** A fresh server snapshot arrived: drop marks of nodes that no longer exist. */
  void onSnapshot() {
    search.onSnapshot();
    layout.viewBar().onSnapshot();
    // In machine view this returns before pruning, so node marks are kept.
    if (machineView()) return;
    var present = new HashSet<NodeIndex.NodeKey>();
    snapshot().nodes().forEach(n -> present.add(n.key()));
    // Marks whose key is absent from the new snapshot's nodes are dropped.
    marks.retainNodes(present);
  }

  public void clearAll() {
    search.clearAll();
  }

  void filterFlow(Optional<ResourceType> type, Optional<UUID> network) {
    // The network filter is applied first; an absent type clears any type filter rather than
    // leaving the old one.
    network.ifPresent(search::onlyNetwork);
    if (type.isPresent()) filterType(type.get());
    else search.clearType();
  }

  void filterType(ResourceType type) {
    search.typeFilter = Optional.of(type);
    chipType = type;
    var panel = chosenPanel.current();
    // An open panel is switched to the same type, so it matches the filter.
    if (panel != null) panel.select(type);
    search.sendQuery();
  }

  void choose(@Nullable NodeIndex.NodeKey key) {
    // Choosing the node already chosen does nothing, so selectNode is not sent again; choosing
    // null always goes through, even when nothing is chosen.
    if (key != null && key.equals(chosen)) return;
    chosen = key;
    // Switching nodes drops a notice whose undo concerns networks.
    var notice = PanelNotices.current();
    if (notice != null && (notice.undo() == PanelNoticePayload.Undo.CLEAR_FACE_NETWORK
        || notice.undo() == PanelNoticePayload.Undo.RESTORE_IDLE_NETWORKS)) PanelNotices.clear();
    actions.selectNode(key);
    // The new choice is also set as the row to bring into view.
    revealKey = key;
  }

  void toggleMulti() {
    multi = !multi;
    // Leaving multi-select clears every mark.
    if (!multi) marks.clear();
  }

  void selectAll() {
    markRows.selectAll();
  }

  // ---------- geometry ----------

  void layout(int x, int y, int w, int bottomY) {
    layout.layout(x, y, w, bottomY);
  }

  void arrangeNow() {
    layout.arrange();
  }

  @Nullable ListLayout.Hot layoutHot(ListLayout.Kind kind, int arg) {
    return layout.hot(kind, arg);
  }

  int listWidth() {
    return layout.listW;
  }

  int splitListWidth() {
    return layout.splitListW;
  }

  int barY() {
    return layout.barY();
  }

  int multiBarY() {
    return layout.multiBarY();
  }

  // ---------- input ----------

  boolean mouseClicked(double mx, double my, int button) {
    return clicks.mouseClicked(mx, my, button);
  }

  boolean mouseScrolled(double mx, double my, double scrollY) {
    return clicks.mouseScrolled(mx, my, scrollY);
  }

  boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    return keys.keyPressed(keyCode, scanCode, modifiers);
  }

  /** Abandons any label edit in the list and in the chosen node's panel. */
  void cancelLabel() {
    // Passing false abandons the edit instead of committing it.
    rename.editor().finish(false);
    var p = chosenPanel.current();
    if (p != null) p.cancelLabel();
  }

  boolean charTyped(char codePoint, int modifiers) {
    // An active list rename takes typed characters before the chosen panel gets them.
    if (rename.editor().charTyped(codePoint, modifiers)) return true;
    var p = chosenPanel.current();
    return p != null && p.charTyped(codePoint, modifiers);
  }

  // ---------- drawing ----------

  public @Nullable Component tooltip(double mx, double my) {
    Component renaming = rename.tooltip(mx, my);
    // A rename tooltip takes precedence over the list's own tooltip.
    return renaming != null ? renaming : tooltips.tooltip(mx, my);
  }

  void render(GuiGraphics g, int mouseX, int mouseY) {
    // The layout is arranged for this frame before anything paints; renderOverlay makes the same
    // call.
    layout.arrangeForFrame();
    var font = font();
    var p = chosenPanel.current();
    // While a popup or the suggestions cover the list, nothing underneath shows hover.
    boolean covered = (p != null && p.popupOpen()) || search.suggestions.contains(mouseX, mouseY);
    var mx = covered ? -1 : mouseX;
    var my = covered ? -1 : mouseY;
    painter.renderSearch(g, font, mx, my);
    painter.renderQuick(g, font, mx, my);
    painter.renderBanner(g, font, mx, my);
    // The rename editor's frame brackets the row drawing, and endFrame draws after the rows.
    rename.beginFrame();
    rows.render(g, font, mx, my);
    rename.endFrame(g, mx, my);
    painter.renderBar(g, font, mx, my);
    // Divider between the list and the detail panel; the grid view draws none.
    if (!gridView()) g.fill(layout.x0 + layout.listW + 4, layout.y0, layout.x0 + layout.listW + 5, layout.bottom, GuiPaint.LINE);
    painter.renderPanel(g, font, mx, my);
  }

  /** Everything that must sit on top of the base panel. */
  void renderOverlay(GuiGraphics g, int mouseX, int mouseY) {
    layout.arrangeForFrame();
    var font = font();
    var p = chosenPanel.current();
    // An open panel draws its own overlay; without one the list draws its own notice.
    if (p != null) p.renderOverlay(g, mouseX, mouseY);
    else painter.renderOwnNotice(g, font, mouseX, mouseY);
    // Suggestions are drawn last, over everything else, with the real mouse position.
    search.suggestions.render(g, font, mouseX, mouseY, texts::suggestRight);
  }

  // ---------- preview ----------

  void previewGrid(boolean on) {
    grid = on;
  }

  /** Sets multi-select and, when on, marks the first {@code count} nodes. */
  void previewMulti(boolean on, int count) {
    multi = on;
    marks.clear();
    // For example, a count of 3 marks the first three nodes in snapshot order, or fewer if the
    // list is shorter.
    if (on) marks.addNodes(snapshot().nodes().stream().limit(count).map(TabletSnapshot.NodeView::key).toList());
  }

  /** Chooses a node locally, without the actions {@link #choose} triggers. */
  public void previewChoose(@Nullable NodeIndex.NodeKey key) {
    chosen = key;
    revealKey = key;
  }

  public boolean renaming() {
    return rename.editor().editing();
  }

  public MachineNav machines() {
    return machineNav;
  }

  /** Sets the search text directly. */
  public void previewText(String value) {
    search.previewText(value);
  }

  int @org.jetbrains.annotations.Nullable [] nodeRowCenter(NodeIndex.NodeKey key) {
    layout.arrange();
    var hot = layout.hot(ListLayout.Kind.ROW, model.indexOf(key));
    // This returns the row's centre; a row at (10, 60) of size 100 by 14 gives (60, 67).
    return hot == null ? null : new int[]{hot.x() + hot.w() / 2, hot.y() + hot.h() / 2};
  }

  public enum TreePart { LINE, TOGGLE, EYE, FEW }

  public int @org.jetbrains.annotations.Nullable [] treeCenter(TreePart part, NodeIndex.NodeKey node,
                                                              ListTree.Kind kind, int id) {
    // The tree line is looked up for every part, although LINE on a NODE uses the node's list row
    // instead.
    int line = treeNav.lineOf(node, kind, id);
    return switch (part) {
      case LINE -> kind == ListTree.Kind.NODE
          ? center(ListLayout.Kind.ROW, model.indexOf(node)) : center(ListLayout.Kind.TREE, line);
      case TOGGLE -> center(ListLayout.Kind.TREE_TOGGLE, line);
      case EYE -> center(ListLayout.Kind.TREE_EYE, line);
      case FEW -> center(ListLayout.Kind.TREE_FEW, line);
    };
  }

  public int @org.jetbrains.annotations.Nullable [] suggestionCenter(Object id) {
    layout.arrange();
    return search.suggestions.center(id);
  }

  public int @org.jetbrains.annotations.Nullable [] labelCenter(int index) {
    layout.arrange();
    var hot = layout.hot(ListLayout.Kind.LABEL, index);
    // A label's point is 5px inside its right edge, not its centre.
    return hot == null ? null : new int[]{hot.x() + hot.w() - 5, hot.y() + hot.h() / 2};
  }

  public int @org.jetbrains.annotations.Nullable [] quickCenter(TabletSnapshot.QuickFilter filter) {
    // A quick filter's index in the layout is its enum ordinal.
    return center(ListLayout.Kind.QUICK, filter.ordinal());
  }

  /** Centres of the header buttons, taken from {@link ListLayout}; null when a button is absent. */
  public int @org.jetbrains.annotations.Nullable [] typeChipCenter() { return center(ListLayout.Kind.TYPE_CHIP, 0); }
  public int @org.jetbrains.annotations.Nullable [] copyCenter() { return center(ListLayout.Kind.COPY, 0); }
  int @org.jetbrains.annotations.Nullable [] pasteCenter() { return center(ListLayout.Kind.PASTE, 0); }
  int @org.jetbrains.annotations.Nullable [] fullScreenCenter() { return center(ListLayout.Kind.FULL_SCREEN, 0); }
  public int @org.jetbrains.annotations.Nullable [] forgetCenter() { return center(ListLayout.Kind.FORGET, 0); }
  int @org.jetbrains.annotations.Nullable [] clearCenter() { return center(ListLayout.Kind.CLEAR, 0); }
  public int @org.jetbrains.annotations.Nullable [] undoCenter() {
    layout.arrange();
    var p = chosenPanel.current();
    // With a panel open, the panel's undo button is reported instead of the list's.
    if (p != null) return p.undoCenter();
    var hot = layout.hot(ListLayout.Kind.UNDO, 0);
    return hot == null ? null : hot.center();
  }

  private int @org.jetbrains.annotations.Nullable [] center(ListLayout.Kind kind, int arg) {
    // Arranging first means the point reflects the current state, even between frames.
    layout.arrange();
    var hot = layout.hot(kind, arg);
    return hot == null ? null : hot.center();
  }

  public boolean suggestionsOpen() {
    return search.suggestions.shown();
  }

  public List<Object> labelIds() {
    return search.labelIds();
  }
}
