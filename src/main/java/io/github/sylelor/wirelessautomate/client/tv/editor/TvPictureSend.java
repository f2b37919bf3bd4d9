package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.tv.image.TvImageDisk;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageUploader;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvCodes;
import io.github.sylelor.wirelessautomate.tv.TvImageCode;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Mandar uma imagem para o servidor, seja de um código colado, seja de um arquivo
 * aberto, e copiar uma imagem da biblioteca como código.
 */
final class TvPictureSend {

    private TvPictureSend() {
    }

    /**
     * O que o Ctrl+V faz quando a área de transferência guarda o código de uma imagem.
     *
     * @return se o texto <i>era</i> um código de imagem: {@code false} passa o caso
     *         adiante como qualquer outro colado
     */
    static boolean pasteIfImage(TvEditorActions actions, String text) {
        // Returning true from here on, even on refusal, stops an image code from ever being pasted
        // as plain text.
        if (!TvImageCode.is(text)) {
            return false;
        }

        TvMenu.ImageRules rules = actions.images();
        if (!allowed(rules)) {
            return true;
        }

        // The server's limits are applied while decoding, so an oversized code is refused before
        // sending.
        TvCodes.Read<TvImageCode.Image> read = TvImageCode.read(
                text, rules.maxFileBytes(), rules.maxSize(), rules.maxFrames());
        TvImageCode.Image image = read.value();
        if (image == null) {
            TvCodeNotice.failed(read);
            return true;
        }

        send(actions, image.data(), image.name());
        return true;
    }

    /** Barra o envio se o servidor não autoriza — para {@code Ctrl+V} e para {@code Abrir}. */
    static boolean allowed(TvMenu.ImageRules rules) {
        if (!rules.enabled()) {
            TvCodeNotice.show(TvCodeNotice.Kind.PICTURE_REFUSED,
                    Component.translatable("message.wirelessautomate.tv.image.disabled"));
            return false;
        }
        if (!rules.canUpload()) {
            TvCodeNotice.show(TvCodeNotice.Kind.PICTURE_REFUSED,
                    Component.translatable("message.wirelessautomate.tv.image.not_allowed"));
            return false;
        }
        return true;
    }

    /** Manda a imagem e avisa que o envio começou. */
    static void send(TvEditorActions actions, byte[] data, String name) {
        // A blank name gets the default name; otherwise it is stripped and cut to 32 code points.
        String named = name.isBlank() ? TvEditorText.key("pictures.new_name").getString() : cut(name.strip());

        TvCodeNotice.show(TvCodeNotice.Kind.PICTURE_SENDING);
        actions.uploadPicture(data, named, TvPictureSend::answered);
    }

    /**
     * Corta o nome em 32 codepoints — por codepoint, para não partir um par
     * substituto ao meio.
     */
    private static String cut(String name) {
        if (name.codePointCount(0, name.length()) <= 32) {
            return name;
        }
        // Stripped again because the cut can end on a space. A 40-code-point name keeps its first
        // 32.
        return name.substring(0, name.offsetByCodePoints(0, 32)).strip();
    }

    /** Mostra a resposta do servidor ao envio. */
    private static void answered(TvImageUploader.Outcome outcome) {
        if (outcome.ok()) {
            TvCodeNotice.show(TvCodeNotice.Kind.PICTURE_SENT);
        } else if (outcome.refusal() != null) {
            TvCodeNotice.show(TvCodeNotice.Kind.PICTURE_REFUSED,
                    Component.translatable(outcome.refusal().key()));
        }
    }

    // --- biblioteca → código ----

    /**
     * Os bytes dessa imagem em código, para a área de transferência.
     *
     * <p>Se o código passar do tamanho que o servidor aceitaria ler de volta, recusa
     * em vez de copiar.
     */
    static void copy(TvEditorActions actions, TvLibraryPicture entry) {
        // The limit comes from the rules as they stand now, before the asynchronous read.
        int maxText = TvImageCode.maxText(actions.images().maxFileBytes());

        // A null result means there is no local copy of this picture to encode.
        TvImageDisk.read(entry.picture().hash()).thenAccept(data -> Minecraft.getInstance().execute(() -> {
            if (data == null) {
                TvCodeNotice.show(TvCodeNotice.Kind.MISSING_PICTURE);
                return;
            }
            String code = TvImageCode.write(entry.name(), data, entry.picture().format(),
                    TvLayoutCode.english());
            // A code longer than what the server would read back is never put on the clipboard.
            if (code.length() > maxText) {
                TvCodeNotice.show(TvCodeNotice.Kind.TOO_BIG);
                return;
            }
            Minecraft.getInstance().keyboardHandler.setClipboard(code);
            TvCodeNotice.show(TvCodeNotice.Kind.COPIED);
        }));
    }
}
