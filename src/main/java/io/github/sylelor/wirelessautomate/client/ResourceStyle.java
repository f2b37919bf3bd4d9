package io.github.sylelor.wirelessautomate.client;

import java.util.Locale;

import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * How each resource type looks in the GUI: its name, colour, a 9x9 icon and how its rates read.
 * Per-tick types (fluids, energy, chemicals, source) show rates per tick; items per second.
 */
public final class ResourceStyle {

    private ResourceStyle() {}

    public static Component name(ResourceType type) {
        return Component.translatable("gui.wirelessautomate.type." + type.key());
    }

    /** The type's colour, the same in both themes. */
    public static int color(ResourceType type) {
        return switch (type) {
            case ITEM -> 0xFFC98A4B;
            case FLUID -> 0xFF3F8FD8;
            case ENERGY -> 0xFFD9A423;
            case CHEMICAL -> 0xFF6FB54A;
            case SOURCE -> 0xFFB060D0;
        };
    }

    /** A rate given per second, in the type's unit: "12/s", "250 mB/t", "1.5 B/t", "4k FE/t". */
    public static Component rate(ResourceType type, long perSecond) {
        double shown = type.ratePerTick() ? perSecond / 20.0 : perSecond;
        boolean buckets = (type == ResourceType.FLUID || type == ResourceType.CHEMICAL) && Math.abs(shown) >= 1000;
        if (buckets) shown /= 1000.0;
        String amount;
        if (Math.abs(shown) < 10 && shown != Math.rint(shown)) {
            amount = String.format(Locale.ROOT, "%.1f", shown);
        } else {
            amount = RateFormat.abbreviate(Math.round(shown));
        }
        return rateText(type, amount, buckets);
    }

    /** An already formatted amount with the type's rate unit. */
    public static Component rateText(ResourceType type, String amount, boolean buckets) {
        String unit = switch (type) {
            case ITEM -> "%s/s";
            case FLUID, CHEMICAL -> buckets ? "%s B/t" : "%s mB/t";
            case ENERGY -> "%s FE/t";
            case SOURCE -> "%s/t";
        };
        return Component.translatableWithFallback("gui.wirelessautomate.rate." + type.key() + (buckets ? ".buckets" : ""),
                unit, amount);
    }

    /** What a reachable face offers: its slot or tank count, or just that it stores the type. */
    public static Component access(ResourceType type, int slots) {
        String key = "gui.wirelessautomate.router.access." + type.key();
        return switch (type) {
            case ITEM -> Component.translatableWithFallback(key, "%s slots", slots);
            case FLUID, CHEMICAL -> Component.translatableWithFallback(key, "%s tanks", slots);
            case ENERGY, SOURCE -> Component.translatableWithFallback(key, "stores");
        };
    }

    /** The type's 9x9 icon in its colour. */
    public static void drawIcon(GuiGraphics g, ResourceType type, int x, int y) {
        String[] rows = switch (type) {
            case ITEM -> new String[] {
                ".XXXXXXX.", "X.......X", "X.......X", "XXXXXXXXX", "X...X...X", "X.......X", "X.......X",
                "X.......X", ".XXXXXXX."};
            case FLUID -> new String[] {
                "....X....", "....X....", "...XXX...", "..XXXXX..", ".XXXXXXX.", ".XXXXXXX.", ".XXXXXXX.",
                "..XXXXX..", "...XXX..."};
            case ENERGY -> new String[] {
                ".....XX..", "....XX...", "...XX....", "..XXXXX..", ".....XX..", "....XX...", "...XX....",
                "..XX.....", ".X......."};
            case CHEMICAL -> new String[] {
                "...XXX...", "....X....", "....X....", "...X.X...", "..X...X..", ".XXXXXXX.", "XXXXXXXXX",
                "XXXXXXXXX", ".XXXXXXX."};
            case SOURCE -> new String[] {
                "....X....", "...XXX...", "..XXXXX..", ".XXX.XXX.", "XXX...XXX", ".XXX.XXX.", "..XXXXX..",
                "...XXX...", "....X...."};
        };
        int color = color(type);
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < rows[row].length(); col++) {
                if (rows[row].charAt(col) == 'X') g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
            }
        }
    }
}
