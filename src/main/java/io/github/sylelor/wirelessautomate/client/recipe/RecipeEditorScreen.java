/*
 * The recipe editor container screen, built from a RecipeList for the left list and search box, a
 * RecipeEdit holding the editing state, and a RecipeView drawing the right panel. Every button
 * made in init runs its action and then refreshButtons, which syncs RecipeEdit with the menu
 * snapshot and sets each button's visibility and active state. refreshButtons also runs every tick
 * and at the start of each render, so a newly arrived snapshot shows at once. Clicks are tried in
 * order on the theme toggle, list rows, grid slots and the player's inventory, then the
 * superclass. The 36 inventory slots are drawn and hit-tested by hand from INV_X and INV_Y.
 */
package io.github.sylelor.wirelessautomate.client.recipe;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorMenu;
import io.github.sylelor.wirelessautomate.menu.RecipeEditorSnapshot;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeDraft;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeEditor;
import io.github.sylelor.wirelessautomate.recipe.edit.RecipeSlot;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The recipe editor: the recipe list on the left; on the right the selected recipe's grid, result
 * and count, the slot inspector and the actions; the player's inventory below, to pick items
 * from. Left click selects a grid slot, right click clears it; clicking an inventory item puts it
 * in the selected slot (JEI can drop items on the grid too).
 */
public class RecipeEditorScreen extends AbstractContainerScreen<RecipeEditorMenu> {

    /**
     * INV_X and INV_Y are offsets from leftPos/topPos; the inventory grid sits 24 pixels under the
     * action row.
     */
    private static final int INV_X = RecipeLayout.X0 + 20;
    private static final int INV_Y = RecipeLayout.ACTIONS_Y + 24;

    private final RecipeList list;
    private final RecipeEdit edit;
    private final RecipeView view;
    /**
     * These are assigned in init; refreshButtons dereferences all of them, so it must not run
     * before init.
     */
    private FlatButton plus, minus, save, restore, reload, disable, tag, clear;

    public RecipeEditorScreen(RecipeEditorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = RecipeLayout.W;
        imageHeight = RecipeLayout.H;
        list = new RecipeList(menu);
        edit = new RecipeEdit(menu);
        view = new RecipeView(this, edit);
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("gui.wirelessautomate.recipe_editor." + key, args);
    }

    @Override
    protected void init() {
        super.init();
        // ay is the absolute y of the action row.
        int x = leftPos, y = topPos, ay = y + RecipeLayout.ACTIONS_Y;
        addRenderableWidget(list.createSearchBox(x, y));
        plus = button(x + RecipeLayout.STEP_X, y + RecipeLayout.OUT_Y - 2, 14, 12, Component.literal("+"), () -> edit.addCount(1));
        minus = button(x + RecipeLayout.STEP_X, y + RecipeLayout.OUT_Y + 16, 14, 12, Component.literal("-"), () -> edit.addCount(-1));
        // Four action buttons with 2-pixel gaps share the right column; e.g. RW=150 gives bw=36,
        // and 4×36+3×2 = 150.
        int bx = x + RecipeLayout.X0, bw = (RecipeLayout.RW - 6) / 4;
        save = button(bx, ay, bw, 14, tr("save"), edit::save);
        restore = button(bx + (bw + 2), ay, bw, 14, tr("restore"), edit::restore);
        disable = button(bx + 2 * (bw + 2), ay, bw, 14, tr("disable"), edit::toggleDisabled);
        reload = button(bx + 3 * (bw + 2), ay, bw, 14, tr("reload"), edit::reload);
        int iy = y + RecipeLayout.INSPECT_Y + 18;
        tag = button(x + RecipeLayout.X0 + 5, iy, 62, 13, tr("tag"), edit::cycleTag);
        // Right-aligned at the column's inner edge via clearButtonX, which is also exposed to
        // other code in the package.
        clear = button(clearButtonX(), iy, 40, 13, tr("clear"), () -> edit.setSlot(edit.selectedSlot(), RecipeSlot.EMPTY));
        refreshButtons();
    }

    private FlatButton button(int x, int y, int w, int h, Component label, Runnable action) {
        // Inactive buttons get the inset fill. The label is centred but kept at least 3 pixels
        // from the left edge and clipped to the width less 6.
        return addRenderableWidget(new FlatButton(x, y, w, h, label, (g, b, hot) -> {
            GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(),
                    b.active ? GuiPaint.BUTTON : GuiPaint.INSET, hot ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
            GuiText.draw(g, font, b.getMessage(), b.getX() + Math.max(3, (b.getWidth() - font.width(b.getMessage())) / 2),
                    b.getY() + (b.getHeight() - 8) / 2, b.getWidth() - 6, b.active ? GuiPaint.FG : GuiPaint.DISABLED);
        }, () -> {
            // Refreshing right after the action makes visibility and enablement follow the new
            // state at once.
            action.run();
            refreshButtons();
        }));
    }

