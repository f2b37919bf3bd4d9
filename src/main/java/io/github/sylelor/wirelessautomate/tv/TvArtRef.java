/*
 * Lightweight reference to a pixel-art image: its id, name, size and content hash, without the
 * pixels. Refs are built from a layout's images and combined into one key. They are written next
 * to an image-stripped layout in the tag sent to clients, and read pulls them back out. matches
 * compares a ref with an art and ignores the hash.
 */
package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public record TvArtRef(UUID id, String name, int width, int height, long hash) {

    public static final String KEY = "art_refs";

    /**
     * Width and height are stored under "w" and "h"; a missing name decodes as "".
     */
    public static final Codec<TvArtRef> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(TvArtRef::id),
            Codec.STRING.optionalFieldOf("name", "").forGetter(TvArtRef::name),
            Codec.INT.fieldOf("w").forGetter(TvArtRef::width),
            Codec.INT.fieldOf("h").forGetter(TvArtRef::height),
            Codec.LONG.fieldOf("hash").forGetter(TvArtRef::hash)
    ).apply(i, TvArtRef::new));

    public static TvArtRef of(TvPixelArt art) {
        return new TvArtRef(art.id(), art.name(), art.width(), art.height(), art.contentHash());
    }

    public static List<TvArtRef> of(TvLayout layout) {
        var images = layout.images();
        if (images.isEmpty()) {
            return List.of();
        }
        var refs = new ArrayList<TvArtRef>(images.size());
        for (var image : images) {
            refs.add(of(image));
        }
        // Returns an immutable copy; a layout without images gets the shared empty list instead.
        return List.copyOf(refs);
    }

    /** Refs com hashes já calculados; null se não há imagens ou a quantidade
     *  de hashes não bate com a de imagens. */
    @Nullable
    public static List<TvArtRef> of(TvLayout layout, long[] hashes) {
        var images = layout.images();
        // For example, two images with three hashes returns null, as does any layout with no
        // images.
        if (images.isEmpty() || hashes.length != images.size()) {
            return null;
        }
        var refs = new ArrayList<TvArtRef>(images.size());
        for (int i = 0; i < hashes.length; ++i) {
            var art = images.get(i);
            refs.add(new TvArtRef(art.id(), art.name(), art.width(), art.height(), hashes[i]));
        }
        return List.copyOf(refs);
    }

    /** Combina os hashes das refs; 0 só pra lista vazia. */
    public static long key(List<TvArtRef> refs) {
        if (refs.isEmpty()) {
            return 0L;
        }
        long key = 1L;
        for (int i = 0; i < refs.size(); ++i) {
            // Order-sensitive polynomial mix in wrapping long arithmetic, where M is the constant:
            // one ref with hash h gives M + h, and two give (M + h1)·M + h2.
            key = key * -7046029254386353131L + refs.get(i).hash;
        }
        // A non-empty list whose mix happens to be 0 is mapped to 1, so 0 stays reserved for the
        // empty list.
        return key == 0L ? 1L : key;
    }

    /** Mesmo id, nome e tamanho; o hash não entra na comparação. */
    public boolean matches(TvPixelArt art) {
        return art.id().equals(this.id)
                && art.name().equals(this.name)
                && art.width() == this.width
                && art.height() == this.height;
    }

    public static CompoundTag clientTag(TvLayout layout, List<TvArtRef> refs) {
        // Images are dropped from the encoded layout and only their refs travel, under KEY.
        // getOrThrow throws if encoding fails.
        var bare = layout.images().isEmpty() ? layout : layout.withImages(List.of());
        var tag = (CompoundTag) TvLayout.CODEC.encodeStart(NbtOps.INSTANCE, bare).getOrThrow();
        if (!refs.isEmpty()) {
            var list = new ListTag();
            for (var ref : refs) {
                list.add(CODEC.encodeStart(NbtOps.INSTANCE, ref).getOrThrow());
            }
            tag.put(KEY, list);
        }
        return tag;
    }

    /** null quando o tag não tem a lista; lê no máximo 256 refs. */
    @Nullable
    public static List<TvArtRef> read(@Nullable Tag layout) {
        if (!(layout instanceof CompoundTag tag) || !(tag.get(KEY) instanceof ListTag list)) {
            return null;
        }
        var refs = new ArrayList<TvArtRef>(Math.min(list.size(), 256));
        // Entries that fail to decode are skipped without error and don't count toward the 256
        // cap; the order of the rest is kept.
        for (int i = 0; i < list.size() && refs.size() < 256; ++i) {
            CODEC.parse(NbtOps.INSTANCE, list.get(i)).result().ifPresent(refs::add);
        }
        return List.copyOf(refs);
    }
}
