/*
 * Steps a port mode forward or back through EXTRACT, INSERT, BOTH, NONE, wrapping at both ends; a
 * mode not in ORDER counts as NONE, so next gives EXTRACT.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.network.PortMode;

public final class ModeCycle {
    private static final PortMode[] ORDER = {PortMode.EXTRACT, PortMode.INSERT, PortMode.BOTH, PortMode.NONE};

    private ModeCycle() {}

    public static PortMode next(PortMode mode) {
        return ORDER[(indexOf(mode) + 1) % ORDER.length];
    }

    public static PortMode previous(PortMode mode) {
        // Adding ORDER.length keeps the dividend non-negative, so index 0 wraps to NONE.
        return ORDER[(indexOf(mode) + ORDER.length - 1) % ORDER.length];
    }

    private static int indexOf(PortMode mode) {
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i] == mode) return i;
        return ORDER.length - 1;
    }
}
