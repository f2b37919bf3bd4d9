package io.github.sylelor.wirelessautomate.client.fx;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/**
 * Shaders próprios, registrados no {@link RegisterShadersEvent}. Os de efeito usam o formato
 * NEW_ENTITY; a passada de luz usa só POSITION.
 */
public final class FxShaders {
    private static ShaderInstance ink;
    private static ShaderInstance add;
    private static ShaderInstance light;
    private static ShaderInstance lightPass;

    private FxShaders() {
    }

    public static void register(final RegisterShadersEvent event) {
        // The assignment happens when the event completes loading, through the callback, and not
        // on this line.
        load(event, "fx", loaded -> ink = loaded);
        load(event, "fx_add", loaded -> add = loaded);
        load(event, "fx_add_premul", loaded -> light = loaded);
        // Relighting em tela: cobre a tela inteira com um triângulo só, então basta a posição.
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    WirelessAutomate.id("fx_light"), DefaultVertexFormat.POSITION), loaded -> lightPass = loaded);
        } catch (final IOException | RuntimeException e) {
            // A failed load clears any instance left from an earlier load, so lightPass() returns
            // null instead of a stale shader.
            lightPass = null;
            WirelessAutomate.LOGGER.warn(
                    "O shader fx_light não compilou; a luz no mundo não é desenhada", e);
        }
    }

    /**
     * Registra um shader de efeito; se falhar, entrega {@code null} e registra o aviso.
     */
    private static void load(final RegisterShadersEvent event, final String name,
                             final Consumer<ShaderInstance> sink) {
        try {
            event.registerShader(new ShaderInstance(event.getResourceProvider(),
                    WirelessAutomate.id(name), DefaultVertexFormat.NEW_ENTITY), sink);
        } catch (final IOException | RuntimeException e) {
            // Um shader quebrado derruba só os efeitos que dependem dele.
            sink.accept(null);
            WirelessAutomate.LOGGER.warn(
                    "O shader {} não compilou; os efeitos que dependem dele não são desenhados", name, e);
        }
    }

    /** Shader da camada de tinta. */
    public static ShaderInstance ink() {
        return ink;
    }

    /** Shader aditivo. */
    public static ShaderInstance add() {
        return add;
    }

    /** Shader aditivo de cor pré-multiplicada. */
    public static ShaderInstance light() {
        return light;
    }

    /** Relighting em tela. {@code null} se o shader não compilou. */
    public static ShaderInstance lightPass() {
        return lightPass;
    }

    public static boolean ready() {
        // lightPass is not required: effects still draw when only the relighting shader failed.
        return ink != null && add != null && light != null;
    }
}
