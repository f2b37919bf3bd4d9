/*
 * Builds the Data tab of the piece-properties form, picking controls by piece type and by the
 * source the data state reports for the current binding. Every control reads the piece's binding
 * through ctx on demand and writes back through ctx.change with a function that rebuilds the
 * binding and applies it with withBinding. Icon pieces edit the style's part item instead of a
 * binding. The storage section depends on TvDataState for links, storage kinds, types, the search
 * text and request timing, and uses ctx.actions() to ask the server for chest contents. Layout is
 * sequential (label, control, then a skip or endRow), so the order of these calls sets each
 * control's vertical position.
 */
package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.client.tv.TvIcons;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvClockMetric;
import io.github.sylelor.wirelessautomate.tv.TvMetric;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvStorageMetric;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The Data tab: bind a piece to a live measurement, laid out as one vertical
 * stack at a single left margin.
 */
final class TvDataTab {

    /**
     * Built once from each enum's values in declaration order, so every supplier call returns the
     * same list instead of a fresh one.
     */
    private static final List<TvBinding.Source> SOURCES = List.of(TvBinding.Source.values());
    static final List<TvMetric> METRICS = List.of(TvMetric.values());
    private static final List<TvStorageMetric> STORAGE_METRICS = List.of(TvStorageMetric.values());
    private static final List<TvClockMetric> CLOCK_METRICS = List.of(TvClockMetric.values());

    private TvDataTab() {}

    /**
     * Icon pieces and pieces that are not bindable return early, so neither ever shows the source
     * dropdown or the Clear button.
     */
    static void build(TvForm form, TvPropsCtx ctx) {
        TvPieceType type = ctx.piece().type();
        if (type == TvPieceType.ICON) {
            icon(form, ctx);
            return;
        }
        if (!type.bindable()) {
            // Pieces that carry no value are never bound.
            form.hint("data.none", TvPropsCtx.key("data.none"));
            return;
        }

        TvDataState state = ctx.data();
        form.label("data.source.title", TvPropsCtx.key("data.source"));
        form.wideDropdown("data.source", () -> SOURCES,
                source -> TvPropsCtx.key("data.source." + source.getSerializedName()),
                () -> state.source(ctx.piece().binding().orElse(null)),
                source -> chooseSource(ctx, source));

        // Uses the same source lookup as the dropdown's getter, so the section shown always
        // matches the dropdown; any other source adds no section.
        switch (state.source(ctx.piece().binding().orElse(null))) {
            case NETWORK -> network(form, ctx);
            case STORAGE -> storage(form, ctx);
            case CLOCK -> clock(form, ctx);
            default -> {
            }
        }

        // Clear sits below whichever section was built; it empties the binding and is enabled only
        // while a binding exists.
        form.add(new TvControls.Button(form.font, "data.clear", 0, form.y(), 120,
                TvPropsCtx.key("data.clear"),
                () -> ctx.change("bind", p -> p.withBinding(Optional.empty())))
                .enabledWhen(() -> ctx.piece().binding().isPresent()));
        form.endRow(11);
        form.hint("data.hint", TvPropsCtx.key("data.hint"));
    }

    /**
     * The viewed source is recorded before the binding changes. Clock gets a working TIME binding
     * at once, but network and storage start unbound until a network or storage target is picked,
     * so any earlier binding is dropped.
     */
    private static void chooseSource(TvPropsCtx ctx, TvBinding.Source source) {
        ctx.data().view(source);
        ctx.change("bind", p -> p.withBinding(source == TvBinding.Source.CLOCK
                ? Optional.of(TvBinding.clock(TvClockMetric.TIME)) : Optional.empty()));
    }

    private static void network(TvForm form, TvPropsCtx ctx) {
        form.label("data.network.title", TvPropsCtx.key("data.network"));
        // Picking a network goes through withNetwork, so an existing type and metric survive a
        // change of network; the list's 83-pixel height is reserved by the skip below.
        form.add(new TvNetworkList(form.font, "data.network", 0, form.y(), ctx.networks(),
                () -> bound(ctx),
                network -> ctx.change("bind", p -> p.withBinding(
                        Optional.of(withNetwork(p.binding().orElse(null), network))))));
        form.skip(83);

        form.label("data.type.title", TvPropsCtx.key("data.type"));
        // Changing the type keeps the network and metric. If the binding is gone when the change
        // applies, the piece is returned unchanged.
        form.wideDropdown("data.type", () -> LoadedTypes.LIST, ResourceStyle::name,
                () -> ctx.piece().binding().map(TvBinding::type).orElse(null),
                type -> ctx.change("bind", p -> p.binding()
                        .map(b -> p.withBinding(Optional.of(new TvBinding(b.network(), type, b.metric()))))
                        .orElse(p)))
                .enabledWhen(() -> ctx.piece().binding().isPresent());

        form.label("data.metric.title", TvPropsCtx.key("data.metric"));
        // Same pattern as the type dropdown: only the metric is replaced, and nothing happens
        // without a binding.
        form.wideDropdown("data.metric", () -> METRICS, TvDataTab::metricName,
                () -> ctx.piece().binding().map(TvBinding::metric).orElse(null),
                metric -> ctx.change("bind", p -> p.binding()
                        .map(b -> p.withBinding(Optional.of(new TvBinding(b.network(), b.type(), metric))))
                        .orElse(p)))
                .enabledWhen(() -> ctx.piece().binding().isPresent());
    }

