package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.packet.TvLayoutPayload;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvArtRef;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvCodes;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPiece;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvSavedLayouts;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The layout code buttons: export a layout to the clipboard as a code or as text, and import one
 * from the clipboard onto the open screen.
 *
 * <p>On import, pieces are scaled to the screen when needed, bindings whose source this screen cannot
 * reach are dropped, and the result is clamped to the screen area and checked against the size limits.
 */
final class TvLayoutCode {
    private TvLayoutCode() {}

    static void add(TvForm form, TvPropsCtx ctx) {
        // Two 59 px buttons at x=0 and x=61 leave a 2 px gap within the 120 px row.
        int half = 59;
        form.add(new CodeButton(form.font, "base.layout.export", 0, form.y(), half,
                () -> copy(ctx, false)));
        form.add(new CodeButton(form.font, "base.layout.import", 120 - half, form.y(), half,
                () -> paste(ctx)));
        form.endRow(11);
        form.add(new CodeButton(form.font, "base.layout.text", 0, form.y(), 120,
                () -> copy(ctx, true)));
        form.endRow(11);
    }

    /** The exported text is Portuguese when the game language is Portuguese, English otherwise. */
    static boolean english() {
        // A prefix match, so every Portuguese locale such as pt_br or pt_pt counts as Portuguese.
        return !Minecraft.getInstance().getLanguageManager().getSelected().startsWith("pt");
    }

    private static void copy(TvPropsCtx ctx, boolean text) {
        TvEditorDoc doc = ctx.doc();
        TvComponent saved = TvLayoutPicker.mine(ctx);
        // When this screen uses a saved layout, that layout is exported at its own size instead of
        // the draft. It carries the default theme and no image list, and withArts then adds the
        // images it needs.
        boolean fromSaved = saved != null && saved.layout().isPresent();
        TvLayout layout = doc.draft();
        int w = doc.area().pixelWidth(), h = doc.area().pixelHeight();
        if (fromSaved) {
            TvComponent.Layout from = saved.layout().get();
            layout = TvLayout.of(saved.pieces(), TvTheme.DEFAULT,
                    from.background(), from.scanlines(), List.of(), saved.pictures());
            w = from.width();
            h = from.height();
        }
        // Unused images are dropped first so that withArts only looks up art that the pieces
        // reference.
        TvLayout full = withArts(layout.withoutUnusedImages(), doc);
        if (full == null) {
            TvCodeNotice.show(TvCodeNotice.Kind.MISSING_ART);
            return;
        }
        // These are effectively final copies for the lambda below.
        int fw = w, fh = h;
        if (full.pictures().isEmpty()) {
            finishCopy(full, fw, fh, fromSaved, text, java.util.Map.of(), false);
            return;
        }
        // Reads every picture's bytes from disk, then finishes on the client thread keyed by hash.
        List<io.github.sylelor.wirelessautomate.tv.TvPicture> pictures = full.pictures();
        List<java.util.concurrent.CompletableFuture<byte[]>> reads = new java.util.ArrayList<>(pictures.size());
        for (io.github.sylelor.wirelessautomate.tv.TvPicture picture : pictures) {
            reads.add(io.github.sylelor.wirelessautomate.client.tv.image.TvImageDisk.read(picture.hash()));
        }
        // The callback hops to the client thread before touching the clipboard and notices. A null
        // result counts as an unread picture.
        java.util.concurrent.CompletableFuture.allOf(reads.toArray(new java.util.concurrent.CompletableFuture[0]))
                .whenComplete((done, error) -> Minecraft.getInstance().execute(() -> {
                    // The map is keyed by picture hash, in picture order.
                    java.util.Map<String, byte[]> data = new java.util.LinkedHashMap<>();
                    for (int i = 0; i < pictures.size(); i++) {
                        byte[] bytes = reads.get(i).getNow(null);
                        if (bytes != null) {
                            data.put(pictures.get(i).hash(), bytes);
                        }
                    }
                    finishCopy(full, fw, fh, fromSaved, text, data, data.size() < pictures.size());
                }));
    }

