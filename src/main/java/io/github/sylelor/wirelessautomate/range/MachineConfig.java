/*
 * Holds one face configuration for every resource type and remote side, with copying, comparison
 * and NBT round-tripping between configurations. The constructor fills every cell with a fresh
 * default face, so every lookup, copy and load works on existing face objects rather than on
 * nulls. Saving writes only non-default faces, and loading starts from defaults and overwrites
 * just the faces it finds.
 */
package io.github.sylelor.wirelessautomate.range;

import io.github.sylelor.wirelessautomate.network.FaceConfig;
import io.github.sylelor.wirelessautomate.network.ResourceType;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * One machine's complete transfer setup, one face configuration per resource type and side.
 */
public final class MachineConfig {
    private static final ResourceType[] TYPES = ResourceType.values();
    private static final RemoteSide[] SIDES = RemoteSide.values();

    /**
     * Indexed by enum ordinal, type first, then side, so face() and the loops in copyFrom and
     * sameAs address the same cell.
     */
    private final FaceConfig[][] faces = new FaceConfig[TYPES.length][SIDES.length];

    public MachineConfig() {
        for (FaceConfig[] row : faces) {
            for (int i = 0; i < row.length; i++) {
                row[i] = new FaceConfig();
            }
        }
    }

    public FaceConfig face(ResourceType type, RemoteSide side) {
        return faces[type.ordinal()][side.ordinal()];
    }

    public MachineConfig copy() {
        MachineConfig copy = new MachineConfig();
        copy.copyFrom(this);
        return copy;
    }

    public boolean copyFrom(MachineConfig other) {
        boolean changed = false;
        for (int t = 0; t < faces.length; t++) {
            for (int s = 0; s < faces[t].length; s++) {
                // The non-short-circuit |= keeps copying the remaining faces after the first
                // change is found; with || the later faces would be skipped.
                changed |= faces[t][s].copyFrom(other.faces[t][s]);
            }
        }
        return changed;
    }

    /** Whether every face already reads the same as on {@code other}. */
    public boolean sameAs(MachineConfig other) {
        for (int t = 0; t < faces.length; t++) {
            for (int s = 0; s < faces[t].length; s++) {
                if (!faces[t][s].equals(other.faces[t][s])) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isDefault() {
        for (FaceConfig[] row : faces) {
            for (FaceConfig face : row) {
                if (!face.isDefault()) {
                    return false;
                }
            }
        }
        return true;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        for (ResourceType type : TYPES) {
            CompoundTag typeTag = new CompoundTag();
            for (RemoteSide side : SIDES) {
                FaceConfig face = face(type, side);
                // Default faces are left out, so an all-default config saves as an empty compound,
                // and a type with no non-default face is omitted entirely.
                if (!face.isDefault()) {
                    typeTag.put(side.key(), face.save(registries));
                }
            }
            if (!typeTag.isEmpty()) {
                tag.put(type.key(), typeTag);
            }
        }
        return tag;
    }

    public static MachineConfig load(CompoundTag tag, HolderLookup.Provider registries) {
        MachineConfig config = new MachineConfig();
        for (ResourceType type : TYPES) {
            // A missing type key yields an empty compound here, so every side of that type keeps
            // its default face.
            CompoundTag typeTag = tag.getCompound(type.key());
            for (RemoteSide side : SIDES) {
                if (typeTag.contains(side.key(), Tag.TAG_COMPOUND)) {
                    // Loads into the existing face object instead of replacing it, so the
                    // constructor's instances stay in the array.
                    config.face(type, side).copyFrom(FaceConfig.load(typeTag.getCompound(side.key()), registries));
                }
            }
        }
        return config;
    }
}
