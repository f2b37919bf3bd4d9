package io.github.sylelor.wirelessautomate.client.fx;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Folha de animação (spritesheet vertical): N quadros de {@code width}x{@code frameHeight} empilhados
 * em uma PNG de {@code width} x ({@code frameHeight}x N); o png fica em {@code textures/fx/<name>.png}
 * do mod.
 */
public final class FxSheet {
    /** Folga em pixels nas bordas do V de cada quadro contra vazamento do quadro vizinho. */
    private static final float EDGE = 0.05f;

    private final String name;
    private final int width;
    private final int frameHeight;
    private final int frames;
    private final Layer layer;
    private final boolean repeatU;
    private final ResourceLocation texture;
    /** RenderType associado; {@code null} até {@link #bind}. */
    private RenderType type;

    /** Camada em que a folha é desenhada. */
    public enum Layer {
        INK,
        LIGHT
    }

    public FxSheet(final String name, final int width, final int frameHeight, final int frames,
                   final Layer layer, final boolean repeatU) {
        // The exception message is the sheet name, so a bad catalog entry can be identified.
        if (width <= 0 || frameHeight <= 0 || frames <= 0) {
            throw new IllegalArgumentException(name);
        }
        this.name = name;
        this.width = width;
        this.frameHeight = frameHeight;
        this.frames = frames;
        this.layer = layer;
        this.repeatU = repeatU;
        // Caminho derivado do nome.
        this.texture = WirelessAutomate.id("textures/fx/" + name + ".png");
    }

    public String name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int frameHeight() {
        return frameHeight;
    }

    public int frames() {
        return frames;
    }

    public Layer layer() {
        return layer;
    }

    /** A textura se repete ao longo de u. */
    public boolean repeatU() {
        return repeatU;
    }

    public ResourceLocation texture() {
        return texture;
    }

    /** Associa o RenderType desta folha. */
    void bind(final RenderType type) {
        this.type = type;
    }

    RenderType type() {
        return type;
    }

    /** Altura total da folha em px. */
    public int height() {
        return frameHeight * frames;
    }

    /** Grampeia o índice de frame a {@code [0, frames-1]}. */
    public int clampFrame(final int frame) {
        // Example with 4 frames: -1 becomes 0 and 9 becomes 3.
        return Math.max(0, Math.min(frames - 1, frame));
    }

    /** V do topo do frame (com a folga {@link #EDGE} aplicada). */
    public float v0(final int frame) {
        // Example with frameHeight 16 and 4 frames (height 64): v0(1) = 16.05/64 ≈ 0.2508 and
        // v1(1) = 31.95/64 ≈ 0.4992.
        return (clampFrame(frame) * frameHeight + EDGE) / height();
    }

    /** V da base do frame (com a folga {@link #EDGE} aplicada). */
    public float v1(final int frame) {
        return ((clampFrame(frame) + 1) * frameHeight - EDGE) / height();
    }

    /** Frame por tempo: {@code floor(elapsed × fps)} com ciclo de {@link #frames}. */
    public int frameAt(final double elapsedSeconds, final double fps) {
        return frameAt(elapsedSeconds, fps, frames);
    }

    /**
     * Frame por tempo com ciclo configurável, para sequências que usam só parte dos quadros.
     */
    public int frameAt(final double elapsedSeconds, final double fps, final int cycle) {
        // floorMod keeps the result in [0, cycle) even for negative time: -0.1 s at 10 fps gives
        // floorMod(-1, 4) = 3. cycle must be positive. The result is not clamped to frames; v0 and
        // v1 clamp it.
        return Math.floorMod((long) Math.floor(elapsedSeconds * fps), cycle);
    }

    /**
     * Frame por fração: {@code floor(fraction × frames)} grampeado.
     */
    public int frameByFraction(final double fraction) {
        // fraction = 1.0 gives floor(frames) = frames, and clamping turns that into the last
        // frame.
        return clampFrame((int) Math.floor(fraction * frames));
    }
}
