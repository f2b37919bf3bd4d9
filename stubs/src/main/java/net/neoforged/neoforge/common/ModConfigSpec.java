// Stand-in for NeoForge's ModConfigSpec: a tree of typed config values kept in memory (no TOML file).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    /**
     * Only setLoaded changes this; in NeoForge the config tracker sets it when the file loads, and
     * here nothing ever reads a file.
     */
    private boolean loaded;
    private int saves;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
        for (ConfigValue<?> v : values) {
            v.spec = this;
        }
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /** Writes the config file in the game; here values live in memory, so only the count moves. */
    @Override
    public void save() {
        saves++;
    }

    public int saveCount() {
        return saves;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Resets every value to its default (as a fresh config file would). */
    public void resetToDefaults() {
        for (ConfigValue<?> v : values) {
            v.reset();
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];
        private String translation;

        public Builder comment(String comment) {
            this.comment = new String[] {comment};
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        /**
         * The key is dropped by the next value or push and never reaches a value's spec, whereas
         * NeoForge attaches it to the next value.
         */
        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        /**
         * Both restart markers return the builder unchanged; NeoForge flags the next value as
         * needing a world or game restart.
         */
        public Builder worldRestart() {
            return this;
        }

        public Builder gameRestart() {
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            // A comment set before push is discarded here; NeoForge keeps it as the comment of the
            // section being opened.
            clearContext();
            return this;
        }

        public Builder push(List<String> names) {
            path.addAll(names);
            clearContext();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) {
                throw new IllegalArgumentException("cannot pop " + count + " of " + path);
            }
            for (int i = 0; i < count; i++) {
                path.remove(path.size() - 1);
            }
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            clearContext();
            return value;
        }

        private void clearContext() {
            comment = new String[0];
            translation = null;
        }

        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Arrays.asList(name.split("\\.")));
            return p;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            Objects.requireNonNull(defaultValue, "default");
            Class<?> type = defaultValue.getClass();
            return define(name, defaultValue, o -> o != null && type.isInstance(o));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return add(new ConfigValue<>(pathOf(name), () -> defaultValue, validator, comment));
        }

        public <T> ConfigValue<T> define(String name, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(new ConfigValue<>(pathOf(name), defaultSupplier, validator, comment));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), () -> defaultValue, comment));
        }

        public <T> ConfigValue<T> defineInList(String name, T defaultValue, Collection<? extends T> acceptable) {
            List<? extends T> allowed = List.copyOf(acceptable);
            return define(name, defaultValue, allowed::contains);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(name, defaultValue, () -> null, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            // newElement is ignored here; NeoForge uses it to create entries added to the list in
            // the config screen.
            List<? extends T> def = List.copyOf(defaultValue);
            return define(name, def, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElement, Predicate<Object> elementValidator) {
            // Identical to defineList here, so an empty list passes both; NeoForge's plain
            // defineList rejects empty lists and only the AllowEmpty variants accept them.
            return defineList(name, defaultValue, newElement, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return defineList(name, defaultValue, elementValidator);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), () -> defaultValue, min, max, comment));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(pathOf(name), () -> defaultValue, min, max, comment));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), () -> defaultValue, min, max, comment));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return defineEnum(name, defaultValue, defaultValue.getDeclaringClass().getEnumConstants());
        }

        @SafeVarargs
        public final <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue, E... acceptable) {
            List<E> allowed = Arrays.asList(acceptable);
            return add(new EnumValue<>(pathOf(name), () -> defaultValue, allowed, comment));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue, Collection<E> acceptable) {
            return add(new EnumValue<>(pathOf(name), () -> defaultValue, List.copyOf(acceptable), comment));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("push without pop: " + path);
            }
            return new ModConfigSpec(values);
        }
    }

    /** One config entry: its path, default, validator and current (in-memory) value. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private final String[] comment;
        private T value;
        ModConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator, String[] comment) {
            this.path = List.copyOf(path);
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.comment = comment;
        }

        public List<String> getPath() {
            return path;
        }

        public String[] getComment() {
            return comment.clone();
        }

        /** The current value; a value the spec does not accept reads as the default, as on load. */
        @Override
        public T get() {
            // No isLoaded check and no cache: NeoForge throws if the config is not loaded yet and
            // otherwise returns a cached read.
            T v = value;
            return v != null && validator.test(v) ? v : getDefault();
        }

        public T getRaw() {
            return get();
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            this.value = value;
        }

        /** Whether the value would be accepted by the spec. */
        public boolean test(Object value) {
            return validator.test(value);
        }

        /** The value's own spec: comment and allowed range. */
        public ValueSpec<T> getSpec() {
            return new ValueSpec<>(comment, range());
        }

        /** The allowed range, for ranged values; null otherwise. */
        Range<T> range() {
            return null;
        }

        public void save() {
            if (spec != null) {
                spec.save();
            }
        }

        /**
         * Does nothing, as get reads the field each time; NeoForge drops its cached value so the
         * next get rereads the config.
         */
        public void clearCache() {
        }

        void reset() {
            value = null;
        }

        @Override
        public String toString() {
            return String.join(".", path) + "=" + get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> def, String[] comment) {
            super(path, def, o -> o instanceof Boolean, comment);
        }

        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, Supplier<Integer> def, int min, int max, String[] comment) {
            super(path, def, o -> o instanceof Integer i && i >= min && i <= max, comment);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() {
            return get();
        }

        @Override
        Range<Integer> range() {
            return new Range<>(min, max);
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(List<String> path, Supplier<Long> def, long min, long max, String[] comment) {
            super(path, def, o -> o instanceof Long l && l >= min && l <= max, comment);
            this.min = min;
            this.max = max;
        }

        public long getAsLong() {
            return get();
        }

        @Override
        Range<Long> range() {
            return new Range<>(min, max);
        }

        public long getMin() {
            return min;
        }

        public long getMax() {
            return max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, Supplier<Double> def, double min, double max, String[] comment) {
            super(path, def, o -> o instanceof Double d && d >= min && d <= max, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        Range<Double> range() {
            return new Range<>(min, max);
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, Supplier<T> def, List<T> allowed, String[] comment) {
            super(path, def, allowed::contains, comment);
        }
    }

    /** A value's comment and range. */
    public static final class ValueSpec<T> {
        private final String[] comment;
        private final Range<T> range;

        ValueSpec(String[] comment, Range<T> range) {
            this.comment = comment;
            this.range = range;
        }

        public String getComment() {
            return comment.length == 0 ? null : String.join("\n", comment);
        }

        /** The allowed range, or null when the value is not ranged. */
        public Range<T> getRange() {
            return range;
        }
    }

    /** An inclusive range of allowed values. */
    public static final class Range<V> {
        private final V min;
        private final V max;

        Range(V min, V max) {
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        @SuppressWarnings("unchecked")
        public boolean test(Object value) {
            if (value == null || !min.getClass().isInstance(value)) {
                return false;
            }
            Comparable<Object> v = (Comparable<Object>) value;
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        @Override
        public String toString() {
            return "[" + min + ".." + max + "]";
        }
    }
}
