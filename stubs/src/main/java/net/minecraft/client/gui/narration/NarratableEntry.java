// Stand-in for Minecraft's NarratableEntry: an element the narrator could read (the stand-in narrates nothing).
package net.minecraft.client.gui.narration;

public interface NarratableEntry extends NarrationSupplier {
    enum NarrationPriority {
        NONE, HOVERED, FOCUSED;

        public boolean isTerminal() {
            return this == FOCUSED;
        }
    }

    default NarrationPriority narrationPriority() {
        return NarrationPriority.NONE;
    }

    default boolean isActive() {
        return true;
    }
}
