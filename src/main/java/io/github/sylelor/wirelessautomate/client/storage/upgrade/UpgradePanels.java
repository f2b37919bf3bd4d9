/*
 * Coordinates the storage screen's upgrade column with its crafting and compacting side panels. It
 * reports the extra width they need, positions them and the menu's upgrade slots, and routes
 * input, rendering and tooltips to whichever panel the column has open. Panel actions go to the
 * server as payloads. The open kind comes from the column: tick and mouse clicks detect a change
 * to it and call opened, which swaps the compacting watch and asks the screen to lay out again.
 * When the menu has no upgrade slots, most methods do nothing or return neutral values, and in
 * preview mode no payload is sent.
 */
package io.github.sylelor.wirelessautomate.client.storage.upgrade;

import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.item.ChestUpgradeItem;
import io.github.sylelor.wirelessautomate.menu.ChestUpgradeSlots;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.packet.CompactingRulePayload;
import io.github.sylelor.wirelessautomate.packet.StorageActionPayload;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.storage.upgrade.CompactingMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Layout and lifecycle for the storage screen's upgrade side panels (crafting and compacting). */
public final class UpgradePanels {

  /**
   * Builds a translatable component under the upgrade key prefix, so "craft" becomes
   * "gui.wirelessautomate.upgrade.craft".
   */
  static MutableComponent tr(String key) {
    return Component.translatable("gui.wirelessautomate.upgrade." + key);
  }

  private final StorageListMenu<?> menu;
  /**
   * Null when the menu has no upgrade slots. Layout, input and render paths return early in that
   * case, either directly or through open().
   */
  private final @Nullable ChestUpgradeSlots slots;
  /**
   * When true, send drops every payload, so no panel action reaches the server.
   */
  private final boolean preview;
  /**
   * Run by opened after the open panel changes, because extraRight then changes and the screen
   * must lay out again.
   */
  private final Runnable relayout;
  private final UpgradeColumn column;
  private final CraftingPanelView crafting;
  private final CompactingPanelView compacting;
  /**
   * Screen-space rectangles covered by the column and the open panel; cleared and rebuilt on every
   * layout call.
   */
  private final List<Rect2i> areas = new ArrayList<>();
  /**
   * Origin stored from the last layout so renderOver can translate back out of it.
   */
  private int leftPos;
  private int topPos;

  public UpgradePanels(StorageListMenu<?> menu, boolean preview, Runnable relayout) {
    this.menu = menu;
    this.slots = menu.upgradeSlots();
    this.preview = preview;
    this.relayout = relayout;
    Font font = Minecraft.getInstance().font;
    column = new UpgradeColumn(menu);
    crafting = new CraftingPanelView(font, this::returnGrid);
    // Each compacting action becomes a CompactingRulePayload for this menu's container; the mode
    // is sent by its ordinal.
    compacting = new CompactingPanelView(font, new CompactingPanelView.Actions() {
      @Override
      public void mode(CompactingMode mode) {
        send(CompactingRulePayload.mode(menu.containerId, mode.ordinal()));
      }

      @Override
      public void target(Item form) {
        send(CompactingRulePayload.target(menu.containerId, CompactingRulePayload.Kind.TARGET, form));
      }

      @Override
      public void clear(Item anyForm) {
        send(CompactingRulePayload.target(
            menu.containerId, CompactingRulePayload.Kind.CLEAR, anyForm));
      }

      @Override
      public void prefer(Item base) {
        send(CompactingRulePayload.target(
            menu.containerId, CompactingRulePayload.Kind.PREFER, base));
      }
    });
  }

  /**
   * Reports no open panel when there are no upgrade slots, so callers that skip the slots check
   * still get null.
   */
  private ChestUpgradeItem.@Nullable Kind open() {
    return slots == null ? null : column.open();
  }

  public int extraLeft() {
    // Width of the 30-pixel column to the left of the container, which matches the first Rect2i
    // added in layout.
    return slots == null ? 0 : 30;
  }

  public int extraRight() {
    ChestUpgradeItem.Kind open = open();
    if (open == null) return 0;
    // Panel width plus a 2-pixel gap: crafting gives 96 + 2 = 98 and compacting gives 217 + 2 =
    // 219.
    return (open == ChestUpgradeItem.Kind.CRAFTING
            ? 96
            : 217)
        + 2;
  }

