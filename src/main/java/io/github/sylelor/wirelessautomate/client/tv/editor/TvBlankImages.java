package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The visible image pieces that have no art or point at art that no longer
 * exists, marked with a dashed outline.
 *
 * The outline is editor chrome drawn over the pieces, not part of the document.
 */
final class TvBlankImages {
	/**
	 * Ascending indices into layout.pieces() as of the last refresh.
	 */
	private int[] indices = new int[0];

	void refresh(final TvLayout layout) {
		final List<TvPiece> pieces = layout.pieces();
		final int[] found = new int[pieces.size()];
		int count = 0;
		for (int i = 0; i < pieces.size(); i++) {
			final TvPiece piece = pieces.get(i);
			// The part holds the image reference.
			final Optional<UUID> art = piece.style().part().image();
			// && binds tighter than ||: a piece is blank when it has no reference, or when the
			// reference matches neither an image nor a picture.
			if (piece.type() == TvPieceType.IMAGE && !piece.hidden()
					&& (art.isEmpty() || layout.image(art.get()) == null && layout.picture(art.get()) == null))
				found[count++] = i;
		}
		// Found on refresh, drawn every frame.
		indices = Arrays.copyOf(found, count);
	}

	void render(final GuiGraphics g, final TvCanvasView view, final List<TvPiece> pieces, final TvSelection selection) {
		final int color = GuiPaint.alpha(GuiPaint.MUTED, 0xC0);
		for (final int i : indices) {
			// The list may have shrunk since refresh, so stale indices are skipped.
			if (i >= pieces.size())
				continue;
			final TvPiece p = pieces.get(i);
			final int x0 = view.screenX(p.x());
			final int y0 = view.screenY(p.y());
			// At least 2 px, so tiny pieces still get a visible outline.
			final int w = Math.max(2, view.screenX(p.x() + p.width()) - x0);
			final int h = Math.max(2, view.screenY(p.y() + p.height()) - y0);
			// Selected pieces large enough get the outline inset by 2 px.
			final int in = selection.contains(i) && w > 8 && h > 8 ? 2 : 0;
			TvEditorPaint.dashed(g, x0 + in, y0 + in, w - 2 * in, h - 2 * in, color);
		}
	}
}