    /**
     * Null both when the piece is unbound and when its binding carries no network.
     */
    private static @Nullable UUID bound(TvPropsCtx ctx) {
        return ctx.piece().binding().map(TvBinding::network).orElse(null);
    }

    /** The binding rebuilt around a new network, keeping the old type and metric when it had a network. */
    static TvBinding withNetwork(@Nullable TvBinding old, UUID network) {
        // Example: with no old binding, or one without a network, picking network N gives (N,
        // first loaded type, IN); an old (N1, T, OUT) becomes (N, T, OUT).
        return old == null || old.network() == null
                ? new TvBinding(network, LoadedTypes.LIST.get(0), TvMetric.IN)
                : new TvBinding(network, old.type(), old.metric());
    }

    // === Storage =============================================================

    private static void storage(TvForm form, TvPropsCtx ctx) {
        TvDataState state = ctx.data();
        form.label("data.storage.title", TvPropsCtx.key("data.storage"));
        // With no links, only a hint is shown and nothing can be picked.
        if (state.links().isEmpty()) {
            form.hint("data.storage.none", TvPropsCtx.key("data.storage.none"));
            return;
        }
        TvLinkList list = form.add(new TvLinkList(form.font, "data.storage", 0, form.y(),
                state.links(), state, () -> storagePos(ctx), target -> pickStorage(ctx, target)));
        // The skip follows the list's real height plus 3 pixels, not a fixed size.
        form.skip(list.h + 3);

        // The metric dropdown and the item controls appear only once a storage target is bound; an
        // empty binding counts as none.
        if (ctx.piece().binding().map(b -> b.storage() == null).orElse(true)) {
            return;
        }
        form.label("data.storage.metric.title", TvPropsCtx.key("data.storage.metric"));
        form.wideDropdown("data.storage.metric", () -> STORAGE_METRICS, TvDataTab::storageMetricName,
                () -> ctx.piece().binding().map(b -> b.storage() == null ? null : b.storage().metric())
                        .orElse(null),
                metric -> ctx.change("bind", p -> p.binding()
                        .filter(b -> b.storage() != null)
                        .map(b -> p.withBinding(Optional.of(withStorageMetric(b, metric))))
                        .orElse(p)));

        GlobalPos pos = storagePos(ctx);
        // Item filtering is offered only for chests.
        if (pos == null || state.kindOf(pos) != StorageKind.CHEST) {
            return;
        }
        // Asked before the grid is built, so contents can already be on the way when it first
        // draws.
        requestOnce(ctx, pos);
        form.label("data.storage.item.title", TvPropsCtx.key("data.storage.item"));
        // Picking an item keeps the type, position and metric and replaces only the item.
        form.add(new TvItemGrid(form.font, "data.storage.items", 0, form.y(), () -> storagePos(ctx),
                () -> ctx.piece().binding().map(b -> b.storage().item()).orElse(Optional.empty()),
                item -> ctx.change("bind", p -> p.binding()
                        .map(b -> p.withBinding(Optional.of(TvBinding.storage(b.type(),
                                b.storage().pos(), b.storage().metric(), item))))
                        .orElse(p)),
                state::query, text -> searchItems(ctx, pos, text)));
        form.skip(82);
        // Resets the item filter to empty; enabled only while an item is set.
        form.add(new TvControls.Button(form.font, "data.storage.item.all", 0, form.y(), 120,
                TvPropsCtx.key("data.storage.item.all"),
                () -> ctx.change("bind", p -> p.binding()
                        .map(b -> p.withBinding(Optional.of(TvBinding.storage(b.type(),
                                b.storage().pos(), b.storage().metric(), Optional.empty()))))
                        .orElse(p)))
                .enabledWhen(() -> ctx.piece().binding()
                        .map(b -> b.storage() != null && b.storage().item().isPresent())
                        .orElse(false)));
        form.endRow(11);
    }

    private static @Nullable GlobalPos storagePos(TvPropsCtx ctx) {
        return ctx.piece().binding().map(b -> b.storage() == null ? null : b.storage().pos()).orElse(null);
    }

