// Stand-in for Minecraft's FeatureFlagSet: enabled features (everything is enabled here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet ALL = new FeatureFlagSet();
    private FeatureFlagSet() {}
    public static FeatureFlagSet of() { return ALL; }
    public boolean isSubsetOf(FeatureFlagSet other) { return true; }
}