    private static void finishCopy(TvLayout layout, int w, int h, boolean fromSaved, boolean text,
                                   java.util.Map<String, byte[]> data, boolean missing) {
        // Picture data is embedded only when every picture was read and the code still fits; otherwise
        // the code falls back to the form without picture data and the user is told.
        String code = missing ? null
                : text ? TvCodes.layoutText(layout, w, h, fromSaved, english(), data)
                        : TvCodes.layout(layout, w, h, fromSaved, data);
        // The export is by reference only when embedding failed and there are pictures to
        // reference.
        boolean byReference = code == null && !layout.pictures().isEmpty();
        if (code == null) {
            code = text ? TvCodes.layoutText(layout, w, h, fromSaved, english())
                    : TvCodes.layout(layout, w, h, fromSaved);
        }
        // Still null means the code is too big even without picture data.
        if (code == null) {
            TvCodeNotice.show(TvCodeNotice.Kind.TOO_BIG);
            return;
        }
        Minecraft.getInstance().keyboardHandler.setClipboard(code);
        TvCodeNotice.show(byReference
                ? TvCodeNotice.Kind.PICTURES_BY_REFERENCE : TvCodeNotice.Kind.COPIED);
    }

    /**
     * Embeds the art the layout references but does not carry, looked up in the draft, the block's art
     * references and the library; null when any of it cannot be found.
     */
    @Nullable
    private static TvLayout withArts(TvLayout layout, TvEditorDoc doc) {
        java.util.Set<java.util.UUID> missing = layout.missingImages();
        if (missing.isEmpty()) return layout;
        // Art refs are read only when a world is loaded and the block at the doc's position is a
        // TV block entity.
        List<TvArtRef> refs = Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getBlockEntity(doc.pos())
                instanceof io.github.sylelor.wirelessautomate.tv.TvBlockEntity tv
                ? tv.artRefs() : List.of();
        List<TvPixelArt> images = new java.util.ArrayList<>(layout.images());
        for (java.util.UUID id : missing) {
            // Lookup order is the draft, then the block's art refs through the cache, then the
            // library. The first match wins.
            TvPixelArt art = doc.draft().image(id);
            for (int i = 0; art == null && i < refs.size(); i++) {
                if (refs.get(i).id().equals(id)) art = io.github.sylelor.wirelessautomate.client.tv.render.TvArtCache.find(refs.get(i));
            }
            if (art == null) art = TvImageOps.inLibrary(id);
            // A single image that cannot be found aborts the whole export.
            if (art == null) return null;
            images.add(art);
        }
        return layout.withImages(images);
    }

    private static void paste(TvPropsCtx ctx) {
        String clipboard = Minecraft.getInstance().keyboardHandler.getClipboard();
        // An image on the clipboard is sent as a picture instead of being read as a layout code.
        if (TvPictureSend.pasteIfImage(ctx.actions(), clipboard)) return;
        TvCodes.Read<TvCodes.Layout> result = TvCodes.readLayout(clipboard);
        TvCodes.Layout code = result.value();
        if (code == null) {
            TvCodeNotice.failed(result);
            return;
        }
        TvEditorDoc doc = ctx.doc();
        TvArea area = doc.area();
        TvLayout read = code.layout();
        // Pieces are rescaled from the code's pixel size to this screen's area only when the code
        // says so.
        List<TvPiece> pieces = code.needsScale(area.pixelWidth(), area.pixelHeight())
                ? TvSavedLayouts.scale(read.pieces(), code.width(), code.height(),
                        area.pixelWidth(), area.pixelHeight())
                : read.pieces();
        TvTheme theme = code.keepTheme() ? doc.draft().theme() : read.theme();
        TvCodes.Pruned pruned = TvCodes.withoutBindings(
                TvLayout.of(pieces, theme, read.background(), read.scanlines(), read.images(), read.pictures()),
                binding -> available(binding, ctx));
        // Order matters: unreachable bindings are pruned, then the layout is clamped to the area,
        // then unused images are dropped. fits then judges the final layout.
        TvLayout next = pruned.layout().clampedTo(area).prunedImages();
        if (!fits(next, ctx.actions())) {
            TvCodeNotice.show(TvCodeNotice.Kind.TOO_BIG);
            return;
        }
        // The whole layout is replaced, and the selection is cleared because old indices no longer
        // point at the same pieces.
        doc.changeLayout(layout -> next, null);
        doc.select(TvSelection.EMPTY, 0);
        // Picture data carried by the code is uploaded to the library when it is not there yet.
        sendPictures(ctx.actions(), code.pictureData());
        // The count covers bindings the code dropped plus those pruned here as unreachable.
        int dropped = code.dropped() + pruned.removed();
        if (dropped > 0) {
            TvCodeNotice.show(TvCodeNotice.Kind.BINDINGS_DROPPED, dropped);
        }
    }

