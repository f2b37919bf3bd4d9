package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvCodes;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Copies a pixel art out as a share code - optionally as the text-only
 * form - and pastes one back into the library as a NEW art, with a fresh
 * id, never overwritten. Failures are reported to the user (bad code, too
 * big, library full), and a library already at the cap refuses the paste.
 *
 * <p>A paste that is an image is handed to {@link TvPictureSend#pasteIfImage}
 * first, so a picture is never parked as an art.
 */
final class TvArtCode {

    private TvArtCode() {
    }

    /**
     * Copies {@code art} to the clipboard as a share code - text-only when
     * {@code text}.
     */
    static void copy(TvPixelArt art, boolean text) {
        // A null code means the art cannot be encoded. The clipboard is then left untouched and
        // only the too-big notice shows.
        String code = text ? TvCodes.artText(art, TvLayoutCode.english()) : TvCodes.art(art);
        if (code == null) {
            TvCodeNotice.show(TvCodeNotice.Kind.TOO_BIG);
            return;
        }
        Minecraft.getInstance().keyboardHandler.setClipboard(code);
        TvCodeNotice.show(TvCodeNotice.Kind.COPIED);
    }

    /**
     * Pastes the clipboard as a new library art. {@code saved} is the
     * pre-paste library size, checked against the art cap.
     */
    static void paste(TvEditorActions actions, int saved) {
        String text = Minecraft.getInstance().keyboardHandler.getClipboard();
        // The image check must come first, so clipboard text that is a picture is never decoded as
        // an art.
        if (TvPictureSend.pasteIfImage(actions, text)) {
            return;
        }
        TvCodes.Read<TvPixelArt> read = TvCodes.readArt(text);
        TvPixelArt art = read.value();
        if (art == null) {
            TvCodeNotice.failed(read);
            return;
        }
        // The cap is checked only after decoding succeeds, so a bad code reports its own failure
        // even when the library is full.
        if (saved >= actions.maxArts()) {
            TvCodeNotice.show(TvCodeNotice.Kind.LIBRARY_FULL);
            return;
        }
        String named = art.name().isBlank()
                ? TvEditorText.key("pixel.new_name").getString()
                : art.name();
        // A fresh random id makes the paste a new entry, even when the code carries the id of an
        // art already stored.
        actions.saveArt(art.copy(UUID.randomUUID(), named));
    }
}
