// Stand-in for Minecraft's NativeImage: an in-memory ABGR pixel buffer (read/write, PNG out); upload is a no-op.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    public NativeImage(Format format, int width, int height, boolean calloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        // This stub stores one int per pixel whatever the format, and calloc is ignored because
        // Java arrays start zeroed. getPixelRGBA therefore reads any format here, where Minecraft
        // keeps format-sized pixels and rejects reads of non-RGBA images.
        this.pixels = new int[width * height];
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return x + y * width;
    }

    /** Pixel as ABGR (the in-memory RGBA byte order read as a little-endian int). */
    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
    }

    public int[] getPixelsRGBA() {
        return pixels.clone();
    }

    public void copyFrom(NativeImage other) {
        // Formats are not compared here, where Minecraft throws when they differ; the copy covers
        // whole pixels, up to the shorter of the two arrays.
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    public void upload(int level, int x, int y, boolean mipmap) {}

    public void upload(int level, int x, int y, int srcX, int srcY, int w, int h, boolean mipmap, boolean autoClose) {
        if (autoClose) close();
    }

    public void upload(int level, int x, int y, int srcX, int srcY, int w, int h, boolean blur, boolean clamp,
            boolean mipmap, boolean autoClose) {
        if (autoClose) close();
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[x + y * width];
                int argb = (p & 0xFF00FF00) | ((p & 0xFF) << 16) | ((p >> 16) & 0xFF);
                out.setRGB(x, y, argb);
            }
        }
        Path parent = path.toAbsolutePath().getParent();
        // Missing parent folders are created here; Minecraft's image writer does not create them.
        if (parent != null) Files.createDirectories(parent);
        ImageIO.write(out, "png", path.toFile());
    }

    public void writeToFile(java.io.File file) throws IOException {
        writeToFile(file.toPath());
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA(4), RGB(3), LUMINANCE_ALPHA(2), LUMINANCE(1);

        private final int components;

        Format(int components) {
            this.components = components;
        }

        public int components() {
            return components;
        }
    }

    public enum InternalGlFormat {
        RGBA, RGB, RG, RED
    }
}
