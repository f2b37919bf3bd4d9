// Stand-in for AE2's IConfigManager: the settings of a configurable block or part.
package appeng.api.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import appeng.api.config.Setting;

public interface IConfigManager {
    Set<Setting<?>> getSettings();

    default boolean hasSetting(Setting<?> setting) {
        return getSettings().contains(setting);
    }

    <T extends Enum<T>> T getSetting(Setting<T> setting);

    <T extends Enum<T>> void putSetting(Setting<T> setting, T newValue);

    /** A manager holding the given settings at their defaults. */
    static IConfigManager of(Setting<?>... settings) {
        Map<Setting<?>, Enum<?>> values = new LinkedHashMap<>();
        for (Setting<?> s : settings) values.put(s, s.getDefaultValue());
        return new IConfigManager() {
            @Override
            public Set<Setting<?>> getSettings() {
                return values.keySet();
            }

            @Override
            public <T extends Enum<T>> T getSetting(Setting<T> setting) {
                if (!values.containsKey(setting)) throw new IllegalStateException("no setting " + setting);
                return setting.getEnumClass().cast(values.get(setting));
            }

            @Override
            public <T extends Enum<T>> void putSetting(Setting<T> setting, T newValue) {
                if (!values.containsKey(setting)) throw new IllegalStateException("no setting " + setting);
                // The value is stored and no one is notified, whereas AE2's config manager calls
                // its change listener after a setting is put.
                values.put(setting, newValue);
            }
        };
    }
}
