package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.tv.TvPreviewValues;
import io.github.sylelor.wirelessautomate.client.tv.image.TvImageUploader;
import io.github.sylelor.wirelessautomate.client.tv.render.TvArtCache;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.TvLayoutPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvStorageContentsRequestPayload;
import io.github.sylelor.wirelessautomate.tv.TvBinding;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvLayout;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.GlobalPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Effect boundary of the TV editor.
 *
 * <p>Every outbound operation the canvas and panels perform goes through here, so the
 * preview editor can be the same UI with nothing sent to the server.
 */
public final class TvEditorActions {

    /**
     * Outcome of a save: the payload was sent, the preview kept it locally, or it was over
     * the size caps and not sent.
     */
    enum Saved {
        SENT,
        LOCAL,
        TOO_BIG
    }

    private final int containerId;
    private final boolean preview;
    private final int maxLayoutBytes;
    private final int maxArts;
    private final int maxImagePixels;
    private final TvMenu.ImageRules images;

    /**
     * Constructing an instance also sets the shared TvImageOps.pictureLimit, so the most recently
     * built instance decides it.
     */
    public TvEditorActions(final int containerId, final boolean preview, final int maxLayoutBytes, final int maxArts, final int maxImagePixels, final TvMenu.ImageRules images) {
        this.containerId = containerId;
        this.preview = preview;
        this.maxLayoutBytes = maxLayoutBytes;
        this.maxArts = maxArts;
        this.maxImagePixels = maxImagePixels;
        this.images = images;
        //the picture cap follows this editor's image rules
        TvImageOps.pictureLimit = images.maxPerScreen();
    }

    TvMenu.ImageRules images() {
        return images;
    }

    int containerId() {
        return containerId;
    }

    int maxLayoutBytes() {
        return maxLayoutBytes;
    }

    int maxArts() {
        return maxArts;
    }

    int maxImagePixels() {
        return maxImagePixels;
    }

    /**
     * Persists the layout without its unused images: the live editor sends the save
     * payload, the preview keeps the layout local, and anything over the size caps is
     * not sent.
     */
    Saved save(final TvLayout draft) {
        // Unused images are dropped before the size checks, so they never count against the caps.
        final TvLayout layout = draft.withoutUnusedImages();

        //check both the client-side size cap and the encoded payload size before sending
        if (TvLayoutPayload.clientSize(layout) > maxLayoutBytes || TvLayoutPayload.encodedSize(layout) > TvLayoutPayload.MAX_BYTES) {
            // The caps are checked before the preview branch, so preview saves obey the same
            // limits as live ones.
            return Saved.TOO_BIG;
        }

        if (preview) {
            return Saved.LOCAL;
        }

        //offer the layout's images to the art cache before sending
        TvArtCache.offer(layout.images());
        PacketDistributor.sendToServer(new TvLayoutPayload(containerId, layout));

        return Saved.SENT;
    }

    /**
     * Requests live display values for the given bindings; the preview requests nothing.
     */
    void previewBindings(final List<TvBinding> bindings) {
        // Preview mode asks the server for nothing; stopPreview still runs in both modes.
        if (!preview) {
            TvPreviewValues.request(containerId, bindings);
        }
    }

    void stopPreview() {
        TvPreviewValues.stop();
    }

    void requestLibrary() {
        // Goes through send, so the preview suppresses it.
        send(TvLibraryActionPayload.open(containerId));
    }

    /**
     * Requests the contents of the storage at {@code pos} filtered by {@code query}; the
     * preview requests nothing.
     */
    void requestStorageContents(final GlobalPos pos, final String query) {
        if (!preview) {
            PacketDistributor.sendToServer(new TvStorageContentsRequestPayload(containerId, pos, query));
        }
    }

    void saveComponent(final TvComponent component) {
        send(TvLibraryActionPayload.saveComponent(containerId, component));
    }

    void saveTheme(final TvTheme theme) {
        send(TvLibraryActionPayload.saveTheme(containerId, theme));
    }

    void renameComponent(final String name, final String newName) {
        send(TvLibraryActionPayload.rename(containerId, TvLibraryActionPayload.Kind.COMPONENT, name, newName));
    }

    void removeComponent(final String name) {
        send(TvLibraryActionPayload.remove(containerId, TvLibraryActionPayload.Kind.COMPONENT, name));
    }

    void removeTheme(final String name) {
        send(TvLibraryActionPayload.remove(containerId, TvLibraryActionPayload.Kind.THEME, name));
    }

    void saveArt(final TvPixelArt art) {
        send(TvLibraryActionPayload.saveArt(containerId, art));
    }

    boolean preview() {
        return preview;
    }

    void removeArt(final UUID artId) {
        send(TvLibraryActionPayload.removeArt(containerId, artId));
    }

    /**
     * Uploads a screen picture unless previewing; {@code done} receives the outcome.
     */
    void uploadPicture(final byte[] data, final String name, final Consumer<TvImageUploader.Outcome> done) {
        // When previewing, done is never called.
        if (!preview) {
            TvImageUploader.upload(data, name, done);
        }
    }

    /**
     * Gives a stored picture a new name.
     */
    void renamePicture(final String hash, final String newName) {
        send(TvLibraryActionPayload.renamePicture(containerId, hash, newName));
    }

    void removePicture(final String hash) {
        send(TvLibraryActionPayload.removePicture(containerId, hash));
    }

    /**
     * The single guard for library actions. In preview, the payload is built and then discarded.
     */
    private void send(final TvLibraryActionPayload payload) {
        if (!preview) {
            PacketDistributor.sendToServer(payload);
        }
    }
}
