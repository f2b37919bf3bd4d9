/*
 * Lays out the style tab of the TV editor's property form for the selected piece. `build` sends a
 * multi-piece selection to `buildMany`, which shows one colour and opacity. Otherwise it adds the
 * name field, then sections chosen by the piece type, and fills a section's controls only when
 * `form.section` returns true. Each control reads its value through a supplier on `ctx.piece()`
 * when asked. It writes through `ctx.change` under a key, and style edits go through `style`,
 * which rebuilds the piece's `TvStyle`. Controls on a row are placed at `form.y()` with fixed x
 * offsets, and `form.endRow` advances past the row before the next control.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.client.tv.render.TvFonts;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvAlign;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvFont;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStyle;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The piece's look: its name and content, text settings, colours, the box, opacity, and
 * where the box sits.
 */
final class TvStyleTab {
    private TvStyleTab() {
    }

    /**
     * The align segment maps its index with `TvAlign.values()[index]` and reads it back with
     * `ordinal()`, so this list must keep the enum's declaration order.
     */
    private static final List<TvIcons.Icon> ALIGN_ICONS =
            List.of(TvIcons.Icon.ALIGN_LEFT, TvIcons.Icon.ALIGN_CENTER, TvIcons.Icon.ALIGN_RIGHT);

    // The fonts in the enum's declaration order.
    private static final List<TvFont> FONTS = List.of(TvFont.values());

    static void build(TvForm form, TvPropsCtx ctx) {
        if (ctx.doc().selection().size() > 1) {
            buildMany(form, ctx);
            return;
        }

        TvPieceType type = ctx.piece().type();
        // For example, an ICON piece gets a content section (its item summary) but no text
        // section. SHAPE and IMAGE get neither.
        boolean texty = type == TvPieceType.VALUE || type == TvPieceType.TEXT;
        boolean content = type != TvPieceType.SHAPE && type != TvPieceType.IMAGE;

        // The name at the top, outside any section.
        form.text("style.name", TvPropsCtx.key("style.name"), 32, null,
                TvPropsCtx.key("style.name.hint"), () -> ctx.piece().name(),
                text -> ctx.change("style.name", p -> p.withName(text)));
        form.skip(2);

        if (content && form.section("content", TvPropsCtx.key("section.content"), true)) {
            content(form, ctx, type);
        }
        if (texty && form.section("text", TvPropsCtx.key("section.text"), true)) {
            text(form, ctx);
        }
        // Settings that depend on the kind of part the piece shows.
        if (TvPartTab.has(type) && form.section("part", TvPropsCtx.key("section.part"), true)) {
            TvPartTab.build(form, ctx, type);
        }
        if (form.section("colors", TvPropsCtx.key("section.colors"), true)) {
            colors(form, ctx, type);
        }
        if (form.section("box", TvPropsCtx.key("section.box"), true)) {
            box(form, ctx);
        }
        // Geometry starts collapsed.
        if (form.section("position", TvPropsCtx.key("section.position"), false)) {
            position(form, ctx);
        }
    }

    // What the piece shows: editable text for a text piece, a summary of its data or item otherwise.
    private static void content(TvForm form, TvPropsCtx ctx, TvPieceType type) {
        if (type == TvPieceType.TEXT) {
            form.text("style.text", TvPropsCtx.key("style.text"), 128, null,
                    TvPropsCtx.key("style.text.hint"), () -> ctx.piece().style().text(),
                    text -> style(ctx, "style.text", s -> s.withText(text)));
        } else {
            form.hint("style.summary", summary(ctx));
        }
    }

    /**
     * Builds a one-line read-only description. An ICON shows its item id or the no-data key. A
     * bound piece shows one of three forms: "storage kind · metric", the clock metric's key, or
     * "resource type · network · metric". An unbound piece shows the no-data key.
     */
    private static Component summary(TvPropsCtx ctx) {
        if (ctx.piece().type() == TvPieceType.ICON) {
            return ctx.piece().style().part().item()
                    .<Component>map(id -> Component.literal(id.toString()))
                    .orElse(TvPropsCtx.key("rules.nodata"));
        }
        TvBinding binding = ctx.piece().binding().orElse(null);
        if (binding == null) {
            return TvPropsCtx.key("rules.nodata");
        }
        if (binding.storage() != null) {
            return Component.empty()
                    .append(TvLinkList.name(ctx.data().kindOf(binding.storage().pos())))
                    .append(" · ").append(TvDataTab.storageMetricName(binding));
        }
        if (binding.clock() != null) {
            return TvPropsCtx.key("data.clock.metric." + binding.clock().getSerializedName());
        }
        // Stays "?" when no network choice has the binding's id. The loop does not stop at a
        // match, so with duplicate ids the last matching choice's name is used.
        String network = "?";
        for (TvMenu.NetworkChoice choice : ctx.networks()) {
            if (choice.id().equals(binding.network())) {
                network = choice.name();
            }
        }
        return Component.empty()
                .append(ResourceStyle.name(binding.type()))
                .append(" · " + network + " · ")
                .append(TvDataTab.metricName(binding.metric()));
    }

