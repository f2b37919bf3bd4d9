package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.packet.TvLibraryPayload;
import io.github.sylelor.wirelessautomate.tv.TvComponent;
import io.github.sylelor.wirelessautomate.tv.TvLibraryPicture;
import io.github.sylelor.wirelessautomate.tv.TvPicture;
import io.github.sylelor.wirelessautomate.tv.TvPixelArt;
import io.github.sylelor.wirelessautomate.tv.TvTheme;

import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side copy of the server's shared library.
 */
public final class TvLibraryClient {
    private static List<TvComponent> components = List.of();
    private static List<TvComponent> layouts = List.of();
    private static List<TvTheme> themes = List.of();
    private static List<TvPixelArt> arts = List.of();
    private static List<TvLibraryPicture> pictures = List.of();
    private static int version;

    private TvLibraryClient() {
    }

    public static void receive(TvLibraryPayload payload) {
        // Ignore a sync meant for an editor that is no longer open.
        if (!io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorAck.isOpen(payload.containerId())) {
            return;
        }
        components = payload.components().stream().filter(c -> !c.isLayout()).toList();
        layouts = payload.components().stream().filter(TvComponent::isLayout).toList();
        themes = payload.themes();
        arts = payload.arts();
        pictures = payload.pictures();
        version++;
    }

    /** Drop the shared library held so far. */
    public static void clear() {
        components = List.of();
        layouts = List.of();
        themes = List.of();
        arts = List.of();
        pictures = List.of();
        version++;
    }

    /** Shared components that are not layouts. */
    public static List<TvComponent> components() {
        return components;
    }

    /** Shared layouts. */
    public static List<TvComponent> layouts() {
        return layouts;
    }

    public static List<TvTheme> themes() {
        return themes;
    }

    /** Shared pixel art. */
    public static List<TvPixelArt> arts() {
        return arts;
    }

    /** Shared pictures. */
    public static List<TvLibraryPicture> pictures() {
        return pictures;
    }

    /** A shared picture by id, or null when there is none. */
    public static @Nullable TvPicture picture(UUID id) {
        for (TvLibraryPicture entry : pictures) {
            if (entry.picture().id().equals(id)) {
                return entry.picture();
            }
        }
        return null;
    }

    public static int version() {
        return version;
    }
}
