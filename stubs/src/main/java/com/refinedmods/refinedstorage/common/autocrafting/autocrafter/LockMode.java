// Stand-in for Refined Storage's autocrafter LockMode: when an autocrafter holds back its next push.
package com.refinedmods.refinedstorage.common.autocrafting.autocrafter;

public enum LockMode {
    NEVER,
    LOCK_UNTIL_REDSTONE_PULSE_RECEIVED,
    LOCK_UNTIL_CONNECTED_MACHINE_IS_EMPTY,
    LOCK_UNTIL_ALL_OUTPUTS_ARE_RECEIVED,
    LOCK_UNTIL_HIGH_REDSTONE_SIGNAL,
    LOCK_UNTIL_LOW_REDSTONE_SIGNAL
}
