/*
 * Draws the tablet list screen's chrome and the chosen node's side panel: the search box with its
 * placeholder and removable label pills, the quick filter and resource type chips, the stored
 * profile banner, the result count bar or the grid legend, and the panel with its name, meta line,
 * node panel and copy or paste buttons. Each method reads live state from TabletList and positions
 * from ListLayout's hot rectangles. When the layout has not produced a hot for an element, that
 * element is skipped. The only state kept here is a cache of the panel's meta line.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.NoticeBand;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.client.highlight.HighlightRenderer;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.menu.PanelAccess;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Paints list chrome and chosen node panel. */
final class ListPainter {

    private final TabletList list;
    private final ListLayout layout;

    /**
     * Cache key for the meta line. The snapshot is compared by identity and the distance by value.
     * MIN_VALUE can never equal a computed distance, which is always -1 or at least 0.
     */
    @Nullable private RouterSnapshot metaSnap;
    private int metaDistance = Integer.MIN_VALUE;
    private Component metaText = Component.empty();

    ListPainter(TabletList list, ListLayout layout) {
        this.list = list;
        this.layout = layout;
    }

    void renderSearch(GuiGraphics g, Font font, int mx, int my) {
        EditBox box = list.search.box();
        boolean focused = box != null && box.isFocused();
        GuiPaint.box(g, layout.x0, layout.y0, layout.listW, 14,
                GuiPaint.INSET, focused ? GuiPaint.ACCENT : GuiPaint.LINE);
        // The placeholder shows only while the query is empty; the short form is used when the
        // full hint is wider than the box minus 4 px, or minus 11 px when focused.
        if (box != null && list.search.text.isEmpty()) {
            // Example: a focused box 100 px wide leaves room = 89, and the hint starts 7 px in to
            // match.
            int room = box.getWidth() - 4 - (focused ? 7 : 0);
            Component hint = font.width(TabletText.tr("search")) <= room
                    ? TabletText.tr("search") : TabletText.tr("search.short");
            GuiText.draw(g, font, hint, box.getX() + (focused ? 7 : 0), box.getY(),
                    room, GuiPaint.DISABLED);
        }
        List<ListSearch.Label> labels = list.search.labels;
        for (int i = 0; i < labels.size(); i++) {
            // A label pill without a laid-out hot is not drawn.
            ListLayout.Hot h = layout.hot(ListLayout.Kind.LABEL, i);
            if (h == null) continue;
            ListSearch.Label pill = labels.get(i);
            boolean hover = h.contains(mx, my);
            // A network pill takes that network's colour made fully opaque by forcing the alpha
            // byte. If the network is no longer in the snapshot, it falls back to the muted
            // colour.
            int border = pill.network() != null
                    ? list.snapshot().network(pill.network())
                            .map(n -> 0xff000000 | n.color()).orElse(GuiPaint.MUTED)
                    : GuiPaint.BUTTON_BORDER;
            GuiPaint.box(g, h.x(), h.y(), h.w(), h.h(), GuiPaint.BUTTON,
                    hover ? GuiPaint.ACCENT : border);
            // The text width stops 12 px short of the right edge, leaving room for the close glyph
            // drawn 8 px from the edge.
            GuiText.draw(g, font, list.texts.labelText(pill), h.x() + 3, h.y() + 1,
                    h.w() - 12, GuiPaint.FG);
            GuiPaint.text(g, font, Component.literal("\u2715"), h.x() + h.w() - 8,
                    h.y() + 1, hover ? GuiPaint.ACCENT : GuiPaint.MUTED);
        }
    }

