// Stand-in for Minecraft's MapColor: a block's map colour.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor WOOD = new MapColor(13, 0x8F7748);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 0x999999);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_CYAN = new MapColor(23, 0x4C7F99);
    public static final MapColor COLOR_BLUE = new MapColor(25, 0x334CB2);
    public static final MapColor QUARTZ = new MapColor(14, 0xFFFCF5);
    public static final MapColor DEEPSLATE = new MapColor(59, 0x646464);
    public static final MapColor DIAMOND = new MapColor(31, 0x5CDBD5);
    public static final MapColor GOLD = new MapColor(30, 0xFAEE4D);

    public final int id;
    public final int col;
    /**
     * Public and recording nothing here, while Minecraft's constructor is private, checks the id
     * range and fills its by-id table.
     */
    public MapColor(int id, int col) { this.id = id; this.col = col; }
}
