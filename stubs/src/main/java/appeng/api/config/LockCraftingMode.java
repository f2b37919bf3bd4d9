// Stand-in for AE2's LockCraftingMode: when a pattern provider holds back its next push.
package appeng.api.config;

public enum LockCraftingMode {
    NONE, LOCK_WHILE_HIGH, LOCK_WHILE_LOW, LOCK_UNTIL_PULSE, LOCK_UNTIL_RESULT
}
