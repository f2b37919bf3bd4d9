// Stand-in for Minecraft's PlacedFeature: a world generation feature (named only).
package net.minecraft.world.level.levelgen.placement;

public record PlacedFeature(Object feature) {}
