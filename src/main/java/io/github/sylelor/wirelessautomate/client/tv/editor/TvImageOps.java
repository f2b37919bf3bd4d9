package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.tv.render.TvArtCache;
import io.github.sylelor.wirelessautomate.tv.TvBackground;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPartStyle;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPieceType;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The editor's image edits: picking a box keeps its aspect, refresh relinks in
 *  place, and the per-TV image budgets guard every entry point. */
final class TvImageOps {
    /** The distinct-picture ceiling checked by {@link #fits}. */
    static int pictureLimit = 8;
    /** The pixel total of the last REFUSED edit — read by the error overlay. */
    static int refusedPixels;

    private TvImageOps() {}

    /** Registers a drawing in the layout; when the id is already registered but
     *  not in use, its bytes are refreshed. */
    static TvLayout withArt(TvLayout layout, TvPixelArt art) {
        TvPixelArt known = layout.image(art.id());
        if (known == null) {
            var images = new java.util.ArrayList<>(layout.images());
            images.add(art);
            return layout.withImages(images);
        }
        // An id still referenced after pruning keeps its registered bytes. Only an unused entry is
        // overwritten here.
        if (known.equals(art) || layout.prunedImages().image(art.id()) != null) return layout;
        return refreshed(layout, art); // bytes refreshed, placements untouched
    }

    /** Refreshes one id with new bytes — placements untouched. */
    static TvLayout refreshed(TvLayout layout, TvPixelArt art) {
        var images = new java.util.ArrayList<>(layout.images());
        // Entries keep their list position. An id that is not registered leaves the list
        // unchanged.
        images.replaceAll(old -> old.id().equals(art.id()) ? art : old);
        return layout.withImages(images);
    }

    /** The pixels the layout costs, counted on the pruned image set. */
    static int usedPixels(TvLayout layout) {
        // Only referenced images count, so orphaned entries cost nothing against the budget.
        return layout.prunedImages().imagePixels();
    }

    /** A drawing looked up in the library mirror — the refresh source. */
    static @Nullable TvPixelArt inLibrary(java.util.UUID id) {
        for (TvPixelArt art : TvLibraryClient.arts()) {
            if (art.id().equals(id)) return art;
        }
        return null;
    }

    /** The library's CURRENT bytes for a piece's drawing, when different — null
     *  otherwise (no id, gone ids, no change). */
    static @Nullable TvPixelArt newer(TvLayout layout, @Nullable java.util.UUID id) {
        if (id == null) return null;
        TvPixelArt latest = inLibrary(id);
        // Null when the library lacks the id or holds equal bytes. An id the layout does not
        // register yet still counts as newer.
        return latest != null && !latest.equals(layout.image(id)) ? latest : null;
    }

    /** Why a selection has nothing to refresh — one instructive line (a
     *  picture, no library entry, or current already). */
    static Component whyNoRefresh(@Nullable java.util.UUID id) {
        // This is checked first so a picture id never reaches the library-based messages.
        if (id != null && id.version() == 8 /* UUIDv8 marks a picture */) {
            return TvEditorText.key("image.refresh.picture");
        }
        return TvEditorText.key(id == null || inLibrary(id) == null
                ? "image.refresh.gone" : "image.refresh.same");
    }

    /** Pulls the newest library bytes of one drawing into the layout. */
    static void refresh(TvEditorDoc doc, int max, @Nullable java.util.UUID id) {
        TvPixelArt latest = newer(doc.draft(), id);
        // When nothing is newer, no edit is made. Otherwise the edit passes the same budget gate
        // as any other change.
        if (latest != null) change(doc, max, layout -> refreshed(layout, latest), "image.refresh");
    }

    /** Whether a change fits the pixel budget, the distinct-art ceiling and the
     *  picture ceiling: within each, or never pushing further over (deletes and
     *  shrinks must stay possible on a TV already past the limit). */
    static boolean fits(TvLayout now, TvLayout next, int max) {
        int nextPixels = usedPixels(next);
        int nextArts = next.referencedImageCount();
        // The escape valve applies per budget. For example, with max=1000 and 1500 used now, 1200
        // is allowed but 1600 is refused.
        return (nextPixels <= max || nextPixels <= usedPixels(now))
                && (nextArts <= TvLayout.MAX_IMAGES || nextArts <= now.referencedImageCount())
                && picturesFit(now, next); // same escape valve, one rule tree
    }

