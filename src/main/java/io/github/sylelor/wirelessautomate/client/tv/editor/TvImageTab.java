/*
 * Lays out the image properties tab into a TvForm, top to bottom: a title that prompts for a pick
 * while no art is chosen, the art grid whose tile click chooses art, a refresh button that is
 * enabled only when a newer source exists, a scale dropdown, a 3×3 alignment grid, and then the
 * shared opacity row. Each control reads the part style lazily through ctx, so it shows the latest
 * draft. Edits go through ctx.change with a key that names the property.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;

import java.util.List;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/// The Image tab: pick art for the part (library grid above the scale), re-import a
/// changed source file, choose the scale, and the letterbox alignment.
final class TvImageTab {

    /**
     * Seventeen choices, 0 through 16, where 0 is shown as stretch by scaleName and the others as
     * a multiplier.
     */
    private static final List<Integer> SCALES = IntStream.rangeClosed(0, 16).boxed().toList();

    private TvImageTab() {
    }

    static void build(TvForm form, TvPropsCtx ctx) {
        // A one-element array lets the title's text lambda record whether art is missing, so the
        // colour lambda can use the flag the text lambda last wrote.
        boolean[] pick = new boolean[1];
        form.add(new TvControls.Label(form.font, "image.art.title", 0, form.y(), 120,
                () -> pick[0] ? GuiPaint.ACCENT : GuiPaint.MUTED, () -> {
            pick[0] = id(ctx) == null;
            return TvPropsCtx.key(pick[0] ? "image.art.pick" : "image.art");
        }));
        form.skip(10);
        // The grid doubles as the picker: click a tile to choose that art.
        form.add(new TvArtGrid(form.font, "image.arts", 0, form.y(), ctx.doc(), () -> id(ctx),
                artId -> TvImageOps.choose(ctx.doc(), ctx.actions().maxImagePixels(), artId)));
        form.endRow(56);

        form.add(new TvControls.Button(form.font, "image.refresh", 0, form.y(), 120,
                TvPropsCtx.key("image.refresh"), () -> TvImageOps.refresh(
                ctx.doc(), ctx.actions().maxImagePixels(), id(ctx)))
                .enabledWhen(() -> TvImageOps.newer(ctx.doc().draft(), id(ctx)) != null)
                .offTip(() -> TvImageOps.whyNoRefresh(id(ctx))));
        form.endRow(11);

        // Changing the scale rebuilds the part with its image and vertical alignment unchanged.
        form.dropdown("image.scale", TvPropsCtx.key("image.scale"), () -> SCALES,
                TvImageTab::scaleName, () -> part(ctx).scale(),
                scale -> change(ctx, "image.scale", p -> p.withImage(p.image(), scale, p.valign())));

        int y = form.inline("image.align", TvPropsCtx.key("image.align"), 9);
        // The nine cells encode vertical alignment as the row and horizontal alignment as the
        // column. For example, valign ordinal 2 and align ordinal 1 give 2*3+1 = 7, and choosing 7
        // sets align 7%3 = 1 and valign 7/3 = 2. It calls ctx.change directly because one edit
        // touches both the style's align and the part's valign.
        form.add(new TvAlignGrid("image.align", 56, y, TvPropsCtx.key("image.align.tip"),
                () -> part(ctx).valign().ordinal() * 3 + ctx.piece().style().align().ordinal(),
                index -> ctx.change("image.align", p -> p.withStyle(p.style().withAlign(
                        TvAlign.values()[index % 3]).withPart(p.style().part().withImage(
                        p.style().part().image(), p.style().part().scale(),
                        TvPartStyle.VAlign.values()[index / 3]))))));
        form.endRow(26);
        TvStyleTab.opacity(form, ctx);
    }

    private static TvPartStyle part(TvPropsCtx ctx) {
        return ctx.piece().style().part();
    }

    private static void change(TvPropsCtx ctx, String key, UnaryOperator<TvPartStyle> change) {
        ctx.change(key, p -> p.withStyle(p.style().withPart(change.apply(p.style().part()))));
    }

    private static Component scaleName(int scale) {
        return scale == 0 ? TvPropsCtx.key("image.scale.stretch")
                : TvPropsCtx.key("image.scale.times", scale);
    }

    private static @Nullable UUID id(TvPropsCtx ctx) {
        // Null when the part has no image, which turns the title into a pick prompt and disables
        // refresh.
        return part(ctx).image().orElse(null);
    }
}
