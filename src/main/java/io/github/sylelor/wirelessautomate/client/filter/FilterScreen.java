package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.ResizeGrip;
import io.github.sylelor.wirelessautomate.client.ResizeHandle;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.filter.ItemRule;
import io.github.sylelor.wirelessautomate.menu.FilterMenu;
import io.github.sylelor.wirelessautomate.menu.FilterView;
import io.github.sylelor.wirelessautomate.network.Chemicals;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/// Filter GUI: a resizable two-column panel over the player inventory. The filter list
/// always shows on the left; the right pane swaps between ENTRY (the selected entry's
/// settings), TAGS (tag inspection), RULE (item rules) and MORE.
///
/// Ctrl + LMB on an inventory slot inspects the slot's item tags in the TAGS tab.
public class FilterScreen extends AbstractContainerScreen<FilterMenu> {

  /// Right-hand pane editor.
  public enum Tab {
    ENTRY,
    TAGS,
    RULE, // item rules, only available for items
    MORE
  }

  private final List<FlatButton> buttons = new ArrayList<>();
  private final ResizeHandle resizeHandle = new ResizeHandle(FilterLayout.GRIP,
      FilterLayout.EDGE);

  private final FilterFrame frame = new FilterFrame(this);

  private final FilterText text;

  private final FilterActions actions;

  private final FilterHeader header;

  private final EntryList list;

  private final InventoryArea inventory;

  private final EntryTab entry;

  private final TagsTab tags;

  private final RuleTab rule;

  private final MoreTab more;

  private final EntrySelection selection = new EntrySelection(this);

  /// Icon of the storage block at the router position; empty when not a storage or the
  /// block is not loaded client-side.
  private ItemStack storageIcon = ItemStack.EMPTY;

  @Nullable
  private Integer trim;
  /// GUI-preview override of the border color; when non-null it wins over the router tier.
  @Nullable
  private Integer trimOverride;

  private Tab tab = Tab.ENTRY;

  /// Box to focus once the current click has been processed.
  @Nullable
  private EditBox focusAfterClick;
  /**
   * Theme version the boxes were last inked for. box() sets it back to -1, so the next render
   * re-inks every box, including the new one.
   */
  private int inkVersion = -1;

  /// Last-seen `menu.version()`; a mismatch (incl. the `-1` init) re-syncs the widgets,
  /// see [#syncView].
  private int lastVersion = -1;
  /// Row index of the per-type global limit row in the entry list.
  public static final int GLOBAL_ROW = -3;

  public FilterScreen(FilterMenu menu, Inventory inv, Component title) {
    this(menu, inv, title, false);
  }

  /// `preview` = GUI preview mode, passed on to the filter actions.
  public FilterScreen(FilterMenu menu, Inventory inv, Component title, boolean preview) {
    super(menu, inv, title);
    // The resizable footprint is restored from the saved size.
    this.imageWidth = FilterSize.savedWidth();
    this.imageHeight = FilterSize.savedHeight();
    FilterMembers members = new FilterMembers(this);
    this.text = new FilterText(this, members);
    EntryIcons icons = new EntryIcons(this, members);
    this.actions = new FilterActions(menu, preview);
    this.header = new FilterHeader(this, text, actions);
    this.list = new EntryList(this, text, icons);
    this.tags = new TagsTab(this, members, actions);
    this.rule = new RuleTab(this, actions);
    // rule is built before inventory and entry because both take it. entry also needs inventory
    // and tags, so it comes after them.
    this.inventory = new InventoryArea(this, text, rule);
    this.entry = new EntryTab(this, text, icons, members, actions, inventory, tags, rule);
    this.more = new MoreTab(this, actions);
    // Runs once list and entry both exist.
    selection.bind(list, entry);
  }

  FilterView view() {
    return menu.view();
  }

  Filter filter() {
    return view().filter();
  }

  private ResourceType type() {
    return view().type();
  }

  boolean isItem() {
    return type() == ResourceType.ITEM;
  }

  boolean isFluid() {
    return type() == ResourceType.FLUID;
  }

  boolean isChemical() {
    return type() == ResourceType.CHEMICAL;
  }

  /// mB for fluids and chemicals, items otherwise.
  Component unit() {
    return inMb() ? FilterText.tr("unit.mb") : FilterText.tr("unit.items");
  }

