// Stand-in for Minecraft's FogType: the camera's fog medium.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
