// Stand-in for Minecraft's TabOrderedElement: tab order index of a GUI element.
package net.minecraft.client.gui.components;

public interface TabOrderedElement {
    default int getTabOrderGroup() {
        return 0;
    }
}
