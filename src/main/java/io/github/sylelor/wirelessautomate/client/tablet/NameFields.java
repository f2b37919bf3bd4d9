/*
 * Runs the two text fields on the tablet screen: the entry box for creating a network or group,
 * and the title box for renaming the selected one. It also holds the arming state for remove
 * clicks. createBoxes must run before any other call that touches the boxes, because both stay
 * null until then. Toggling or opening an entry box sets newKind, and create or finishRename sends
 * the request through TabletActions and then clears focus. The refresh callback asks the screen to
 * update, and refresh(shown) turns the two modes into box visibility.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

final class NameFields {
	enum Rename {
		NONE, NETWORK, GROUP
	}

	private final TabletLayout layout;
	private final TabletActions actions;
	/**
	 * Supply the selected network and group ids. They are read only when a rename is committed, so
	 * the rename goes to whatever is selected at that moment.
	 */
	private final java.util.function.Supplier<@Nullable UUID> network;
	private final java.util.function.Supplier<@Nullable UUID> group;
	private final java.util.function.Consumer<@Nullable GuiEventListener> focus;
	private final Runnable refresh;
	/**
	 * Receives true after a group was created, and false after a network was created.
	 */
	private final Consumer<Boolean> created;
	private Rename newKind = Rename.NONE;
	private EditBox newBox;
	private EditBox renameBox;
	private Rename renaming = Rename.NONE;
	private final ArmedClick removeArm = new ArmedClick();

	NameFields(TabletLayout layout, TabletActions actions,
			java.util.function.Supplier<@Nullable UUID> network,
			java.util.function.Supplier<@Nullable UUID> group,
			java.util.function.Consumer<@Nullable GuiEventListener> focus, Runnable refresh,
			Consumer<Boolean> created) {
		this.layout = layout;
		this.actions = actions;
		this.network = network;
		this.group = group;
		this.focus = focus;
		this.refresh = refresh;
		this.created = created;
	}

	void createBoxes(Font font) {
		var x = layout.left;
		var y = layout.top;
		newBox = new EditBox(font, x + TabletLayout.X0 + 4,
				y + layout.newBoxY() + 3, 68, 9, TabletText.tr("name"));
		newBox.setBordered(false);
		newBox.setMaxLength(32);
		newBox.setTextShadow(false);
		renameBox = new EditBox(font, x + TabletLayout.RX + 4,
				y + TabletLayout.BODY_Y + 3, layout.rw() - 8, 9, TabletText.tr("rename"));
		renameBox.setBordered(false);
		renameBox.setMaxLength(32);
		renameBox.setTextShadow(false);
	}

	@Nullable EditBox newBox() {
		return newBox;
	}

	EditBox renameBox() {
		return renameBox;
	}

	/**
	 * The width is capped at 64. A NETWORK button sits at the left edge and a GROUP button is
	 * right-aligned to X0+120; for example, a label 30 wide gives w=32 and x=left+X0+88. Clicking
	 * the open kind closes it, and clicking the other kind switches to it. Either way the text is
	 * cleared.
	 */
	FlatButton newToggle(Rename kind, Component label, Font font) {
		var w = Math.min(64, font.width(label) + 2);
		int x = kind == Rename.NETWORK
				? layout.left + TabletLayout.X0
				: layout.left + TabletLayout.X0 + 120 - w;
		return new FlatButton(x, layout.top + layout.newY(), w, 12,
				label, (g, b, hovered) -> TabletButtons.paintNew(g, b, hovered, label, newKind == kind), () -> {
					newKind = newKind == kind ? Rename.NONE : kind;
					newBox.setValue("");
					refresh.run();
					if (newKind != Rename.NONE)
						focus.accept(newBox);
				}).tooltip(() -> TabletText.tr("new.tooltip"));
	}

	/**
	 * Right-aligned to the same X0+120 edge as the group toggle, on the entry box's row.
	 */
	FlatButton createButton() {
		return new FlatButton(layout.left + TabletLayout.X0 + 120 - 40,
				layout.top + layout.newBoxY(), 40, 14, TabletText.tr("create"),
				(g, b, hovered) -> TabletButtons.paintPrimary(g, b, hovered, TabletText.tr("create")),
				this::create);
	}

	void refresh(boolean shown) {
		newBox.visible = newKind != Rename.NONE && shown;
		renameBox.visible = renaming != Rename.NONE && shown;
	}

	boolean newOpen() {
		return newKind != Rename.NONE;
	}

	boolean creatingGroup() {
		return newKind == Rename.GROUP;
	}

	boolean renaming() {
		return renaming != Rename.NONE;
	}

	void clearRename() {
		renaming = Rename.NONE;
	}

	void reset() {
		renaming = Rename.NONE;
		newKind = Rename.NONE;
		removeArm.disarm();
	}

	boolean removeArmed() {
		return removeArm.armed(System.currentTimeMillis());
	}

	void disarm() {
		removeArm.disarm();
	}

	/**
	 * A null id is ignored. The remove request is sent only when removeArm.click reports true for
	 * the current time.
	 */
	void removeSelected(TabletMenu.Action action, @Nullable UUID id) {
		if (id == null)
			return;
		if (removeArm.click(System.currentTimeMillis())) {
			actions.remove(action, id);
		}
	}

	/**
	 * The name is stripped first, so a blank name or a closed entry box sends nothing and leaves
	 * the box as it was.
	 */
	void create() {
		var name = newBox.getValue().strip();
		if (name.isEmpty() || newKind == Rename.NONE)
			return;
		var group = newKind == Rename.GROUP;
		actions.create(
				group ? TabletMenu.Action.GROUP_CREATE : TabletMenu.Action.NETWORK_CREATE, name);
		created.accept(group);
		newBox.setValue("");
		newKind = Rename.NONE;
		focus.accept(null);
	}

	void startRename(Rename what, String current) {
		renaming = what;
		renameBox.setValue(current);
		renameBox.moveCursorToEnd(false);
		refresh.run();
		focus.accept(renameBox);
	}

	/**
	 * Passing false, or a blank name, just leaves rename mode. A commit is dropped when the
	 * matching selection is null.
	 */
	void finishRename(boolean commit) {
		if (renaming == Rename.NONE)
			return;
		var name = renameBox.getValue().strip();
		if (commit && !name.isEmpty()) {
			var selectedNetwork = network.get();
			var selectedGroup = group.get();
			if (renaming == Rename.NETWORK && selectedNetwork != null) {
				actions.rename(TabletMenu.Action.NETWORK_RENAME, selectedNetwork, name);
			} else if (renaming == Rename.GROUP && selectedGroup != null) {
				actions.rename(TabletMenu.Action.GROUP_RENAME, selectedGroup, name);
			}
		}
		renaming = Rename.NONE;
		focus.accept(null);
	}

	/**
	 * Opens the network entry box already filled with text and focuses it.
	 */
	void previewOpen(String text) {
		newKind = Rename.NETWORK;
		newBox.setValue(text);
		focus.accept(newBox);
	}

	/**
	 * Covers the title strip: from RX to x1 across, and 14 pixels down from BODY_Y.
	 */
	boolean overTitle(double mouseX, double mouseY) {
		return mouseX >= layout.left + TabletLayout.RX
				&& mouseX < layout.left + layout.x1()
				&& mouseY >= layout.top + TabletLayout.BODY_Y
				&& mouseY < layout.top + TabletLayout.BODY_Y + 14;
	}

	void renderTitle(GuiGraphics g, Font font, int mouseX, int mouseY, Component name, int color,
			boolean canRename) {
		renderTitle(g, font, mouseX, mouseY, name, color, canRename, 0);
	}

	/**
	 * {@code reserve} is width kept free at the right end of the title.
	 */
	void renderTitle(GuiGraphics g, Font font, int mouseX, int mouseY, Component name, int color,
			boolean canRename, int reserve) {
		var x = layout.left + TabletLayout.RX;
		var y = layout.top + TabletLayout.BODY_Y;
		if (renaming != Rename.NONE) {
			GuiPaint.box(g, x, y, layout.rw(), 14, GuiPaint.INSET, GuiPaint.ACCENT);
			return;
		}
		var hovered = canRename && overTitle(mouseX, mouseY);
		GuiPaint.eye(g, x, y + 4, color);
		GuiText.draw(g, font, name, x + 9, y + 3, layout.rw() - 10 - reserve,
				hovered ? GuiPaint.ACCENT : GuiPaint.FG);
		if (hovered) {
			var width = Math.min(font.width(name), layout.rw() - 10 - reserve);
			for (var i = 0; i < width; i += 2) { // Dotted underline: a name to click, not a label.
				g.fill(x + 9 + i, y + 12, x + 10 + i, y + 13, GuiPaint.ACCENT);
			}
		}
	}

	/**
	 * Draws the 76x14 inset frame behind newBox while it is open, with the accent edge while the
	 * box has focus.
	 */
	void renderNewFrame(GuiGraphics g) {
		if (newKind != Rename.NONE) {
			GuiPaint.box(g, layout.left + TabletLayout.X0, layout.top + layout.newBoxY(), 76, 14,
					GuiPaint.INSET, newBox.isFocused() ? GuiPaint.ACCENT : GuiPaint.LINE);
		}
	}
}
