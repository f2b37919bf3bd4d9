// Stand-in for Minecraft's StackedContentsCompatible: a container that can list its stacks for recipe lookup.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.StackedContents;

public interface StackedContentsCompatible {
    default void fillStackedContents(StackedContents contents) {}
}