    /** Which actions make sense now. */
    private void refreshButtons() {
        // Sync first, so every check below uses the server's latest saved form and a
        // still-existing selection.
        edit.sync();
        RecipeDraft d = edit.draft();
        RecipeEditorSnapshot.Row row = edit.selectedRow();
        boolean on = d != null;
        // The count stepper is hidden for ring and disabled recipes; the active flags keep the
        // count within 1..MAX_COUNT.
        plus.visible = minus.visible = on && !edit.ring() && !d.disabled();
        plus.active = on && d.count() < RecipeDraft.MAX_COUNT;
        minus.active = on && d.count() > 1;
        save.visible = restore.visible = disable.visible = on;
        save.active = edit.dirty() && on && !d.blank();
        // Mirrors RecipeEdit.restore: useful with local edits, or when the server's saved state is
        // not DEFAULT.
        restore.active = on && (edit.dirty() || row != null && row.state() != RecipeEditor.State.DEFAULT);
        disable.setMessage(on && d.disabled() ? tr("enable") : tr("disable"));
        // Reload shows only while the snapshot reports pending changes.
        reload.visible = menu.snapshot().pending() > 0;
        // With nothing selected the slot counts as empty, so the tag and clear buttons go
        // inactive.
        RecipeSlot slot = on ? d.slots().get(edit.selectedSlot()) : RecipeSlot.EMPTY;
        tag.visible = clear.visible = edit.canEditGrid();
        tag.active = !slot.isEmpty() && !edit.slotTags().isEmpty();
        clear.active = !slot.isEmpty();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The list scroll is clamped every tick, which keeps it in range as rows change.
        list.clampScroll();
        refreshButtons();
    }

    public int themeX() {
        return leftPos + RecipeLayout.W - RecipeLayout.M - ThemeToggle.SIZE;
    }

    public int themeY() {
        return topPos + 5;
    }

    public @Nullable RecipeDraft draft() {
        return edit.draft();
    }

    public @Nullable ResourceLocation selectedId() {
        return edit.selectedId();
    }

    public int @Nullable [] rowCenter(ResourceLocation id) {
        return list.rowCenter(id, leftPos, topPos);
    }

    public FlatButton plusButton() {
        return plus;
    }

    public FlatButton saveButton() {
        return save;
    }

    public FlatButton reloadButton() {
        return reload;
    }

    public FlatButton restoreButton() {
        return restore;
    }

    public boolean canEditGrid() {
        return edit.canEditGrid();
    }

    int clearButtonX() {
        return leftPos + RecipeLayout.X0 + RecipeLayout.RW - 5 - 40;
    }

    /** The grid slot under the point, or -1 (also with no recipe selected). */
    int gridSlotAt(double mx, double my) {
        if (edit.draft() == null) return -1;
        for (int i = 0; i < 9; i++) {
            Rect2i r = gridSlotArea(i);
            if (mx >= r.getX() && mx < r.getX() + r.getWidth() && my >= r.getY() && my < r.getY() + r.getHeight()) return i;
        }
        return -1;
    }

    public Rect2i gridSlotArea(int slot) {
        // A 3×3 grid of 18-pixel cells in row-major order: slot 5 is column 2, row 1.
        return new Rect2i(leftPos + RecipeLayout.GRID_X + (slot % 3) * 18, topPos + RecipeLayout.GRID_Y + (slot / 3) * 18, 18, 18);
    }

    /** A JEI drop: the item goes into the slot. */
    public void setGhost(int slot, ItemStack stack) {
        edit.setItem(slot, stack.getItem());
        refreshButtons();
    }

    boolean overResult(double mx, double my) {
        int ox = leftPos + RecipeLayout.OUT_X, oy = topPos + RecipeLayout.OUT_Y;
        return mx >= ox && mx < ox + RecipeLayout.OUT_SIZE && my >= oy && my < oy + RecipeLayout.OUT_SIZE;
    }

