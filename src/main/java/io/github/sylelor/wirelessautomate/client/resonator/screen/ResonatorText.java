package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.RateFormat;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Resonator-specific translation and formatting helpers. */
final class ResonatorText {

    private static final String PREFIX = "gui.wirelessautomate.resonator.";

    private ResonatorText() {
    }

    static MutableComponent key(String key, Object... args) {
        return Component.translatable(PREFIX + key, args);
    }

    static Component mhz(double mhz) {
        return key("dial.value", decimal(mhz, separator()));
    }

    /** Two decimals with the given decimal separator. */
    static String decimal(double value, char separator) {
        // Locale.ROOT always prints '.', so replacing it applies the chosen separator: 3.14159
        // becomes "3,14" where the separator is a comma.
        return String.format(Locale.ROOT, "%.2f", value).replace('.', separator);
    }

    /** The decimal separator of the language selected in the game options. */
    private static char separator() {
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        // Game language codes use underscores; forLanguageTag needs hyphens.
        return DecimalFormatSymbols.getInstance(Locale.forLanguageTag(code.replace('_', '-')))
                .getDecimalSeparator();
    }

    static String percent(int permille) {
        // The result is rounded to a whole percent: 994 gives "99%", 995 gives "100%".
        return Math.round(permille / 10.0) + "%";
    }

    /** Permille as a percentage with one decimal; whole numbers print without a decimal. */
    static String loss(int permille) {
        // 50 prints "5", 125 prints "12" + separator + "5". For -5, the division gives 0, which is
        // why the sign is added explicitly: "-0" + separator + "5".
        if (permille % 10 == 0) {
            return Integer.toString(permille / 10);
        }
        // Integer division truncates toward zero, so the sign is written once and both parts
        // are printed without it.
        return (permille < 0 ? "-" : "") + Math.abs(permille / 10)
                + separator() + Math.abs(permille % 10);
    }

    static String fe(long value) {
        return RateFormat.abbreviate(value);
    }

    static Component scope(int steps, boolean tuned) {
        // 999 is the no-signal step value and shows the static text whatever tuned says.
        if (steps == 999) {
            return key("scope.static");
        }
        return key(tuned ? "scope.station" : "scope.close");
    }

    /** Builds readout tooltip blocks: title in full contrast, continuation lines muted. */
    static List<Component> tip(Component title, Component... rest) {
        List<Component> lines = new ArrayList<>();
        lines.add(title);
        for (Component line : rest) {
            lines.add(muted(line));
        }
        return lines;
    }

    /** A tooltip block of a title and one accented warning line. */
    static List<Component> warning(Component title, Component warning) {
        List<Component> lines = new ArrayList<>();
        lines.add(title);
        lines.add(accent(warning));
        return lines;
    }

    static Component muted(Component line) {
        // This colours a copy, so the caller's component keeps its own style.
        return line.copy().withColor(GuiPaint.TOOLTIP_MUTED);
    }

    static Component accent(Component line) {
        return line.copy().withColor(GuiPaint.TOOLTIP_ACCENT);
    }
}