    void renderQuick(GuiGraphics g, Font font, int mx, int my) {
        layout.viewBar().render(g, font, mx, my);
        // Only TYPE_CHIP hots (while a type filter is set) and QUICK hots are painted here; every
        // other kind falls through untouched.
        for (ListLayout.Hot h : layout.hots) {
            boolean hover = h.contains(mx, my);
            if (h.kind() == ListLayout.Kind.TYPE_CHIP && list.search.typeFilter.isPresent()) {
                ResourceType type = list.search.typeFilter.get();
                int color = ResourceStyle.color(type);
                GuiPaint.box(g, h.x(), h.y(), h.w(), h.h(),
                        GuiPaint.mix(GuiPaint.BUTTON, color, 0.18F),
                        hover ? color : GuiPaint.BUTTON_BORDER);
                // The icon is drawn at 75% scale inside its own pose push, so the scale and
                // translation do not leak into later drawing.
                g.pose().pushPose();
                g.pose().translate(h.x() + 2, h.y() + 1, 0.0F);
                g.pose().scale(0.75F, 0.75F, 1F);
                ResourceStyle.drawIcon(g, type, 0, 0);
                g.pose().popPose();
                // Example: a chip at x = 100 with w = 60 gives line = 112 and room2 = 46.
                int line = h.x() + 3 + 9, room2 = h.x() + h.w() - 2 - line;
                GuiText.draw(g, font, TabletText.tr("list.type", ResourceStyle.name(type)),
                        line, h.y() + 2, room2, hover ? GuiPaint.FG : color);
                continue;
            }
            // h.arg() is the QuickFilter ordinal. PROBLEM gets its own warning style: the fill
            // mixes in more WARN when active (0.38 instead of 0.16), and the border turns full
            // WARN when active or hovered.
            if (h.kind() == ListLayout.Kind.QUICK
                    && TabletSnapshot.QuickFilter.values()[h.arg()]
                            == TabletSnapshot.QuickFilter.PROBLEM) {
                boolean active = list.search.quick
                        .contains(TabletSnapshot.QuickFilter.PROBLEM);
                GuiPaint.box(g, h.x(), h.y(), h.w(), h.h(),
                        GuiPaint.mix(GuiPaint.BUTTON, GuiPaint.WARN,
                                active ? 0.38F : 0.16F),
                        active || hover ? GuiPaint.WARN
                                : GuiPaint.mix(GuiPaint.LINE, GuiPaint.WARN, 0.5F));
                // A label index past the end of quickLabels yields an empty label instead of
                // throwing.
                int qi = quickIndex(h);
                Component label = qi < layout.quickLabels.size()
                        ? layout.quickLabels.get(qi) : Component.empty();
                GuiPaint.textCentered(g, font, label,
                        h.x() + h.w() / 2 + 1, h.y() + 2, GuiPaint.WARN);
                continue;
            }
            if (h.kind() == ListLayout.Kind.QUICK) {
                TabletSnapshot.QuickFilter filter =
                        TabletSnapshot.QuickFilter.values()[h.arg()];
                boolean active = list.search.quick.contains(filter);
                GuiPaint.box(g, h.x(), h.y(), h.w(), h.h(),
                        active ? GuiPaint.BUTTON : GuiPaint.PANEL,
                        active ? GuiPaint.FG
                                : (hover ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.LINE));
                // An active filter also gets a 1 px accent underline along the bottom inside the
                // border.
                if (active) g.fill(h.x() + 1, h.y() + h.h() - 2, h.x() + h.w() - 1,
                        h.y() + h.h() - 1, GuiPaint.ACCENT);
                // A 4x4 swatch in the filter's colour sits at the chip's top-left.
                g.fill(h.x() + 3, h.y() + 3, h.x() + 7, h.y() + 7,
                        quickColor(filter));
                int qi = quickIndex(h);
                Component label = qi < layout.quickLabels.size()
                        ? layout.quickLabels.get(qi) : Component.empty();
                GuiText.draw(g, font, label, h.x() + 9, h.y() + 2, h.w() - 11,
                        active || hover ? GuiPaint.FG : GuiPaint.MUTED);
            }
        }
    }

    private int quickIndex(ListLayout.Hot target) {
        // Counts the QUICK and TYPE_CHIP hots that come before the target in layout.hots, so
        // quickLabels must follow the same order. Example: with hots [TYPE_CHIP, QUICK, QUICK],
        // the last one maps to 2. A target not in the list gets the total count.
        int i = 0;
        for (ListLayout.Hot h : layout.hots) {
            if (h == target) return i;
            if (h.kind() == ListLayout.Kind.QUICK || h.kind() == ListLayout.Kind.TYPE_CHIP) i++;
        }
        return i;
    }

