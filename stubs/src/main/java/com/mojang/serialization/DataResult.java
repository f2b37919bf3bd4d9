// Stand-in for DataFixerUpper's DataResult: a success value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    private final R value;
    private final boolean hasValue;
    private final Supplier<String> message;

    private DataResult(R value, boolean hasValue, Supplier<String> message) {
        this.value = value; this.hasValue = hasValue; this.message = message;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, true, null); }
    /**
     * The lifecycle is discarded and lifecycle() always reports stable, whereas DFU carries
     * lifecycles through its results.
     */
    public static <R> DataResult<R> success(R value, Lifecycle lifecycle) { return success(value); }
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, false, message); }
    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(partial, true, message); }
    public static <R> DataResult<R> error(Supplier<String> message, R partial, Lifecycle lifecycle) { return error(message, partial); }

    public boolean isSuccess() { return message == null; }
    public boolean isError() { return message != null; }

    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<R> resultOrPartial() { return hasValue ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (message != null) onError.accept(message.get());
        return resultOrPartial();
    }
    public Optional<Error<R>> error() { return message == null ? Optional.empty() : Optional.of(new Error<>(message, hasValue ? Optional.ofNullable(value) : Optional.empty())); }
    public Optional<R> partialValue() { return resultOrPartial(); }
    public boolean hasResultOrPartial() { return hasValue; }
    public Lifecycle lifecycle() { return Lifecycle.stable(); }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }
    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (message != null) throw exception.apply(message.get());
        return value;
    }
    public R getPartialOrThrow() { return getPartialOrThrow(IllegalStateException::new); }
    public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        if (!hasValue) throw exception.apply(message.get());
        return value;
    }
    public R resultOrThrow() { return getOrThrow(); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return new DataResult<>(hasValue ? f.apply(value) : null, hasValue, message);
    }
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (!hasValue) return new DataResult<>(null, false, message);
        DataResult<T> next = f.apply(value);
        if (message == null) return next;
        Supplier<String> joined = next.message == null ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, next.hasValue, joined);
    }
    /**
     * The result type is fixed to R2, which is narrower than DFU's apply2, whose function may
     * return a third type.
     */
    public <R2> DataResult<R2> apply2(java.util.function.BiFunction<R, R2, R2> f, DataResult<R2> other) {
        return flatMap(a -> other.map(b -> f.apply(a, b)));
    }
    public DataResult<R> mapError(UnaryOperator<String> f) {
        return message == null ? this : new DataResult<>(value, hasValue, () -> f.apply(message.get()));
    }
    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (message == null) return this;
        onError.accept(message.get());
        return hasValue ? success(value) : this;
    }
    public DataResult<R> setPartial(R partial) { return message == null ? this : new DataResult<>(partial, true, message); }
    public DataResult<R> setPartial(Supplier<R> partial) { return setPartial(partial.get()); }
    public DataResult<R> setLifecycle(Lifecycle lifecycle) { return this; }
    public DataResult<R> addLifecycle(Lifecycle lifecycle) { return this; }
    public DataResult<R> ifSuccess(Consumer<? super R> c) { if (message == null) c.accept(value); return this; }
    public DataResult<R> ifError(Consumer<? super Error<R>> c) { error().ifPresent(c); return this; }
    public <T> T mapOrElse(Function<? super R, ? extends T> ok, Function<? super Error<R>, ? extends T> err) {
        return message == null ? ok.apply(value) : err.apply(error().get());
    }
    public DataResult<R> orElseGet(Consumer<String> onError) { return promotePartial(onError); }
    public R orElse(R other) { return message == null ? value : other; }

    @Override public String toString() { return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "'" + (hasValue ? ": " + value : "") + "]"; }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() { return messageSupplier.get(); }
        @Override public String toString() { return "DataResult.Error['" + message() + "']"; }
    }
}
