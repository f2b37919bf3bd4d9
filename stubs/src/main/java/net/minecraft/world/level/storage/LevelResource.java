// Stand-in for Minecraft's LevelResource: well-known paths inside a world folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource DATAPACK_DIR = new LevelResource("datapacks");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    private final String id;
    public LevelResource(String id) { this.id = id; }
    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
