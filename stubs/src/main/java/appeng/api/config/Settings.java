// Stand-in for AE2's Settings: the configuration options the mod reads.
package appeng.api.config;

public final class Settings {
    public static final Setting<LockCraftingMode> LOCK_CRAFTING_MODE =
            new Setting<>("lock_crafting_mode", LockCraftingMode.class, LockCraftingMode.NONE);

    private Settings() {
    }
}
