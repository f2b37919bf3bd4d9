/*
 * Supplies text widths, line height and image sizes to the guide layout from the game font and
 * resource manager. Widths are measured by the font after the layout style is mapped through
 * GuideInk. Image sizes come from a per-path cache that is filled on first request by reading only
 * the start of the PNG file.
 */
package io.github.sylelor.wirelessautomate.client.guide;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.client.guide.layout.TextMeasure;
import io.github.sylelor.wirelessautomate.client.guide.layout.TextStyle;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class FontMeasure implements TextMeasure {

    private final Font font;
    private final ResourceManager resources;
    /**
     * Keyed by path, and fallback sizes are cached too, so a missing or unreadable image is looked
     * up and warned about only once per instance.
     */
    private final Map<String, Size> images = new HashMap<>();

    FontMeasure(Font font, ResourceManager resources) {
        this.font = font;
        this.resources = resources;
    }

    @Override
    public int width(String text, TextStyle style) {
        return font.width(FormattedText.of(text, GuideInk.style(style)));
    }

    @Override
    public int lineHeight() {
        return font.lineHeight;
    }

    @Override
    public Size imageSize(String path) {
        return images.computeIfAbsent(path, this::readSize);
    }

    static ResourceLocation image(String path) {
        return WirelessAutomate.id("guide/" + path);
    }

    // Reads width and height from the PNG header (IHDR) without decoding the image.
    private Size readSize(String path) {
        Optional<Resource> res = resources.getResource(image(path));
        if (res.isPresent()) {
            try (InputStream in = res.get().open()) {
                // In a PNG, bytes 16 to 23 hold the big-endian width and height, after the 8-byte
                // signature and the IHDR chunk's length and type fields.
                byte[] head = in.readNBytes(24);
                if (head.length == 24) {
                    int w = readInt(head, 16);
                    int h = readInt(head, 20);
                    if (w > 0 && h > 0) {
                        return new Size(w, h);
                    }
                }
            } catch (IOException e) {
                WirelessAutomate.LOGGER.warn("Livro: não deu para ler a imagem {}", path, e);
            }
        } else {
            WirelessAutomate.LOGGER.warn("Livro: imagem {} não encontrada", path);
        }
        // Fallback for a missing resource, a read error, a header shorter than 24 bytes, or a
        // width or height that is not positive.
        return new Size(32, 32);
    }

    private static int readInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16)
                | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }
}
