package io.github.sylelor.wirelessautomate.client.resonator.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Registro do {@code wirelessautomate:resonator_crystal}, o shader que desenha as pedras da
 * câmara.
 */
public final class CrystalShader {

    private static ShaderInstance shader;

    private CrystalShader() {
    }

    /**
     * Compila o shader. Uma falha aqui não derruba o cliente: o aviso vai para o log e
     * {@code get()} devolve {@code null}.
     */
    public static void register(RegisterShadersEvent event) {
        try {
            // The field is assigned only inside the callback, once the event applies the loaded
            // shader. Until then get() still returns null.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(),
                            WirelessAutomate.id("resonator_crystal"), DefaultVertexFormat.NEW_ENTITY),
                    loaded -> shader = loaded);
        } catch (IOException | RuntimeException failure) {
            // The catch covers both a missing resource and a compile failure. Either way, callers
            // must treat null as "no shader".
            shader = null;
            WirelessAutomate.LOGGER.warn(
                    "O shader resonator_crystal não compilou; a câmara do Ressonador volta ao desenho antigo",
                    failure);
        }
    }

    /**
     * Returns null before registration completes or after a failure.
     */
    public static ShaderInstance get() {
        return shader;
    }
}
