package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import net.minecraft.network.chat.Component;

/** Textos do editor. */
final class TvEditorText {
    private static final String PREFIX = "gui.wirelessautomate.tv.editor.";

    private TvEditorText() {}

    static Component key(String key, Object... args) {
        // Every editor key gets the prefix; key("piece.text") looks up
        // "gui.wirelessautomate.tv.editor.piece.text".
        return Component.translatable(PREFIX + key, args);
    }

    /**
     * A etiqueta de um ready salvo, traduzida sob {@code gui.wirelessautomate.}.
     *
     * @param stored id curto salvo na peça
     */
    static Component readyName(String stored) {
        // Uses the shorter "gui.wirelessautomate." prefix, not the editor one.
        return Component.translatable("gui.wirelessautomate." + stored);
    }

    /** O tamanho que a imagem mede. */
    static Component pictureSize(TvPicture picture) {
        // Animated pictures use their own key. Only pictureSizeLong also shows the frame count.
        return picture.animated()
                ? key("pictures.size.gif", picture.width(), picture.height())
                : key("pictures.size", picture.width(), picture.height());
    }

    /** Largura e altura, e os quadros quando a imagem é animada. */
    static Component pictureSizeLong(TvPicture picture) {
        return picture.animated()
                ? key("pictures.size.gif.long", picture.width(), picture.height(), picture.frames())
                : key("pictures.size", picture.width(), picture.height());
    }

    /** O nome da imagem na biblioteca, ou o texto de sem nome. */
    static String pictureName(TvPicture picture) {
        // Linear scan by hash. The first library entry with a matching hash gives the name.
        for (TvLibraryPicture entry : TvLibraryClient.pictures()) {
            if (entry.picture().hash().equals(picture.hash())) return entry.name();
        }
        return key("pictures.unnamed").getString();
    }

    static Component typeName(TvPieceType type) {
        return key("piece." + type.getSerializedName());
    }

    /** Rótulo da peça: o nome que você deu, senão o próprio conteúdo. */
    static Component label(TvPiece piece) {
        // Priority order: the user's name, then the text of a text piece, then the bound resource
        // of a value piece, then the item of an icon piece, and finally the type name.
        if (!piece.name().isEmpty()) return Component.literal(piece.name());
        if (piece.type() == TvPieceType.TEXT && !piece.style().text().isEmpty()) {
            return Component.literal(piece.style().text());
        }
        if (piece.type() == TvPieceType.VALUE && piece.binding().isPresent()) {
            return key("piece.value.bound",
                    ResourceStyle.name(piece.binding().get().type()));
        }
        if (piece.type() == TvPieceType.ICON && piece.style().part().item().isPresent()) {
            // Only the path is shown, so "minecraft:stone" becomes "stone".
            return Component.literal(piece.style().part().item().get().getPath());
        }
        return typeName(piece.type());
    }
}