  /**
   * Slot positions depend on the open kind, so this must run again after it changes; opened
   * triggers that through relayout.
   */
  public void layout(int leftPos, int topPos, int imageWidth, int imageHeight) {
    if (slots == null) return;
    this.leftPos = leftPos;
    this.topPos = topPos;
    column.layout(leftPos, topPos);
    // Panels start at the container's right edge, 20 pixels below its top; compacting also gets
    // the remaining height.
    int panelX = leftPos + imageWidth;
    int panelY = topPos + 20;
    int panelH = imageHeight - 20;
    crafting.layout(panelX, panelY);
    compacting.layout(panelX, panelY, panelH);
    boolean craftingOpen = open() == ChestUpgradeItem.Kind.CRAFTING;
    // When crafting is closed, the grid and result slots are parked far off-screen instead of
    // being removed.
    int hidden = -10000;
    // place takes positions relative to the container, so the panels' absolute coordinates have
    // leftPos and topPos subtracted.
    slots.place(
        UpgradeColumn.slotItemX(),
        UpgradeColumn.slotItemY(),
        craftingOpen ? crafting.gridItemX() - leftPos : hidden,
        craftingOpen ? crafting.gridItemY() - topPos : hidden,
        craftingOpen ? crafting.resultItemX() - leftPos : hidden,
        craftingOpen ? crafting.resultItemY() - topPos : hidden);
    areas.clear();
    // Column area: 30 wide and 50 tall, placed just left of the container at panel height.
    areas.add(new Rect2i(leftPos - 30, panelY, 30, 50));
    if (open() != null) {
      // Crafting uses a fixed height of 118 and compacting spans the panel. One pixel is added on
      // the left and two in height. Example: leftPos 100, imageWidth 176, crafting open gives x
      // 275, width 99, height 120.
      int areaH = craftingOpen ? 118 : panelH;
      areas.add(new Rect2i(panelX - 1, panelY, extraRight() + 1, areaH + 2));
    }
  }

  public void tick() {
    if (slots == null) return;
    // Read straight from the column, because slots is known to be non-null here.
    ChestUpgradeItem.Kind before = column.open();
    // A true result from sync is treated as a change of the open kind; before lets opened unwatch
    // a compacting panel that just closed.
    if (column.sync()) opened(before);
    // While compacting is open, its state is pulled from the slots on every tick.
    if (open() == ChestUpgradeItem.Kind.COMPACTING) compacting.sync(slots.compactingPanel().state());
  }

  /**
   * Order matters: unwatch the old compacting panel, close any picker, then watch and load state
   * for a newly opened compacting panel, and finally relayout for the new width.
   */
  private void opened(ChestUpgradeItem.@Nullable Kind before) {
    if (before == ChestUpgradeItem.Kind.COMPACTING) send(CompactingRulePayload.of(menu.containerId, CompactingRulePayload.Kind.UNWATCH));
    compacting.closePicker();
    if (open() == ChestUpgradeItem.Kind.COMPACTING) {
      send(CompactingRulePayload.of(menu.containerId, CompactingRulePayload.Kind.WATCH));
      compacting.sync(slots.compactingPanel().state());
    }
    relayout.run();
  }

  private void returnGrid() {
    send(new StorageActionPayload(menu.containerId, StorageKind.CHEST, StorageActionPayload.Action.RETURN_GRID));
  }

