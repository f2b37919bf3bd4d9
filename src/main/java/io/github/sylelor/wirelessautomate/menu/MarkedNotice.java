package io.github.sylelor.wirelessautomate.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Outcome messages for the tablet's marked actions. Every count renders as
 * {@code "N router(s), M group(s), K machine(s)"} — the same parts whichever action ran.
 */
final class MarkedNotice {

    private static final String BASE = "gui.wirelessautomate.panel.notice.";

    private MarkedNotice() {
    }

    /** {@code "N routers, M groups, K machines"} (omitting zero parts), or {@code null} when all are zero. */
    @Nullable
    static MutableComponent parts(int routers, int groups, int machines) {
        List<Component> parts = new ArrayList<>(3);
        add(parts, "routers", routers);
        add(parts, "groups", groups);
        add(parts, "machines", machines);
        if (parts.isEmpty()) {
            return null;
        }
        // Copied so appending does not change the stored first part. For 3 parts this gives "A, B"
        // and then and(head, C); for 2 parts it gives and(A, B).
        MutableComponent head = parts.getFirst().copy();
        for (int i = 1; i < parts.size() - 1; i++) {
            head.append(", ").append(parts.get(i));
        }
        return parts.size() == 1 ? head
                : Component.translatable(BASE + "and", head, parts.getLast());
    }

    private static void add(List<Component> parts, String key, int count) {
        if (count > 0) {
            // The ".one" key is the singular form. Zero counts add nothing, so a part is left out
            // rather than shown as 0.
            parts.add(Component.translatable(BASE + "part." + key + (count == 1 ? ".one" : ""), count));
        }
    }

    /** The paste outcome, followed by kept exceptions, skipped marks, kept networks and a copy-again hint. */
    static MutableComponent paste(MarkedPaste.Result result, int keptFaces) {
        MutableComponent parts = parts(result.routers(), result.groups(), result.machines());
        MutableComponent message;
        // When nothing was pasted, the skipped count goes into the headline instead of being
        // appended.
        if (parts == null) {
            message = result.skipped() > 0
                    ? Component.translatable(BASE + "nothing_pasted_skipped", result.skipped())
                    : Component.translatable(BASE + "nothing_pasted");
        } else {
            message = Component.translatable(BASE + "pasted_on", parts);
            if (result.exceptionsKept() > 0) {
                message.append(" · ").append(Component.translatable(BASE + "exceptions_kept"
                        + (result.exceptionsKept() == 1 ? ".one" : ""), result.exceptionsKept()));
            }
            if (result.skipped() > 0) {
                message.append(" · ").append(Component.translatable(BASE + "skipped", result.skipped()));
            }
        }
        // Kept networks and the copy-again hint are appended in both branches.
        if (keptFaces > 0) {
            message.append(" · ").append(Component.translatable(BASE + "kept_networks", keptFaces));
        }
        if (result.refusedOld()) {
            message.append(" · ").append(Component.translatable(BASE + "copy_again"));
        }
        return message;
    }
}
