// Stand-in for Minecraft's FeatureFlags: the default feature set.
package net.minecraft.world.flag;

public final class FeatureFlags {
    private FeatureFlags() {}
    public static final FeatureFlagSet DEFAULT_FLAGS = FeatureFlagSet.of();
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of();
}
