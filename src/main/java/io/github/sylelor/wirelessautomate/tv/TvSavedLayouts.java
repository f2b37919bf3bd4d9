package io.github.sylelor.wirelessautomate.tv;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Layouts de tela guardados como componentes e reaplicados em telas de outro
 * tamanho.
 */
public final class TvSavedLayouts {

	private TvSavedLayouts() {
	}

	/**
	 * Guarda o layout atual como componente, com o tamanho da área, o fundo e
	 * as imagens usadas.
	 */
	public static TvComponent of(String name, TvLayout layout, TvArea area) {
		return new TvComponent(
			name,
			layout.pieces(),
			Optional.of(new TvComponent.Layout(area.pixelWidth(), area.pixelHeight(), layout.background(), layout.scanlines())),
			TvComponent.picturesOf(layout.pieces(), layout.background().image(), layout.pictures())
		);
	}

	/**
	 * As peças do componente escaladas para a área; sem tamanho guardado,
	 * ficam como estão.
	 */
	public static List<TvPiece> scale(TvComponent saved, TvArea area) {
		// With no stored size nothing is scaled.
		if (saved.layout().isEmpty())return saved.pieces();
		TvComponent.Layout from = saved.layout().get();
		return scale(saved.pieces(), from.width(), from.height(), area.pixelWidth(), area.pixelHeight());
	}

	/**
	 * Escala as peças de um tamanho para outro.
	 */
	public static List<TvPiece> scale(List<TvPiece> pieces, int fromW, int fromH, int toW, int toH) {
		// Going from 256×128 to 128×128 gives sx 0.5, sy 1 and sm 0.5. A piece at x 100 with width
		// 40 becomes x 50 with width 20, and text size 9 becomes 5.
		double sx = (double) toW / fromW;
		double sy = (double) toH / fromH;
		double sm = Math.min(sx, sy);
		List<TvPiece> out = new ArrayList<>(pieces.size());
		for (TvPiece piece : pieces) {
			/* posição e caixa escalam por eixo; tamanho e raio pelo menor fator */
			int x = (int) Math.round(piece.x() * sx);
			int y = (int) Math.round(piece.y() * sy);
			// Box sides and size never go below 1, but the radius can round down to 0.
			int w = Math.max(1, (int) Math.round(piece.width() * sx));
			int h = Math.max(1, (int) Math.round(piece.height() * sy));
			TvStyle style = piece.style();
			out.add(piece.withBox(x, y, w, h).withStyle(
				style.withSize(Math.max(1, (int) Math.round(style.size() * sm))).withRadius((int) Math.round(style.radius() * sm))));
		}
		return out;
	}

	/**
	 * Troca as peças do layout atual pelas do componente, acrescenta as imagens
	 * que faltam e, se guardados, aplica o fundo e as scanlines.
	 */
	public static TvLayout apply(TvComponent saved, TvLayout current, TvArea area) {
		TvLayout next= withPictures(current.withPieces(scale(saved, area)), saved.pictures());
		if (saved.layout().isPresent())
			next = next.withBackground(saved.layout().get().background()).withScanlines(saved.layout().get().scanlines());
		// Clamping comes last so pieces moved by rounding still fit the target area.
		return next.clampedTo(area);
	}

	/**
	 * Acrescenta ao layout as imagens cujo id ele ainda não tem.
	 */
	public static TvLayout withPictures(TvLayout layout, List<TvPicture> pictures) {
		if (pictures.isEmpty())return layout;
		List<TvPicture> merged = new ArrayList<>(layout.pictures());
		for (TvPicture picture : pictures)
			if (layout.picture(picture.id())== null)
				merged.add(picture);
		// The same instance is returned when nothing was added.
		return merged.size() == layout.pictures().size()? layout : layout.withPictures(merged);
	}
}
