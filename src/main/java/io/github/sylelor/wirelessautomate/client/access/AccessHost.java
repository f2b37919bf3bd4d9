package io.github.sylelor.wirelessautomate.client.access;

import io.github.sylelor.wirelessautomate.menu.SuggestionsMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** What the access panel reads from and sends through its hosting screen. */
public interface AccessHost {
    /** Current access data, or null when none is available. */
    @Nullable TabletSnapshot.AccessView access();

    /**
     * The panel removes an entry by passing the row's id with an empty name and allowed set to
     * false.
     */
    SuggestionsMenu menu();

    /** Requests a member change. */
    void member(@Nullable UUID uuid, String name, boolean allowed);

    /** Requests a team change. */
    void team(@Nullable UUID id, String name, boolean allowed);

    /** Requests suggestions of the given kind for the text. */
    void suggest(NetworkSuggestPayload.Kind kind, String text);
}
