package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The machine list's area tooltips: resolving which control sits under the
 * cursor and describing its action. */
final class ListTooltips {
    private final TabletList list;
    private final ListLayout layout;

    ListTooltips(TabletList list, ListLayout layout) {
        this.list = list;
        this.layout = layout;
    }

    /** The tooltip for whatever control sits under the cursor, the panel's first. */
    @Nullable
    Component tooltip(double mx, double my) {
        // Lay out for this frame before probing.
        layout.arrangeForFrame();
        var p = list.chosenPanel.current();
        // No tooltip while the panel's popup is open.
        if (p != null && p.popupOpen()) return null;
        var area = areaTooltip(p, mx, my);
        // Text clipped under the cursor shows its full value, unless the area tooltip already has it.
        var clipped = GuiText.clipAt(mx, my);
        // Clipped text goes first, with the area tooltip below it. It is skipped when the area
        // text already contains the full value.
        if (clipped != null && (area == null || !area.getString().contains(clipped.getString()))) {
            return area == null ? clipped : clipped.copy().append("\n").append(area);
        }
        return area;
    }

    @Nullable
    private Component areaTooltip(@Nullable NodePanel p, double mx, double my) {
        // The chosen panel answers first, but only right of its left edge.
        if (p != null && mx >= layout.panelX) {
            var tip = p.tooltip(mx, my);
            if (tip != null) return tip;
        }
        var banner = bannerTooltip(mx, my);
        if (banner != null) return banner;
        var hot = layout.hotAt(mx, my);
        if (hot == null) return null;
        return switch (hot.kind()) {
            case LABEL -> TabletText.tr("list.label.tooltip",
                    list.texts.labelText(list.search.labels.get(hot.arg())));
            // The view argument is 2 for grid and 1 for machines; anything else is routers.
            case VIEW -> TabletText.tr(hot.arg() == 2 ? "view.grid.tooltip"
                    : hot.arg() == 1 ? "view.machines.tooltip" : "view.routers.tooltip");
            case QUICK -> TabletText.tr("list.quick."
                    + TabletSnapshot.QuickFilter.values()[hot.arg()].name().toLowerCase(Locale.ROOT)
                    + ".tooltip");
            case TYPE_CHIP -> TabletText.tr("list.type.tooltip");
            case FORGET -> TabletText.tr("list.profile.forget.tooltip");
            case ROW -> list.nodes.nodeTooltip(list.snapshot().nodes().get(hot.arg()), !list.multi);
            case FULL_SCREEN -> TabletText.tr("open.tooltip");
            case COPY -> list.chosenPanel.canEdit()
                    ? TabletText.tr("list.copy.tooltip") : readOnlyTip();
            // With no applied profile, paste has no tooltip.
            case PASTE -> !list.chosenPanel.canEdit() ? readOnlyTip()
                    : list.profile()
                            .map(s -> TabletText.tr("list.paste.tooltip", s.sourceName()))
                            .orElse(null);
            case TREE, TREE_TOGGLE, TREE_EYE, TREE_FEW -> list.treeClicks.tooltip(hot);
            case MACHINE, MACHINE_EYE, MACHINE_FEW, MACHINE_OPEN -> list.machineNav.tooltip(hot);
            case GRID_ROW -> list.nodes.nodeTooltip(list.snapshot().nodes().get(hot.arg()), !list.multi);
            // A grid cell's argument packs its node index with 8 cells per node.
            case GRID_CELL -> list.nodes.nodeTooltip(
                    list.snapshot().nodes().get(hot.arg() / 8), !list.multi);
            // Undo and clear never show a tooltip.
            case UNDO, CLEAR -> null;
        };
    }

    /** Why the selected node is read-only, else the copy tooltip. */
    private Component readOnlyTip() {
        var payload = list.chosenPanel.payload();
        // A payload with no read-only reason falls back to the copy tooltip.
        var reason = payload == null ? null : ChosenPanel.readOnlyReason(payload);
        return reason == null ? TabletText.tr("list.copy.tooltip") : reason;
    }

    /** The applied-profile banner names its source, the machine and the profile's summary. */
    @Nullable
    private Component bannerTooltip(double mx, double my) {
        var s = list.profile().orElse(null);
        var forget = layout.hot(ListLayout.Kind.FORGET, 0);
        // The banner spans from the list's left edge to the forget button, 12 high from that
        // button's top. Without a profile or a forget button there is no banner.
        if (s == null || forget == null || mx < layout.x0 || mx >= forget.x()
                || my < forget.y() || my >= forget.y() + 12) return null;
        return TabletText.tr("list.profile.banner", list.texts.sourceName(s),
                list.texts.machineName(s.machine()), ListTexts.profileSummary(s));
    }
}