    private static int quickColor(TabletSnapshot.QuickFilter filter) {
        // The switch covers all three filters.
        return switch (filter) {
            case PROBLEM -> GuiPaint.WARN;
            case NO_NETWORK -> GuiPaint.DANGER;
            case UNLOADED -> GuiPaint.MUTED;
        };
    }

    void renderBanner(GuiGraphics g, Font font, int mx, int my) {
        TabletSnapshot.ProfileSummary s = list.profile().orElse(null);
        ListLayout.Hot forget = layout.hot(ListLayout.Kind.FORGET, 0);
        // The banner needs both a stored profile and a laid-out FORGET hot. Its 12 px row is
        // anchored at the forget button's y.
        if (s == null || forget == null) return;
        int x0 = layout.x0, y = forget.y();
        g.fill(x0 + 1, y + 1, x0 + layout.listW - 1, y + 12 - 1,
                GuiPaint.BUTTON);
        dashed(g, x0, y, layout.listW, 12, GuiPaint.ACCENT);
        GuiPaint.text(g, font, Component.literal("\u25A3"), x0 + 3, y + 2, GuiPaint.ACCENT);
        // The source text starts 12 px in and ends 2 px before the forget button.
        GuiText.draw(g, font,
                TabletText.tr("list.profile.short", list.texts.sourceName(s)),
                x0 + 12, y + 2, forget.x() - x0 - 14, GuiPaint.FG);
        GuiPaint.text(g, font, layout.forgetLabel(font),
                forget.x() + 3, y + 2, forget.contains(mx, my) ? GuiPaint.ACCENT : GuiPaint.MUTED);
    }

    /** Grid legend, or result count and clear button. */
    void renderBar(GuiGraphics g, Font font, int mx, int my) {
        // A non-empty grid view outside multi-select shows the mode legend instead of the count
        // bar.
        if (list.gridView() && !list.listEmpty() && !list.multi) { renderLegend(g, font); return; }
        boolean machines = list.machineView() && !list.listEmpty();
        // Otherwise the bar appears only while filtering or in a non-empty machine view, and never
        // in multi-select.
        if (list.multi || !(list.search.filtering() || machines)) return;
        ListLayout.Hot clear = layout.hot(ListLayout.Kind.CLEAR, 0);
        int barY = layout.barY();
        // The reserved right-side width is used only when there is no clear hot. Example: listW
        // 200 with no highlights gives countW = 200 - 62 - 4 = 134.
        int buttonsW = 62
                + (HighlightRenderer.count() > 0
                        ? SelectBar.clearLitWidth(font) + 2 : 0);
        int countW = clear == null
                ? Math.max(0, layout.listW - buttonsW - 4)
                : clear.x() - 4 - layout.x0;
        GuiText.draw(g, font, list.texts.countText(), layout.x0, barY + 3, countW,
                GuiPaint.MUTED);
        if (clear != null) {
            GuiPaint.text(g, font, Component.literal("\u00b7"), clear.x() - 4,
                    barY + 3, GuiPaint.MUTED);
            boolean over = clear.contains(mx, my);
            GuiPaint.text(g, font, TabletText.tr("list.clear"),
                    clear.x() + 1, barY + 3, over ? GuiPaint.ACCENT : GuiPaint.FG);
            g.fill(clear.x() + 1, barY + 12, clear.x() + clear.w() - 1, barY + 13,
                    GuiPaint.ACCENT);
        }
    }

    private void renderLegend(GuiGraphics g, Font font) {
        int x = layout.x0, y = layout.barY();
        // Each mode gets a 4x8 outlined swatch filled with its colour and then its name. x
        // advances by 7 + name width + 6 for the next entry.
        for (PortMode mode : new PortMode[] {PortMode.EXTRACT, PortMode.INSERT, PortMode.BOTH}) {
            GuiPaint.outline(g, x, y + 2, 4, 8, GuiPaint.FG);
            g.fill(x + 1, y + 3, x + 3, y + 9, GuiPaint.modeColor(mode));
            Component name = Component.translatable(
                    "gui.wirelessautomate.router.mode." + mode.name().toLowerCase(Locale.ROOT));
            GuiPaint.text(g, font, name, x + 7, y + 3, GuiPaint.FG);
            x += 7 + font.width(name) + 6;
        }
        // Space for the clear-highlights button is kept free on the right. The legend hint is
        // drawn only when it fits whole.
        int lit = HighlightRenderer.count() > 0 ? SelectBar.clearLitWidth(font) + 4 : 0;
        int room = layout.x0 + layout.listW - lit - 2 - x;
        if (font.width(TabletText.tr("grid.legend")) <= room)
            GuiPaint.text(g, font, TabletText.tr("grid.legend"), x, y + 3, GuiPaint.MUTED);
    }

