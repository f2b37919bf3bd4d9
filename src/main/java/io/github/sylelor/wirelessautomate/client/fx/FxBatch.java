/*
 * Wraps an immediate buffer source that has one 4096-byte builder per batch render type and one
 * shared reserve builder for any other type. Jobs draw through source(), which counts buffer
 * requests so callers can skip empty batches. flush() ends the batch and resets the count, and
 * close() frees every builder made here.
 */
package io.github.sylelor.wirelessautomate.client.fx;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public final class FxBatch {
    private final MultiBufferSource.BufferSource buffer;
    private final List<ByteBufferBuilder> builders = new ArrayList<>();
    private final Counting source = new Counting();
    private int requests;

    public FxBatch() {
        // Insertion order keeps FxTypes' order for the fixed buffers.
        LinkedHashMap<RenderType, ByteBufferBuilder> fixed = new LinkedHashMap<>();
        for (RenderType type : FxTypes.batchTypes()) {
            ByteBufferBuilder b = new ByteBufferBuilder(4096);
            builders.add(b);
            fixed.put(type, b);
        }
        ByteBufferBuilder reserve = new ByteBufferBuilder(4096);
        builders.add(reserve);
        this.buffer = MultiBufferSource.immediateWithBuffers(fixed, reserve);
    }

    /** Pass to a job's {@code draw}; counts every buffer request. */
    public MultiBufferSource source() {
        return source;
    }

    public void flush() {
        requests = 0;
        buffer.endBatch();
    }

    /** True when a job actually requested geometry since the last flush. */
    public boolean hasData() {
        return requests > 0;
    }

    public void close() {
        requests = 0;
        for (ByteBufferBuilder b : builders) {
            b.close();
        }
    }

    private final class Counting implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Counts requests, not vertices: a job that fetches a buffer and adds nothing still
            // makes hasData() true.
            requests++;
            return buffer.getBuffer(type);
        }
    }
}
