// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type; the stand-in's consumers discard what they get.
package net.minecraft.client.renderer;

import java.util.SequencedMap;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Nothing is drawn: endBatch closes each built mesh between setting up and clearing its render
 * state, where the game draws it.
 */
public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, new java.util.LinkedHashMap<>());
    }

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers,
            ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final java.util.Map<RenderType, BufferBuilder> startedBuilders = new java.util.HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return startedBuilders.computeIfAbsent(renderType, t -> new BufferBuilder(
                    fixedBuffers.getOrDefault(t, sharedBuffer), t.mode(), t.format()));
        }

        /**
         * Ends all open batches; the game ends only the shared buffer's one.
         */
        public void endLastBatch() {
            endBatch();
        }

        public void endBatch() {
            for (RenderType type : java.util.List.copyOf(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType renderType) {
            BufferBuilder builder = startedBuilders.remove(renderType);
            if (builder != null) {
                var mesh = builder.build();
                if (mesh != null) {
                    renderType.setupRenderState();
                    mesh.close();
                    renderType.clearRenderState();
                }
            }
        }
    }
}
