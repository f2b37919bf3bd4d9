// Stand-in for Minecraft's TooltipComponent: marker for extra tooltip data.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {}
