/*
 * Draws and runs the network list of the Linker screen. Row 0 of the list is an "unlink" choice
 * and each later row maps to one of the snapshot's networks; below the list, a "new network" row
 * switches between a button and a name field with a Create button. addWidgets must run first: it
 * builds a fixed pool of row buttons and the field. refresh and refreshCreate then map the scroll
 * offset onto that pool and swap the creation widgets, and paintRow and rowTooltip work out each
 * row's entry from the same offset. Row clicks go to actions.choose and a confirmed name goes to
 * actions.createNetwork.
 */
package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.LinkerSnapshot;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Linker screen network column (a list of rows and a header): state, renderer, and input.
 */
final class NetworkColumn {
    private final LinkerScreen screen;
    private final LinkerScreenActions actions;
    private final List<FlatButton> rowButtons = new ArrayList<>();
    /**
     * Index of the entry shown by the top row button; refresh clamps it to the range 0 to rowCount
     * - listRows.
     */
    private int scroll;
    /**
     * True while the name field replaces the New button; key presses and outside clicks are then
     * routed into the creation flow.
     */
    private boolean creating;
    /**
     * Static, so a typed name outlives this column and the screen. The field's responder keeps it
     * equal to the field text; it is cleared only after a successful create or by forgetDraft.
     */
    private static String draft = "";
    private FlatButton newButton;
    private FlatButton createButton;
    private EditBox nameBox;

