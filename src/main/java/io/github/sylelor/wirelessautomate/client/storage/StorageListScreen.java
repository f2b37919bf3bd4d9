/*
 * A client screen for a chest or tank list. The constructor builds a ShownList that filters and
 * sorts the menu's keys, a StorageGrid that draws the cells and takes their clicks, and
 * UpgradePanels whose size changes call back into relayout. The grid size and sort are kept in
 * static fields so they outlive one opening; init clamps them to the window, and relayout
 * recomputes every position when the size or the panels change. refresh rebuilds the shown list
 * from the current search and sort and runs on each tick, each frame and each test read. Input
 * tries the theme toggle, resize grip and panels before the grid and the base class.
 */
package io.github.sylelor.wirelessautomate.client.storage;

import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ResizeGrip;
import io.github.sylelor.wirelessautomate.client.ResizeHandle;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.client.storage.upgrade.UpgradePanels;
import io.github.sylelor.wirelessautomate.menu.StorageListMenu;
import io.github.sylelor.wirelessautomate.packet.StorageActionPayload;
import io.github.sylelor.wirelessautomate.storage.StorageKind;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The storage list (chest or tank): a resizable grid of the stored keys with search, sort and
 * the usage line, the player's inventory below, and for a chest the upgrade panels at the sides.
 * Clicks go to the server as {@link StorageActionPayload}s; the contents come back through the menu.
 */
public class StorageListScreen extends AbstractContainerScreen<StorageListMenu<?>> {
    /** Tests: read Shift as held (the list freezes its order). */
    public static boolean e2eShift;

    /** The grid size the player chose, kept for the next opening. */
    private static int chosenCols = StorageListLayout.MIN_COLS;
    private static int chosenRows = StorageListLayout.MIN_ROWS;
    /**
     * Shared by every list screen: the sort button cycles it, and each refresh hands it to the
     * rebuild.
     */
    private static ListSort chosenSort = ListSort.COUNT;

    private final ShownList list;
    private final StorageGrid grid;
    private final UpgradePanels upgradePanels;
    private final ResizeHandle resize = new ResizeHandle(StorageListLayout.GRIP, StorageListLayout.EDGE);
    /**
     * The current size, which init may shrink below the chosen one on a small window without
     * overwriting chosenCols, so a larger choice returns once the window grows again.
     */
    private int cols = chosenCols;
    private int rows = chosenRows;
    private EditBox searchBox;
    @Nullable private FlatButton filterButton;
    /**
     * Kept apart from the box because init makes a new EditBox each time and writes this text back
     * into it.
     */
    private String search = "";

    /** A key under the mouse as an ingredient (one item, a bucket of fluid), with its cell corner. */
    public record Hovered(Object ingredient, int x, int y) {
    }

    public StorageListScreen(StorageListMenu<?> menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.list = new ShownList(menu, chosenSort);
        this.grid = new StorageGrid(this, menu, list);
        this.upgradePanels = new UpgradePanels(menu, false, this::relayout);
        // Sets imageWidth and imageHeight from the chosen grid before the first init; init sizes
        // again after clamping to the window.
        size();
    }

