package io.github.sylelor.wirelessautomate.client.storage;

/** The list's three orders, cycled by the sort control. */
enum ListSort {
    COUNT,
    NAME,
    MOD;

    ListSort next() {
        // Wraps past the last constant, so MOD.next() is COUNT.
        return values()[(ordinal() + 1) % values().length];
    }
}