    private static void text(TvForm form, TvPropsCtx ctx) {
        form.dropdown("style.font", TvPropsCtx.key("style.font"), () -> FONTS,
                TvStyleTab::fontName, () -> ctx.piece().style().font(),
                f -> style(ctx, "style.font", s -> s.withFont(f)))
                .detail(f -> TvFonts.text(f, "Aa 0123"));

        // One label for both meanings of the number: the size, or the maximum size when fitting.
        form.add(new TvControls.Label(form.font, "style.size.label", 0, form.y() + 2, 54,
                TvControls.MUTED, () -> TvPropsCtx.key(
                ctx.piece().style().fit() ? "style.size.max" : "style.size")));
        // The size is limited to 1 through 128 in steps of 1. The field sits at x 56 with width
        // 64, the same column as the align segment and the opacity slider.
        form.add(new TvNumberField(form.font, "style.size", 56, form.y(), 64, 1, 128, 1,
                () -> ctx.piece().style().size(),
                v -> style(ctx, "style.size", s -> s.withSize(v))));
        // The label and the field were placed by hand at `form.y()`, so the row must be ended here
        // or the next control would overlap them.
        form.endRow(11);

        form.toggle("style.fit", TvPropsCtx.key("style.fit"),
                () -> ctx.piece().style().fit(), on -> style(ctx, "style.fit", s -> s.withFit(on)));

        // `inline` writes the row's label and returns the y coordinate for the control that goes
        // beside it.
        int alignY = form.inline("style.align", TvPropsCtx.key("style.align"), 4);
        form.add(new TvIconControls.IconSegment("style.align", 56, alignY, 64, ALIGN_ICONS,
                List.of(TvPropsCtx.key("align.left.tip"), TvPropsCtx.key("align.center.tip"),
                        TvPropsCtx.key("align.right.tip")),
                () -> ctx.piece().style().align().ordinal(),
                index -> style(ctx, "style.align", s -> s.withAlign(TvAlign.values()[index]))));
        form.endRow(16);
    }

    /**
     * Only VALUE, TEXT, BAR, GAUGE and GRAPH pieces get a main colour. Every type gets the fill
     * and border pickers.
     */
    private static void colors(TvForm form, TvPropsCtx ctx, TvPieceType type) {
        // The main colour: the text for text pieces, the part colour for the bar, the gauge and the graph.
        if (type == TvPieceType.VALUE || type == TvPieceType.TEXT) {
            TvColorPicker.add(form, ctx, "style.color", TvPropsCtx.key("color.text.short"),
                    () -> ctx.piece().style().color(),
                    c -> style(ctx, "style.color", s -> s.withColor(c)), false, true);
        } else if (type == TvPieceType.BAR || type == TvPieceType.GAUGE || type == TvPieceType.GRAPH) {
            TvColorPicker.add(form, ctx, "style.color", TvPropsCtx.key("color.part"),
                    () -> ctx.piece().style().color(),
                    c -> style(ctx, "style.color", s -> s.withColor(c)), false, true);
        }
        TvColorPicker.add(form, ctx, "style.background", TvPropsCtx.key("color.fill"),
                () -> ctx.piece().style().background(),
                c -> style(ctx, "style.background", s -> s.withBackground(c)), true, true);
        TvColorPicker.add(form, ctx, "style.border", TvPropsCtx.key("color.border"),
                () -> ctx.piece().style().border(),
                c -> style(ctx, "style.border", s -> s.withBorder(c, s.borderWidth())), true, true);
    }

    private static void box(TvForm form, TvPropsCtx ctx) {
        form.number("style.border_width", TvPropsCtx.key("style.border_width"), 0, 4, 1,
                () -> ctx.piece().style().borderWidth(),
                v -> style(ctx, "style.border_width", s -> s.withBorder(s.border(), v)));

        form.number("style.radius", TvPropsCtx.key("style.radius"), 0, 8, 1,
                () -> ctx.piece().style().radius(), v -> style(ctx, "style.radius", s -> s.withRadius(v)));

        // Image pieces get no opacity slider in this section.
        if (ctx.piece().type() != TvPieceType.IMAGE) {
            opacity(form, ctx);
        }
    }