  /// Commits the pending stock edit.
  void commitEdits() {
    entry.commitStock();
  }

  /// Whether amounts of the current resource are measured in mB.
  boolean inMb() {
    return isFluid() || isChemical();
  }

  boolean tabAvailable(Tab t) {
    return t != Tab.RULE || isItem();
  }

  void setTab(Tab t) {
    tab = t;
  }

  EntrySelection selection() {
    return selection;
  }

  FilterFrame frame() {
    return frame;
  }

  /// Theme toggle position, in the top-right corner of the frame.
  public int themeX() {
    return leftPos + imageWidth - 4 - 11;
  }

  public int themeY() {
    return topPos + FilterLayout.HEAD_Y + 1;
  }

  /// Re-reads the synced filter into the widgets: recovers the selection, refreshes the
  /// limit boxes, border color and storage icon, and rebuilds the shown list.
  private void syncView() {
    lastVersion = menu.version();
    Filter f = filter();
    selection.recover(f);
    entry.syncLimitBoxes();
    if (f.isEmpty()) {
      // An empty filter has nothing to clear, so an armed clear stands down.
      more.disarm();
    }
    rule.dropStaleEditing(f);
    trim = resolveTrim();
    storageIcon = resolveStorageIcon();
    list.rebuildShown(true);
    selection.revealPending();
  }

  ItemStack storageIcon() {
    return storageIcon;
  }

  private ItemStack resolveStorageIcon() {
    Optional<BlockPos> pos = view().router();
    // Only a loaded block can be shown; otherwise there is no icon.
    if (!view().isStorage() || pos.isEmpty() || minecraft == null || minecraft.level == null ||
        !minecraft.level.isLoaded(pos.get())) {
      return ItemStack.EMPTY;
    }
    // Shows the block's item form.
    return new ItemStack(minecraft.level.getBlockState(pos.get()).getBlock());
  }

  /// Border color: the router tier color, or the accent while it cannot be resolved.
  int trim() {
    return trim != null ? trim : GuiPaint.ACCENT;
  }

  @Nullable
  private Integer resolveTrim() {
    // A preview override wins even when the router can be resolved. A null result makes trim()
    // fall back to the accent.
    if (trimOverride != null) {
      return trimOverride;
    }
    Optional<BlockPos> pos = view().router();
    if (pos.isPresent() && minecraft != null && minecraft.level != null &&
        minecraft.level.isLoaded(pos.get())) {
      BlockState state = minecraft.level.getBlockState(pos.get());
      if (state.hasProperty(RouterBlock.TIER)) {
        return GuiPaint.tierColor(state.getValue(RouterBlock.TIER));
      }
    }
    return null;
  }

  @Override
  protected void init() {
    // Also runs again on every window resize, so the footprint follows the new screen size.
    this.imageWidth = FilterSize.width(this.width);
    this.imageHeight = FilterSize.height(this.height);
    super.init();
    // Widgets are added again on each init, so buttons from the last pass must not stay in the
    // tooltip list.
    buttons.clear();
    // The resource type may have changed; fall back when the tab is not available.
    if (!tabAvailable(this.tab)) {
      // Stays on RULE only for items.
      this.tab = Tab.ENTRY;
    }

    header.addWidgets();
    list.addWidgets();
    entry.addWidgets();
    tags.addWidgets();
    rule.addWidgets();
    more.addWidgets();

    // Position all widgets first, then sync the view model and position again.
    layout();
    refresh();
    syncView();
    refresh();
  }

  /// Adds a flat button and keeps it in `buttons` for tooltips.
  FlatButton add(FlatButton button) {
    buttons.add(button);
    return addRenderableWidget(button);
  }

  /// Sets a box value and shows it from its start.
  static void show(EditBox box, String value) {
    box.setValue(value);
    box.moveCursorToStart(false);
  }

  /// Borderless EditBox without text shadow; its size is set later by the layout.
  EditBox box(Component name, int max, String value, Consumer<String> responder) {
    EditBox box = new EditBox(this.font, 0, 0, 10, 9, name);
    box.setBordered(false);
    box.setMaxLength(max);
    inkVersion = -1;
    box.setTextShadow(false);
    box.setValue(value);
    box.setResponder(responder);
    return addRenderableWidget(box);
  }

  // ---- Layout -------------------------------------------------------------

