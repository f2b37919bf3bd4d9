package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.filter.FilterEntry;
import io.github.sylelor.wirelessautomate.menu.FilterMenu;
import io.github.sylelor.wirelessautomate.packet.EditFilterPayload;

import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends the screen's edits to the server's filter menu. In GUI preview mode there is no server
 * menu, so edits are applied to the client menu's view instead.
 */
final class FilterActions {

    private final FilterMenu menu;
    private final boolean preview;

    FilterActions(FilterMenu menu, boolean preview) {
        this.menu = menu;
        this.preview = preview;
    }

    boolean preview() {
        return preview;
    }

    void send(EditFilterPayload.Op op, int index, long value, String text) {
        dispatch(new EditFilterPayload(menu.containerId, op, index, value, text));
    }

    /** Adds the entries ({@code index} -1) or saves one over the entry at {@code index}. */
    void sendEntries(int index, List<FilterEntry> entries) {
        // Nothing to add sends nothing.
        if (entries.isEmpty()) return;
        dispatch(new EditFilterPayload(menu.containerId, EditFilterPayload.Op.ENTRIES, index, 0, "", entries));
    }

    void addEntry(FilterEntry entry) {
        sendEntries(-1, List.of(entry));
    }

    private void dispatch(EditFilterPayload payload) {
        if (preview) {
            menu.previewEdit(payload.op(), payload.index(), payload.value(), payload.entries());
        } else {
            PacketDistributor.sendToServer(payload);
        }
    }
}
