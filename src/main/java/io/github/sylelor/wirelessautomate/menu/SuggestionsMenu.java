/*
 * Contract for menus that accept network suggestions payloads and expose the stored payload, which
 * may be null, along with an integer version.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.packet.NetworkSuggestionsPayload;

import org.jetbrains.annotations.Nullable;

/**
 * Implemented by menus that receive {@link NetworkSuggestionsPayload}.
 */
public interface SuggestionsMenu {

    void applySuggestions(NetworkSuggestionsPayload payload);

    @Nullable NetworkSuggestionsPayload suggestions();

    int suggestionsVersion();
}
