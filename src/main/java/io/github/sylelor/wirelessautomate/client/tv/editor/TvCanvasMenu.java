/*
 * Right-click menu for the canvas. layout measures every label, sets the width and closes the
 * menu; it must run before open or render, since font and bounds are set there. open picks the
 * rows, with Group or Ungroup depending on doc.canUngroup, and clamps the position into the
 * bounds. render, itemAt and center all place rows through rowY, so painting and hit testing
 * agree.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * The right-click menu of the canvas: z order, hiding, grouping, duplicate and
 * remove.
 *
 * It knows nothing about the canvas: screen coordinates in, answers out.
 */
final class TvCanvasMenu {
	/** One row of the menu, in paint order. */
	enum Item {
		/**
		 * The ordinal indexes KEYS, ICONS and labels, and rowY assumes the first four rows are the
		 * z order ones.
		 */
		FRONT, UP, DOWN, BACK, HIDE,
		GROUP, UNGROUP,
		DUPLICATE, REMOVE
	}

	private static final String[] KEYS = {
			"menu.front", "menu.up", "menu.down", "menu.back", "menu.hide",
			"group_selection", "ungroup",
			"duplicate", "remove"
	};

	private static final int ROW_H = 16;
	private static final int SEP = 3;
	private static final int PAD_X = 6;
	private static final TvIcons.Icon[] ICONS = {
			TvIcons.Icon.TO_FRONT, TvIcons.Icon.MOVE_UP, TvIcons.Icon.MOVE_DOWN, TvIcons.Icon.TO_BACK, TvIcons.Icon.EYE_CLOSED,
			TvIcons.Icon.GROUP, TvIcons.Icon.UNGROUP,
			TvIcons.Icon.DUPLICATE, TvIcons.Icon.REMOVE
	};

	private final TvEditorDoc doc;
	private final GuiText.Fitted[] labels = new GuiText.Fitted[Item.values().length];

	/** The rows actually shown, in order: Ungroup takes the place of Group when the selection can be ungrouped. */
	private final Item[] shown = new Item[Item.values().length - 1];
	private Font font;
	private TvRect bounds = TvRect.NONE;
	private int width;
	private boolean open;
	private int x;
	private int y;
	private int height;
	/**
	 * Number of filled entries in shown; open always fills eight.
	 */
	private int count;

	TvCanvasMenu(final TvEditorDoc doc) {
		this.doc = doc;
	}

	/** Measures every label once, so rendering does not fit them again. */
	void layout(final Font font, final TvRect bounds) {
		this.font = font;
		this.bounds = bounds;
		int widest = 0;
		for (final Item item : Item.values()) {
			final GuiText.Fitted label = GuiText.fit(font, TvEditorText.key(KEYS[item.ordinal()]), 200);
			labels[item.ordinal()] = label;
			widest = Math.max(widest, font.width(label.shown()));
		}
		// Example: widest label 60 gives 60 + 12 + TvIcons.SIZE.
		width = widest + 2 * PAD_X + TvIcons.SIZE;
		open = false;
	}

	boolean isOpen() {
		return open;
	}

	void close() {
		open = false;
	}

	void open(final double mouseX, final double mouseY) {
		count = 0;
		// GROUP is kept only when the selection cannot be ungrouped and UNGROUP only when it can,
		// so exactly one of them is shown.
		for (final Item item : Item.values())
			if ((item != Item.GROUP || !doc.canUngroup()) && (item != Item.UNGROUP || doc.canUngroup()))
				shown[count++] = item;
		// Example: 8 rows give 8 * 16 + 4 + 6 = 138: two px of padding at top and bottom, plus
		// room for two separators.
		height = count * ROW_H + 4 + 2 * SEP;
		// Clamped into the canvas bounds.
		x = Math.max(bounds.x(), Math.min((int) mouseX, bounds.right() - width));
		// If the menu is taller than the bounds, the max wins and the menu starts at the top and
		// runs past the bottom.
		y = Math.max(bounds.y(), Math.min((int) mouseY, bounds.bottom() - height));
		open = true;
	}

	boolean contains(final double mouseX, final double mouseY) {
		return open && mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
	}

	private int rowY(final int k) {
		// Example with count 8: row 3 is at y + 50, row 4 at y + 69 after the first gap, and row 6
		// at y + 104 after both gaps.
		final int extra = (k >= 4 ? SEP : 0) + (k >= count - 2 ? SEP : 0);
		return y + 2 + k * ROW_H + extra;
	}

	private boolean enabled(final Item item) {
		// Only GROUP can be disabled; it is drawn grey and itemAt returns null for it.
		return item != Item.GROUP || doc.canGroup();
	}

	void render(final GuiGraphics g, final int mouseX, final int mouseY) {
		if (!open)
			return;
		GuiPaint.box(g, x, y, width, height, GuiPaint.BUTTON, GuiPaint.BUTTON_BORDER);
		for (int k = 0; k < count; k++) {
			final Item item = shown[k];
			final int rowY = rowY(k);
			// Separators after the z order rows and before the last two rows.
			if (k == 4 || k == count - 2)
				g.fill(x + PAD_X - 3, rowY - SEP + 1, x + width - PAD_X + 3, rowY - SEP + 2, GuiPaint.LINE);
			final boolean on = enabled(item);
			final boolean hovered = on && mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW_H;
			if (hovered)
				g.fill(x + 1, rowY, x + width - 1, rowY + ROW_H, GuiPaint.ROW_HOVER);
			final int color = !on ? GuiPaint.DISABLED : (item == Item.REMOVE ? GuiPaint.DANGER : GuiPaint.FG);
			final TvIcons.Icon icon = ICONS[item.ordinal()];
			if (icon != null)
				TvIcons.draw(g, icon, x + PAD_X - 4, rowY, on);
			GuiText.draw(g, font, labels[item.ordinal()], x + PAD_X + TvIcons.SIZE, rowY + 4, color);
		}
	}

	@Nullable
	Item itemAt(final double mouseX, final double mouseY) {
		if (!contains(mouseX, mouseY))
			return null;
		for (int k = 0; k < count; k++) {
			final int rowY = rowY(k);
			// A point in a separator gap matches no row and falls through to null.
			if (mouseY >= rowY && mouseY < rowY + ROW_H)
				return enabled(shown[k]) ? shown[k] : null;
		}
		return null;
	}

	/**
	 * The screen center of an item's row, or null when the menu is closed or the item is not
	 * shown.
	 */
	int @Nullable [] center(final Item item) {
		for (int k = 0; k < count; k++)
			if (open && shown[k] == item)
				return new int[] {x + width / 2, rowY(k) + ROW_H / 2};
		return null;
	}
}