    /**
     * The field ranges use the area size read when the form is built. The setters clamp again
     * against `doc.area()` and the piece's other box values at change time, so the piece never
     * extends past the area. For example, in a 100-pixel-wide area, a piece 30 wide given x 90
     * ends at x 70. At x 70, a width of 50 becomes 30.
     */
    private static void position(TvForm form, TvPropsCtx ctx) {
        // The piece's box is read from the document on every get, not cached here.
        TvEditorDoc doc = ctx.doc();
        TvArea area = doc.area();

        // X and Y on one row, W and H on the next.
        int half = 58;
        pair(form, half,
                new Cell("style.x", "x", 0, area.pixelWidth() - 1, () -> ctx.piece().x(),
                        v -> ctx.change("style.x", p -> p.withBox(
                                Mth.clamp(v, 0, doc.area().pixelWidth() - p.width()), p.y(), p.width(), p.height())))
                , new Cell("style.y", "y", 0, area.pixelHeight() - 1, () -> ctx.piece().y(),
                        v -> ctx.change("style.y", p -> p.withBox(
                                p.x(), Mth.clamp(v, 0, doc.area().pixelHeight() - p.height()), p.width(), p.height()))));

        pair(form, half,
                new Cell("style.width", "w", 1, area.pixelWidth(), () -> ctx.piece().width(),
                        v -> ctx.change("style.width", p -> p.withBox(
                                p.x(), p.y(), Mth.clamp(v, 1, doc.area().pixelWidth() - p.x()), p.height())))
                , new Cell("style.height", "h", 1, area.pixelHeight(), () -> ctx.piece().height(),
                        v -> ctx.change("style.height", p -> p.withBox(
                                p.x(), p.y(), p.width(), Mth.clamp(v, 1, doc.area().pixelHeight() - p.y())))));
    }

    // One number field of an x/y or w/h pair: its id, its label key, its range and its binding.
    private record Cell(String id, String key, int min, int max, IntSupplier get, IntConsumer set) {
    }

    /**
     * Places two labelled number fields on one row. Each label is 9 wide and its field starts 10
     * pixels after the label, `half - 10` wide, so the two fields are the same width.
     */
    private static void pair(TvForm form, int half, Cell a, Cell b) {
        int y = form.y();
        int fieldW = half - 10;
        form.add(new TvControls.Label(form.font, a.id() + ".label", 0, y + 2, 9, TvControls.MUTED,
                () -> TvPropsCtx.key("pos." + a.key())));
        form.add(new TvNumberField(form.font, a.id(), 10, y, fieldW,
                a.min(), a.max(), 1, a.get(), a.set()));
        form.add(new TvControls.Label(form.font, b.id() + ".label", half + 4, y + 2, 9, TvControls.MUTED,
                () -> TvPropsCtx.key("pos." + b.key())));
        form.add(new TvNumberField(form.font, b.id(), half + 14, y, fieldW,
                b.min(), b.max(), 1, b.get(), b.set()));
        form.endRow(11);
    }

    // With several pieces selected: one colour and the opacity only.
    private static void buildMany(TvForm form, TvPropsCtx ctx) {
        // The picker shows the colour of `ctx.piece()` and applies edits through the same `style`
        // helper under the key "style.all".
        if (form.section("colors", TvPropsCtx.key("section.colors"), true)) {
            TvColorPicker.add(form, ctx, "style.all", TvPropsCtx.key("color.all"),
                    () -> ctx.piece().style().color(),
                    c -> style(ctx, "style.all", s -> s.withColor(c)), false, true);
        }
        if (form.section("box", TvPropsCtx.key("section.box"), true)) {
            opacity(form, ctx);
        }
    }

    // An opacity slider from 0 to 100 percent in steps of 5.
    static void opacity(TvForm form, TvPropsCtx ctx) {
        int y = form.inline("style.opacity", TvPropsCtx.key("style.opacity"));
        // The slider sits at x 56 and is 64 wide, in the same column as the size field and align
        // segment.
        form.add(new TvSlider(form.font, "style.opacity", 56, y, 64, 0, 100, 5, "%",
                () -> ctx.piece().style().opacity(),
                v -> style(ctx, "style.opacity", s -> s.withOpacity(v))));
        form.endRow(11);
    }

    /**
     * Reads the piece's style at the moment of the change, not when the control was built. It then
     * applies the edit and stores the result with `withStyle`, so each control changes only its
     * own field of the current style.
     */
    private static void style(TvPropsCtx ctx, String key, UnaryOperator<TvStyle> change) {
        ctx.change(key, p -> p.withStyle(change.apply(p.style())));
    }

    // The font's translatable name, keyed by its serialized name.
    static Component fontName(TvFont font) {
        return TvPropsCtx.key("font." + font.getSerializedName());
    }
}
