/*
 * Defines two cached render types for drawing machine highlights that show through blocks:
 * translucent quads for the veil and width-2 lines for the outline. Extending RenderType gives
 * access to its protected state shards and create factory. Both types turn off depth testing and
 * culling, write colour only, and share one layering shard that switches the depth function while
 * they draw.
 */
package io.github.sylelor.wirelessautomate.client.highlight;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import org.lwjgl.opengl.GL11;

/// RenderTypes for the machine highlight, drawn through blocks: the veil uses
/// the position_color format, the outline uses the vanilla lines shader.
public final class HighlightRenderTypes extends RenderType {
	/**
	 * The clear step restores LEQUAL so that later render types get the usual depth comparison
	 * again.
	 */
	private static final LayeringStateShard THROUGH_BLOCKS =
			new LayeringStateShard("wirelessautomate_highlight_through_blocks",
					() -> RenderSystem.depthFunc(GL11.GL_ALWAYS),
					() -> RenderSystem.depthFunc(GL11.GL_LEQUAL));

	/**
	 * The lines shader needs a normal on each vertex, which the renderer sets.
	 */
	private static final RenderType LINES = create("wirelessautomate_highlight_lines",
			DefaultVertexFormat.POSITION_COLOR_NORMAL, VertexFormat.Mode.LINES, 1536, false, false,
			CompositeState.builder()
					.setShaderState(RENDERTYPE_LINES_SHADER)
					.setLineState(new LineStateShard(OptionalDouble.of(2)))
					.setTransparencyState(TRANSLUCENT_TRANSPARENCY)
					.setDepthTestState(NO_DEPTH_TEST)
					.setLayeringState(THROUGH_BLOCKS)
					.setCullState(NO_CULL)
					.setWriteMaskState(COLOR_WRITE)
					.createCompositeState(false));

	/**
	 * Quads carry no normal, so the plain position-colour shader is enough.
	 */
	private static final RenderType VEIL = create("wirelessautomate_highlight_veil",
			DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 1536, false, false,
			CompositeState.builder()
					.setShaderState(POSITION_COLOR_SHADER)
					.setTransparencyState(TRANSLUCENT_TRANSPARENCY)
					.setDepthTestState(NO_DEPTH_TEST)
					.setLayeringState(THROUGH_BLOCKS)
					.setCullState(NO_CULL)
					.setWriteMaskState(COLOR_WRITE)
					.createCompositeState(false));

	private HighlightRenderTypes(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean crumbling, boolean sort, Runnable setupState, Runnable clearState) {
		super(name, format, mode, bufferSize, crumbling, sort, setupState, clearState);
	}

	/**
	 * Returns the same instance each time, so getBuffer and endBatch with it refer to one batch.
	 */
	public static RenderType highlightLines() {
		return LINES;
	}

	public static RenderType highlightVeil() {
		return VEIL;
	}
}
