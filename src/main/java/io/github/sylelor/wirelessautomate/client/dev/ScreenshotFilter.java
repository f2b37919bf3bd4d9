package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.client.filter.FilterScreen;

import org.jetbrains.annotations.Nullable;

/** A tela do filtro que {@link DevScreenshot} desenha quando é a vez da galeria dela. */
final class ScreenshotFilter {

    /** Posta pela galeria do filtro; as outras galerias a limpam antes das suas capturas. */
    @Nullable
    static FilterScreen filterScreen;

    private ScreenshotFilter() {
    }
}
