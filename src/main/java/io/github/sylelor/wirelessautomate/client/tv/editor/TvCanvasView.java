package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvArea;

/**
 * Where the document stands in the canvas: the window rectangle, the fit and the
 * user's zoom around it.
 *
 * Nothing here knows what is painted on the board: it turns document pixels into
 * screen pixels and back.
 */
final class TvCanvasView {
	private TvRect rect = TvRect.NONE;

	/** The area the canvas was last fitted for: planned again only when it changes. */
	private TvArea fittedArea;
	/** Screen pixels per document pixel at the fitted size, before the user's zoom. */
	private float fitScale = 1f;

	/** The user zoom of the canvas, an index into TvZoom.STEPS and its scale. */
	private int level;
	private float scale = 1f;

	/** The top-left corner of the image drawn on the screen and its size. */
	private int originX;
	private int originY;
	private int imageW;
	private int imageH;

	/** The size the document takes on the fitted canvas. */
	private int fitW;
	private int fitH;

	/** Screen pixels per document pixel, kept per axis. */
	private double stepX = 1;
	private double stepY = 1;

	void layout(final TvRect rect) {
		this.rect = rect;
		// Forces the next fit to plan again.
		fittedArea = null;
		// A new window rectangle also drops the user's zoom.
		level = 0;
	}

	/** Sizes the document onto the canvas, proportionally and entire, unless the area is unchanged. */
	void fit(final TvArea area) {
		// A null fittedArea never equals the area, so the first fit after layout always plans.
		if (area.equals(fittedArea))
			return;
		fittedArea = area;
		// A 2 px margin on each side; at least 1 so the division below never uses zero.
		final int innerW = Math.max(1, rect.w() - 2 * 2);
		final int innerH = Math.max(1, rect.h() - 2 * 2);
		final float fit = Math.min((float) innerW / area.pixelWidth(), (float) innerH / area.pixelHeight());
		// From one up, whole steps only.
		fitScale = fit >= 1f ? (float) Math.floor(fit) : fit;
		fitW = Math.max(1, Math.round(area.pixelWidth() * fitScale));
		fitH = Math.max(1, Math.round(area.pixelHeight() * fitScale));
		level = 0;
		place(rect.centerX(), rect.centerY(), scale);
	}

	/** Back to the fitted size, centered. */
	void reset() {
		level = 0;
		place(rect.centerX(), rect.centerY(), scale);
	}

	/** A step on the user's zoom, with the anchor under the cursor: false when it is already at an end. */
	boolean zoom(final int dir, final double mouseX, final double mouseY) {
		final int next = TvZoom.step(level, dir);
		if (next == level)
			return false;
		level = next;
		place((int) Math.round(mouseX), (int) Math.round(mouseY), scale);
		return true;
	}

	void pan(final int dx, final int dy) {
		// Uses the same clamp and 2 px margin as place.
		originX = TvZoom.clamp(originX + dx, imageW, rect.x() + 2, rect.w() - 2 * 2);
		originY = TvZoom.clamp(originY + dy, imageH, rect.y() + 2, rect.h() - 2 * 2);
	}

	/** Seats the document onto the canvas at the fitted size, scaled by the user's zoom. */
	private void place(final int anchorX, final int anchorY, final float oldScale) {
		final float newScale = fitScale * TvZoom.STEPS[level];
		final int newW = Math.max(1, Math.round(fittedArea.pixelWidth() * newScale));
		final int newH = Math.max(1, Math.round(fittedArea.pixelHeight() * newScale));
		// imageW is 0 only before the first placement, when there is no old origin to anchor from.
		final int ox = imageW == 0 ? rect.x() : TvZoom.anchored(anchorX, originX, oldScale, newScale);
		final int oy = imageW == 0 ? rect.y() : TvZoom.anchored(anchorY, originY, oldScale, newScale);
		scale = newScale;
		imageW = newW;
		imageH = newH;
		// Derived from the rounded size, so screenX(pixelWidth) lands exactly on the image's right
		// edge.
		stepX = (double) newW / fittedArea.pixelWidth();
		stepY = (double) newH / fittedArea.pixelHeight();
		originX = TvZoom.clamp(ox, imageW, rect.x() + 2, rect.w() - 2 * 2);
		originY = TvZoom.clamp(oy, imageH, rect.y() + 2, rect.h() - 2 * 2);
	}

	boolean zoomed() {
		return level > 0;
	}

	/** The zoom multiplier over the fit. */
	int factor() {
		return TvZoom.STEPS[level];
	}

	float scale() {
		return scale;
	}

	int x() {
		return originX;
	}

	int y() {
		return originY;
	}

	int width() {
		return imageW;
	}

	int height() {
		return imageH;
	}

	boolean contains(final double mouseX, final double mouseY) {
		// Points outside the canvas rectangle never count, even where a zoomed image reaches past
		// it.
		return mouseX >= originX && mouseX < originX + imageW
				&& mouseY >= originY && mouseY < originY + imageH
				&& rect.contains(mouseX, mouseY);
	}

	double stepX() {
		return stepX;
	}

	double stepY() {
		return stepY;
	}

	/** The document pixel under a point of the screen, unclamped: it may be outside. */
	double toX(final double mouseX) {
		return (mouseX - originX) / stepX;
	}

	double toY(final double mouseY) {
		return (mouseY - originY) / stepY;
	}

	int screenX(final int px) {
		return originX + (int) Math.round(px * stepX);
	}

	int screenY(final int py) {
		return originY + (int) Math.round(py * stepY);
	}
}
