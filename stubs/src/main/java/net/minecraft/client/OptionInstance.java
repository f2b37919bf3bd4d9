// Stand-in for Minecraft's OptionInstance: one option value with a change listener.
package net.minecraft.client;

import java.util.function.Consumer;

public final class OptionInstance<T> {
    private final String caption;
    private T value;
    private final Consumer<T> onValueUpdate;

    public OptionInstance(String caption, T initialValue) {
        this(caption, initialValue, v -> {});
    }

    public OptionInstance(String caption, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = caption;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Throws on null and checks nothing else. Minecraft validates the value, logs a bad one
        // and falls back to the initial value.
        if (value == null) throw new IllegalArgumentException("null value for " + caption);
        if (!value.equals(this.value)) {
            this.value = value;
            onValueUpdate.accept(value);
        }
    }

    @Override
    public String toString() {
        return caption;
    }
}
