/*
 * Lists the three compacting modes, each with a lowercase serialized name; ALL caches values() so
 * a network codec can turn an ordinal back into a mode.
 */
package io.github.sylelor.wirelessautomate.storage.upgrade;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum CompactingMode implements StringRepresentable {
    OFF("off"),
    COMPRESS("compress"),
    DECOMPRESS("decompress");

    /**
     * Encodes and decodes each mode by its getSerializedName string, so changing one of those
     * strings changes how saved modes read back.
     */
    public static final Codec<CompactingMode> CODEC = StringRepresentable.fromEnum(CompactingMode::values);
    /** Os modos, indexados pelo ordinal. */
    public static final CompactingMode[] ALL = CompactingMode.values();

    private final String name;

    CompactingMode(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return this.name;
    }
}
