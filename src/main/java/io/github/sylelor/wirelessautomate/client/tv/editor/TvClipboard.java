package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The internal clipboard of the TV editor.
 *
 * Static and in memory, so it outlives the editor screen. Nothing here touches
 * the system clipboard.
 *
 * The pixel arts the copied pieces point at are kept alongside them.
 */
final class TvClipboard {
	@Nullable
	private static TvEditOps.Clip<TvPiece> clip;
	private static List<TvPixelArt> arts = List.of();

	private TvClipboard() {
	}

	/**
	 * The pieces and their arts are replaced together, and clear resets both.
	 */
	static void put(final TvEditOps.Clip<TvPiece> copied, final List<TvPixelArt> copiedArts) {
		clip = copied;
		// This is an immutable copy, so later changes to the caller's list do not reach the
		// clipboard.
		arts = List.copyOf(copiedArts);
	}

	@Nullable
	static TvEditOps.Clip<TvPiece> get() {
		return clip;
	}

	static List<TvPixelArt> arts() {
		return arts;
	}

	/**
	 * Only the pieces decide whether there is something to paste.
	 */
	static boolean has() {
		return clip != null;
	}

	static void clear() {
		clip = null;
		arts = List.of();
	}
}
