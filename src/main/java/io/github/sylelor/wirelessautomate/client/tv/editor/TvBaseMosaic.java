package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.jetbrains.annotations.Nullable;

/**
 * The mosaic background's controls: the art to tile, its scale and opacity,
 * and how a mosaic is started against the image budget.
 */
final class TvBaseMosaic {

    private TvBaseMosaic() {
    }

    /**
     * Tile scales 1 to 8, both ends included.
     */
    private static final List<Integer> SCALES = IntStream.rangeClosed(1, 8).boxed().toList();

    /** The pixels the layout uses against the server's image budget. */
    static void usage(TvForm form, TvPropsCtx ctx) {
        form.add(new TvControls.Label(form.font, "base.pixels", 0, form.y(), 120, TvControls.MUTED,
                () -> TvPropsCtx.key("base.pixels",
                        TvImageOps.usedPixels(ctx.doc().draft()), ctx.actions().maxImagePixels())));
        form.endRow(8);
    }

    static void build(TvForm form, TvPropsCtx ctx) {
        form.label("base.mosaic.art.title", TvPropsCtx.key("base.mosaic.art"));
        form.add(new TvArtGrid(form.font, "base.mosaic.arts", 0, form.y(),
                ctx.doc(), () -> id(ctx), art -> TvImageOps.chooseMosaic(ctx.doc(), ctx.actions().maxImagePixels(), art)));
        form.endRow(56);
        form.add(new TvControls.Button(form.font, "base.mosaic.refresh", 0, form.y(), 120, TvPropsCtx.key("image.refresh"),
                () -> TvImageOps.refresh(ctx.doc(), ctx.actions().maxImagePixels(), id(ctx)))
                .enabledWhen(() -> TvImageOps.newer(ctx.doc().draft(), id(ctx)) != null)
                .offTip(() -> TvImageOps.whyNoRefresh(id(ctx))));
        form.endRow(11);

        form.dropdown("base.mosaic.scale", TvPropsCtx.key("image.scale"),
                () -> SCALES, scale -> TvPropsCtx.key("image.scale.times", scale),
                () -> background(ctx).scale(), scale -> set(ctx, "base.mosaic.scale", scale, background(ctx).opacity()));

        int row = form.inline("base.mosaic.opacity", TvPropsCtx.key("style.opacity"));
        form.add(new TvSlider(form.font, "base.mosaic.opacity", 56, row, 64,
                0, 100, 5, "%", () -> background(ctx).opacity(),
                v -> set(ctx, "base.mosaic.opacity", background(ctx).scale(), v)));
        form.endRow(11);
    }

    static boolean available(TvLayout layout) {
        // True exactly when the choices would not be empty, so start has something to try.
        return !layout.images().isEmpty() || !TvLibraryClient.arts().isEmpty();
    }

    /**
     * Starts a mosaic with the first art that fits the image budget, trying
     * art already placed in the layout before the rest of the library. When
     * none fits, the refusal is recorded with the first choice's cost.
     */
    static void start(TvPropsCtx ctx) {
        var layout = ctx.doc().draft();
        var candidates = choices(layout);
        if (candidates.isEmpty()) {
            return;
        }
        int ceiling = ctx.actions().maxImagePixels();
        // Each art is tried at the default scale and opacity.
        for (var art : candidates) {
            // The same candidate layout that passes the budget check is the one applied.
            var candidate = with(layout, art, TvBackground.DEFAULT.scale(), TvBackground.DEFAULT.opacity());
            if (TvImageOps.fits(layout, candidate, ceiling)) {
                ctx.doc().changeLayout(l -> candidate, "background");
                return;
            }
        }
        // The refusal reports the full usage with the first choice, and it is stored before the
        // failure so the status line can show the count.
        TvImageOps.refusedPixels = TvImageOps.usedPixels(with(layout, candidates.get(0),
                TvBackground.DEFAULT.scale(), TvBackground.DEFAULT.opacity()));
        ctx.doc().fail(TvEditorDoc.Failure.IMAGES_FULL);
    }

    /** What the strip shows, and therefore what a start may ask about. */
    private static List<TvPixelArt> choices(TvLayout layout) {
        var library = TvLibraryClient.arts();
        var out = new ArrayList<TvPixelArt>(layout.images().size() + library.size());
        out.addAll(layout.images());
        for (var art : library) {
            // Art already in the layout is listed once, from the layout, and never again from the
            // library.
            if (layout.image(art.id()) == null) {
                out.add(art);
            }
        }
        return out;
    }

    private static TvLayout with(TvLayout layout, TvPixelArt art, int scale, int opacity) {
        return TvImageOps.withArt(layout, art)
                .withBackground(TvBackground.tiled(art.id(), scale, opacity));
    }

    private static TvBackground background(TvPropsCtx ctx) {
        return ctx.doc().draft().background();
    }

    @Nullable
    private static UUID id(TvPropsCtx ctx) {
        return background(ctx).image().orElse(null);
    }

    private static void set(TvPropsCtx ctx, String key, int scale, int opacity) {
        var id = id(ctx);
        // With no art tiled, scale and opacity changes do nothing.
        if (id != null) {
            ctx.doc().changeLayout(l -> l.withBackground(
                    TvBackground.tiled(id, scale, opacity)), key);
        }
    }
}
