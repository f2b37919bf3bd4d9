// Stand-in for Minecraft's I18n: translates a key through the current Language table (a missing key stays as is).
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return args.length == 0 ? format : String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