  private void layout() {
    // Centered by integer division; an odd leftover pixel goes to the right or bottom.
    this.leftPos = (this.width - this.imageWidth) / 2;
    this.topPos = (this.height - this.imageHeight) / 2;
    inventory.place();
    list.clampScroll();
  }

  /// Reposition every widget for the current position and size.
  private void refresh() {
    final int x = this.leftPos, y = this.topPos;

    header.refresh(x, y, this.imageWidth);
    list.refresh(x, y);

    final int px = x + frame.ix();
    final int bottom = y + frame.innerBottom();

    final int half = 97;
    entry.refresh(px, bottom, half);
    tags.refresh(px, y, bottom);
    rule.refresh(px, y, bottom, half);
    more.refresh(px, y, bottom, half);
  }

  /// Switch the right pane. Pending edits commit first and focus is released.
  void openTab(Tab t) {
    if (!tabAvailable(t)) {
      return;
    }
    // Commits before the switch so an edit typed on the old tab is not lost.
    commitEdits();
    unfocus();
    this.tab = t;
    more.disarm();
    if (t == Tab.TAGS) { // typing target
      setFocused(tags.searchBox());
      // mouseClicked settles focus after a click and would otherwise drop this focus; it is
      // reapplied there.
      focusAfterClick = tags.searchBox();
    }
  }

  void unfocus() {
    if (getFocused() instanceof EditBox b) {
      // The box's own focused flag is cleared as well as the screen's focus.
      b.setFocused(false);
    }
    setFocused(null);
  }

  // ---- Input --------------------------------------------------------------
  /// Shows the stack's tags in the TAGS tab.
  public void inspect(ItemStack stack) {
    tags.inspect(stack);
  }

  // ---- Tooltips -----------------------------------------------------------
  List<Component> itemTooltip(ItemStack stack) {
    return super.getTooltipFromContainerItem(stack);
  }

  // ---- Events -------------------------------------------------------------
  @Override
  public void setFocused(@Nullable GuiEventListener listener) {
    // Read before super changes it, so both sides of the change reach the listeners.
    final GuiEventListener before = getFocused();
    super.setFocused(listener);
    if (before == listener) {
      return;
    }
    // Listeners only hear about real changes.
    rule.picker().focusChanged(before, listener);
    rule.focusChanged(before, listener);
  }

  private void dragResize(double mouseX, double mouseY) {
    final int[] size = FilterSize.drag(resizeHandle, mouseX, mouseY,
        this.imageWidth, this.imageHeight, this.width, this.height);
    // Re-layout only when the drag result differs; size is [width, height].
    if (size[0] != this.imageWidth || size[1] != this.imageHeight) {
      this.imageWidth = size[0];
      this.imageHeight = size[1];
      layout();
    }
  }

