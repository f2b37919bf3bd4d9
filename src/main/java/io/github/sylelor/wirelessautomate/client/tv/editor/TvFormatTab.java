/*
 * Builds the format controls of the properties panel into a TvForm. Only value pieces get
 * controls: decimals, abbreviate, sign, prefix, suffix and unit; any other piece type gets a
 * single hint. Each control reads the live piece through ctx.piece().format() and writes back
 * through ctx.change, passing a copy from with() that replaces only its own field. Rows stack top
 * to bottom as each step advances the form's y.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvFormat;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvUnit;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A aba FORMAT: as regras de número da peça. Só peça valor tem formato.
 */
final class TvFormatTab {
    /** Todas as unidades, montada uma vez só. */
    private static final List<TvUnit> UNITS = List.of(TvUnit.values());

    private TvFormatTab() {}

    static void build(TvForm form, TvPropsCtx ctx) {
        if (ctx.piece().type() != TvPieceType.VALUE) {
            form.hint("format.none", TvPropsCtx.key("format.none"));
            return;
        }
        // inline only adds the label and returns the current y. The field sits at LABEL_W with the
        // rest of the width, and endRow(11) then moves y by 11 plus GAP (3), so each row takes 14
        // pixels.
        int y = form.inline("format.decimals", TvPropsCtx.key("format.decimals"));
        form.add(new TvNumberField(
                form.font, "format.decimals", TvForm.LABEL_W, y, TvForm.W - TvForm.LABEL_W,
                0, 3, 1,
                () -> ctx.piece().format().decimals(),
                v -> ctx.change("format.decimals", p ->
                        p.withFormat(with(p.format(), v, null, null, null, null, null)))));
        form.endRow(11);

        // A toggle has no separate label row, so it starts at x 0 on form.y() and spans the whole
        // width W.
        form.add(new TvControls.Toggle(
                form.font, "format.abbreviate", 0, form.y(), TvForm.W,
                TvPropsCtx.key("format.abbreviate"),
                () -> ctx.piece().format().abbreviate(),
                v -> ctx.change("format.abbreviate", p ->
                        p.withFormat(with(p.format(), null, v, null, null, null, null)))));
        form.endRow(11);

        form.add(new TvControls.Toggle(
                form.font, "format.sign", 0, form.y(), TvForm.W, TvPropsCtx.key("format.sign"),
                () -> ctx.piece().format().sign(),
                v -> ctx.change("format.sign", p ->
                        p.withFormat(with(p.format(), null, null, v, null, null, null)))));
        form.endRow(11);

        y = form.inline("format.prefix", TvPropsCtx.key("format.prefix"));
        // The text field has no filter, a 32-character limit and an empty hint.
        form.add(new TvTextField(
                form.font, "format.prefix", TvForm.LABEL_W, y, TvForm.W - TvForm.LABEL_W,
                32, null, Component.empty(),
                () -> ctx.piece().format().prefix(),
                v -> ctx.change("format.prefix", p ->
                        p.withFormat(with(p.format(), null, null, null, v, null, null)))));
        form.endRow(11);

        y = form.inline("format.suffix", TvPropsCtx.key("format.suffix"));
        form.add(new TvTextField(
                form.font, "format.suffix", TvForm.LABEL_W, y, TvForm.W - TvForm.LABEL_W,
                32, null, Component.empty(),
                () -> ctx.piece().format().suffix(),
                v -> ctx.change("format.suffix", p ->
                        p.withFormat(with(p.format(), null, null, null, null, v, null)))));
        form.endRow(11);

        // The dropdown helper does the inline label, the add and the endRow itself. It is handed
        // the one shared UNITS list each time.
        form.dropdown("format.unit", TvPropsCtx.key("format.unit"),
                () -> UNITS,
                TvFormatTab::unitName,
                () -> ctx.piece().format().unit(),
                u -> ctx.change("format.unit", p ->
                        p.withFormat(with(p.format(), null, null, null, null, null, u))));
    }

    /**
     * Builds the translation key from the unit's serialized name under the panel's key prefix.
     */
    static Component unitName(TvUnit u) {
        return TvPropsCtx.key("unit." + u.getSerializedName());
    }

    /** Cópia do formato com alterações (null = mantém). */
    private static TvFormat with(TvFormat f, Integer decimals, Boolean abbreviate,
            Boolean sign, String prefix, String suffix, TvUnit unit) {
        // For example, with(f, 2, null, null, null, null, null) gives a format equal to f except
        // that decimals is 2. A null argument always keeps the old value, so no field can be
        // cleared to null through this method.
        return new TvFormat(
                decimals != null ? decimals : f.decimals(),
                abbreviate != null ? abbreviate : f.abbreviate(),
                sign != null ? sign : f.sign(),
                prefix != null ? prefix : f.prefix(),
                suffix != null ? suffix : f.suffix(),
                unit != null ? unit : f.unit());
    }
}
