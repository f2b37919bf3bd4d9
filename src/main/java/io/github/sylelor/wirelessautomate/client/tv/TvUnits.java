/*
 * Builds unit labels by joining a base text for each resource type with a suffix for each time
 * unit, and keeps them in one flat table. label rebuilds the whole table whenever the client's
 * selected language code differs from the code it last built for, then reads the entry by
 * ordinals.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.tv.TvUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

/**
 * Unit labels per resource type and time unit, cached and rebuilt when the selected
 * language changes.
 */
public final class TvUnits {
    private static final ResourceType[] TYPES = ResourceType.values();
    private static final TvUnit[] UNITS = TvUnit.values();
    /**
     * Entry index is type ordinal times the unit count plus the unit ordinal. With 3 units, type 2
     * and unit 1 land at index 7.
     */
    private static final String[] LABELS = new String[TYPES.length * UNITS.length];
    // Language the cached labels were last built for.
    private static String language = "";

    private TvUnits() {}

    /** Empty for {@link TvUnit#NONE}. */
    public static String label(ResourceType type, TvUnit unit) {
        // NONE returns before the language comparison, so it never triggers a rebuild.
        if (unit == TvUnit.NONE) return "";
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        if (!code.equals(language)) {
            build();
            language = code;
        }
        return LABELS[type.ordinal() * UNITS.length + unit.ordinal()];
    }

    private static void build() {
        for (ResourceType type : TYPES) {
            String base = I18n.get("screen.wirelessautomate.tv.unit." + type.key());
            for (TvUnit unit : UNITS) {
                // NONE slots are filled with an empty string. Every other slot joins the base text
                // and the suffix with no separator.
                LABELS[type.ordinal() * UNITS.length + unit.ordinal()] = unit == TvUnit.NONE ? ""
                    : base + I18n.get("screen.wirelessautomate.tv.per." + unit.getSerializedName());
            }
        }
    }
}
