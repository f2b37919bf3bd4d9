package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.packet.LinkerOpenListPayload;

/**
 * Client side of the linker open chooser: opens the row list shipped in
 * {@link LinkerOpenListPayload}.
 */
public final class LinkerOpenClient {
    private LinkerOpenClient() {
    }

    /**
     * Replaces whatever screen is open with a new chooser built from the payload's machine and
     * choices.
     */
    public static void show(LinkerOpenListPayload payload) {
        LinkerOpenScreen.show(payload.machine(), payload.choices());
    }
}