  @Override
  public void resize(Minecraft minecraft, int width, int height) {
    // Ends any drag before the window size changes under it.
    resizeHandle.end();
    super.resize(minecraft, width, height);
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // The theme toggle goes first, so clicks on it never reach other widgets.
    if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) {
      return true;
    }
    // Runs even when a later handler consumes the click.
    if (entry.isLimitBox(getFocused()) && !entry.overLimitBox(mouseX, mouseY)) {
      entry.commitStock(); // click-away applies a pending edit
      unfocus();
    }
    // Suggestion lists swallow their click so it never reaches the widgets underneath.
    if (rule.picker().mouseClicked(mouseX, mouseY, button) ||
        rule.suggestionClicked(mouseX, mouseY, button)) {
      return true;
    }
    // Only the left button starts a resize.
    if (button == 0 && resizeHandle.begin(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight)) {
      return true;
    }
    // Ctrl+LMB inspect, intercepted before super so the slot click never happens.
    if (button == 0 && hasControlDown() && hoveredSlot != null && hoveredSlot.hasItem() && !isChemical()) {
      inspect(hoveredSlot.getItem());
      openTab(Tab.TAGS);
      // openTab already focused the search box; this click skips the settle step below.
      focusAfterClick = null;
      return true;
    }
    if (tags.mouseClicked(mouseX, mouseY, button)) {
      return true;
    }
    if (list.mouseClicked(mouseX, mouseY, button)) {
      return true;
    }
    // An armed clear stands down on any click that isn't over its button.
    more.disarmUnlessOver(mouseX, mouseY);
    final boolean handled = super.mouseClicked(mouseX, mouseY, button);
    // Checked after super, so the widgets have already seen the click.
    if (button == 1 && tab == Tab.RULE && rule.rightClickPercent(mouseX, mouseY)) {
      return true;
    }
    rule.picker().reopenOnClick(mouseX, mouseY);
    rule.reopenOnClick(mouseX, mouseY);
    // A tab opened during this click wins over the release rules below.
    if (focusAfterClick != null) {
      setFocused(focusAfterClick);
      focusAfterClick = null;
    } else if (getFocused() instanceof EditBox b) {
      if (!b.isMouseOver(mouseX, mouseY)) {
        unfocus();
      }
    } else {
      setFocused(null); // background click releases
    }
    return handled;
  }

  @Override
  public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
    if (resizeHandle.dragging()) {
      dragResize(mouseX, mouseY);
      return true;
    }
    if (list.mouseDragged(mouseY)) {
      return true;
    }
    return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
  }

  @Override
  public boolean mouseReleased(double mouseX, double mouseY, int button) {
    if (resizeHandle.dragging() || list.pressed()) {
      resizeHandle.end();
      list.release();
      return true;
    }
    return super.mouseReleased(mouseX, mouseY, button);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // scrollY 1.0 gives -1, -2.5 gives 1, and 0 gives 0.
    final int step = (int) -Math.signum(scrollY); // wheel up → negative step
    // Open suggestion lists own the wheel before anything underneath.
    if (rule.picker().scrollSuggestions(mouseX, mouseY, step)) {
      return true;
    }
    if (rule.scrollSuggestions(mouseX, mouseY, step)) {
      return true;
    }
    // The entry tab gets the opposite sign, so wheel up is +1 there.
    if (entry.mouseScrolled(mouseX, mouseY, -step) || list.mouseScrolled(mouseX, mouseY, step) ||
        tags.mouseScrolled(mouseX, mouseY, step)) {
      return true;
    }
    if (rule.mouseScrolled(mouseX, mouseY, scrollX, scrollY, step)) {
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // While a box is focused every key is consumed here. That keeps keys such as the inventory key
    // from closing the screen or acting on slots.
    if (getFocused() instanceof EditBox focused && focused.isFocused()) {
      boolean enter = keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER;
      // Open suggestion lists handle their keys first.
      if (rule.picker().keyPressed(focused, keyCode, enter) ||
          rule.suggestionKey(focused, keyCode, enter)) {
        return true;
      }
      if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
        // Escape reverts a limit box and drops focus without closing the screen.
        entry.resetLimitBox(focused);
        unfocus();
      } else if (enter && entry.isLimitBox(focused)) {
        entry.commitStock();
        unfocus();
      } else if (enter && focused == tags.searchBox()) {
        tags.addTyped();
      } else if (enter && (focused == rule.scopeBox() || focused == rule.componentBox())) {
        // Enter in either rule box submits the rule.
        rule.submitRule();
      } else if (enter) {
        unfocus();
      } else {
        focused.keyPressed(keyCode, scanCode, modifiers);
      }
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  @Override
  public boolean charTyped(char codePoint, int modifiers) {
    if (getFocused() instanceof EditBox focused && focused.isFocused()) {
      // Typed characters go only to the focused box.
      return focused.charTyped(codePoint, modifiers);
    }
    return super.charTyped(codePoint, modifiers);
  }

  @Override
  public void removed() {
    // Persist a pending edit before the screen goes away.
    commitEdits();
    super.removed();
  }

  private void inkBoxes() {
    // Re-apply theme colors and hints to every box.
    inkVersion = GuiThemes.version();
    GuiPaint.ink(list.searchBox(), FilterText.tr("search.hint"));
    GuiPaint.ink(entry.stockBox(), FilterText.tr("stock.none"));
    GuiPaint.ink(entry.keepBox(), FilterText.tr("stock.none"));
    GuiPaint.ink(entry.globalBox(), FilterText.tr("stock.none"));
    GuiPaint.ink(tags.searchBox(), FilterText.tr(isChemical() ? "tags.search.chemical" : "tags.search.hint"));
    GuiPaint.ink(rule.picker().enchantBox(), FilterText.tr("rule.enchantment.hint"));
    GuiPaint.ink(rule.scopeBox(), FilterText.tr("rule.scope.hint"));
    GuiPaint.ink(rule.componentBox(), FilterText.tr("rule.component.hint"));
    // No hint for the level box.
    GuiPaint.ink(rule.picker().levelBox());
  }

  @Override
  public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // Re-ink boxes after a new box was created or the theme changed.
    if (inkVersion != GuiThemes.version()) {
      // Inked before syncView, so the boxes have their colors and hints before the first draw.
      inkBoxes();
    }
    // Re-sync only when the synced filter changed.
    if (menu.version() != lastVersion) {
      syncView();
    }
    // The list and candidates are rebuilt, and every widget repositioned, on each frame, before
    // drawing.
    list.rebuildShown(false);
    if (tab == Tab.TAGS) {
      tags.rebuildCandidates();
    }
    refresh();
    // Starts the frame before anything draws; clipAt further down reads what this frame recorded.
    GuiText.beginFrame();
    tags.hover(mouseX, mouseY);
    super.render(g, mouseX, mouseY, partialTick);
    rule.picker().renderSuggestions(g, mouseX, mouseY); // on top of the boxes
    rule.renderSuggestions(g, mouseX, mouseY);
    // No tooltips while a resize drag is active.
    if (resizeHandle.dragging()) {
      return;
    }
    if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
      g.renderComponentTooltip(this.font, ThemeToggle.tooltip(), mouseX, mouseY);
      return;
    }
    if (rule.picker().tooltip(mouseX, mouseY) || rule.suggestionTooltip(mouseX, mouseY)) {
      return;
    }
    for (FlatButton b : buttons) {
      // Only the first hovered button counts, even when it has no tooltip.
      if (b.visible && b.isHovered()) {
        Component tip = b.currentTooltip();
        if (tip != null) {
          // Long tooltips wrap at 220 pixels.
          this.setTooltipForNextRenderPass(this.font.split(tip, 220));
        }
        return;
      }
    }
    if (resizeHandle.at(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight) != null) {
      this.setTooltipForNextRenderPass(FilterText.tr("resize.tooltip"));
      return;
    }
    int hoverEntry = list.entryAt(mouseX, mouseY);
    if (hoverEntry >= 0) {
      this.setTooltipForNextRenderPass(text.entryTooltip(filter().entries().get(hoverEntry)));
      return;
    }
    if (tags.tooltip(g, mouseX, mouseY)) {
      return;
    }
    // The JEI hint strip is the 10 rows just above the inventory, over the list width only.
    if (FilterText.JEI && mouseX >= leftPos + FilterLayout.X0 &&
        mouseX < leftPos + FilterLayout.X0 + frame.listW() &&
        mouseY >= topPos + frame.invTop() - 11 && mouseY < topPos + frame.invTop() - 1) {
      this.setTooltipForNextRenderPass(font.split(FilterText.tr(
          "jei.tooltip." + (isChemical() ? "chemical" : (isFluid() ? "fluid" : "item"))), 200));
      return;
    }
    Component clipped = GuiText.clipAt(mouseX, mouseY);
    // Over a slot the item tooltip wins over clipped text.
    if (clipped != null && hoveredSlot == null) {
      this.setTooltipForNextRenderPass(font.split(clipped, 220));
      return;
    }
    renderTooltip(g, mouseX, mouseY);
  }

  @Override
  protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    // No vanilla labels.
  }

  @Override
  protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
    GuiPaint.panel(g, this.leftPos, this.topPos, this.imageWidth, this.imageHeight, trim());
    header.render(g, mouseX, mouseY);
    list.render(g, mouseX, mouseY);
    inventory.render(g);

    // Right pane box, shared by all tabs.
    GuiPaint.box(g, this.leftPos + frame.panelX(), this.topPos + FilterLayout.BOX_Y,
        FilterLayout.PANEL_W, this.imageHeight - FilterLayout.X0 - FilterLayout.BOX_Y, GuiPaint.INSET,
        GuiPaint.LINE);

    switch (tab) {
      // Only the open tab draws inside the shared box.
      case ENTRY -> entry.render(g);
      case TAGS -> tags.render(g, mouseX, mouseY);
      case RULE -> rule.render(g);
      case MORE -> more.render(g);
    }

    ResizeGrip.renderSolid(g, leftPos, topPos, imageWidth, imageHeight,
        resizeHandle.hover(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight),
        GuiPaint.ACCENT);
  }

  /// Filter entry for an ingredient dragged in from a recipe viewer, if it fits the type.
  public Optional<FilterEntry> ghostEntry(Object ingredient) {
    return switch (ingredient) {
      case ItemStack s -> FilterMenu.entryFor(view().type(), s);
      // Only a non-empty fluid on a fluid filter is accepted. Ghost entries start at amount 0.
      case FluidStack s when isFluid() && !s.isEmpty() -> Optional.of(new FilterEntry.FluidEntry(s, 0L));
      default -> isChemical()
          ? Chemicals.ingredientId(ingredient).map(id -> new FilterEntry.ChemicalEntry(id, 0L))
          : Optional.empty();
    };
  }

  public Rect2i ghostArea() {
    return list.ghostArea();
  }

  @Nullable
  public Rect2i inspectArea() {
    return tags.inspectArea();
  }

  public boolean canInspect(Object ingredient) {
    return tags.canInspect(ingredient);
  }

  public void inspectGhost(Object ingredient) {
    tags.inspectGhost(ingredient);
  }

  /// Adds a ghost entry, or reveals it when the filter already has it.
  public void addGhost(FilterEntry entry) {
    // Reveal is queued first, so the entry is shown once it arrives through syncView.
    selection.pendingReveal(entry);
    // An entry already in the filter is only revealed; no add is sent.
    if (filter().indexOf(entry) >= 0) {
      selection.revealPending(); // already present, nothing to send
    } else {
      actions.addEntry(entry);
    }
  }

  public List<Rect2i> extraAreas() {
    // The whole panel is reported as one area.
    return List.of(new Rect2i(leftPos, topPos, imageWidth, imageHeight));
  }

  // ---- Preview hooks ------------------------------------------------------

  public void previewTrim(int color) {
    // Sets both fields so the color shows at once; resolveTrim keeps returning it on later syncs.
    trimOverride = color;
    trim = color;
  }

  public void previewSelect(int index) {
    selection.select(index);
  }

  public void previewTab(Tab t) {
    openTab(t);
  }

  public void previewTagSearch(String text) {
    openTab(Tab.TAGS);
    tags.searchBox().setValue(text);
  }

  public void previewInspect(ItemStack stack) {
    inspect(stack);
    openTab(Tab.TAGS);
  }

  public void previewCheck(int candidate) {
    tags.previewCheck(candidate);
  }

  public void previewRule(ItemRule draft) {
    rule.preview(draft);
  }

  public void previewComponentSamples(String id, List<Object> trees) {
    rule.previewSamples(id, trees);
  }

  public void previewComponent(List<String> written, String typing) {
    rule.previewComponent(written, typing);
  }

  public void previewArmClear() {
    more.armForPreview();
  }

  public Tab tab() {
    return tab;
  }

  public EditBox stockBox() {
    return entry.stockBox();
  }

  public EditBox typeLimitBox() {
    return entry.globalBox();
  }

  public EditBox tagSearchBox() {
    return tags.searchBox();
  }

  public EditBox scopeBox() {
    return rule.scopeBox();
  }

  public EditBox enchantBox() {
    return rule.picker().enchantBox();
  }

  public EditBox levelBox() {
    return rule.picker().levelBox();
  }

  public List<String> suggestionLabels() {
    return rule.picker().suggestionLabels();
  }

  public ItemRule ruleDraft() {
    return rule.draft();
  }

  public List<String> candidateLabels() {
    return tags.candidateLabels();
  }

  public List<String> checkedLabels() {
    return tags.checkedLabels();
  }

  public int[] candidateCenter(int index) {
    return tags.candidateCenter(index);
  }

  public int[] inspectorCenter() {
    return tags.inspectorCenter();
  }

  public int[] previewEntryCenter(int index) {
    return list.entryCenter(index);
  }

  /// Point inside the bottom-right resize grip.
  public int[] gripPoint() {
    // 4 pixels in from the bottom-right corner.
    return new int[]{leftPos + imageWidth - 4, topPos + imageHeight - 4};
  }

  public int panelWidth() {
    return imageWidth;
  }

  public int panelHeight() {
    return imageHeight;
  }

  public boolean inventoryFollows() {
    return inventory.follows();
  }
}
