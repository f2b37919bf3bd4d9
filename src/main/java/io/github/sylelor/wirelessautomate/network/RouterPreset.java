/*
 * Captures a router's face settings in a 5×6 grid indexed by type and side ordinals. copyOf reads
 * the grid from a router, and applyTo or restoreTo write it back. Each relative side is mapped to
 * an absolute direction using the target router's own facing and spin. There are two serialized
 * forms: CODEC stores a list of non-default faces keyed "type/side" with enum names as strings,
 * while STREAM_CODEC writes a compound tag of FaceConfig's own saved form under the same keys.
 * Both decoders start from an all-default grid, so any face that is absent reads back as default.
 */
package io.github.sylelor.wirelessautomate.network;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.filter.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;

/**
 * A snapshot of a router's own (attached) faces, every type × {@link RelativeSide}, relative to
 * the router's orientation so it pastes the same way onto a router turned otherwise. Immutable:
 * {@link #face} hands out copies.
 */
public final class RouterPreset {
    /**
     * The grid is sized and indexed by these ordinals, so both enums fix the layout of every
     * stored cell.
     */
    private static final ResourceType[] TYPES = ResourceType.values();
    private static final RelativeSide[] SIDES = RelativeSide.values();

    /** One configured face, as stored. */
    private record Face(String key, String mode, Optional<UUID> network, int priority, String redstone, Filter filter) {
        /**
         * Missing fields decode to these defaults (mode "none", priority 0, redstone "ignore",
         * empty filter), so an entry only has to carry its key.
         */
        static final Codec<Face> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.STRING.fieldOf("face").forGetter(Face::key),
                Codec.STRING.optionalFieldOf("mode", "none").forGetter(Face::mode),
                UUIDUtil.CODEC.optionalFieldOf("network").forGetter(Face::network),
                Codec.INT.optionalFieldOf("priority", 0).forGetter(Face::priority),
                Codec.STRING.optionalFieldOf("redstone", "ignore").forGetter(Face::redstone),
                Filter.CODEC.optionalFieldOf("filter", Filter.EMPTY).forGetter(Face::filter)
        ).apply(instance, Face::new));
    }

    /**
     * toFaces writes only non-default faces. fromFaces fills an empty grid from the list, and a
     * later entry with a duplicate key overwrites an earlier one.
     */
    public static final Codec<RouterPreset> CODEC = Face.CODEC.listOf().xmap(RouterPreset::fromFaces, RouterPreset::toFaces);

    /**
     * Travels as NBT rather than through the list codec, so FaceConfig.save and load get the
     * buffer's registry access.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RouterPreset> STREAM_CODEC = StreamCodec.of(
            (buf, preset) -> ByteBufCodecs.COMPOUND_TAG.encode(buf, preset.save(buf)),
            buf -> load(ByteBufCodecs.COMPOUND_TAG.decode(buf), buf));

    /**
     * Indexed [type ordinal][side ordinal]. The constructor is private and face returns copies, so
     * callers cannot reach these cells.
     */
    private final FaceConfig[][] faces;

    private RouterPreset(FaceConfig[][] faces) {
        this.faces = faces;
    }

    private static FaceConfig[][] empty() {
        FaceConfig[][] faces = new FaceConfig[TYPES.length][SIDES.length];
        for (FaceConfig[] row : faces) {
            // Each cell gets its own instance because later steps fill cells in place with
            // copyFrom or setters; one shared instance would make every face alias the same
            // settings.
            for (int i = 0; i < row.length; i++) row[i] = new FaceConfig();
        }
        return faces;
    }

    /** The router's attached faces as they are now. */
    public static RouterPreset copyOf(RouterBlockEntity router) {
        FaceConfig[][] faces = empty();
        for (ResourceType type : TYPES) {
            for (RelativeSide side : SIDES) {
                // Reads the face at the absolute direction the relative side maps to now; for
                // example, the FRONT cell of a router facing north holds its north face.
                faces[type.ordinal()][side.ordinal()].copyFrom(router.face(type, side.toAbsolute(router.facing(), router.spin())));
            }
        }
        return new RouterPreset(faces);
    }

    /** A copy of one face. */
    public FaceConfig face(ResourceType type, RelativeSide side) {
        // Returns a copy so a caller that changes the result leaves the preset untouched.
        FaceConfig copy = new FaceConfig();
        copy.copyFrom(faces[type.ordinal()][side.ordinal()]);
        return copy;
    }

    @Nullable
    public UUID network(ResourceType type, RelativeSide side) {
        return faces[type.ordinal()][side.ordinal()].network();
    }

    /** The distinct networks the faces use, in face order. */
    public List<UUID> distinctNetworks() {
        // Insertion order keeps each network's first occurrence, walking types in enum order and
        // then sides. List.copyOf returns an unmodifiable list.
        Set<UUID> found = new LinkedHashSet<>();
        for (FaceConfig[] row : faces) {
            for (FaceConfig face : row) {
                if (face.network() != null) found.add(face.network());
            }
        }
        return List.copyOf(found);
    }

    /** The same preset with {@code network} cleared from every face. */
    public RouterPreset withoutNetwork(UUID network) {
        // Works on a copy, so this preset stays as it was; all settings other than the network are
        // kept.
        FaceConfig[][] copy = copyFaces();
        for (FaceConfig[] row : copy) {
            for (FaceConfig face : row) {
                if (network.equals(face.network())) face.setNetwork(null);
            }
        }
        return new RouterPreset(copy);
    }

    /** How many faces differ from the default. */
    public int configuredFaces() {
        int count = 0;
        for (FaceConfig[] row : faces) {
            for (FaceConfig face : row) {
                if (!face.isDefault()) count++;
            }
        }
        return count;
    }

    /**
     * Pastes onto a router ({@code only} null: every type). Settings always; a face's network only
     * when the preset has one and the router's current network is none, the same, or one
     * {@code canLeave} lets go.
     */
    public void applyTo(RouterBlockEntity router, @Nullable ResourceType only, Predicate<UUID> canLeave) {
        router.batchChanges(() -> {
            // Only types in LoadedTypes.LIST are pasted, whereas restoreTo walks every type.
            for (ResourceType type : LoadedTypes.LIST) {
                if (only != null && type != only) continue;
                for (RelativeSide side : SIDES) {
                    FaceConfig from = faces[type.ordinal()][side.ordinal()];
                    Direction face = side.toAbsolute(router.facing(), router.spin());
                    router.configureFace(type, face, from.mode(), from.priority(), from.redstone());
                    router.setFilter(type, face, from.filter());
                    UUID current = router.face(type, face).network();
                    UUID wanted = from.network();
                    // A null preset network never clears the router's network; a different one
                    // replaces it only when canLeave allows. Example: the preset says A and the
                    // router face is on B with canLeave(B) false, so mode, priority, redstone and
                    // filter are pasted but the face stays on B.
                    if (wanted != null && (current == null || current.equals(wanted) || canLeave.test(current))) {
                        router.setFaceNetwork(type, face, wanted);
                    }
                }
            }
        });
    }

    /** Puts the router's faces back exactly as in the preset, networks included (undo). */
    public void restoreTo(RouterBlockEntity router) {
        router.batchChanges(() -> {
            for (ResourceType type : TYPES) {
                for (RelativeSide side : SIDES) {
                    FaceConfig from = faces[type.ordinal()][side.ordinal()];
                    Direction face = side.toAbsolute(router.facing(), router.spin());
                    router.configureFace(type, face, from.mode(), from.priority(), from.redstone());
                    router.setFilter(type, face, from.filter());
                    // Writes the network unconditionally, null included, so a face the preset had
                    // unlinked is unlinked again.
                    router.setFaceNetwork(type, face, from.network());
                }
            }
        });
    }

    private FaceConfig[][] copyFaces() {
        FaceConfig[][] copy = empty();
        for (int t = 0; t < faces.length; t++) {
            for (int s = 0; s < faces[t].length; s++) copy[t][s].copyFrom(faces[t][s]);
        }
        return copy;
    }

    /**
     * For example "item/front"; both serialized forms and find use this same key.
     */
    private static String key(ResourceType type, RelativeSide side) {
        return type.key() + "/" + side.key();
    }

    private List<Face> toFaces() {
        List<Face> list = new ArrayList<>();
        for (ResourceType type : TYPES) {
            for (RelativeSide side : SIDES) {
                FaceConfig face = faces[type.ordinal()][side.ordinal()];
                if (face.isDefault()) continue;
                // Enum names are written in lower case, e.g. INSERT as "insert"; parse reads them
                // back ignoring case.
                list.add(new Face(key(type, side), face.mode().name().toLowerCase(Locale.ROOT),
                        Optional.ofNullable(face.network()), face.priority(),
                        face.redstone().name().toLowerCase(Locale.ROOT), face.filter()));
            }
        }
        return list;
    }

    private static RouterPreset fromFaces(List<Face> list) {
        FaceConfig[][] faces = empty();
        for (Face stored : list) {
            FaceConfig face = find(faces, stored.key());
            // An entry whose key matches no type/side pair is dropped rather than failing the
            // whole decode.
            if (face == null) continue;
            // An unrecognised mode or redstone name falls back to NONE or IGNORE.
            face.setMode(parse(PortMode.values(), stored.mode(), PortMode.NONE));
            face.setNetwork(stored.network().orElse(null));
            face.setPriority(stored.priority());
            face.setRedstone(parse(RedstoneMode.values(), stored.redstone(), RedstoneMode.IGNORE));
            face.setFilter(stored.filter());
        }
        return new RouterPreset(faces);
    }

    @Nullable
    private static FaceConfig find(FaceConfig[][] faces, String key) {
        // Linear scan that builds each of the type/side keys in turn and returns null when none
        // matches.
        for (ResourceType type : TYPES) {
            for (RelativeSide side : SIDES) {
                if (key(type, side).equals(key)) return faces[type.ordinal()][side.ordinal()];
            }
        }
        return null;
    }

    private static <E extends Enum<E>> E parse(E[] values, String name, E fallback) {
        for (E value : values) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return fallback;
    }

    private CompoundTag save(RegistryFriendlyByteBuf buf) {
        CompoundTag tag = new CompoundTag();
        for (ResourceType type : TYPES) {
            for (RelativeSide side : SIDES) {
                FaceConfig face = faces[type.ordinal()][side.ordinal()];
                // Default faces are left out; load leaves their cells at the default.
                if (!face.isDefault()) tag.put(key(type, side), face.save(buf.registryAccess()));
            }
        }
        return tag;
    }

    private static RouterPreset load(CompoundTag tag, RegistryFriendlyByteBuf buf) {
        FaceConfig[][] faces = empty();
        for (ResourceType type : TYPES) {
            for (RelativeSide side : SIDES) {
                // Only compound entries are read; a key holding another tag type is ignored and
                // its face stays default.
                if (tag.contains(key(type, side), Tag.TAG_COMPOUND)) {
                    faces[type.ordinal()][side.ordinal()].copyFrom(
                            FaceConfig.load(tag.getCompound(key(type, side)), buf.registryAccess()));
                }
            }
        }
        return new RouterPreset(faces);
    }

    @Override
    public boolean equals(Object o) {
        // Compares cell by cell using FaceConfig's equals; hashCode matches it through
        // deepHashCode.
        return o instanceof RouterPreset p && Arrays.deepEquals(faces, p.faces);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(faces);
    }

    @Override
    public String toString() {
        return "RouterPreset[" + configuredFaces() + " faces]";
    }
}
