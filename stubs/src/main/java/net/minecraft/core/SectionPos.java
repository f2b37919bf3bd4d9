// Stand-in for Minecraft's SectionPos: 16x16x16 section coordinates and block<->section conversion.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }
    public static SectionPos of(BlockPos pos) { return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }
    public static SectionPos of(long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }
    public static int blockToSectionCoord(int c) { return c >> 4; }
    public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }
    public static int sectionRelative(int c) { return c & 15; }
    public static int sectionToBlockCoord(int c) { return c << 4; }
    public static int sectionToBlockCoord(int c, int offset) { return (c << 4) + offset; }
    public static long asLong(int x, int y, int z) { return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20; }
    public static int x(long packed) { return (int) (packed << 0 >> 42); }
    public static int y(long packed) { return (int) (packed << 44 >> 44); }
    public static int z(long packed) { return (int) (packed << 22 >> 42); }
    public static long blockToSection(long blockPacked) { return asLong(blockToSectionCoord(BlockPos.getX(blockPacked)), blockToSectionCoord(BlockPos.getY(blockPacked)), blockToSectionCoord(BlockPos.getZ(blockPacked))); }
    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }
    public int minBlockX() { return sectionToBlockCoord(getX()); }
    public int minBlockY() { return sectionToBlockCoord(getY()); }
    public int minBlockZ() { return sectionToBlockCoord(getZ()); }
    public int maxBlockX() { return sectionToBlockCoord(getX(), 15); }
    public int maxBlockY() { return sectionToBlockCoord(getY(), 15); }
    public int maxBlockZ() { return sectionToBlockCoord(getZ(), 15); }
    public BlockPos origin() { return new BlockPos(minBlockX(), minBlockY(), minBlockZ()); }
    public BlockPos center() { return origin().offset(8, 8, 8); }
    public long asLong() { return asLong(getX(), getY(), getZ()); }
    @Override public SectionPos offset(int dx, int dy, int dz) { return dx == 0 && dy == 0 && dz == 0 ? this : new SectionPos(getX() + dx, getY() + dy, getZ() + dz); }
}