    /** The inventory slot (0–35, hotbar last) under the point, or -1. */
    private int inventoryAt(double mx, double my) {
        // floor, not an int cast, so points just left of or above the grid become −1 and are
        // rejected; a cast would turn −0.5 into 0.
        int cx = (int) Math.floor((mx - leftPos - INV_X) / 18), cy = (int) Math.floor((my - topPos - INV_Y) / 18);
        if (cx < 0 || cx >= 9 || cy < 0 || cy >= 4) return -1;
        // Screen rows 0–2 map to inventory indices 9–35 and row 3 to the hotbar 0–8; e.g. cx=4,
        // cy=1 gives 9+9+4 = 22, and cx=4, cy=3 gives 4.
        return cy < 3 ? 9 + cy * 9 + cx : cx;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mx, my, button)) return true;
        int row = list.rowAt(mx, my, leftPos, topPos);
        if (row >= 0) {
            // rowAt returns an index into the list's visible rows, not into the full snapshot.
            edit.select(list.visibleRows().get(row));
            refreshButtons();
            return true;
        }
        int grid = gridSlotAt(mx, my);
        if (grid >= 0) {
            // A right click clears the slot; any other button only selects it.
            if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) edit.setSlot(grid, RecipeSlot.EMPTY);
            else edit.selectSlot(grid);
            refreshButtons();
            return true;
        }
        int inv = inventoryAt(mx, my);
        // Only when the grid is editable; a click on an empty stack changes nothing but is still
        // consumed.
        if (inv >= 0 && edit.canEditGrid() && minecraft != null && minecraft.player != null) {
            ItemStack stack = minecraft.player.getInventory().getItem(inv);
            if (!stack.isEmpty()) edit.setItem(edit.selectedSlot(), stack.getItem());
            refreshButtons();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // The list gets the scroll first; the superclass sees it only when the list declines.
        return list.mouseScrolled(mx, my, scrollY, leftPos, topPos) || super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Typing in the search box must not close the screen with the inventory key.
        if (list.searchBox() != null && list.searchBox().isFocused() && key != GLFW.GLFW_KEY_ESCAPE) {
            // Returning true keeps the superclass from treating typed keys as shortcuts; Escape is
            // excluded above, so it still reaches the superclass.
            list.searchBox().keyPressed(key, scan, modifiers);
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        GuiText.beginFrame();
        // A snapshot may have arrived since the last tick.
        refreshButtons();
        super.render(g, mouseX, mouseY, partialTick);
        // Tooltip priority: the theme toggle, then text GuiText.clipAt reports under the mouse,
        // then the view's tooltip, then the hovered inventory item; the first one found wins.
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        Component clipped = GuiText.clipAt(mouseX, mouseY);
        List<Component> tip = clipped != null ? List.of(clipped) : view.tooltipAt(mouseX, mouseY);
        if (tip != null) {
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
            return;
        }
        int inv = inventoryAt(mouseX, mouseY);
        if (inv >= 0 && minecraft != null && minecraft.player != null && !minecraft.player.getInventory().getItem(inv).isEmpty()) {
            g.renderTooltip(font, minecraft.player.getInventory().getItem(inv), mouseX, mouseY);
        }
    }

    /**
     * Left empty so the superclass's default labels are not drawn.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Drawn with the background.
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        GuiPaint.panel(g, x, y, RecipeLayout.W, RecipeLayout.H, GuiPaint.ACCENT);
        GuiText.draw(g, font, title, x + RecipeLayout.M, y + 7, themeX() - 4 - (x + RecipeLayout.M), GuiPaint.FG);
        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);
        list.render(g, x, y, mouseX, mouseY, edit.selectedId());
        RecipeEditorSnapshot.Row row = edit.selectedRow();
        // Needs both a snapshot row and a draft; otherwise the pick prompt takes the right column.
        if (row != null && edit.draft() != null) {
            view.render(g, x, y, row, mouseX, mouseY);
        } else {
            GuiText.wrap(g, font, tr("pick"), x + RecipeLayout.X0, y + RecipeLayout.SEARCH_Y, RecipeLayout.RW, 3, GuiPaint.MUTED);
        }
        if (minecraft == null || minecraft.player == null) return;
        Inventory inv = minecraft.player.getInventory();
        for (int i = 0; i < 36; i++) {
            // Indices 0–8, the hotbar, go to the fourth row; index i ≥ 9 goes to row i/9 − 1, so
            // 9–35 fill rows 0–2, matching inventoryAt.
            int sx = x + INV_X + (i % 9) * 18, sy = y + INV_Y + (i < 9 ? 3 : i / 9 - 1) * 18;
            GuiPaint.slot(g, sx, sy);
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) g.renderItem(stack, sx + 1, sy + 1);
        }
    }
}