    NetworkColumn(LinkerScreen screen, LinkerScreenActions actions) {
        this.screen = screen;
        this.actions = actions;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    private LinkerSnapshot snapshot() {
        return screen.snapshot();
    }

    /** A list row per network plus one extra row for "unlink" at the top. */
    int rowCount() {
        return snapshot().networks().size() + 1;
    }

    /** Network for row {@code index}; {@code null} = index 0, the "unlink" row. */
    @Nullable
    private RouterSnapshot.NetworkEntry entryAt(int index) {
        // For example, index 3 maps to networks().get(2).
        return index == 0 ? null : snapshot().networks().get(index - 1);
    }

    boolean creating() {
        return creating;
    }

    EditBox nameBox() {
        return nameBox;
    }

    void addWidgets(int x, int y) {
        // Clearing first keeps the pool from doubling if addWidgets runs again.
        rowButtons.clear();
        // One button per maxRows slot, not per network; refresh relabels and hides them. Slot i
        // sits i * 12 px down, starting 2 px inside the list box at y + 42.
        for (int i = 0; i < screen.maxRows(); i++) {
            int row = i;
            FlatButton button = screen.add(new FlatButton(x + 9 + 1, y + 42 + 2 + i * 12,
                    142, 12, Component.empty(),
                    (g, b, hovered) -> paintRow(g, b, hovered, row), () -> chooseRow(row)).tooltip(() -> rowTooltip(row)));
            this.rowButtons.add(button);
        }
        newButton = screen.add(new FlatButton(x + 9, y + screen.newY(), 144, 14,
                LinkerText.tr("network.new"),
                (g, b, hovered) -> LinkerPaint.paintText(g, b, hovered, LinkerText.tr("network.new"), GuiPaint.FG), this::startCreate)
                .tooltip(() -> LinkerText.tr("network.new.tooltip")));
        // Create takes the right 26 px of the New button's 144 px span; refreshCreate makes only
        // one of the two visible.
        createButton = screen.add(new FlatButton(x + 9 + 144 - 26, y + screen.newY(), 26, 14,
                LinkerText.tr("network.create"),
                (g, b, hovered) -> LinkerPaint.paintText(g, b, hovered, LinkerText.tr("network.create"), GuiPaint.FG), () -> finishCreate(true)));
        // Placed 4 px into the row and 3 px down inside the 14 px row; its 110 px width stops
        // short of the Create button.
        nameBox = new EditBox(font(), x + 9 + 4, y + screen.newY() + 3, 110, 9, LinkerText.tr("network.name"));
        nameBox.setBordered(false);
        nameBox.setMaxLength(32);
        nameBox.setTextShadow(false);
        nameBox.setValue(draft);
        nameBox.setResponder(value -> draft = value);
        screen.resetInk();
        screen.addBox(nameBox);
        // Restores focus when the widgets are rebuilt while a name is being typed.
        if (creating) {
            screen.setFocused(nameBox);
        }
    }

    /** Updates list rows: scroll, texts, and visibility. */
    void refresh() {
        int rows = rowCount();
        int listRows = screen.listRows();
        // Example: 5 networks give 6 rows; with 4 list rows, scroll stays within 0..2. With fewer
        // rows than list rows, rows - listRows is negative and Math.max pins scroll to 0.
        scroll = Math.max(0, Math.min(scroll, rows - listRows));
        for (int i = 0; i < rowButtons.size(); i++) {
            FlatButton row = rowButtons.get(i);
            int index = i + scroll;
            row.visible = index < rows;
            var entry = row.visible ? entryAt(index) : null;
            row.setMessage(!row.visible ? Component.empty()
                    : entry == null ? LinkerText.tr("network.unlink") : Component.literal(entry.name()));
        }
        // listRows can be smaller than maxRows, so these extra slots are hidden even when more
        // entries exist.
        for (int i = listRows; i < rowButtons.size(); i++) {
            rowButtons.get(i).visible = false; // list shrunk
        }
    }

    /** Updates the "new network" row depending on the mode. */
    void refreshCreate(int top) {
        newButton.setY(top + screen.newY());
        createButton.setY(top + screen.newY());
        nameBox.setY(top + screen.newY() + 3);
        newButton.visible = !creating;
        createButton.visible = creating;
        // A blank or whitespace-only draft disables Create.
        createButton.active = !draft.strip().isEmpty();
        nameBox.visible = creating;
    }

    private void chooseRow(int row) {
        int index = row + scroll;
        // Ignores a click on a slot whose entry no longer exists.
        if (index >= rowCount()) {
            return;
        }
        // Passes null for the unlink row.
        actions.choose(entryAt(index));
    }

    void startCreate() {
        creating = true;
        nameBox.setValue(draft);
        screen.setFocused(nameBox);
        screen.refresh();
    }

    void finishCreate(boolean commit) {
        if (!creating) {
            return;
        }
        creating = false;
        screen.setFocused(null);
        String name = nameBox.getValue().strip();
        // The mode is left and focus is dropped in every case. The draft is cleared only when
        // createNetwork reports success, so a cancelled, blank or failed create keeps the typed
        // name.
        if (commit && !name.isEmpty() && actions.createNetwork(name)) {
            draft = "";
            nameBox.setValue("");
        }
        screen.refresh();
    }

    /** GUI closed: the draft name stays. */
    void close() {
        creating = false;
    }

    void forgetDraft() {
        draft = "";
    }

    /** A click outside the name field and the Create button cancels creation. */
    void clickOutside(double mouseX, double mouseY) {
        // Clicks on the Create button are left to that button's own handler.
        if (creating && !nameBox.isMouseOver(mouseX, mouseY) && !createButton.isMouseOver(mouseX, mouseY)) {
            finishCreate(false);
        }
    }

    /** While creating a network, the keyboard goes to the name field. */
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!creating) {
            return false;
        }
        if (keyCode == 256) { // Esc
            finishCreate(false);
        } else if (keyCode == 257 || keyCode == 335) { // Enter
            finishCreate(true);
        } else {
            nameBox.keyPressed(keyCode, scanCode, modifiers);
            screen.refresh(); // recomputes the Create button activity as you type
        }
        // Every key counts as handled while creating.
        return true;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        int left = screen.left();
        int top = screen.top();
        // The hit area matches the list box: 144 px wide from left + 9 and listH tall from top +
        // 42.
        if (mouseX >= left + 9 && mouseX < left + 9 + 144
                && mouseY >= top + 42 && mouseY < top + 42 + screen.listH()) {
            // Math.signum moves one row per event whatever the delta size; wheel up lowers scroll.
            // refresh() clamps the result.
            scroll -= (int) Math.signum(scrollY);
            screen.refresh();
            return true;
        }
        return false;
    }

    void render(GuiGraphics g, int x, int y) {
        Font font = font();
        LinkerSnapshot s = snapshot();
        GuiPaint.text(g, font, LinkerText.tr("network.label"), x + 9, y + 31, GuiPaint.MUTED);
        GuiPaint.box(g, x + 9, y + 42, 144, screen.listH(), GuiPaint.INSET, GuiPaint.LINE);
        // No networks yet: a hint below the "unlink" row.
        if (s.networks().isEmpty() && scroll == 0) {
            GuiText.draw(g, font, LinkerText.tr("network.empty"), x + 9 + 5,
                    y + 42 + 4 + 12,
                    134, GuiPaint.MUTED);
        }
        if (scroll > 0) {
            GuiPaint.text(g, font, Component.literal("\u25b2"), x + 9 + 144 - 9, y + 42 + 2,
                    GuiPaint.MUTED);
        }
        // Example: 6 rows, 4 list rows and scroll 1 show both arrows.
        if (scroll + screen.listRows() < rowCount()) {
            GuiPaint.text(g, font, Component.literal("\u25bc"), x + 9 + 144 - 9,
                    y + 42 + screen.listH() - 10, GuiPaint.MUTED);
        }
        // Creation field border on top of the field.
        if (creating) {
            // 116 px wide, so it frames the field but not the Create button, which starts at 118.
            GuiPaint.box(g, x + 9, y + screen.newY(), 116, 14,
                    GuiPaint.INSET, GuiPaint.ACCENT);
        }
    }

    private void paintRow(GuiGraphics g, FlatButton b, boolean hovered, int row) {
        int index = row + scroll;
        if (index >= rowCount()) {
            return;
        }
        Font font = font();
        boolean unlink = snapshot().unlink();
        // When the list can scroll, text gets 10 px less width so it doesn't run under the arrows.
        int scrollSpace = rowCount() > screen.listRows() ? 10 : 0;
        var entry = entryAt(index);
        if (entry == null) { // "unlink" row
            boolean selected = unlink;
            if (selected || hovered) {
                g.fill(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight(),
                        selected ? GuiPaint.ROW_SELECTED : GuiPaint.ROW_HOVER);
            }
            if (selected) {
                g.fill(b.getX(), b.getY(), b.getX() + 1, b.getY() + b.getHeight(), GuiPaint.DANGER);
            }
            GuiPaint.outline(g, b.getX() + 5, b.getY() + 3, 6, 6, GuiPaint.DANGER);
            GuiText.draw(g, font, LinkerText.tr("network.unlink"), b.getX() + 14, b.getY() + 2, b.getWidth() - 18 - scrollSpace,
                    selected ? GuiPaint.FG : GuiPaint.MUTED);
            return;
        }
        // A network row is selected only outside unlink mode and when its id equals the active
        // network.
        boolean selected = !unlink && Optional.of(entry.id()).equals(snapshot().active());
        if (selected) {
            g.fill(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight(), GuiPaint.ROW_SELECTED);
            g.fill(b.getX(), b.getY(), b.getX() + 1, b.getY() + b.getHeight(), GuiPaint.ACCENT);
        } else if (hovered && entry.owned()) {
            g.fill(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + b.getHeight(), GuiPaint.ROW_HOVER);
        }
        // entry.color carries RGB only; OR-ing 0xFF000000 makes it fully opaque.
        GuiPaint.eye(g, b.getX() + 5, b.getY() + 3, 0xFF000000 | entry.color());
        GuiText.draw(g, font, Component.literal(entry.name()), b.getX() + 14, b.getY() + 2, b.getWidth() - 18 - scrollSpace,
                entry.owned() ? selected ? GuiPaint.FG : GuiPaint.MUTED : GuiPaint.DISABLED);
    }

    @Nullable
    private Component rowTooltip(int row) {
        // The checks run in order: empty slot returns null (no tooltip), then the unlink row, then
        // foreign, then active, and otherwise the "choose" hint.
        int index = row + scroll;
        if (index >= rowCount()) {
            return null;
        }
        var entry = entryAt(index);
        if (entry == null) { // "unlink" row
            return LinkerText.tr("network.unlink").copy().append("\n")
                    .append(LinkerText.tr("network.unlink.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
        }
        Component name = Component.literal(entry.name());
        if (!entry.owned()) {
            return name.copy().append("\n")
                    .append(LinkerText.tr("network.foreign").copy().withColor(GuiPaint.TOOLTIP_MUTED));
        }
        if (!snapshot().unlink() && Optional.of(entry.id()).equals(snapshot().active())) {
            return name.copy().append("\n")
                    .append(LinkerText.tr("network.active").copy().withColor(GuiPaint.TOOLTIP_MUTED));
        }
        return name.copy().append("\n").append(LinkerText.tr("network.choose").copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }
}
