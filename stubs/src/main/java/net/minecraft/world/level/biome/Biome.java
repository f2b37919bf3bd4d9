// Stand-in for Minecraft's Biome: a biome with its generation settings (no world generation here).
package net.minecraft.world.level.biome;

public class Biome {
    private final BiomeGenerationSettings generationSettings;
    public Biome(BiomeGenerationSettings settings) { this.generationSettings = settings; }
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
}
