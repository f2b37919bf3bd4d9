/*
 * Compiles the resonator_ribbon program when shaders are registered and keeps it in a static field
 * that get() hands to the renderers.
 */
package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * The program under every ribbon. Stays null when it fails to compile, which
 * sends the Reparador to its legacy drawing.
 */
public final class RibbonShader {
    private static ShaderInstance shader;

    private RibbonShader() {}

    public static void register(RegisterShadersEvent event) {
        try {
            // The format matches what RibbonQuad writes: position, color, UV, and the lightmap
            // slot that carries the mode and packed param instead of light.
            event.registerShader(new ShaderInstance(
                    event.getResourceProvider(),
                    WirelessAutomate.id("resonator_ribbon"),
                    DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP), loaded -> shader = loaded);
        } catch (IOException | RuntimeException e) {
            // Reset here so a failed recompile does not leave a program from an earlier
            // registration in use.
            shader = null;
            WirelessAutomate.LOGGER.warn(
                    "O shader resonator_ribbon n\u00e3o compilou; o Reparador volta ao desenho antigo", e);
        }
    }

    public static ShaderInstance get() {
        return shader;
    }
}
