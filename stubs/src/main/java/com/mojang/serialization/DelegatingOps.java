// Stand-in for DataFixerUpper's DelegatingOps: DynamicOps that forward to another ops instance.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public abstract class DelegatingOps<T> implements DynamicOps<T> {
    protected final DynamicOps<T> delegate;

    protected DelegatingOps(DynamicOps<T> delegate) { this.delegate = delegate; }

    @Override public T empty() { return delegate.empty(); }
    @Override public T emptyMap() { return delegate.emptyMap(); }
    @Override public T emptyList() { return delegate.emptyList(); }
    @Override public T createNumeric(Number v) { return delegate.createNumeric(v); }
    @Override public T createByte(byte v) { return delegate.createByte(v); }
    @Override public T createShort(short v) { return delegate.createShort(v); }
    @Override public T createInt(int v) { return delegate.createInt(v); }
    @Override public T createLong(long v) { return delegate.createLong(v); }
    @Override public T createFloat(float v) { return delegate.createFloat(v); }
    @Override public T createDouble(double v) { return delegate.createDouble(v); }
    @Override public T createBoolean(boolean v) { return delegate.createBoolean(v); }
    @Override public T createString(String v) { return delegate.createString(v); }
    @Override public DataResult<Number> getNumberValue(T in) { return delegate.getNumberValue(in); }
    @Override public DataResult<Boolean> getBooleanValue(T in) { return delegate.getBooleanValue(in); }
    @Override public DataResult<String> getStringValue(T in) { return delegate.getStringValue(in); }
    @Override public T createList(Stream<T> in) { return delegate.createList(in); }
    @Override public DataResult<Stream<T>> getStream(T in) { return delegate.getStream(in); }
    @Override public T createMap(Stream<Pair<T, T>> in) { return delegate.createMap(in); }
    @Override public T createMap(Map<T, T> in) { return delegate.createMap(in); }
    @Override public DataResult<Stream<Pair<T, T>>> getMapValues(T in) { return delegate.getMapValues(in); }
    @Override public DataResult<MapLike<T>> getMap(T in) { return delegate.getMap(in); }
    @Override public T createByteList(ByteBuffer in) { return delegate.createByteList(in); }
    @Override public DataResult<ByteBuffer> getByteBuffer(T in) { return delegate.getByteBuffer(in); }
    @Override public T createIntList(IntStream in) { return delegate.createIntList(in); }
    @Override public DataResult<IntStream> getIntStream(T in) { return delegate.getIntStream(in); }
    @Override public T createLongList(LongStream in) { return delegate.createLongList(in); }
    @Override public DataResult<LongStream> getLongStream(T in) { return delegate.getLongStream(in); }
    @Override public DataResult<T> mergeToList(T list, T value) { return delegate.mergeToList(list, value); }
    @Override public DataResult<T> mergeToMap(T map, T key, T value) { return delegate.mergeToMap(map, key, value); }
    @Override public DataResult<T> mergeToPrimitive(T prefix, T value) { return delegate.mergeToPrimitive(prefix, value); }
    @Override public T remove(T in, String key) { return delegate.remove(in, key); }
    @Override public <U> U convertTo(DynamicOps<U> outOps, T in) { return delegate.convertTo(outOps, in); }
    @Override public boolean compressMaps() { return delegate.compressMaps(); }
}
