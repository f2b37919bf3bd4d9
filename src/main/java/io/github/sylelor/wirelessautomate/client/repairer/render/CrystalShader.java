/*
 * Compiles the crystal shader when shaders are registered and keeps the result in a static field
 * that get() returns; renderers must treat null as the signal to use the fallback drawing.
 */
package io.github.sylelor.wirelessautomate.client.repairer.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Shader dos cristais do Reparador ({@code resonator_crystal}, formato NEW_ENTITY).
 * {@link #get()} devolve {@code null} se ele não compilou.
 */
public final class CrystalShader {
    private static ShaderInstance shader;

    private CrystalShader() {
    }

    public static void register(RegisterShadersEvent event) {
        try {
            // The instance reaches the field only through the callback given here, not by direct
            // assignment.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), WirelessAutomate.id("resonator_crystal"),
                            DefaultVertexFormat.NEW_ENTITY),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException e) {
            // Clearing here means a failed reload does not keep a shader from an earlier round.
            shader = null;
            WirelessAutomate.LOGGER.warn(
                    "O shader resonator_crystal não compilou; o Reparador volta ao desenho antigo", e);
        }
    }

    public static ShaderInstance get() {
        return shader;
    }
}
