/*
 * Turns a LinkerSnapshot or a finished request's Outcome into translated text, a status colour and
 * the link button's enabled state. Every key except refusal's goes through tr under the
 * gui.wirelessautomate.linker prefix. status, canLink and linkTooltip all put a problem first;
 * canLink and linkTooltip then check router readiness, and only after that the link/unlink mode.
 */
package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.linker.LinkerProblem;
import io.github.sylelor.wirelessautomate.menu.LinkerSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;

import org.jetbrains.annotations.Nullable;

/** View-model strings and states for the linker screen. */
final class LinkerText {
    private LinkerText() {}

    static Component tr(String key, Object... args) {
        // For example, tr("clear") resolves the key gui.wirelessautomate.linker.clear, with args
        // passed through as arguments.
        return Component.translatable("gui.wirelessautomate.linker." + key, args);
    }

    static Component refusal(LinkerSnapshot.RouterInfo router) {
        // Uses the item namespace instead of the GUI prefix, built from the refusal's key.
        return Component.translatable("item.wirelessautomate.linker." + router.refusal().key());
    }

    static Component status(LinkerSnapshot s) {
        // Any problem overrides the mode. TOO_BIG and TOO_FAR pass the limit that was exceeded as
        // an argument.
        if (s.problem() != LinkerProblem.NONE) {
            return switch (s.problem()) {
                case TOO_BIG -> tr("problem.too_big", s.maxVolume());
                case TOO_FAR -> tr("problem.too_far", s.maxDistance());
                default -> tr("problem." + s.problem().key());
            };
        }
        if (s.unlink()) {
            // A count of exactly one uses a separate singular key.
            return s.linkedInside() == 1 ? tr("count.one") : tr("count", s.linkedInside());
        }
        return s.linkedInside() > 0 ? tr("area.ready.with_linked", s.linkedInside()) : tr("area.ready");
    }

    static int statusColor(LinkerSnapshot s) {
        return switch (s.problem()) {
            case NONE -> GuiPaint.FG;
            // A missing or incomplete area is shown in a muted colour, not as a warning.
            case NO_AREA, INCOMPLETE -> GuiPaint.MUTED;
            default -> GuiPaint.WARN;
        };
    }

    /** Secondary status line: usually absent; only warns about unloaded chunks. */
    @Nullable
    static Component detail(LinkerSnapshot s) {
        // Zero gives null, so the line is left out; one gives the singular key.
        if (s.unloadedChunks() == 0) return null;
        return s.unloadedChunks() == 1
                ? tr("outcome.unloaded.one")
                : tr("outcome.unloaded", s.unloadedChunks());
    }

    /** Headline of a finished link or unlink request. */
    static Component outcomeText(LinkerSnapshot.Outcome o) {
        // The linked count is the argument in both modes.
        return tr(o.unlink() ? "outcome.unlinked" : "outcome.linked", o.linked());
    }

    /** Why a request linked less than it asked, on one line. */
    @Nullable
    static Component outcomeDetail(LinkerSnapshot.Outcome o) {
        // The reasons are checked in a fixed order, and only the first two nonzero ones are shown.
        // With outOfRange=3, protectedCount=1 and already=2, the out-of-range and protected parts
        // are shown and already is dropped.
        List<Component> parts = new ArrayList<>(2);
        if (o.outOfRange() > 0) parts.add(tr("outcome.out_of_range", o.outOfRange()));
        if (o.overLimit() > 0) parts.add(tr("outcome.over_limit", o.overLimit()));
        if (o.protectedCount() > 0) parts.add(tr("outcome.protected", o.protectedCount()));
        if (o.unloadedChunks() > 0) parts.add(tr(o.unloadedChunks() == 1
                ? "outcome.unloaded.one" : "outcome.unloaded", o.unloadedChunks()));
        if (o.already() > 0) parts.add(tr("outcome.already", o.already()));
        // Null when every count is zero.
        if (parts.isEmpty()) return null;
        // The line names at most two reasons.
        return ComponentUtils.formatList(parts.subList(0, Math.min(2, parts.size())),
                Component.literal(" · "));
    }

    /** Can the link/unlink button do anything? */
    static boolean canLink(LinkerSnapshot s) {
        // Any problem or a router that is not ready blocks both modes.
        if (s.problem() != LinkerProblem.NONE || !s.router().ready()) return false;
        // Unlinking needs at least one linked entry inside; linking needs the router to accept
        // links.
        return s.unlink() ? s.linkedInside() > 0 : s.router().links();
    }

    static Component linkLabel(LinkerSnapshot s) {
        return s.unlink() ? tr("unlink.count", s.linkedInside()) : tr("link.label");
    }

    /** Tooltip of the link button: what it does, or why it can't act. */
    static Component linkTooltip(LinkerSnapshot s) {
        if (s.problem() != LinkerProblem.NONE) return status(s);
        // A router with NONE status gets a hint; any other status that is not ready is reported as
        // missing.
        if (!s.router().ready())
            return tr(s.router().status() == LinkerSnapshot.Status.NONE ? "router.none.hint" : "router.missing");
        if (s.unlink()) return s.linkedInside() == 0 ? tr("unlink.none") : tr("unlink.tooltip");
        // When the router refuses links, the same refusal sentence the router panel shows is used.
        return s.router().links() ? tr("link.tooltip") : refusal(s.router());
    }
}
