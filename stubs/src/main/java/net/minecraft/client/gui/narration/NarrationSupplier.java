// Stand-in for Minecraft's NarrationSupplier: fills narration output (unused by the stand-in).
package net.minecraft.client.gui.narration;

public interface NarrationSupplier {
    default void updateNarration(NarrationElementOutput output) {}
}