    /** Chosen node panel. */
    void renderPanel(GuiGraphics g, Font font, int mx, int my) {
        int px = layout.panelX, pw = layout.panelW, y0 = layout.y0;
        // A panel width of zero or less means the panel has no room, so nothing is drawn.
        if (pw <= 0) return;
        if (list.chosen == null) {
            GuiText.wrapCentered(g, font, TabletText.tr("list.panel.pick"),
                    px + pw / 2, y0 + 60, pw - 8, 3, GuiPaint.MUTED);
            return;
        }
        TabletPanelPayload payload = list.chosenPanel.payload();
        // The snapshot is null both before any payload arrives and when a payload carries none.
        RouterSnapshot snap = payload == null ? null : payload.snapshot().orElse(null);
        TabletSnapshot.NodeView node = list.model.node(list.chosen);
        ListLayout.Hot full = layout.hot(ListLayout.Kind.FULL_SCREEN, 0);
        // The name stops 4 px before the full-screen button, or runs to the panel edge without
        // one.
        int nameRoom = (full == null ? px + pw : full.x() - 4) - px;
        // Name precedence: the snapshot's non-empty custom name, then the node's name from the
        // model, then the machine block's name, else empty.
        Component name = snap != null && !snap.name().isEmpty()
                ? Component.literal(snap.name())
                : node != null ? list.texts.nodeName(node)
                : snap != null ? RouterBlock.machineName(snap.machineState().getBlock())
                : Component.empty();
        GuiText.draw(g, font, name, px, y0 + 2, nameRoom, GuiPaint.FG);
        if (full != null)
            textButton(g, font, full, layout.fullScreenLabel(font), full.contains(mx, my), true);
        if (snap == null) {
            // With no payload yet, the loading text shows in muted colour. With a payload but no
            // snapshot, its read-only reason (or loading text when none) shows in warning colour.
            Component wait = payload == null
                    ? TabletText.tr("list.panel.loading")
                    : Objects.requireNonNullElse(ChosenPanel.readOnlyReason(payload),
                            TabletText.tr("list.panel.loading"));
            GuiText.wrap(g, font, wait, px, y0 + 16, pw, 3,
                    payload == null ? GuiPaint.MUTED : GuiPaint.WARN);
            return;
        }
        Component meta = meta(snap, payload);
        GuiText.draw(g, font, meta, px, y0 + 13, pw, GuiPaint.MUTED);
        NodePanel p = list.chosenPanel.current();
        if (p == null) return;
        // The mouse x is passed as -1 while the pointer is over the search suggestions, so the
        // panel under the dropdown shows no hover.
        p.render(g, list.search.suggestions.contains(mx, my) ? -1 : mx, my, null);
        // Copy and paste are drawn enabled only with EDIT access.
        renderProfileButtons(g, font, mx, my, payload.access() == PanelAccess.EDIT);
    }

    /** Machine, tier or position, and distance line; rebuilt when snapshot or distance changes. */
    private Component meta(RouterSnapshot snap, TabletPanelPayload payload) {
        // A MACHINE edit target locates the machine through the range view. Otherwise the position
        // comes from the payload's node key.
        RangeView.MachineView target = snap.target().kind() == EditTarget.Kind.MACHINE
                ? snap.range().machine(snap.target().id()) : null;
        BlockPos where = target != null
                ? target.pos()
                : payload.node().map(NodeIndex.NodeKey::pos).orElse(null);
        // A negative payload distance or an unknown position gives -1, which is shown as the
        // other-dimension text.
        int blocks = payload.distance() < 0 || where == null
                ? -1 : localDistance(where);
        // The text is rebuilt only when a different snapshot object arrives or the rounded
        // distance changes, so an equal but new snapshot still rebuilds it.
        if (snap == metaSnap && blocks == metaDistance) return metaText;
        metaSnap = snap;
        metaDistance = blocks;
        Component machine = RouterBlock.machineName(snap.machineState().getBlock());
        Component distance = blocks < 0
                ? TabletText.tr("list.panel.other_dimension")
                : TabletText.plural("list.panel.distance", blocks);
        // For a machine target the line reads machine, then its x y z, then distance. Otherwise it
        // reads machine, then tier, then distance, joined by middle dots.
        metaText = target != null
                ? machine.copy().append(" \u00b7 ")
                        .append(target.pos().getX() + " " + target.pos().getY()
                                + " " + target.pos().getZ())
                        .append(" \u00b7 ").append(distance)
                : machine.copy().append(" \u00b7 ")
                        .append(Component.translatable(snap.tier().translationKey()))
                        .append(" \u00b7 ").append(distance);
        return metaText;
    }

