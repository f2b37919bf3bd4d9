/*
 * Compiles the plasma shader when shaders are registered and holds it statically for get(); a
 * failed compile leaves null and logs a warning instead of throwing.
 */
package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Shader do plasma do Reparador ({@code resonator_plasma}, formato
 * POSITION_COLOR_TEX_LIGHTMAP). {@link #get()} devolve {@code null} se ele não compilou.
 */
public final class PlasmaShader {
    private static ShaderInstance shader;

    private PlasmaShader() {
    }

    public static void register(RegisterShadersEvent event) {
        try {
            // The vertex format matches what PlasmaCore.billboard writes: position, colour, UV,
            // and UV2 carrying the dim value and detail bits.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), WirelessAutomate.id("resonator_plasma"),
                            DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException e) {
            // Reset so a failed reload does not leave the previous round's shader in place.
            shader = null;
            WirelessAutomate.LOGGER.warn(
                    "O shader resonator_plasma não compilou; o Reparador volta ao desenho antigo", e);
        }
    }

    public static ShaderInstance get() {
        return shader;
    }
}
