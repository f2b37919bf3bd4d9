package io.github.sylelor.wirelessautomate.compat.jei;

import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Formatação e leiaute de texto compartilhados pela integração com o JEI. */
final class JeiText {

    static final int COLOR = 0xFF404040;

    private JeiText() {}

    /** Inteiros sem casa decimal; os demais com uma casa e o separador
     *  decimal do idioma selecionado. */
    static String decimal(final double value) {
        // Whole values show no decimals: 5.0 becomes "5".
        if (value == Math.rint(value)) return Long.toString((long) value);
        final var lang = Minecraft.getInstance().getLanguageManager().getSelected();
        final char separator = DecimalFormatSymbols
                .getInstance(Locale.forLanguageTag(lang.replace('_', '-'))).getDecimalSeparator();
        // Formatting with Locale.ROOT gives a fixed '.' to replace, so only the decimal separator
        // follows the selected language: 2.5 may show as "2,5".
        return String.format(Locale.ROOT, "%.1f", value).replace('.', separator);
    }

    static List<FormattedCharSequence> split(final Component text, final int width) {
        return Minecraft.getInstance().font.split(text, width);
    }

    /** @return próxima linha (top + altura usada). */
    static int drawCentered(final GuiGraphics graphics, final List<FormattedCharSequence> lines,
                            final int width, final int top) {
        final Font font = Minecraft.getInstance().font;
        int y = top;
        for (final var line : lines) {
            // Integer division centers each line; an odd leftover pixel goes to the right.
            graphics.drawString(font, line, (width - font.width(line)) / 2, y, COLOR, false);
            // Lines are spaced one pixel apart.
            y += font.lineHeight + 1;
        }
        return y;
    }

    /** Idioma selecionado; usado para refazer textos em cache. */
    static String language() {
        return Minecraft.getInstance().getLanguageManager().getSelected();
    }
}
