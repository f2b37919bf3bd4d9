/*
 * Chooses the tooltip for a hovered Hot area, rereading the current face view and read-only reason
 * from PanelModel on each call. of switches on the area's kind. Action kinds mostly give way to
 * the read-only reason, and edit controls fall back to an unavailable message when not editable.
 * Face and network areas build multi-line text in private helpers. A null result means that kind,
 * in that state, has no tooltip.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/// Tooltips for the screen's fixed elements — the body rows and tabs. One dispatch lives here
/// so a row's wording has one home.
///
/// Every branch answers the live view; on a read-only panel most branches show the read-only
/// reason instead of their own wording.
final class PanelTooltips {
    private final PanelModel model;
    private final TargetLine targetLine;

    PanelTooltips(PanelModel model, TargetLine targetLine) {
        this.model = model;
        this.targetLine = targetLine;
    }

    private static Component tr(String key, Object... args) {
        return PanelModel.tr(key, args);
    }

    private static Component panelTr(String key, Object... args) {
        return PanelModel.panelTr(key, args);
    }

    @Nullable
    Component of(PanelLayout.Hot hot) {
        RouterSnapshot.FaceView v = model.view();
        Component readOnly = model.readOnly();
        // disabled is the read-only reason when there is one, otherwise the generic unavailable
        // text, so a locked control still says why.
        Component disabled = readOnly != null ? readOnly : tr("mode.unavailable");
        return switch (hot.kind()) {
            // As in the painter, a tab's arg indexes ResourceType.values().
            case TAB -> tr("tab.tooltip",
                    ResourceStyle.name(ResourceType.values()[hot.arg()]));
            case SUMMARY -> model.networkSummaryTooltip();
            // Face areas carry an index into FaceNet.SIDES, passed through model.faceOf before the
            // face tooltip is built.
            case FACE -> faceTooltip(model.faceOf(FaceNet.SIDES[hot.arg()]));
            case CLEAR -> readOnly != null ? readOnly
                    : panelTr("clear.tooltip", ResourceStyle.name(model.type()));
            case COPY -> readOnly != null ? readOnly : panelTr("copy.tooltip");
            case PASTE -> readOnly != null ? readOnly
                    : model.copied() == null ? panelTr("paste.empty") : panelTr("paste.tooltip");
            // CARDS and UNDO produce no tooltip from this dispatch.
            case CARDS -> null;
            case REDSTONE_PREV, REDSTONE_NEXT -> model.editable(v) ? panelTr("redstone.arrows") : disabled;
            case NETWORK -> readOnly != null ? readOnly : networkTooltip(v);
            // An empty filter has no tooltip; otherwise the text names blacklist or whitelist
            // mode.
            case FILTER -> v.filterSize() == 0 ? null : tr(v.blacklist() ? "filter.black" : "filter.white");
            case EDIT -> readOnly != null ? readOnly : tr("filter.edit.tooltip");
            // The priority arrows speak only when they can't be used.
            case PRIO_MINUS, PRIO_PLUS -> model.editable(v) ? null : disabled;
            case REDSTONE -> model.editable(v)
                    ? tr("redstone.narration", PanelModel.redstoneName(v.redstone()))
                    .copy().append("\n").append(panelTr("redstone.hint").copy().withColor(GuiPaint.TOOLTIP_MUTED))
                    : disabled;
            case TARGET -> readOnly != null ? readOnly : targetLine.tooltip();
            // RENAME and HIGHLIGHT keep their wording even on a read-only panel.
            case RENAME -> tr("range.rename").copy().append("\n")
                    .append(tr("range.rename.panel.tooltip").copy().withColor(GuiPaint.TOOLTIP_MUTED));
            case IDLE_NETWORKS -> readOnly != null ? readOnly : IdleNetworks.tooltip();
            case HIGHLIGHT -> LitFooter.eyeTooltip(targetLine.highlightLit());
            case REVERT -> readOnly != null ? readOnly : machineTooltip(RangeRowButtons.Action.REVERT);
            case UPDATE -> readOnly != null ? readOnly : machineTooltip(RangeRowButtons.Action.UPDATE);
            case UNLINK -> readOnly != null ? readOnly : machineTooltip(RangeRowButtons.Action.UNLINK);
            case UNDO -> null;
        };
    }

    /// The machine's row button tooltips, fed this panel's own range and target; the unlink
    /// confirmation state rides along.
    private Component machineTooltip(RangeRowButtons.Action action) {
        return RowButtonTips.tooltip(model.range(), model.snapshot().target(), action, model.unlinkArmed());
    }

    private Component faceTooltip(Direction direction) {
        RouterSnapshot.FaceView v = model.view(direction);
        // A remote panel shows only the side name; otherwise the direction's own translated name
        // is appended.
        Component head = model.remote()
                ? model.sideName(direction)
                : model.sideName(direction).copy().append(" · ").append(tr("face." + direction.getName()));
        // The mode is shown under the same condition the painter uses for the face line.
        Component line = v.available() || model.remote()
                ? PanelModel.modeName(v.mode()).copy().append(" · ").append(model.access(v))
                : model.access(v);
        RouterSnapshot.NetworkEntry entry = model.network(direction);
        // Three cases: a known entry shown by name, a network id with no matching entry shown as
        // unknown, or no network at all.
        Component net = entry != null ? tr("network.face.line", entry.name())
                : v.network().isPresent() ? tr("network.unknown") : tr("network.none");
        Component text = head.copy().append("\n").append(line).append("\n")
                .append(net.copy().withColor(GuiPaint.TOOLTIP_MUTED));
        if (v.available() || model.remote()) {
            // The key is mode.<name>.tooltip, with the enum name lower-cased under Locale.ROOT so
            // the key does not change with the user's locale.
            text = text.copy().append("\n").append(tr("mode." + v.mode().name().toLowerCase(Locale.ROOT) + ".tooltip")
                    .copy().withColor(GuiPaint.TOOLTIP_MUTED));
            // The click hint appears only for a face the user can edit.
            if (model.editable(v)) {
                text = text.copy().append("\n").append(panelTr("face.click").copy().withColor(GuiPaint.TOOLTIP_MUTED));
            }
        }
        if (model.attached(direction)) {
            text = text.copy().append("\n").append(tr("face.attached.tooltip"));
        }
        return text;
    }

    private Component networkTooltip(RouterSnapshot.FaceView v) {
        Direction face = model.face();
        Component text = tr("network.face.tooltip", model.sideName(face), ResourceStyle.name(model.type())).copy()
                .append("\n")
                .append(model.networkLabel(face));
        // A warning line is added while the face still needs a network.
        if (model.needsNetwork(v)) {
            text = text.copy().append("\n").append(panelTr("network.no_active").copy().withColor(GuiPaint.WARN));
        }
        // The hint is always the last line.
        return text.copy().append("\n").append(tr("network.face.hint").copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }
}