    /** Whether the picture count stays within {@link #pictureLimit}, or does not grow. */
    static boolean picturesFit(TvLayout now, TvLayout next) {
        int nextPictures = next.referencedPictureCount();
        return nextPictures <= pictureLimit || nextPictures <= now.referencedPictureCount();
    }

    /** Records the refused edit's reason on the doc — one place, every gate. */
    private static void failFor(TvEditorDoc doc, TvLayout now, TvLayout next) {
        // Set before doc.fail so the overlay reads this edit's total.
        refusedPixels = usedPixels(next);
        // Only called after fits failed. If the picture rule held, the pixel or distinct-art
        // budget is what broke.
        doc.fail(picturesFit(now, next)
                ? TvEditorDoc.Failure.IMAGES_FULL : TvEditorDoc.Failure.PICTURES_FULL);
    }

    /** The registered drawings a piece set references (the cut/paste snapshot),
     *  in first-seen order. */
    static List<TvPixelArt> artsOf(TvLayout layout, List<TvPiece> pieces) {
        List<TvPixelArt> out = new ArrayList<>();
        for (TvPiece piece : pieces) {
            java.util.Optional<java.util.UUID> ref = piece.type() == TvPieceType.IMAGE
                    ? piece.style().part().image() : java.util.Optional.empty();
            if (ref.isEmpty()) continue;
            TvPixelArt art = layout.image(ref.get());
            // Ids the layout does not register are skipped, and equal drawings are kept once.
            if (art != null && !out.contains(art)) out.add(art);
        }
        return out;
    }

    /** Registers the referenced drawings a pasted piece set arrived without —
     *  from the carried snapshot first, else the local caches; ids resolvable
     *  nowhere stay unregistered. */
    static TvLayout withMissingArts(TvLayout layout, List<TvPixelArt> carried) {
        java.util.Set<java.util.UUID> missing = layout.missingImages();
        if (missing.isEmpty()) return layout;
        var images = new ArrayList<>(layout.images());
        for (java.util.UUID id : missing) {
            TvPixelArt art = null;
            // The carried snapshot wins over the local caches. The lookup order is snapshot,
            // TvArtCache, then library.
            for (TvPixelArt candidate : carried) {
                if (candidate.id().equals(id)) {
                    art = candidate;
                    break;
                }
            }
            if (art == null) art = TvArtCache.byId(id);
            if (art == null) art = inLibrary(id);
            if (art != null) images.add(art);
        }
        // Returns the same instance when nothing could be resolved.
        return images.size() == layout.images().size() ? layout : layout.withImages(images);
    }

    /** Commits a layout carrying pasted pieces with their drawings registered in
     *  the same edit, fitting checked on the registered layout. */
    static boolean commitWithArts(TvEditorDoc doc, int max, TvLayout next,
                                  List<TvPixelArt> carried, TvSelection selection) {
        // Fitting is measured after registration, so the added drawings count toward the budget.
        return commit(doc, max, doc.draft(), withMissingArts(next, carried), selection);
    }

    /** A keyed layout change, refused through the doc when the result would not fit. */
    static boolean change(TvEditorDoc doc, int max, UnaryOperator<TvLayout> edit, Object key) {
        TvLayout before = doc.draft();
        // The edit runs once. The checked result is then committed as is, and the lambda ignores
        // its argument.
        TvLayout next = edit.apply(before);
        if (fits(before, next, max)) {
            doc.changeLayout(layout -> next, key);
            return true;
        }
        failFor(doc, before, next);
        return false;
    }

    /** Builds a new IMAGE piece for the source, sized by {@link TvImageFit} and
     *  centered on the drop point — shared by every drop flavor. */
    private static TvPiece imagePiece(TvEditorDoc doc, TvImageSource source, int cx, int cy) {
        int areaW = doc.area().pixelWidth();
        int areaH = doc.area().pixelHeight();
        int scale = TvImageFit.scale(source.width(), source.height(), areaW, areaH);
        int[] box = TvImageFit.box(source.width(), source.height(), scale, areaW, areaH, cx, cy);
        TvPiece piece = TvPieceAccess.create(TvPieceType.IMAGE, "");
        piece = piece.withBox(box[0], box[1], box[2], box[3]);
        // The scale is stored on the part, where 0 means a proportional fit.
        piece = piece.withStyle(piece.style().withPart(piece.style().part()
                .withImage(java.util.Optional.of(source.id()), scale, TvPartStyle.VAlign.MIDDLE)));
        return piece;
    }

