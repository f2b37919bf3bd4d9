// Stand-in for Minecraft's PathComputationType: kinds of mob path checks.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType { LAND, WATER, AIR }