    private void renderProfileButtons(GuiGraphics g, Font font, int mx, int my, boolean edit) {
        ListLayout.Hot copy = layout.hot(ListLayout.Kind.COPY, 0);
        // Without a COPY hot, neither the buttons nor the hint are drawn.
        if (copy == null) return;
        textButton(g, font, copy, layout.copyLabel(), copy.contains(mx, my), edit);

        ListLayout.Hot paste = layout.hot(ListLayout.Kind.PASTE, 0);
        if (paste != null) {
            textButton(g, font, paste, layout.pasteLabel(), paste.contains(mx, my), edit);
        } else {
            // When no paste button is laid out, a hint fills the rest of the panel width to the
            // right of copy.
            int hintX = copy.x() + copy.w() + 4;
            GuiText.draw(g, font, TabletText.tr("list.copy.hint"),
                    hintX, copy.y() + 3,
                    layout.panelX + layout.panelW - hintX, GuiPaint.DISABLED);
        }
    }

    private static void textButton(GuiGraphics g, Font font, ListLayout.Hot b,
            Component label, boolean hover, boolean enabled) {
        // A disabled button uses an inset fill and line border and never shows hover.
        int border = hover && enabled ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER;
        GuiPaint.box(g, b.x(), b.y(), b.w(), b.h(),
                enabled ? GuiPaint.BUTTON : GuiPaint.INSET,
                enabled ? border : GuiPaint.LINE);
        // The label is centred for 8 px text. Example: h = 14 puts it 3 px below the top.
        GuiText.draw(g, font, label, b.x() + 4, b.y() + (b.h() - 8) / 2, b.w() - 7,
                enabled ? GuiPaint.FG : GuiPaint.DISABLED);
    }

    /** Panel-local notice band. */
    void renderOwnNotice(GuiGraphics g, Font font, int mouseX, int mouseY) {
        // The notice comes from the shared PanelNotices state rather than from this list. The undo
        // x is passed as -1 when there is no UNDO hot.
        PanelNoticePayload notice = PanelNotices.current();
        if (notice == null || layout.panelW <= 0) return;
        ListLayout.Hot undo = layout.hot(ListLayout.Kind.UNDO, 0);
        NoticeBand.render(g, font, notice,
                layout.panelX, layout.ownNoticeY(), layout.panelW,
                undo != null ? undo.x() : -1,
                undo != null && undo.contains(mouseX, mouseY));
    }

    private static void dashed(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Each edge gets 2 px dashes every 3 px, clipped to the size. Example: w = 8 fills [0,2),
        // [3,5) and [6,8).
        for (int i = 0; i < w; i += 3) {
            int e = Math.min(i + 2, w);
            g.fill(x + i, y, x + e, y + 1, color);
            g.fill(x + i, y + h - 1, x + e, y + h, color);
        }
        for (int i = 0; i < h; i += 3) {
            int e = Math.min(i + 2, h);
            g.fill(x, y + i, x + 1, y + e, color);
            g.fill(x + w - 1, y + i, x + w, y + e, color);
        }
    }

    private static int localDistance(BlockPos pos) {
        // Returns 0 when there is no local player. Otherwise it returns the straight-line distance
        // from the player to the block centre, rounded. Example: 3 blocks across and 4 up gives 5.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;
        return (int) Math.round(Math.sqrt(
                player.position().distanceToSqr(Vec3.atCenterOf(pos))));
    }
}