    static boolean choose(TvEditorDoc doc, int max, TvImageSource source) {
        TvLayout before = doc.draft();
        TvSelection selection = doc.selection();
        List<TvPiece> pieces = new ArrayList<>(before.pieces());
        boolean changed = false;
        for (int i = 0; i < selection.size(); i++) {
            int index = selection.get(i);
            // Selection indices past the end of the list are skipped.
            TvPiece piece = index < pieces.size() ? pieces.get(index) : null;
            // Non-image pieces and pieces already showing this source are left alone.
            if (piece == null || piece.type() != TvPieceType.IMAGE
                    || piece.style().part().image().filter(source.id()::equals).isPresent()) continue;
            TvPartStyle part = piece.style().part();
            // Already holding an image → the zoom STAYS; empty → fit the piece.
            int scale = part.image().isPresent()
                    ? part.scale()
                    : TvImageFit.scale(source.width(), source.height(), piece.width(), piece.height());
            pieces.set(index, piece.withStyle(piece.style().withPart(part.withImage(
                    java.util.Optional.of(source.id()), scale, part.valign()))));
            changed = true;
        }
        // No change means no commit and no history entry.
        if (!changed) return false;
        // Order matters here: register, then repoint the pieces, then prune. Pruning before the
        // repoint would drop the new source as unused.
        return commit(doc, max, before, source.addTo(before).withPieces(pieces).withoutUnusedImages(),
                selection); // swapping-out may orphan a drawing — pruned here
    }

    /** Sets the BACKGROUND mosaic: the image tiled over the screen. Scale and
     *  opacity survive an image swap. */
    static boolean chooseMosaic(TvEditorDoc doc, int max, TvImageSource source) {
        TvLayout before = doc.draft();
        TvBackground current = before.background();
        // Picking the current mosaic image is a no-op.
        if (current.image().filter(source.id()::equals).isPresent()) return false;
        TvLayout next = source.addTo(before).withBackground(TvBackground.tiled(
                source.id(), current.scale(), current.opacity())).withoutUnusedImages();
        return commit(doc, max, before, next, doc.selection());
    }

    /** The shared shape of every replacement that moves image references: refuse
     *  when the result breaks a budget ({@link #fits}), else replace, select the
     *  result, and return whether it committed. */
    private static boolean commit(TvEditorDoc doc, int max, TvLayout before,
                                  TvLayout next, TvSelection selection) {
        // Budgets are compared against the caller's before, not a fresh draft.
        if (!fits(before, next, max)) {
            failFor(doc, before, next);
            return false;
        }
        doc.replace(next, selection);
        return true;
    }

    /**
     * The new piece is appended last, which is the top of the stack, and becomes the only
     * selection.
     */
    static boolean insert(TvEditorDoc doc, int max, TvImageSource source, int cx, int cy) {
        TvPiece piece = imagePiece(doc, source, cx, cy);
        TvLayout before = doc.draft();
        List<TvPiece> pieces = new ArrayList<>(before.pieces());
        pieces.add(piece);
        // Adding only adds references, so no prune is needed.
        return commit(doc, max, before, source.addTo(before).withPieces(pieces),
                TvSelection.of(pieces.size() - 1));
    }

    /** Inserts the image through the shared piece insertion (its own placement),
     *  selecting the arrival. */
    static boolean insertFree(TvEditorDoc doc, int max, TvImageSource source) {
        TvLayout before = doc.draft();
        TvEditOps.Edit<TvPiece> edit = TvEditOps.insert(TvPieceAccess.INSTANCE,
                before.pieces(), imagePiece(doc, source, 0, 0),
                doc.area().pixelWidth(), doc.area().pixelHeight());
        return commit(doc, max, before, source.addTo(before).withPieces(edit.pieces()),
                edit.selection());
    }
}
