// Stand-in for FML's IConfigSpec: a config specification a ModConfig is built from.
package net.neoforged.fml.config;

public interface IConfigSpec {
    /** Called by the host when the config is loaded (true) or unloaded (false). */
    void setLoaded(boolean loaded);

    boolean isLoaded();

    void save();
}