    /**
     * The target is marked as browsed before the binding changes. The metric carries over from any
     * earlier storage binding, else STORED; the item carries over only for the same position.
     * Example: bound at A with metric M and item I, picking A keeps (M, I), picking B gives (M,
     * none).
     */
    private static void pickStorage(TvPropsCtx ctx, GlobalPos pos) {
        TvDataState state = ctx.data();
        state.browse(pos);
        ctx.change("bind", p -> {
            TvBinding old = p.binding().orElse(null);
            boolean same = old != null && old.storage() != null && old.storage().pos().equals(pos);
            TvStorageMetric metric = old != null && old.storage() != null
                    ? old.storage().metric() : TvStorageMetric.STORED;
            Optional<ResourceLocation> item = same ? old.storage().item() : Optional.empty();
            // The stored type comes from the data state's type for that position.
            return p.withBinding(Optional.of(TvBinding.storage(state.typeOf(pos), pos, metric, item)));
        });
    }

    private static TvBinding withStorageMetric(TvBinding b, TvStorageMetric metric) {
        return TvBinding.storage(b.type(), b.storage().pos(), metric, b.storage().item());
    }

    /** Ask the server for a chest's stacks only when the data state says a request is due. */
    private static void requestOnce(TvPropsCtx ctx, GlobalPos pos) {
        // The stored search text is sent along, so the reply is for the same query the grid shows.
        if (ctx.data().shouldRequest(pos)) {
            ctx.actions().requestStorageContents(pos, ctx.data().query());
        }
    }

    /**
     * The text is stored first so later requestOnce calls reuse it; a new request goes out at once
     * only when a chest is bound.
     */
    private static void searchItems(TvPropsCtx ctx, @Nullable GlobalPos chest, String text) {
        ctx.data().query(text);
        if (chest != null) {
            ctx.actions().requestStorageContents(chest, text);
        }
    }

    /**
     * Expects a storage binding, since binding.storage() is dereferenced without a check.
     */
    static Component storageMetricName(TvBinding binding) {
        return storageMetricName(binding.storage().metric());
    }

    private static Component storageMetricName(TvStorageMetric metric) {
        return TvPropsCtx.key("data.storage.metric." + metric.getSerializedName());
    }

    // === Clock ===============================================================

    private static void clock(TvForm form, TvPropsCtx ctx) {
        form.label("data.clock.title", TvPropsCtx.key("data.clock"));
        // Enabled only while the binding is a clock binding, and a pick replaces it with a clock
        // binding for the new metric.
        form.wideDropdown("data.clock.metric", () -> CLOCK_METRICS,
                metric -> TvPropsCtx.key("data.clock.metric." + metric.getSerializedName()),
                () -> ctx.piece().binding().map(TvBinding::clock).orElse(null),
                metric -> ctx.change("bind", p -> p.binding()
                        .filter(b -> b.clock() != null)
                        .map(b -> p.withBinding(Optional.of(TvBinding.clock(metric))))
                        .orElse(p)))
                .enabledWhen(() -> ctx.piece().binding().map(b -> b.clock() != null).orElse(false));
    }

    // === Icon piece ===========================================================

    private static void icon(TvForm form, TvPropsCtx ctx) {
        form.label("data.icon.title", TvPropsCtx.key("data.icon"));
        // The slot shows the part's current item; its callback clears the item by passing an empty
        // Optional.
        form.add(new TvItemSlot(form.font, "data.icon.slot", 0, form.y(),
                () -> ctx.piece().style().part(), () -> setIconItem(ctx, Optional.empty())));
        form.skip(26);
        form.hint("data.icon.hint", TvPropsCtx.key("data.icon.hint"));
    }

    static void setIconItem(TvPropsCtx ctx, Optional<ResourceLocation> item) {
        // Recorded under "data.icon" rather than "bind", and replaces only the part's item,
        // leaving the rest of the style as is.
        ctx.change("data.icon", p -> p.withStyle(p.style().withPart(p.style().part().withItem(item))));
    }

    static void setIconIngredient(TvPropsCtx ctx, Object ingredient) {
        // TvIcons.choose may return null, in which case the piece is returned unchanged.
        ctx.change("data.icon", p -> {
            TvPartStyle chosen = TvIcons.choose(p.style().part(), ingredient);
            return chosen == null ? p : p.withStyle(p.style().withPart(chosen));
        });
    }

    /**
     * Key is "metric." plus the serialized name, unlike the "data."-prefixed keys used elsewhere
     * in this tab.
     */
    static Component metricName(TvMetric metric) {
        return TvPropsCtx.key("metric." + metric.getSerializedName());
    }
}