  private void send(CustomPacketPayload payload) {
    if (!preview) PacketDistributor.sendToServer(payload);
  }

  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (slots == null) return false;
    ChestUpgradeItem.Kind before = column.open();
    // A click the column handles is consumed even if the open kind stays the same; opened runs
    // only on a real change.
    if (column.mouseClicked(mouseX, mouseY, button)) {
      if (column.open() != before) opened(before);
      return true;
    }
    ChestUpgradeItem.Kind open = open();
    // Only the open panel receives the click; with no panel open the result is false.
    return open == ChestUpgradeItem.Kind.CRAFTING
        ? crafting.mouseClicked(mouseX, mouseY, button)
        : open == ChestUpgradeItem.Kind.COMPACTING
            && compacting.mouseClicked(mouseX, mouseY, button);
  }

  /**
   * Drag, release and scroll are forwarded only while compacting is open; otherwise they return
   * false.
   */
  public boolean mouseDragged(double mouseY) {
    return open() == ChestUpgradeItem.Kind.COMPACTING && compacting.mouseDragged(mouseY);
  }

  public boolean mouseReleased() {
    return open() == ChestUpgradeItem.Kind.COMPACTING && compacting.mouseReleased();
  }

  public boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
    return open() == ChestUpgradeItem.Kind.COMPACTING && compacting.mouseScrolled(mouseX, mouseY, scrollY);
  }

  public boolean keyPressed(int keyCode) {
    // Escape is consumed only when compacting is open and its escape handler returns true.
    return keyCode == GLFW.GLFW_KEY_ESCAPE
        && open() == ChestUpgradeItem.Kind.COMPACTING
        && compacting.escape();
  }

  /**
   * True over the column or over the panel that is currently open; a closed panel's area never
   * counts.
   */
  public boolean isInside(double mouseX, double mouseY) {
    if (slots == null) return false;
    ChestUpgradeItem.Kind open = open();
    return column.isInside(mouseX, mouseY)
        || (open == ChestUpgradeItem.Kind.CRAFTING && crafting.isInside(mouseX, mouseY))
        || (open == ChestUpgradeItem.Kind.COMPACTING && compacting.isInside(mouseX, mouseY));
  }

  public void renderBg(GuiGraphics g, int mouseX, int mouseY, int trim) {
    if (slots == null) return;
    column.render(g, mouseX, mouseY);
    ChestUpgradeItem.Kind open = open();
    if (open == ChestUpgradeItem.Kind.CRAFTING) {
      crafting.render(g, mouseX, mouseY, trim);
    } else if (open == ChestUpgradeItem.Kind.COMPACTING) {
      compacting.render(g, mouseX, mouseY, trim);
    }
  }

  public void renderOver(GuiGraphics g, int mouseX, int mouseY) {
    if (open() != ChestUpgradeItem.Kind.COMPACTING) return;
    g.pose().pushPose();
    // Shifts the pose back by the stored origin, so the overlay lines up when the caller's pose is
    // translated to the container origin.
    g.pose().translate(-leftPos, -topPos, 0f);
    compacting.renderOver(g, mouseX, mouseY);
    g.pose().popPose();
  }

  public @Nullable List<Component> tooltip(double mouseX, double mouseY) {
    if (slots == null) return null;
    // Priority order: clipped text under the cursor, then the column's tooltip, then crafting's,
    // then compacting's list. Only compacting can return several lines.
    Component clip = GuiText.clipAt(mouseX, mouseY);
    if (clip != null) return List.of(clip);
    Component simple = column.tooltip(mouseX, mouseY);
    ChestUpgradeItem.Kind open = open();
    if (simple == null && open == ChestUpgradeItem.Kind.CRAFTING) simple = crafting.tooltip();
    if (simple != null) return List.of(simple);
    return open == ChestUpgradeItem.Kind.COMPACTING ? compacting.tooltip(mouseX, mouseY) : null;
  }

  /**
   * Returns the live list, whose contents are replaced on each layout.
   */
  public List<Rect2i> areas() {
    return areas;
  }

  public ChestUpgradeItem.@Nullable Kind openKind() {
    return open();
  }

  /**
   * This and the accessors below delegate straight to the column, crafting and compacting views,
   * without checking slots or the open kind.
   */
  public int[] tabCenter(int slot) {
    return column.tabCenter(slot);
  }

  public int[] returnCenter() {
    return crafting.returnCenter();
  }

  public int compactingRows() {
    return compacting.rowCount();
  }

  public int compactingRowOf(Item form) {
    return compacting.rowOf(form);
  }

  public int compactingTarget(int row) {
    return compacting.targetOf(row);
  }

  public boolean compactingPresent(int row) {
    return compacting.presentOf(row);
  }

  public int[] compactingTagCenter(int row) {
    return compacting.tagCenter(row);
  }

  public int[] compactingTargetCenter(int row) {
    return compacting.targetCenter(row);
  }

  public int compactingVariants(int row) {
    return compacting.variantCount(row);
  }

  public int[] compactingVariantCenter(int row) {
    return compacting.variantCenter(row);
  }

  public boolean pickerOpen() {
    return compacting.pickerOpen();
  }

  public int pickerRow() {
    return compacting.pickerRow();
  }

  public int[] pickerCellCenter(int level) {
    return compacting.pickerCellCenter(level);
  }

  public int[] modeCenter(CompactingMode mode) {
    return compacting.modeCenter(mode);
  }
}
