// Stand-in for Minecraft's Clearable: something whose content can be cleared.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
