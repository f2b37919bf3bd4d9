package io.github.sylelor.wirelessautomate.network;

/**
 * How a machine responds to redstone power.
 */
public enum RedstoneMode {

    /** Always on. */
    IGNORE,
    /** On while powered. */
    HIGH,
    /** On while not powered. */
    LOW;

    /** Whether a machine in this mode may run for the given signal. */
    public boolean allows(boolean powered) {
        // The switch covers every constant, so a new mode must be handled here before this
        // compiles.
        return switch (this) {
            case IGNORE -> true;
            case HIGH -> powered;
            case LOW -> !powered;
        };
    }
}
