package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

/**
 * Shared context every props tab builds from: the live document plus the lists
 * and helpers the controls reference.
 */
record TvPropsCtx(TvEditorDoc doc, List<TvMenu.NetworkChoice> networks, TvEditorActions actions,
                  TvPopups popups, TvDataState data) {
    /**
     * Needs a non-empty selection whose first index is inside the piece list; get throws
     * otherwise.
     */
    TvPiece piece() {
        return doc.pieces().get(doc.selection().first());
    }

    TvTheme theme() {
        return doc.draft().theme();
    }

    /**
     * A change to the selected pieces routed through the document, recorded in
     * history under {@code key}.
     */
    void change(String key, UnaryOperator<TvPiece> change) {
        // doc.changeSelected takes its arguments in the opposite order to this method.
        doc.changeSelected(change, key);
    }

    static Component key(String key, Object... args) {
        return TvEditorText.key(key, args);
    }
}
