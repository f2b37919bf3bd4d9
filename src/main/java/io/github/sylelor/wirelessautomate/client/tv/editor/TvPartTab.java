package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The <b>part</b> tab: the fields of the piece's {@link TvPartStyle}, chosen by
 * piece type.
 *
 * <ul>
 * <li>bar: {@link TvPartStyle#orientation() orientation}, {@code reverse}, range
 * and track;</li>
 * <li>gauge: {@link TvPartStyle#sweep() sweep}, thickness, range and track;</li>
 * <li>graph: {@link TvPartStyle#mode() mode}, {@link TvPartStyle#window() window},
 * {@link TvPartStyle#area() area} and range;</li>
 * <li>arrow: {@code reverse}, dead zone and the up, down and flat colours;</li>
 * <li>image: handed to {@link TvImageTab}.</li>
 * </ul>
 *
 * <p>Every change goes through {@link #change(TvPropsCtx, String, UnaryOperator)}.
 */
final class TvPartTab {

    /**
     * Both lists keep the enum declaration order, so the dropdowns list their options in that
     * order.
     */
    private static final List<TvPartStyle.Orientation> ORIENTATIONS = List.of(TvPartStyle.Orientation.values());
    private static final List<TvPartStyle.GraphMode> MODES = List.of(TvPartStyle.GraphMode.values());

    private TvPartTab() {
    }

    /**
     * @return whether {@code piece} has the tab
     */
    static boolean has(TvPieceType piece) {
        // The cases must match the ones build dispatches on. A type left out here gets no tab, and
        // build adds nothing for it anyway.
        return switch (piece) {
            case BAR, GAUGE, GRAPH, ARROW, IMAGE -> true;
            default -> false;
        };
    }

    /**
     * Pieces that have no tab fall to the empty default and add no fields, so callers check has
     * first.
     */
    static void build(TvForm form, TvPropsCtx ctx, TvPieceType piece) {
        switch (piece) {
            case BAR -> bar(form, ctx);
            case GAUGE -> gauge(form, ctx);
            case GRAPH -> graph(form, ctx);
            case ARROW -> arrow(form, ctx);
            case IMAGE -> TvImageTab.build(form, ctx);
            default -> {
            }
        }
    }

    // --- the shapes ----

    private static void bar(TvForm form, TvPropsCtx ctx) {
        // The change key is "part.direction" while the label key is shared. Options are labelled
        // by their serialized name, e.g. "part.direction." plus that name.
        form.dropdown("part.direction", TvPropsCtx.key("part.direction"), () -> ORIENTATIONS,
                o -> TvPropsCtx.key("part.direction." + o.getSerializedName()),
                () -> part(ctx).orientation(), o -> change(ctx, "part.direction", s -> s.withOrientation(o)));
        // Bar and arrow both change under "part.reverse"; only the label key differs (".bar" or
        // ".arrow").
        form.toggle("part.reverse", TvPropsCtx.key("part.reverse.bar"), () -> part(ctx).reverse(),
                on -> change(ctx, "part.reverse", s -> s.withReverse(on)));
        range(form, ctx);
        track(form, ctx);
    }

    private static void gauge(TvForm form, TvPropsCtx ctx) {
        // Sweep runs 90 to 360 in steps of 15, so there are 19 values: 90, 105, …, 360.
        form.number("part.sweep", TvPropsCtx.key("part.sweep"), 90, 360, 15, () -> part(ctx).sweep(),
                v -> change(ctx, "part.sweep", s -> s.withSweep(v)));
        form.number("part.thickness", TvPropsCtx.key("part.thickness"), 1, 32, 1, () -> part(ctx).thickness(),
                v -> change(ctx, "part.thickness", s -> s.withThickness(v)));
        range(form, ctx);
        track(form, ctx);
    }

    private static void graph(TvForm form, TvPropsCtx ctx) {
        form.dropdown("part.mode", TvPropsCtx.key("part.mode"), () -> MODES,
                m -> TvPropsCtx.key("part.mode." + m.getSerializedName()), () -> part(ctx).mode(),
                m -> change(ctx, "part.mode", s -> s.withMode(m)));
        // The graph window is limited to 1..10.
        form.number("part.window", TvPropsCtx.key("part.window"), 1, 10, 1, () -> part(ctx).window(),
                v -> change(ctx, "part.window", s -> s.withWindow(v)));
        form.toggle("part.area", TvPropsCtx.key("part.area"), () -> part(ctx).area(),
                on -> change(ctx, "part.area", s -> s.withArea(on)));
        range(form, ctx);
        // Graphs have no track colour; the hint follows the range fields.
        form.hint("part.scale.hint", TvPropsCtx.key("part.scale.hint"));
    }

    private static void arrow(TvForm form, TvPropsCtx ctx) {
        form.toggle("part.reverse", TvPropsCtx.key("part.reverse.arrow"), () -> part(ctx).reverse(),
                on -> change(ctx, "part.reverse", s -> s.withReverse(on)));
        // The dead zone is shown clamped to the int range of the number field.
        form.number("part.dead", TvPropsCtx.key("part.dead"), 0, Integer.MAX_VALUE, 1,
                () -> (int) Math.min((double) Integer.MAX_VALUE, part(ctx).deadZone()),
                v -> change(ctx, "part.dead", s -> s.withDeadZone(v)));

        // One colour for each state of the arrow: up, down and flat.
        TvColorPicker.add(form, ctx, "part.up", TvPropsCtx.key("part.up"), () -> part(ctx).upColor(),
                c -> change(ctx, "part.up",
                        s -> s.withArrowColors(c, s.downColor(), s.flatColor())), false, true);
        // Each picker rebuilds all three colours from the style being changed, so only its own
        // colour moves.
        TvColorPicker.add(form, ctx, "part.down", TvPropsCtx.key("part.down"), () -> part(ctx).downColor(),
                c -> change(ctx, "part.down",
                        s -> s.withArrowColors(s.upColor(), c, s.flatColor())), false, true);
        TvColorPicker.add(form, ctx, "part.flat", TvPropsCtx.key("part.flat"), () -> part(ctx).flatColor(),
                c -> change(ctx, "part.flat",
                        s -> s.withArrowColors(s.upColor(), s.downColor(), c)), false, true);
    }

    /**
     * The lower bound is -Integer.MAX_VALUE, not MIN_VALUE, so the range is symmetric.
     */
    private static void range(TvForm form, TvPropsCtx ctx) {
        // Min and max are shown clamped to the int range of the number fields.
        form.number("part.min", TvPropsCtx.key("part.min"), -Integer.MAX_VALUE, Integer.MAX_VALUE, 1,
                () -> (int) Math.max(-Integer.MAX_VALUE,
                        Math.min((double) Integer.MAX_VALUE, part(ctx).min())),
                v -> change(ctx, "part.min", s -> s.withRange(v, s.max())));
        // Editing one bound passes the other as stored in s, not as shown. A max of 1e12 shows as
        // 2147483647 but is kept when min changes.
        form.number("part.max", TvPropsCtx.key("part.max"), -Integer.MAX_VALUE, Integer.MAX_VALUE, 1,
                () -> (int) Math.max(-Integer.MAX_VALUE,
                        Math.min((double) Integer.MAX_VALUE, part(ctx).max())),
                v -> change(ctx, "part.max", s -> s.withRange(s.min(), v)));
    }

    private static void track(TvForm form, TvPropsCtx ctx) {
        TvColorPicker.add(form, ctx, "part.track", TvPropsCtx.key("part.track"), () -> part(ctx).track(),
                c -> change(ctx, "part.track", s -> s.withTrack(c)), true, true);
    }

    // --- access to the part ----

    private static TvPartStyle part(TvPropsCtx ctx) {
        // Read fresh from ctx on every call, so each field's getter shows the current value after
        // any change.
        return ctx.piece().style().part();
    }

    /** The part is nested in the piece's style, so the change is applied through both. */
    private static void change(TvPropsCtx ctx, String key,
            UnaryOperator<TvPartStyle> changePart) {
        // The operator is applied to the piece ctx.change passes in, not to one captured when the
        // form was built.
        ctx.change(key, p -> {
            TvPartStyle part = changePart.apply(p.style().part());
            return p.withStyle(p.style().withPart(part));
        });
    }
}
