package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.storage.StorageKind;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvLayouts;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvSavedLayouts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The layout step's controls: the layout dropdown — built-ins first, then the
 * saved layouts, one list — with an Apply button, the layout code rows, a Save
 * row with its own name field, and an arm-then-click Remove.
 */
final class TvLayoutPicker {
    private TvLayoutPicker() {}

    static void add(TvForm form, TvPropsCtx ctx) {
        form.label("base.layout.title", TvPropsCtx.key("base.layout"));
        form.wideDropdown(
            "base.layout.list",
            TvLayoutPicker::choices,
            Choice::name,
            () -> choices().get(index(ctx)),
            choice -> ctx.doc().layoutKind(choice.index())
        );
        form.add(new TvControls.Button(
            form.font, "base.layout.apply", 0, form.y(), 120,
            TvPropsCtx.key("base.layout.apply"), () -> apply(ctx)
        ));
        form.endRow(11);
        TvLayoutCode.add(form, ctx);
        form.text(
            "base.layout.name",
            TvPropsCtx.key("base.layout.name"),
            32,
            null,
            TvPropsCtx.key("base.layout.name.hint"),
            () -> ctx.doc().layoutName(),
            text -> ctx.doc().layoutName(text)
        );
        form.add(new TvControls.Button(
            form.font, "base.layout.save", 0, form.y(), 120,
            TvPropsCtx.key("base.layout.save"), () -> save(ctx)
        ).enabledWhen(() -> canSave(ctx)));
        form.endRow(11);
        form.add(new Remove(form.font, form.y(), ctx));
        form.endRow(11);
        form.skip(2);
    }

    /** A row in {@link #choices()}: its position in the list and its label. */
    private record Choice(int index, Component name) {}

    /**
     * The dropdown's rows: the built-ins first, in {@code Kind} order, then the
     * saved layouts.
     */
    private static List<Choice> choices() {
        List<TvComponent> mine = TvLibraryClient.layouts();
        List<Choice> out = new ArrayList<>(builtin() + mine.size());
        for (TvLayouts.Kind kind : TvLayouts.Kind.values()) {
            out.add(new Choice(out.size(), TvPropsCtx.key("base.layout." + kind.key)));
        }
        for (TvComponent saved : mine) {
            out.add(new Choice(out.size(), Component.literal(saved.name())));
        }
        return out;
    }

    private static int builtin() {
        return TvLayouts.Kind.values().length;
    }

    private static int count() {
        return builtin() + TvLibraryClient.layouts().size();
    }

    private static int index(TvPropsCtx ctx) {
        return Math.min(ctx.doc().layoutKind(), count() - 1);
    }

    /**
     * The saved layout the current index points at, read from
     * {@link TvLibraryClient}; null when a built-in is chosen.
     */
    @Nullable
    static TvComponent mine(TvPropsCtx ctx) {
        int at = index(ctx) - builtin();
        return at >= 0 ? TvLibraryClient.layouts().get(at) : null;
    }

    /**
     * Replace the draft pieces with the current layout's: a saved layout is
     * applied as stored, a built-in is built against the first network and the
     * first linked storage of a known kind.
     */
    private static void apply(TvPropsCtx ctx) {
        TvComponent saved = mine(ctx);
        if (saved != null) {
            ctx.doc().applyLayout(TvSavedLayouts.apply(saved, ctx.doc().draft(), ctx.doc().area()));
            return;
        }
        List<TvPiece> pieces = TvLayouts.build(
            TvLayouts.Kind.values()[index(ctx)],
            ctx.doc().area(),
            TvLayoutPicker::text,
            network(ctx),
            storage(ctx),
            LoadedTypes.LIST
        );
        ctx.doc().changeLayout(l -> l.withPieces(pieces), null);
    }

    private static boolean canSave(TvPropsCtx ctx) {
        return !ctx.doc().layoutName().isBlank() && !ctx.doc().pieces().isEmpty();
    }

    /** Save the current draft under the entered name. */
    private static void save(TvPropsCtx ctx) {
        if (canSave(ctx)) {
            ctx.actions().saveComponent(
                TvSavedLayouts.of(ctx.doc().layoutName().strip(), ctx.doc().draft(), ctx.doc().area())
            );
        }
    }

    /**
     * A built-in's text: {@code type.*} keys become the resource type's display
     * name, everything else comes from the lang file.
     */
    private static String text(String key) {
        if (key.startsWith("type.")) {
            for (ResourceType type : LoadedTypes.LIST) {
                if (key.equals("type." + type.key())) {
                    return ResourceStyle.name(type).getString();
                }
            }
        }
        return TvPropsCtx.key("base.layout.text." + key).getString();
    }

    /** The first available network, or null when there is none. */
    @Nullable
    private static UUID network(TvPropsCtx ctx) {
        return ctx.networks().isEmpty() ? null : ctx.networks().get(0).id();
    }

    /** The first linked storage whose kind is known, or null. */
    @Nullable
    private static TvLayouts.Storage storage(TvPropsCtx ctx) {
        for (TvMenu.LinkChoice link : ctx.data().links()) {
            StorageKind kind = ctx.data().kindOf(link.pos());
            if (kind != null) {
                return new TvLayouts.Storage(link.pos(), kind.resource);
            }
        }
        return null;
    }

    /** Arm-then-click removal of the current saved layout. */
    private static final class Remove extends TvControl {
        private final Font font;
        private final TvPropsCtx ctx;
        private final TvEditorPaint.Label normal;
        private final TvEditorPaint.Label confirm;
        private final ArmedClick armed = new ArmedClick();
        private boolean on;

        Remove(Font font, int y, TvPropsCtx ctx) {
            super("base.layout.remove", 0, y, 120, 11);
            this.font = font;
            this.ctx = ctx;
            normal = TvEditorPaint.label(font, TvPropsCtx.key("base.layout.remove"), w - 4);
            confirm = TvEditorPaint.label(font, TvPropsCtx.key("base.layout.remove.armed"), w - 4);
            refresh();
        }

        @Override
        void refresh() {
            on = mine(ctx) != null;
            if (!on) {
                armed.disarm();
            }
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY) {
            boolean confirming = on && armed.armed(System.currentTimeMillis());
            TvEditorPaint.button(
                g,
                font, ax, ay, w, h,
                confirming ? confirm : normal,
                contains(mouseX, mouseY), on
            );
        }

        @Override
        boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!contains(mouseX, mouseY)) {
                return false;
            }
            TvComponent saved = mine(ctx);
            if (on && saved != null && armed.click(System.currentTimeMillis())) {
                ctx.actions().removeComponent(saved.name());
            }
            return true;
        }
    }
}
