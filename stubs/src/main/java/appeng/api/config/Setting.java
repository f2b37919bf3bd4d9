// Stand-in for AE2's Setting: a named configuration option with its enum values.
package appeng.api.config;

import java.util.EnumSet;
import java.util.Set;

/**
 * A named enum option with its default; getValues returns every constant of the enum.
 */
public final class Setting<T extends Enum<T>> {
    private final String name;
    private final Class<T> enumClass;
    private final T defaultValue;

    public Setting(String name, Class<T> enumClass, T defaultValue) {
        this.name = name;
        this.enumClass = enumClass;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Class<T> getEnumClass() {
        return enumClass;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public Set<T> getValues() {
        return EnumSet.allOf(enumClass);
    }

    @Override
    public String toString() {
        return name;
    }
}
