// Stand-in for Minecraft's Biome: a biome with its generation settings (no world generation here).
package net.minecraft.world.level.biome;

public class Biome {
    private BiomeGenerationSettings generationSettings;
    public Biome(BiomeGenerationSettings settings) { this.generationSettings = settings; }
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
    /** NeoForge's biome modifiers: the settings after the data's modifiers were applied (set by the data load). */
    public void setModifiedGenerationSettings(BiomeGenerationSettings settings) { this.generationSettings = settings; }
}
