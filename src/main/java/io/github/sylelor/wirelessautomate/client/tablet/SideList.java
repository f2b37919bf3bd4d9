package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Shared scroll + frame logic for a side list box: a 9-px margin and a
 * 50..{@code sideBottom} y-extent bound a column of fixed-height (14 px) rows
 * scrolled by {@link #sideScroll}.
 */
final class SideList {
	private static final Component MORE = Component.literal("\u25BC"); // more-below affordance

	private final TabletLayout layout;
	private int sideScroll;

	SideList(TabletLayout layout) {
		this.layout = layout;
	}

	int scroll() {
		return sideScroll;
	}

	/** Visible rows in the box (content height / the fixed 14-px row). */
	int rows() {
		// sideBottom is relative to layout.top, and any partial row is dropped. For example,
		// sideBottom 190 gives (190 - 50) / 14 = 10 rows.
		return (layout.sideBottom() - TabletLayout.BODY_Y) / TabletLayout.ROW_H;
	}

	/** Box left edge. */
	int x() {
		return layout.left + TabletLayout.X0;
	}

	/** Absolute y of a row's top, accounting for scroll. */
	int rowY(int index) {
		// Rows outside the window get y values beyond the box, so callers check shown() before
		// drawing.
		return layout.top + TabletLayout.BODY_Y + (index - sideScroll) * TabletLayout.ROW_H;
	}

	/** Whether row {@code index} sits in the scrolled-visible window. */
	boolean shown(int index) {
		return index >= sideScroll && index < sideScroll + rows();
	}

	/** The row index under the cursor, or -1. */
	int rowAt(double mouseX, double mouseY, int count) {
		int x = x();
		int y = layout.top + TabletLayout.BODY_Y;
		// The box is 120 px wide, and only the visible rows count as hit area.
		if (mouseX < x || mouseX >= x + TabletLayout.SIDE_W || mouseY < y || mouseY >= y + rows() * TabletLayout.ROW_H) {
			return -1;
		}
		int index = (int) ((mouseY - y) / TabletLayout.ROW_H) + sideScroll;
		// A click in the box below the last row gets -1.
		return index < count ? index : -1;
	}

	/** Scrolls clamped to the content's tail. */
	void mouseScrolled(int step, int count) {
		// Math.max keeps the upper bound at 0 when all rows fit, so short lists stay unscrolled.
		sideScroll = Mth.clamp(sideScroll + step, 0, Math.max(0, count - rows()));
	}

	/** Scrolls the minimal amount to keep row {@code index} visible. */
	void reveal(int index, int count) {
		if (index < sideScroll) {
			sideScroll = index;
		} else if (index >= sideScroll + rows()) {
			sideScroll = index - rows() + 1;
		}
		// Re-clamp, since an index past the content could push the scroll beyond the tail.
		mouseScrolled(0, count);
	}

	/** The box background, border, and the empty-state text. */
	void renderFrame(GuiGraphics g, Font font, int count, @Nullable Component empty) {
		int x = x();
		int y = layout.top + TabletLayout.BODY_Y;
		g.fill(x, y, x + TabletLayout.SIDE_W, layout.top + layout.sideBottom(), GuiPaint.INSET);
		GuiPaint.outline(g, x, y, TabletLayout.SIDE_W, layout.sideBottom() - TabletLayout.BODY_Y, GuiPaint.LINE);
		if (count == 0 && empty != null) {
			// 112 is the 120-px box width minus 4 px of padding on each side.
			GuiText.draw(g, font, empty, x + 4, y + 5, 112, GuiPaint.MUTED);
		}
	}

	/** The more-below arrow when rows overflow the window's bottom. */
	void renderMore(GuiGraphics g, Font font, int count) {
		if (sideScroll + rows() < count) {
			GuiPaint.text(g, font, MORE, x() + TabletLayout.SIDE_W - 9, layout.top + layout.sideBottom() - 10, GuiPaint.MUTED);
		}
	}
}
