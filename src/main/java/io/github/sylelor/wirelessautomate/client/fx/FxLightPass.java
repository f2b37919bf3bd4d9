package io.github.sylelor.wirelessautomate.client.fx;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlConst;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.FloatBuffer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/**
 * Relighting no espaço de tela. Esta passada relê o depth buffer, reconstrói a posição de cada pixel
 * e acende as luzes registradas em {@link FxLights}.
 */
public final class FxLightPass {
    /**
     * The draw binds its shader through this supplier, and FxShaders.lightPass() is read again on
     * every call, so a reloaded instance is picked up without extra state.
     */
    private static final Supplier<ShaderInstance> SHADER = FxShaders::lightPass;
    private static final Matrix4f INVERSE = new Matrix4f();
    /**
     * Each light takes one vec4 here, so SHADER_MAX lights need SHADER_MAX*4 floats. Each array is
     * filled by FxLights.fill and read only up to the returned count.
     */
    private static final float[] POS = new float[FxLights.SHADER_MAX * 4];
    private static final float[] COL = new float[FxLights.SHADER_MAX * 4];
    /** Chave de teste: mantém a passada de fora para comparar a cena com e sem a luz no mundo. */
    public static boolean disabledForTests;
    /**
     * The capacity matches POS and COL, so upload can always fit n <= SHADER_MAX vec4s without
     * growing the buffer.
     */
    private static final FloatBuffer UPLOAD = BufferUtils.createFloatBuffer(FxLights.SHADER_MAX * 4);
    private static ShaderInstance locShader;
    private static int locPos;
    private static int locCol;

    /**
     * This is created on first use and follows the main target's size. It stays null after
     * release() until the next apply.
     */
    private static TextureTarget copy;
    /** Atualizados só quando o id muda. */
    private static Integer colorSampler = 0;
    private static Integer depthSampler = 0;

    private FxLightPass() {
    }

    public static void apply(final FxContext ctx) {
        final var shader = FxShaders.lightPass();
        // If there are no lights or the shader is missing, nothing is drawn and the color copy is
        // not touched.
        if (disabledForTests || FxLights.count() == 0 || shader == null) return;
        // Na passada de sombras do pack de shaders não se acende nada.
        if (ShaderPackCheck.shadowPass()) return;

        // Sem pack de shaders ativo, usa o depth tomado antes; se não houver, salva agora.
        if (!ShaderPackCheck.active()
                && !FxDepth.takeEarly()) {
            FxDepth.save();
        }
        // Sem depth não há como reconstruir a cena.
        final var depthId = FxDepth.depthTextureId();
        // This return comes before copyColor, so a frame without depth costs no blit.
        if (depthId == 0) return;

        // A cor que o shader relê precisa ser uma cópia do frame: ler direto do alvo principal
        // enquanto se escreve nele realimentaria a própria saída.
        final var main = Minecraft.getInstance().getMainRenderTarget();
        // This runs after the depth is taken, so the copy holds the same frame the depth belongs
        // to.
        copyColor(main);
        final var colorId = copy.getColorTextureId();
        if (colorSampler != colorId) colorSampler = colorId;
        if (depthSampler != depthId) depthSampler = depthId;
        shader.setSampler("DiffuseSampler", colorSampler);
        shader.setSampler("DepthSampler", depthSampler);

        // A passada reconstrói a posição a partir da matriz inversa de projeção × modelo-vista.
        INVERSE.set(ctx.projection).mul(ctx.modelView).invert();
        shader.safeGetUniform("InvViewProj").set(INVERSE);
        // Only the fractional part of the camera position is sent. Math.floor also keeps it in [0,
        // 1) for negative coordinates: camX = -2.3 gives -2.3 - (-3) = 0.7.
        shader.safeGetUniform("CamFrac").set((float)(ctx.camX - Math.floor(ctx.camX)),
                (float)(ctx.camY - Math.floor(ctx.camY)), (float)(ctx.camZ - Math.floor(ctx.camZ)));

        // As luzes entram já relativas à câmara.
        final var n = FxLights.fill(ctx.camX, ctx.camY, ctx.camZ, POS, COL);
        shader.safeGetUniform("LightCount").set(n);
        // apply() antes do upload: os glUniform abaixo valem para o programa ativo.
        shader.apply();

        // Relê as localizações dos arrays de uniform quando a instância do shader muda.
        if (locShader != shader) {
            locShader = shader;
            // A location of -1 means the uniform is not active in the program; upload skips it.
            locPos = GL20.glGetUniformLocation(shader.getId(), "LightPos");
            locCol = GL20.glGetUniformLocation(shader.getId(), "LightCol");
        }
        // POS carries xyz plus the radius in w; COL carries rgb plus the fourth channel given to
        // FxLights.add.
        upload(locPos, POS, n);
        upload(locCol, COL, n);

        // Desenha sobre o alvo principal sem blend, sem depth e sem culling.
        main.bindWrite(false);
        RenderSystem.disableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        // The shader is bound after all uniforms are set, so the draw uses the values set above.
        RenderSystem.setShader(SHADER);

        try {
            // Triângulo único cobrindo a tela inteira.
            final BufferBuilder buf = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION);
            // These vertices are (-1,-1), (3,-1) and (-1,3), a triangle that covers the whole [-1,
            // 1] clip square with no diagonal seam. The parts outside the square are clipped.
            buf.addVertex(-1, -1, 0);
            buf.addVertex(3, -1, 0);
            buf.addVertex(-1, 3, 0);
            BufferUploader.drawWithShader(buf.buildOrThrow());
        } finally {
            // Restaura o estado padrão de depth, culling, blend e textura ativa.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            // The finally block runs even if the draw throws, so later renders never inherit
            // disabled depth or culling.
            RenderSystem.depthFunc(GlConst.GL_LEQUAL);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.activeTexture(GlConst.GL_TEXTURE0);
        }
    }

    /** Libera a cópia de cor. */
    static void release() {
        // This frees the GL buffers of the copy; the next apply recreates it at the current size.
        if (copy != null) {
            copy.destroyBuffers();
            copy = null;
        }
    }

    /** Envia {@code n} vec4 direto ao uniform em {@code location}. */
    private static void upload(final int location, final float[] values, final int n) {
        // With n = 0 nothing is sent, and the array keeps whatever values the previous frame left.
        if (location < 0 || n == 0) return;
        // clear, put and flip leave exactly n*4 floats between position and limit, and
        // glUniform4fv sends exactly that many vec4s.
        UPLOAD.clear();
        UPLOAD.put(values, 0, n * 4);
        UPLOAD.flip();
        GL20.glUniform4fv(location, UPLOAD);
    }

    /** Duplica a cor como está no alvo principal agora, pixel a pixel
     * (NEAREST: o que o shader relê são os pixels da cena, não uma média dela). */
    private static void copyColor(final RenderTarget main) {
        // This is recreated or resized whenever the window changes, so the blit always maps pixels
        // 1:1.
        if (copy == null) {
            copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        } else if (copy.width != main.width || copy.height != main.height) {
            copy.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        // Binding separate read and draw framebuffers lets the copy happen on the GPU with no
        // shader involved.
        GlStateManager._glBindFramebuffer(GlConst.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GlStateManager._glBindFramebuffer(GlConst.GL_DRAW_FRAMEBUFFER, copy.frameBufferId);
        GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, copy.width, copy.height,
                GlConst.GL_COLOR_BUFFER_BIT, GlConst.GL_NEAREST);
        // The blit left the copy bound for drawing, so the main target is bound again before
        // drawing onto it.
        main.bindWrite(false);
    }
}
