/*
 * Provides one shared render type for flat, translucent, color-only quads through a static
 * accessor. Extending RenderType gives access to its protected state constants such as
 * POSITION_COLOR_SHADER and TRANSLUCENT_TRANSPARENCY, and the private constructor is not called
 * here.
 */
package io.github.sylelor.wirelessautomate.client.tuner;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderType;

final class TunerRenderTypes extends RenderType {
   /**
    * Quads carry only position and color. The depth test is less-or-equal, so paint at the same
    * depth as a surface still draws. Culling is off, so either face shows, and only color is
    * written, so the paint leaves the depth buffer unchanged.
    */
   private static final RenderType PAINT = RenderType.create(
      "wirelessautomate_tuner_paint",
      DefaultVertexFormat.POSITION_COLOR,
      VertexFormat.Mode.QUADS,
      1536,
      false,
      false,
      RenderType.CompositeState.builder()
         .setShaderState(POSITION_COLOR_SHADER)
         .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
         .setDepthTestState(LEQUAL_DEPTH_TEST)
         .setCullState(NO_CULL)
         .setWriteMaskState(COLOR_WRITE)
         .createCompositeState(false)
   );

   private TunerRenderTypes(
      String name,
      VertexFormat format,
      VertexFormat.Mode mode,
      int bufferSize,
      boolean crumbling,
      boolean sort,
      Runnable setup,
      Runnable clear
   ) {
      super(name, format, mode, bufferSize, crumbling, sort, setup, clear);
   }

   static RenderType paint() {
      return PAINT;
   }
}
