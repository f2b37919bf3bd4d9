package io.github.sylelor.wirelessautomate.tv;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * The description of one screen: its pieces, the screen {@linkplain TvTheme theme}, the
 * {@linkplain TvBackground background}, whether scanlines are on, the pixel-art {@linkplain #images}
 * and {@linkplain #pictures} it uses, and the bindings its pieces watch, in first-reference order.
 *
 * <p>The constructor canonicalizes: images and pictures are de-duplicated by id (first occurrence
 * wins), and {@link #bindings()} and the id lookups are always derived from the other components,
 * so decoded layouts cannot drift out of sync with their pieces.
 *
 * <p>Reads are lenient: a piece, image or picture that fails to decode is skipped while the rest of
 * the list survives, and each list is capped while reading. When piece reads skipped anything, a
 * DEBUG count is logged.
 */
public record TvLayout(List<TvPiece> pieces, TvTheme theme, TvBackground background, boolean scanlines,
        List<TvPixelArt> images, List<TvPicture> pictures, List<TvBinding> bindings,
        Map<UUID, TvPixelArt> imagesById, Map<UUID, TvPicture> picturesById) {

    /** The cap on how many pieces are read from a decoded layout. */
    public static final int HARD_CAP = 512;

    /** The cap on how many images are read from a decoded layout. */
    public static final int MAX_IMAGES = 256;

    /** The cap on how many pictures are read from a decoded layout. */
    public static final int MAX_PICTURES = 64;

    /**
     * The lenient {@link #pictures} codec: each element reads independently, skipping only the
     * elements that fail to decode, up to {@link #MAX_PICTURES}.
     */
    private static final Codec<List<TvPicture>> LENIENT_PICTURES = Codec.PASSTHROUGH.listOf()
            .xmap(pieces -> {
                // Initial capacity is bounded by the cap so a huge input list doesn't size the
                // buffer.
                List<TvPicture> read = new ArrayList<>(Math.min(pieces.size(), MAX_PICTURES));
                for (Dynamic<?> picture : pieces) {
                    if (read.size() >= MAX_PICTURES) {
                        break;
                    }
                    TvPicture.CODEC.parse(picture).result().ifPresent(read::add);
                }
                return read;
            }, pictures -> {
                List<Dynamic<?>> records = new ArrayList<>(pictures.size());
                for (TvPicture picture : pictures) {
                    // Encoding is strict: getOrThrow throws if any picture fails to encode. Each
                    // element is built as NBT and wrapped with NbtOps, and PASSTHROUGH converts it
                    // to whatever format the outer encode targets.
                    records.add(new Dynamic<>(NbtOps.INSTANCE, TvPicture.CODEC.encodeStart(NbtOps.INSTANCE, picture)
                            .getOrThrow()));
                }
                return records;
            });

    /**
     * The lenient {@link #images} codec: each element reads independently, skipping only the
     * elements that fail to decode, up to {@link #MAX_IMAGES}.
     */
    private static final Codec<List<TvPixelArt>> LENIENT_IMAGES = Codec.PASSTHROUGH.listOf()
            .xmap(pieces -> {
                List<TvPixelArt> read = new ArrayList<>(Math.min(pieces.size(), MAX_IMAGES));
                for (Dynamic<?> image : pieces) {
                    if (read.size() >= MAX_IMAGES) {
                        break;
                    }
                    TvPixelArt.CODEC.parse(image).result().ifPresent(read::add);
                }
                return read;
            }, images -> {
                List<Dynamic<?>> records = new ArrayList<>(images.size());
                for (TvPixelArt image : images) {
                    records.add(new Dynamic<>(NbtOps.INSTANCE, TvPixelArt.CODEC.encodeStart(NbtOps.INSTANCE, image)
                            .getOrThrow()));
                }
                return records;
            });

    /**
     * The lenient {@link #pieces} codec: each piece reads independently, skipping only the pieces
     * that fail to decode, up to {@link #HARD_CAP}; the number of dropped pieces is logged.
     */
    private static final Codec<List<TvPiece>> LENIENT_PIECES = Codec.PASSTHROUGH.listOf()
            .xmap(pieces -> {
                List<TvPiece> read = new ArrayList<>(Math.min(pieces.size(), HARD_CAP));
                for (Dynamic<?> piece : pieces) {
                    // The cap counts pieces read, not entries seen, so failed entries don't use it
                    // up. Entries past the cap are never parsed.
                    if (read.size() >= HARD_CAP) {
                        break;
                    }
                    Optional<TvPiece> decoded = TvPiece.CODEC.parse(piece).result();
                    decoded.ifPresent(read::add);
                }
                // Failed entries and every entry past the cap are counted alike. 600 valid entries
                // give 512 pieces and 88 skipped.
                int skipped = pieces.size() - read.size();
                if (skipped > 0) {
                    WirelessAutomate.LOGGER.debug("Tela de Sinal: {} peças largadas ao ler o layout", skipped);
                }
                return read;
            }, TvLayout::dynamics);

    /**
     * Decoding goes through of(), so decoded lists are de-duplicated and the derived components
     * rebuilt. Bindings and the id maps are never written. A pieces value that isn't a readable
     * list fails the whole decode, while a bad value in any other field falls back to its default.
     */
    public static final Codec<TvLayout> CODEC = RecordCodecBuilder.create(i -> i
            .group(LENIENT_PIECES.optionalFieldOf("pieces", List.of()).forGetter(TvLayout::pieces),
                    TvCodecs.THEME.lenientOptionalFieldOf("theme", TvTheme.DEFAULT)
                            .forGetter(TvLayout::theme),
                    TvBackground.CODEC.lenientOptionalFieldOf("background", TvBackground.DEFAULT)
                            .forGetter(TvLayout::background),
                    Codec.BOOL.lenientOptionalFieldOf("scanlines", false).forGetter(TvLayout::scanlines),
                    LENIENT_IMAGES.lenientOptionalFieldOf("images", List.of())
                            .forGetter(TvLayout::images),
                    LENIENT_PICTURES.lenientOptionalFieldOf("pictures", List.of())
                            .forGetter(TvLayout::pictures))
            .apply(i, (pieces, theme, background, scanlines, images, pictures) -> of(pieces, theme,
                    background, scanlines, images, pictures)));

    /** An empty screen: no pieces, default theme and background, no scanlines. */
    public static final TvLayout EMPTY = of(List.of());

    /**
     * The bindings and both id maps passed in are ignored and rebuilt below, so a caller can't
     * hand in lookups that disagree with the lists.
     */
    public TvLayout {
        // Defensive copy.
        pieces = List.copyOf(pieces);
        // Derived from the bindings the pieces actually reference, first-reference order: every
        // piece's own binding first, then each rule's, piece by piece. A LinkedHashSet collects it
        // so a binding shared across many pieces carries one entry, not one per reference.
        Set<TvBinding> distinct = new LinkedHashSet<>();
        for (TvPiece piece : pieces) {
            piece.binding().ifPresent(distinct::add);
        }
        // A second pass, so every piece binding comes before any rule binding. Pieces A (binding
        // x, rule z) and B (binding y) give x, y, z, not x, z, y. bindingIndex reports positions
        // in this order.
        for (TvPiece piece : pieces) {
            for (TvRule rule : piece.rules()) {
                rule.bind().ifPresent(distinct::add);
            }
        }
        bindings = List.copyOf(distinct);
        // First occurrence wins on an id seen twice.
        Map<UUID, TvPixelArt> byId = new LinkedHashMap<>();
        for (TvPixelArt image : images) {
            byId.putIfAbsent(image.id(), image);
        }
        images = List.copyOf(byId.values());
        // Map.copyOf keeps no order, so the list carries the order and the map only serves
        // lookups. A null id throws here.
        imagesById = Map.copyOf(byId);
        // Same shape for pictures.
        Map<UUID, TvPicture> picturesByHash = new LinkedHashMap<>();
        for (TvPicture picture : pictures) {
            picturesByHash.putIfAbsent(picture.id(), picture);
        }
        pictures = List.copyOf(picturesByHash.values());
        picturesById = Map.copyOf(picturesByHash);
    }

    /** Encodes {@code pieces} into the lenient codec's dynamic list — the inverse of the read. */
    private static List<Dynamic<?>> dynamics(List<TvPiece> pieces) {
        List<Dynamic<?>> records = new ArrayList<>(pieces.size());
        for (TvPiece piece : pieces) {
            records.add(new Dynamic<>(NbtOps.INSTANCE, TvPiece.CODEC.encodeStart(NbtOps.INSTANCE, piece)
                    .getOrThrow()));
        }
        return records;
    }

    /** A plain screen with the default theme and background and no scanlines. */
    public static TvLayout of(List<TvPiece> pieces) {
        return of(pieces, TvTheme.DEFAULT, TvBackground.DEFAULT, false);
    }

    /** A screen without images or pictures. */
    public static TvLayout of(List<TvPiece> pieces, TvTheme theme, TvBackground background,
            boolean scanlines) {
        return of(pieces, theme, background, scanlines, List.of());
    }

    /** A screen carrying {@code images} but no pictures. */
    public static TvLayout of(List<TvPiece> pieces, TvTheme theme, TvBackground background,
            boolean scanlines, List<TvPixelArt> images) {
        return of(pieces, theme, background, scanlines, images, List.of());
    }

    /** A screen carrying {@code images} and {@code pictures}; the derived components are rebuilt. */
    public static TvLayout of(List<TvPiece> pieces, TvTheme theme, TvBackground background,
            boolean scanlines, List<TvPixelArt> images, List<TvPicture> pictures) {
        // The empty bindings and maps are placeholders; the constructor replaces all three.
        return new TvLayout(pieces, theme, background, scanlines, images, pictures, List.of(), Map.of(), Map.of());
    }

    /** This layout with {@code pieces} swapped in — the rest is kept. */
    public TvLayout withPieces(List<TvPiece> pieces) {
        // Each with-method goes through of(), so the libraries are de-duplicated again and the
        // bindings rebuilt from the current pieces.
        return of(pieces, theme, background, scanlines, images, pictures);
    }

    /** This layout with {@link #theme} swapped in — the rest is kept. */
    public TvLayout withTheme(TvTheme theme) {
        return of(pieces, theme, background, scanlines, images, pictures);
    }

    /** This layout with {@link #background} swapped in — the rest is kept. */
    public TvLayout withBackground(TvBackground background) {
        return of(pieces, theme, background, scanlines, images, pictures);
    }

    /** This layout with {@link #scanlines} set — the rest is kept. */
    public TvLayout withScanlines(boolean scanlines) {
        return of(pieces, theme, background, scanlines, images, pictures);
    }

    /** This layout with the pixel-art library swapped in — the rest is kept. */
    public TvLayout withImages(List<TvPixelArt> images) {
        return of(pieces, theme, background, scanlines, images, pictures);
    }

    /** This layout with the picture library swapped in — the rest is kept. */
    public TvLayout withPictures(List<TvPicture> pictures) {
        return of(pieces, theme, background, scanlines, images, pictures);
    }

    /** The image for {@code id}, or {@code null} when the library doesn't hold it. */
    public @Nullable TvPixelArt image(UUID id) {
        return imagesById.get(id);
    }

    /** The picture for {@code id}, or {@code null} when the library doesn't hold it. */
        public @Nullable TvPicture picture(UUID id) {
        return picturesById.get(id);
    }

    /** The hashes of this layout's pictures, in list order. */
    public List<String> pictureHashes() {
        if (pictures.isEmpty()) {
            return List.of();
        }
        // Ids are de-duplicated but hashes are not, so two pictures can contribute the same hash.
        // The empty case returns an immutable list; otherwise a new mutable one.
        List<String> owed = new ArrayList<>(pictures.size());
        for (TvPicture picture : pictures) {
            owed.add(picture.hash());
        }
        return owed;
    }

    /** Whether either library carries {@code id}. */
    private boolean has(UUID id) {
        // An id counts as held if either library has it.
        return imagesById.containsKey(id) || picturesById.containsKey(id);
    }

    /** The total pixel count across the whole image library. */
    public int imagePixels() {
        int total = 0;
        for (TvPixelArt image : images) {
            total += image.pixelCount();
        }
        return total;
    }

    /** The image ids this layout references: IMAGE pieces plus a tiled background. */
    private Set<UUID> referencedImages() {
        // A HashSet, so iteration order is unspecified. Entries appended in withMissingImagesFrom
        // follow this order, not piece order.
        Set<UUID> referenced = new HashSet<>();
        for (TvPiece piece : pieces) {
            if (piece.type() == TvPieceType.IMAGE) {
                // Only IMAGE pieces count; an image on another piece type's part is not a
                // reference.
                piece.style().part().image().ifPresent(referenced::add);
            }
        }
        if (background.kind() == TvBackground.Kind.TILED) {
            background.image().ifPresent(referenced::add);
        }
        return referenced;
    }

    /** How many distinct images the layout references. */
    public int referencedImageCount() {
        return referencedImages().size();
    }

    /** The referenced ids no library carries (empty when whole). */
    public Set<UUID> missingImages() {
        // referencedImages builds a fresh set, so removing from it touches nothing else.
        Set<UUID> missing = referencedImages();
        missing.removeAll(imagesById.keySet());
        missing.removeAll(picturesById.keySet());
        return missing;
    }

    /** How many of the referenced ids this layout holds as pictures. */
    public int referencedPictureCount() {
        int streamed = 0;
        for (UUID id : referencedImages()) {
            if (picturesById.containsKey(id)) {
                streamed++;
            }
        }
        return streamed;
    }

    /**
     * This layout with every image and picture {@code from} carries for the ids this layout
     * references but doesn't hold. Returns this layout unchanged when nothing is added.
     */
    public TvLayout withMissingImagesFrom(TvLayout from) {
        if (from.images.isEmpty() && from.pictures.isEmpty()) {
            return this;
        }
        List<TvPixelArt> mergedImages = null;
        List<TvPicture> mergedPictures = null;
        for (UUID id : referencedImages()) {
            // Ids held in either library are skipped, so nothing already present is added again.
            if (has(id)) {
                continue;
            }
            TvPixelArt art = from.imagesById.get(id);
            if (art != null) {
                if (mergedImages == null) {
                    mergedImages = new ArrayList<>(images);
                }
                mergedImages.add(art);
            }
            // Not an else: an id that from holds in both libraries is added to both.
            TvPicture picture = from.picturesById.get(id);
            if (picture != null) {
                if (mergedPictures == null) {
                    mergedPictures = new ArrayList<>(pictures);
                }
                mergedPictures.add(picture);
            }
        }
        // Returning this keeps identity when from holds none of the missing ids.
        if (mergedImages == null && mergedPictures == null) {
            return this;
        }
        return of(pieces, theme, background, scanlines,
                mergedImages == null ? images : mergedImages,
                mergedPictures == null ? pictures : mergedPictures);
    }

    /** This layout with unreferenced images and pictures dropped; unchanged when nothing is dropped. */
    public TvLayout withoutUnusedImages() {
        if (images.isEmpty() && pictures.isEmpty()) {
            return this;
        }
        // Unlike prunedImages, this leaves pieces and the background as they are, even when they
        // reference ids no library holds.
        Set<UUID> referenced = referencedImages();
        List<TvPixelArt> kept = new ArrayList<>(images.size());
        for (TvPixelArt image : images) {
            if (referenced.contains(image.id())) {
                kept.add(image);
            }
        }
        List<TvPicture> keptPictures = usedPictures(referenced);
        // kept is a subsequence of images, so equal sizes mean nothing was dropped and this
        // instance can be returned.
        return kept.size() == images.size() && keptPictures.size() == pictures.size()
                ? this
                : of(pieces, theme, background, scanlines, kept, keptPictures);
    }

    /** {@code pictures} restricted to {@code used}'s ids; the same list when there are none. */
    private List<TvPicture> usedPictures(Set<UUID> used) {
        if (pictures.isEmpty()) {
            // Returns the same instance so callers' size checks see no change.
            return pictures;
        }
        List<TvPicture> kept = new ArrayList<>(pictures.size());
        for (TvPicture picture : pictures) {
            if (used.contains(picture.id())) {
                kept.add(picture);
            }
        }
        return kept;
    }

    /**
     * This layout with its libraries pruned to what the pieces and background use: image pieces
     * whose id no library holds lose their image, and a tiled background whose image is missing
     * falls back to the default. Returns this layout unchanged when nothing changes.
     */
    public TvLayout prunedImages() {
        Set<UUID> used = new HashSet<>();
        List<TvPiece> prunedPieces = null;
        // Indexed so the replacement lands at the same position in the copy.
        for (int i = 0; i < pieces.size(); i++) {
            TvPiece piece = pieces.get(i);
            if (piece.type() != TvPieceType.IMAGE) {
                continue;
            }
            Optional<UUID> ref = piece.style().part().image();
            if (ref.isEmpty()) {
                continue;
            }
            if (has(ref.get())) {
                used.add(ref.get());
            } else {
                if (prunedPieces == null) {
                    // Copied on the first change only, so an untouched layout allocates no piece
                    // list.
                    prunedPieces = new ArrayList<>(pieces);
                }
                TvPartStyle part = piece.style().part();
                // Only the image reference is cleared; scale and vertical alignment carry over.
                prunedPieces.set(i, piece.withStyle(piece.style()
                        .withPart(part.withImage(Optional.empty(), part.scale(), part.valign()))));
            }
        }
        TvBackground prunedBackground = background;
        if (background.kind() == TvBackground.Kind.TILED) {
            // A tiled background with no image also falls back to the default.
            if (background.image().isPresent() && has(background.image().get())) {
                used.add(background.image().get());
            } else {
                prunedBackground = TvBackground.DEFAULT;
            }
        }
        List<TvPixelArt> kept = new ArrayList<>(used.size());
        for (TvPixelArt image : images) {
            if (used.contains(image.id())) {
                kept.add(image);
            }
        }
        List<TvPicture> keptPictures = usedPictures(used);
        // prunedBackground is compared by reference, and it differs only when it was reassigned
        // above.
        if (prunedPieces == null && prunedBackground == background && kept.size() == images.size()
                && keptPictures.size() == pictures.size()) {
            return this;
        }
        return of(prunedPieces == null ? pieces : prunedPieces, theme, prunedBackground, scanlines, kept,
                keptPictures);
    }

    /**
     * True for a screen with nothing on it at all: no pieces, the default theme, the default
     * background and no scanlines.
     */
    public boolean blank() {
        // Images and pictures don't count, so a layout holding only unused library entries is
        // still blank.
        return pieces.isEmpty() && !scanlines && theme.equals(TvTheme.DEFAULT)
                && background.equals(TvBackground.DEFAULT);
    }

    /**
     * The position of {@code binding} in this layout's first-reference order, or {@code -1} when
     * the layout doesn't reference it.
     */
    public int bindingIndex(TvBinding binding) {
        return bindings.indexOf(binding);
    }

    /**
     * This layout with every piece clamped onto {@code area}'s pixel grid: size clipped to the
     * area, position nudged so the whole box fits.
     */
    public TvLayout clampedTo(TvArea area) {
        int maxW = area.pixelWidth();
        int maxH = area.pixelHeight();
        List<TvPiece> clamped = new ArrayList<>(pieces.size());
        for (TvPiece piece : pieces) {
            // Size is clipped first so that maxW - w and maxH - h are never below zero. In a
            // 100-pixel-wide area, x 90 with width 30 keeps width 30 and moves to x 70, and width
            // 150 becomes 100 at x 0.
            int w = Math.min(piece.width(), maxW);
            int h = Math.min(piece.height(), maxH);
            clamped.add(piece.withBox(TvText.clamp(piece.x(), 0, maxW - w), TvText.clamp(piece.y(), 0, maxH - h), w, h));
        }
        // Always builds a new layout, even when no piece moved.
        return of(clamped, theme, background, scanlines, images, pictures);
    }
}
