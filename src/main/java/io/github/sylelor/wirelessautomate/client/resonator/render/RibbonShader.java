/*
 * Compiles the resonator_ribbon shader while shaders are registered and exposes it through get.
 * ResonatorRenderer takes its shader path only when this shader and the plasma shader are both
 * non-null.
 */
package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Shader das fitas da câmara do Ressonador.
 */
public final class RibbonShader {
    /**
     * Set by the registration callback, and null until then.
     */
    private static ShaderInstance shader;

    private RibbonShader() {
    }

    public static void register(RegisterShadersEvent event) {
        try {
            event.registerShader(
                new ShaderInstance(
                    event.getResourceProvider(),
                    WirelessAutomate.id("resonator_ribbon"),
                    DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP
                ),
                loaded -> shader = loaded
            );
        } catch (IOException | RuntimeException e) {
            // When loading fails, the field is cleared so get returns null and the renderer uses
            // its legacy drawing.
            shader = null;
            WirelessAutomate.LOGGER.warn("O shader resonator_ribbon não compilou; a câmara do Ressonador volta ao desenho antigo", e);
        }
    }

    /**
     * Nulo quando o shader não está carregado.
     */
    public static ShaderInstance get() {
        return shader;
    }
}
