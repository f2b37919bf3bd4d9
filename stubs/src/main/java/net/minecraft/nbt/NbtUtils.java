// Stand-in for Minecraft's NbtUtils: UUID and block position helpers for tags.
package net.minecraft.nbt;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

public final class NbtUtils {
    private NbtUtils() { }

    public static IntArrayTag createUUID(UUID uuid) { return new IntArrayTag(UUIDUtil.uuidToIntArray(uuid)); }
    public static UUID loadUUID(Tag tag) {
        if (!(tag instanceof IntArrayTag t)) throw new IllegalArgumentException("Expected UUID-Tag to be of type TAG_Int_Array, but found " + (tag == null ? "null" : Tag.typeName(tag.getId())) + ".");
        int[] a = t.getAsIntArray();
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length + ".");
        return UUIDUtil.uuidFromIntArray(a);
    }
    public static Tag writeBlockPos(BlockPos pos) { return new IntArrayTag(new int[]{pos.getX(), pos.getY(), pos.getZ()}); }
    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }
    public static boolean compareNbt(Tag expected, Tag actual, boolean partialLists) {
        if (expected == actual || expected == null) return true;
        if (actual == null || !expected.getClass().equals(actual.getClass())) return false;
        if (expected instanceof CompoundTag e) {
            CompoundTag a = (CompoundTag) actual;
            if (a.size() < e.size()) return false;
            for (String k : e.getAllKeys()) if (!compareNbt(e.get(k), a.get(k), partialLists)) return false;
            return true;
        }
        if (expected instanceof ListTag e && partialLists) {
            ListTag a = (ListTag) actual;
            if (e.isEmpty()) return a.isEmpty();
            for (Tag t : e) if (a.stream().noneMatch(x -> compareNbt(t, x, true))) return false;
            return true;
        }
        return expected.equals(actual);
    }
    /**
     * Gives the one-line text from toString here; Minecraft's prettyPrint lays the tag out over
     * indented lines.
     */
    public static String prettyPrint(Tag tag) { return tag.toString(); }
    public static String structureToSnbt(CompoundTag tag) { return tag.toString(); }
}
