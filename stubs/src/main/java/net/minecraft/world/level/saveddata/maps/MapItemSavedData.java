// Stand-in for Minecraft's MapItemSavedData: map data (named only).
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {}