    public static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.storage." + key, args);
    }

    // ---- layout ----

    private void size() {
        // The window is a fixed frame plus whole cells, so adding a column widens it by exactly
        // one CELL.
        imageWidth = StorageListLayout.FIXED_W + cols * StorageListLayout.CELL;
        imageHeight = StorageListLayout.FIXED_H + rows * StorageListLayout.CELL;
    }

    /** The most columns and rows that still fit the window beside the upgrade panels. */
    private int maxCols() {
        // The room left after both side panels, the fixed frame and an 8 px margin, floor-divided
        // into whole cells; a room of 170 px with 18 px cells gives 9 columns. Math.max keeps at
        // least MIN_COLS even when that no longer fits.
        int room = width - upgradePanels.extraLeft() - upgradePanels.extraRight() - StorageListLayout.FIXED_W - 8;
        return Math.max(StorageListLayout.MIN_COLS, room / StorageListLayout.CELL);
    }

    private int maxRows() {
        // Rows ignore the panels, which sit only at the sides.
        int room = height - StorageListLayout.FIXED_H - 8;
        return Math.max(StorageListLayout.MIN_ROWS, room / StorageListLayout.CELL);
    }

    @Override
    protected void init() {
        // Clamps to the window without writing back to chosenCols and chosenRows.
        cols = Math.min(chosenCols, maxCols());
        rows = Math.min(chosenRows, maxRows());
        size();
        // The base init centres the window from imageWidth, so size must come first; relayout then
        // moves leftPos to leave room for the panels.
        super.init();
        // Its position and width are set by relayout at the end of init.
        searchBox = new EditBox(font, 0, 0, 80, StorageListLayout.ROW_H, tr("search"));
        searchBox.setMaxLength(128);
        searchBox.setValue(search);
        // Each edit stores the text, rebuilds the list and scrolls back to the top, so the matches
        // are not left above the old scroll position.
        searchBox.setResponder(value -> {
            search = value;
            refresh();
            grid.resetScroll();
        });
        GuiPaint.ink(searchBox, tr("search.hint"));
        addRenderableWidget(searchBox);
        // Only a chest gets a filter button; for other kinds filterButton stays null, which
        // relayout checks.
        if (items()) {
            Component label = tr("filter");
            // At least 30 px wide, otherwise the label's width plus 8 px of padding.
            filterButton = new FlatButton(0, 0, Math.max(30, font.width(label) + 8), StorageListLayout.ROW_H, label,
                    (g, b, hovered) -> {
                        GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), GuiPaint.BUTTON,
                                hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
                        GuiPaint.textCentered(g, font, label, b.getX() + b.getWidth() / 2, b.getY() + 3, GuiPaint.FG);
                    },
                    () -> send(StorageActionPayload.Action.OPEN_FILTER, null));
            addRenderableWidget(filterButton);
        }
        // Runs after the widgets exist so that they get their final positions.
        relayout();
    }

    /** Places the window (centred with its side panels), the search box, the slots and the panels. */
    private void relayout() {
        size();
        // Centres the window together with both side panels. For example, a 400 px screen, panels
        // of 40 and 60 px and a 200 px window give a total of 300 and leftPos = 50 + 40 = 90.
        int total = upgradePanels.extraLeft() + imageWidth + upgradePanels.extraRight();
        leftPos = (width - total) / 2 + upgradePanels.extraLeft();
        topPos = (height - imageHeight) / 2;
        // relayout is also the panels' callback and can run before init has made the box.
        if (searchBox != null) {
            searchBox.setX(leftPos + StorageListLayout.X0 + 4);
            searchBox.setY(topPos + StorageListLayout.SEARCH_Y);
            int filterW = filterButton == null ? 0 : filterButton.getWidth() + 4;
            // The box takes the width left over after the frame margins, the sort button, an 8 px
            // gap and the filter button with its own 4 px gap, if there is one.
            searchBox.setWidth(imageWidth - 2 * StorageListLayout.X0 - StorageListLayout.SORT_W - 8 - filterW);
            if (filterButton != null) {
                // The filter button sits 4 px to the left of the sort button.
                filterButton.setX(sortX() - filterButton.getWidth() - 4);
                filterButton.setY(topPos + StorageListLayout.SEARCH_Y);
            }
        }
        // The inventory slots are placed relative to the window, 20 px below the last grid row, so
        // they move whenever the row count changes.
        menu.placeInventory(imageWidth / 2 - 80, StorageListLayout.GRID_Y + rows * StorageListLayout.CELL + 20);
        upgradePanels.layout(leftPos, topPos, imageWidth, imageHeight);
        // A smaller grid can leave the scroll past the new end, so it is clamped after every
        // layout change.
        grid.clampScroll();
    }

    private void resizeTo(int newCols, int newRows) {
        newCols = Math.max(StorageListLayout.MIN_COLS, Math.min(newCols, maxCols()));
        newRows = Math.max(StorageListLayout.MIN_ROWS, Math.min(newRows, maxRows()));
        // Skips relayout on the many drag events that do not cross a whole cell.
        if (newCols == cols && newRows == rows) return;
        // Writes both the current and the chosen size, so the next opening starts at this size.
        cols = chosenCols = newCols;
        rows = chosenRows = newRows;
        relayout();
    }

    // ---- what the grid and tests read ----

    public int cols() {
        return cols;
    }

    public int rows() {
        return rows;
    }

    /** The scroll bar's x, relative to the window. */
    public int barX() {
        // The scroll bar sits 2 px to the right of the last column.
        return StorageListLayout.GRID_X + cols * StorageListLayout.CELL + 2;
    }

    /** Items (a chest) rather than fluids or chemicals. */
    public boolean items() {
        return menu.kind() == StorageKind.CHEST;
    }

    public EditBox searchBox() {
        return searchBox;
    }

    public UpgradePanels upgradePanels() {
        return upgradePanels;
    }

    public int shownCount() {
        // Refreshes first so that a test reads the list for the current search and sort even
        // between ticks.
        refresh();
        return list.size();
    }

    @Nullable
    public Object shownKey(int index) {
        refresh();
        // An index out of range gives null rather than throwing.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public long shownAmount(Object key) {
        // Reads the count without a refresh, so it answers for the list as last built.
        return list.count(key);
    }

    public int[] cellCenter(int index) {
        return grid.cellCenter(index);
    }

    @Nullable
    public Hovered ingredientAt(double mouseX, double mouseY) {
        return grid.ingredientAt(mouseX, mouseY);
    }

    public int themeX() {
        // The theme toggle sits in the top-right corner, 6 px from the edge.
        return leftPos + imageWidth - ThemeToggle.SIZE - 6;
    }

    public int themeY() {
        return topPos + StorageListLayout.HEAD_Y;
    }

    private int sortX() {
        return leftPos + imageWidth - StorageListLayout.X0 - StorageListLayout.SORT_W;
    }

    private boolean onSort(double mouseX, double mouseY) {
        int y = topPos + StorageListLayout.SEARCH_Y;
        // The bounds are half-open, so the pixel just right of or below the button is outside it.
        return mouseX >= sortX() && mouseX < sortX() + StorageListLayout.SORT_W
                && mouseY >= y && mouseY < y + StorageListLayout.ROW_H;
    }

    private void refresh() {
        // The scroll is clamped only when rebuild reports a change.
        if (list.rebuild(search, chosenSort)) grid.clampScroll();
    }

    // ---- sending ----

    public void send(StorageActionPayload.Action action, @Nullable Object key) {
        // A slot of -1 means the action names no slot.
        send(action, key, -1);
    }

    public void send(StorageActionPayload.Action action, @Nullable Object key, int slot) {
        // The container id lets the server match the open menu, and a null key is sent as an empty
        // Optional.
        PacketDistributor.sendToServer(new StorageActionPayload(menu.containerId, menu.kind(), action,
                Optional.ofNullable(key), slot));
    }

    // ---- input ----

    @Override
    protected void containerTick() {
        super.containerTick();
        // A rebuild on each tick picks up contents the server has sent into the menu.
        refresh();
        upgradePanels.tick();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The first handler that returns true takes the click; the order is theme toggle, resize
        // grip (left button only), panels, sort button, grid, then the base class for the
        // inventory slots.
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) return true;
        if (button == 0 && resize.begin(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight)) return true;
        if (upgradePanels.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0 && onSort(mouseX, mouseY)) {
            // The new sort is stored statically, so it also applies the next time the screen
            // opens.
            chosenSort = chosenSort.next();
            refresh();
            return true;
        }
        if (grid.mouseClicked(mouseX, mouseY, button)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (resize.dragging()) {
            int newCols = cols;
            int newRows = rows;
            if (resize.changesWidth()) {
                // Turns the dragged window size back into whole cells; resizeTo then clamps the
                // result to the allowed range.
                newCols = (int) Math.round((resize.wantedWidth(mouseX) - StorageListLayout.FIXED_W) / StorageListLayout.CELL);
            }
            if (resize.changesHeight()) {
                newRows = (int) Math.round((resize.wantedHeight(mouseY) - StorageListLayout.FIXED_H) / StorageListLayout.CELL);
            }
            resizeTo(newCols, newRows);
            return true;
        }
        if (upgradePanels.mouseDragged(mouseY)) return true;
        if (grid.mouseDragged(mouseX, mouseY, button)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (resize.dragging()) {
            // Any release ends a resize drag, wherever the mouse is.
            resize.end();
            return true;
        }
        if (upgradePanels.mouseReleased()) return true;
        if (grid.mouseReleased(button)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (upgradePanels.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        if (grid.mouseScrolled(mouseX, mouseY, scrollY, hoveredSlot)) return true;
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (upgradePanels.keyPressed(keyCode)) return true;
        // While typing, letters go to the search box, not to the inventory key.
        if (searchBox != null && searchBox.isFocused() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            // While the box is focused, a key it does not handle is still swallowed when it can
            // take input, so the inventory key types a letter instead of closing the screen;
            // Escape skips this branch and still closes.
            return searchBox.keyPressed(keyCode, scanCode, modifiers) || searchBox.canConsumeInput()
                    || super.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        // Clicks on the side panels count as inside, so a click there is not treated as a click
        // outside the window, which in the base class would throw out the carried stack.
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop, button)
                && !upgradePanels.isInside(mouseX, mouseY);
    }

    // ---- painting ----

    private RouterTier tier() {
        RouterTier[] tiers = RouterTier.values();
        // Without a level the tier falls back to BASIC; otherwise the tier ordinal read at the
        // menu's block position indexes RouterTier.values().
        return minecraft == null || minecraft.level == null ? RouterTier.BASIC
                : tiers[StorageListMenu.tierOrdinal(minecraft.level, menu.pos())];
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        GuiText.beginFrame();
        // Rebuilds before super.render so the grid draws the current list.
        refresh();
        super.render(g, mouseX, mouseY, partialTicks);
        // Only one tooltip is shown per frame; the first match returns, in the order theme toggle,
        // panels, sort button, grid key, then the base slot tooltip.
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        List<Component> panelTip = upgradePanels.tooltip(mouseX, mouseY);
        if (panelTip != null) {
            g.renderComponentTooltip(font, panelTip, mouseX, mouseY);
            return;
        }
        if (onSort(mouseX, mouseY)) {
            g.renderComponentTooltip(font, List.of(tr("sort.tooltip")), mouseX, mouseY);
            return;
        }
        Object key = grid.keyAt(mouseX, mouseY);
        // A key's tooltip appears only when nothing is carried and shows its name and its count
        // from the list.
        if (key != null && menu.getCarried().isEmpty()) {
            List<Component> lines = new ArrayList<>();
            lines.add(StorageKeys.displayName(key));
            lines.add(tr("amount", String.valueOf(list.count(key))));
            g.renderComponentTooltip(font, lines, mouseX, mouseY);
            return;
        }
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Overriding this leaves out the base class's title and inventory labels; the title is
        // drawn in renderBg and clipped short of the theme toggle.
        upgradePanels.renderOver(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTicks, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int trim = GuiPaint.tierColor(tier());
        // The panels are drawn before the main window.
        upgradePanels.renderBg(g, mouseX, mouseY, trim);
        GuiPaint.panel(g, x, y, imageWidth, imageHeight, trim);
        GuiPaint.eye(g, x + StorageListLayout.X0, y + StorageListLayout.HEAD_Y + 1, trim);
        GuiText.draw(g, font, title, x + StorageListLayout.X0 + 12, y + StorageListLayout.HEAD_Y,
                imageWidth - 2 * StorageListLayout.X0 - 12 - ThemeToggle.SIZE - 8, GuiPaint.FG);
        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);

        boolean sortHot = onSort(mouseX, mouseY);
        GuiPaint.box(g, sortX(), y + StorageListLayout.SEARCH_Y, StorageListLayout.SORT_W, StorageListLayout.ROW_H,
                GuiPaint.BUTTON, sortHot ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        // The button label's translation key comes from the sort's name in lower case.
        GuiPaint.textCentered(g, font, tr("sort." + chosenSort.name().toLowerCase(java.util.Locale.ROOT)),
                sortX() + StorageListLayout.SORT_W / 2, y + StorageListLayout.SEARCH_Y + 3, GuiPaint.FG);

        grid.render(g, x, y, mouseX, mouseY, trim);
        // The usage line sits 3 px below the last grid row.
        int usageY = StorageListLayout.GRID_Y + rows * StorageListLayout.CELL + 3;
        UsageLine.render(g, font, menu.view(), items(), x, y, usageY, barX());

        // The first INVENTORY_SLOTS menu slots get backdrops drawn at their current positions,
        // because relayout moves them.
        for (int i = 0; i < StorageListMenu.INVENTORY_SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            GuiPaint.slot(g, x + slot.x - 1, y + slot.y - 1);
        }
        // The grip is highlighted while the mouse is over the resize area.
        ResizeGrip.renderDotted(g, x, y, imageWidth, imageHeight,
                resize.hover(mouseX, mouseY, x, y, imageWidth, imageHeight), GuiPaint.ACCENT);
    }
}
