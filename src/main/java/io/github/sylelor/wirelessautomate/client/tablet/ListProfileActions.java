package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.TabletProfilePayload;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Tablet profile packet actions. */
final class ListProfileActions {

    private final TabletList list;

    ListProfileActions(TabletList list) {
        this.list = list;
    }

    private void send(TabletProfilePayload.Action action, @Nullable NodeIndex.NodeKey key, List<NodeIndex.NodeKey> keys) {
        list.actions.profile(action, key, keys);
    }

    /** When editable, copies the chosen node. */
    void copy() {
        // Copy silently does nothing without a chosen node and edit rights.
        if (list.chosen != null && list.chosenPanel.canEdit())
            send(TabletProfilePayload.Action.COPY, list.chosen, List.of());
    }

    /** Pastes into the chosen router. */
    void paste() {
        // Paste needs a chosen node, a stored profile and edit rights; otherwise nothing is sent.
        if (list.chosen != null && list.profile().isPresent() && list.chosenPanel.canEdit())
            send(TabletProfilePayload.Action.PASTE_ONE, list.chosen, List.of());
    }

    /** Requests a profile undo. */
    void undo() {
        // Undo and forget are always sent, with no node key.
        send(TabletProfilePayload.Action.UNDO, null, List.of());
    }

    /** Forgets the stored Tablet profile. */
    void forget() {
        send(TabletProfilePayload.Action.FORGET, null, List.of());
    }

    /** Pastes the profile to the marked nodes. */
    void pasteSelected() {
        if (list.profile().isEmpty() || list.marks.isEmpty()) return;
        // Sent directly rather than through send(), because this action also carries the marks
        // payload; nodeList receives 256.
        list.actions.profile(TabletProfilePayload.Action.PASTE_SELECTED, null,
                list.marks.nodeList(TabletProfilePayload.MAX_KEYS), list.marks.payload());
    }
}
