// Stand-in for Minecraft's Lighting: shader light setup presets, no-ops.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void setupFor3DItems() {}

    public static void setupForFlatItems() {}

    public static void setupForEntityInInventory() {}

    public static void setupLevel() {}
}
