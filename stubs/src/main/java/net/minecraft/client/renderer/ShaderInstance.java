// Stand-in for Minecraft's ShaderInstance: a named shader program with samplers and uniforms kept in memory; no GL.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final int programId = TextureUtil.generateTextureId();
    private final Map<String, Object> samplers = new HashMap<>();
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resourceProvider, String name, VertexFormat vertexFormat) throws IOException {
        this(resourceProvider, ResourceLocation.withDefaultNamespace(name), vertexFormat);
    }

    /**
     * The provider is never read, so nothing is loaded or compiled and no IOException arises,
     * unlike Minecraft, which loads the shader definition and throws on failure.
     */
    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this.name = shaderLocation.toString();
        this.vertexFormat = vertexFormat;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return programId;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public void setSampler(String name, Object textureId) {
        samplers.put(name, textureId);
    }

    @Nullable
    public Object getSampler(String name) {
        return samplers.get(name);
    }

    /** The named uniform (made on first use, since no program is parsed). */
    @Nullable
    public Uniform getUniform(String name) {
        return uniforms.computeIfAbsent(name, Uniform::new);
    }

    public Uniform safeGetUniform(String name) {
        return getUniform(name);
    }

    public void apply() {}

    public void clear() {}

    @Override
    public void close() {}
}
