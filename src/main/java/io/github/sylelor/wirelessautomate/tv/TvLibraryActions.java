package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.WirelessAutomate;
import io.github.sylelor.wirelessautomate.packet.TvLibraryActionPayload;
import io.github.sylelor.wirelessautomate.packet.TvLibraryPayload;
import io.github.sylelor.wirelessautomate.tv.TvLibrary.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The Signal Screen editor's library requests: saving, renaming and removing components, themes,
 * pixel art and pictures. Each goes through {@link TvEditing#allowAction}, and a successful one
 * answers with the updated library.
 */
public final class TvLibraryActions {

    /** Largest component content, in bytes, that a save accepts. */
    public static final int MAX_COMPONENT_BYTES = 12288;

    // The menu each player last had the library sent for.
    private static final Map<UUID, AbstractContainerMenu> OPENED = new HashMap<>();

    /** Size limit for the library reply an art save would produce. */
    private static int maxLibraryBytes = 921600;

    private TvLibraryActions() {
    }

    /** Drops a player's remembered opening. */
    public static void forget(UUID player) {
        // The player's next OPEN ships the library again.
        OPENED.remove(player);
    }

    public static void reset() {
        // Every player's next OPEN ships the library again.
        OPENED.clear();
    }

    /**
     * Runs one library request and, on success, sends the library back so the editor's lists
     * refresh. Returns whether the request succeeded.
     */
    public static boolean handle(@Nullable ServerPlayer player, TvLibraryActionPayload packet) {
        // Short-circuit order: allowAction is only asked once the menu check passes. A refused
        // request changes nothing, sends nothing and shows no message.
        if (TvEditing.open(player, packet.containerId()) == null || !TvEditing.allowAction(player)) {
            return false;
        }
        // OPEN compares the remembered menu by identity. The same menu object again answers false
        // without resending, while a different menu object ships the library anew.
        if (packet.action() == TvLibraryActionPayload.Action.OPEN) {
            // The library is shipped only once per opened menu.
            if (OPENED.put(player.getUUID(), player.containerMenu) != player.containerMenu) {
                send(player, packet.containerId(), TvLibrary.get(player.server));
                return true;
            }
            return false;
        }
        TvLibrary library = TvLibrary.get(player.server);
        Result result;
        TvLibraryPayload replied = null;
        try {
            result = switch (packet.action()) {
                // Unreachable because OPEN returned above. It is kept so the switch covers every
                // action.
                case OPEN -> Result.OK;
                // The size check runs on the raw content before pictures are resolved, so an
                // oversized save never touches the image store.
                case SAVE_COMPONENT -> packet.content().length > MAX_COMPONENT_BYTES
                        ? Result.TOO_BIG : saveComponent(player, library, packet.component());
                case SAVE_THEME -> library.saveTheme(player.getUUID(), packet.theme());
                case RENAME -> packet.kind() == TvLibraryActionPayload.Kind.COMPONENT
                        ? library.renameComponent(player.getUUID(), packet.name(), packet.newName())
                        : library.renameTheme(player.getUUID(), packet.name(), packet.newName());
                // Only component removal goes through synced so the image store follows it. Theme
                // removal does not.
                case REMOVE -> packet.kind() == TvLibraryActionPayload.Kind.COMPONENT
                        ? synced(player, library.removeComponent(player.getUUID(), packet.name()))
                        : library.removeTheme(player.getUUID(), packet.name());
                // The reply this save would produce is built first and checked against the size limit.
                case SAVE_ART -> {
                    TvPixelArt art = packet.art();
                    replied = withArt(player, packet.containerId(), library, art);
                    // When the built reply is past the limit, saveArt is never called and the
                    // shelf stays as it was.
                    yield replied.encodedSize() > maxLibraryBytes
                            ? Result.TOO_BIG : library.saveArt(player.getUUID(), art);
                }
                case RENAME_ART -> library.renameArt(
                        player.getUUID(), packet.artId(), packet.newName());
                case REMOVE_ART -> library.removeArt(player.getUUID(), packet.artId());
                case RENAME_PICTURE -> library.renamePicture(
                        player.getUUID(), packet.name(), packet.newName());
                case REMOVE_PICTURE -> synced(
                        player, library.removePicture(player.getUUID(), packet.name()));
            };
        } catch (RuntimeException e) {
            // A request that fails while being carried out is answered as invalid.
            result = Result.INVALID;
        }
        // OK and any result without a listed key fall to null, so no message is shown for them.
        String error = switch (result) {
            default -> null;
            case FULL -> "library_full";
            case EXISTS -> "library_exists";
            case INVALID -> "library_invalid";
            // Any TOO_BIG from an action other than SAVE_ART, including SAVE_COMPONENT, gets the
            // component message.
            case TOO_BIG -> packet.action() == TvLibraryActionPayload.Action.SAVE_ART
                    ? "library_art_too_big" : "library_component_too_big";
            case TOO_MANY_PICTURES -> "library_pictures_too_many";
        };
        if (error != null) {
            String key = "message.wirelessautomate.tv." + error;
            // The picture cap goes in as the message's argument.
            player.displayClientMessage(result == Result.TOO_MANY_PICTURES
                    ? Component.translatable(key, TvImageConfig.limits(player.server).maxPerScreen())
                    : Component.translatable(key), true);
        }
        // Failures have already been reported above; no library is sent for them.
        if (result != Result.OK) {
            return false;
        }
        // An art save answers with the reply already built, as long as the saved shelf matches it.
        if (replied != null) {
            // If the stored shelf differs from the pre-built list, the reply is rebuilt from the
            // library, so the client only sees the art that was stored.
            if (replied.arts().equals(library.arts(player.getUUID()))) {
                send(player, replied);
            } else {
                send(player, packet.containerId(), library);
            }
        } else {
            send(player, packet.containerId(), library);
        }
        return true;
    }

    /**
     * The component with its pictures resolved and cut down to those its pieces and background
     * use, or {@code null} when that is more than a screen may hold.
     */
    @Nullable
    static TvComponent resolved(MinecraftServer server, TvComponent carried) {
        // With no pictures carried, nothing is looked up and the cap is not checked.
        if (carried.pictures().isEmpty()) {
            return carried;
        }
        var layout = carried.layout();
        var background = layout.flatMap(value -> value.background().image());
        var used = TvComponent.picturesOf(carried.pieces(), background,
                TvImageStore.get(server).resolve(carried.pictures()));
        // The cap counts only pictures in use. For example, 10 carried with 3 used passes a cap of
        // 4.
        return used.size() > TvImageConfig.limits(server).maxPerScreen() ? null
                : carried.withPictures(used);
    }

    private static Result saveComponent(ServerPlayer player, TvLibrary library,
                                        TvComponent carried) {
        // TOO_MANY_PICTURES is returned before the library is touched.
        TvComponent component = resolved(player.server, carried);
        return component == null
                ? Result.TOO_MANY_PICTURES
                : synced(player, library.saveComponent(player.getUUID(), component));
    }

    /** On a successful change, syncs the player's library with the image store. */
    private static Result synced(ServerPlayer player, Result result) {
        // The image store is synced only on OK; the result is passed through unchanged either way.
        if (result == Result.OK) {
            TvImageStore.syncLibrary(player.server, player.getUUID());
        }
        return result;
    }

    /**
     * The library payload with the given art in place: it replaces the drawing with the same id,
     * or is appended when there is none.
     */
    private static TvLibraryPayload withArt(ServerPlayer player, int containerId,
                                            TvLibrary library, TvPixelArt art) {
        // Copied, so replacing or appending here never reaches the library's own list.
        List<TvPixelArt> arts = new ArrayList<>(library.arts(player.getUUID()));
        boolean replaced = false;
        // Stops at the first entry with the same id; only that one is replaced.
        for (int i = 0; i < arts.size() && !replaced; i++) {
            if (arts.get(i).id().equals(art.id())) {
                arts.set(i, art);
                replaced = true;
            }
        }
        if (!replaced) {
            arts.add(art);
        }
        return new TvLibraryPayload(containerId, library.components(player.getUUID()),
                library.themes(player.getUUID()), arts, pictures(player, library));
    }

    /**
     * The shelf's pictures, resolved against the store; an entry whose picture is gone is left
     * out of the reply.
     */
    private static List<TvLibraryPicture> pictures(ServerPlayer player, TvLibrary library) {
        List<TvLibrary.PictureEntry> entries = library.pictures(player.getUUID());
        // An empty shelf answers without loading the image store.
        if (entries.isEmpty()) {
            return List.of();
        }
        TvImageStore store = TvImageStore.get(player.server);
        List<TvLibraryPicture> out = new ArrayList<>(entries.size());
        for (TvLibrary.PictureEntry entry : entries) {
            TvPicture picture = store.picture(entry.hash());
            // Entries whose picture the store no longer holds are skipped, so the reply never
            // carries a null picture.
            if (picture != null) {
                out.add(new TvLibraryPicture(picture, entry.name()));
            }
        }
        return out;
    }

    public static void setMaxLibraryBytesForTests(int max) {
        // A negative value restores the default; zero is kept as a limit.
        maxLibraryBytes = max < 0 ? 921600 : max;
    }

    /** The library payload as the editor's reply carries it. */
    public static TvLibraryPayload payload(ServerPlayer player, int containerId, TvLibrary library) {
        return new TvLibraryPayload(containerId, library.components(player.getUUID()),
                library.themes(player.getUUID()), library.arts(player.getUUID()),
                TvLibraryActions.pictures(player, library));
    }

    /** Sends the whole library to one editor. */
    public static void send(ServerPlayer player, int containerId, TvLibrary library) {
        send(player, payload(player, containerId, library));
    }

    private static void send(ServerPlayer player, TvLibraryPayload payload) {
        // A client without the channel keeps the library it already has.
        if (player.connection == null || !player.connection.hasChannel(payload)) {
            return;
        }
        // A library past the limit is not sent; the player is told instead.
        if (payload.encodedSize() > 921600) {
            WirelessAutomate.LOGGER.warn(
                    "Tela de Sinal: a biblioteca de {} passa de {} bytes e não foi enviada",
                    player.getGameProfile().getName(), 921600);
            player.displayClientMessage(
                    Component.translatable("message.wirelessautomate.tv.library_too_big"), true);
            return;
        }
        PacketDistributor.sendToPlayer(player, payload);
    }
}