    /** Offers each drawing the code carries to the library that the library does not already hold. */
    private static void sendPictures(TvEditorActions actions, java.util.Map<String, byte[]> data) {
        if (data.isEmpty() || !actions.images().canUpload()) return;
        for (java.util.Map.Entry<String, byte[]> entry : data.entrySet()) {
            boolean have = false;
            // The library is scanned per entry, and a picture counts as present when its hash
            // matches.
            for (io.github.sylelor.wirelessautomate.tv.TvLibraryPicture picture : TvLibraryClient.pictures()) {
                have |= picture.picture().hash().equals(entry.getKey());
            }
            if (!have) TvPictureSend.send(actions, entry.getValue(), "");
        }
    }

    /** Whether the binding's source is reachable from this screen. */
    private static boolean available(TvBinding binding, TvPropsCtx ctx) {
        return switch (binding.source()) {
            case STORAGE -> ctx.data().links().stream()
                    .anyMatch(link -> link.pos().equals(binding.storage().pos()));
            case NETWORK -> ctx.networks().stream()
                    .anyMatch(network -> network.id().equals(binding.network()));
            // The clock needs no link or network, so it is always kept.
            case CLOCK -> true;
        };
    }

    /** Whether the layout stays within the image, picture and size limits for sending. */
    private static boolean fits(TvLayout layout, TvEditorActions actions) {
        // The image count and encoded size are capped at 256 and 262144 bytes whatever the actions
        // allow.
        return layout.imagePixels() <= actions.maxImagePixels()
                && layout.referencedImageCount() <= TvLayout.MAX_IMAGES
                && layout.referencedPictureCount() <= actions.images().maxPerScreen()
                && TvLayoutPayload.clientSize(layout) <= actions.maxLayoutBytes()
                && TvLayoutPayload.encodedSize(layout) <= TvLayoutPayload.MAX_BYTES;
    }

    private static final class CodeButton extends TvControl {
        private final Font font;
        private final TvEditorPaint.Label label;
        private final Component tip;
        private final Runnable action;

        CodeButton(Font font, String id, int x, int y, int w, Runnable action) {
            // Height 11 matches the endRow(11) steps in add.
            super(id, x, y, w, 11);
            this.font = font;
            this.label = TvEditorPaint.label(font, TvPropsCtx.key(id), w - 4);
            this.tip = TvPropsCtx.key(id + ".tip");
            this.action = action;
        }

        @Override
        void render(GuiGraphics g, int mouseX, int mouseY) {
            TvEditorPaint.button(g, font, ax, ay, w, h, label, contains(mouseX, mouseY), true);
        }

        @Override
        @Nullable Component tooltip(double mouseX, double mouseY) {
            return contains(mouseX, mouseY) ? tip : null;
        }

        @Override
        boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!contains(mouseX, mouseY)) return false;
            action.run();
            return true;
        }
    }
}
