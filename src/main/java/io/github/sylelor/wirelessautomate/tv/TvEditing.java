package io.github.sylelor.wirelessautomate.tv;

import io.github.sylelor.wirelessautomate.Config;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.WaNetwork;
import io.github.sylelor.wirelessautomate.packet.TvLayoutAckPayload;
import io.github.sylelor.wirelessautomate.packet.TvLayoutPayload;
import io.github.sylelor.wirelessautomate.packet.TvSizePayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class TvEditing {
    private TvEditing() {}

    // Resizes the screen; the area is only applied when the check passes,
    // otherwise the player is told what is in the way.
    public static TvAreaCheck.Problem applySize(ServerPlayer player, TvBlockEntity tv, TvArea area) {
        // Without a level the area cannot be checked, so it is reported as blocked at the screen's
        // own position.
        if (tv.getLevel() == null) return new TvAreaCheck.Problem(TvAreaCheck.Kind.BLOCKED, tv.getBlockPos());
        // The limits are read once so that the check and the message use the same numbers.
        int maxWidth = Config.tvMaxWidth();
        int maxHeight = Config.tvMaxHeight();
        TvAreaCheck.Problem problem = TvAreaCheck.check(
            tv.getLevel(), tv.getBlockPos(), tv.getBlockState().getValue(TvBlock.FACING),
            area, maxWidth, maxHeight, TvLoaded.of(tv.getLevel()));
        if (problem.ok()) {
            tv.setArea(area);
            return problem;
        }

        // The key follows the kind name, e.g. OVERLAP gives
        // "message.wirelessautomate.tv.problem.overlap".
        String key = "message.wirelessautomate.tv.problem." + kindKey(problem.kind());
        BlockPos at = problem.pos();
        // Without a position, the message gets the two size limits. With one, it gets the
        // coordinates as a single "x y z" string.
        Component message = at == null
            ? Component.translatable(key, maxWidth, maxHeight)
            : Component.translatable(key, at.getX() + " " + at.getY() + " " + at.getZ());
        player.displayClientMessage(message, true);
        return problem;
    }

    /**
     * No default branch, so adding a Kind without a key here fails to compile.
     */
    private static String kindKey(TvAreaCheck.Kind kind) {
        return switch (kind) {
            case NONE -> "none";
            case TOO_BIG -> "too_big";
            case NO_WALL -> "no_wall";
            case OVERLAP -> "overlap";
            case BLOCKED -> "blocked";
        };
    }

    // Outcome of a layout save; dropped counts bindings that were removed
    // because they failed the access check.
    public record LayoutResult(
        boolean ok, int dropped, TvLayoutAckPayload.Result reason) {
        // The player may not edit this screen.
        static final LayoutResult DENIED =
            new LayoutResult(false, 0, TvLayoutAckPayload.Result.DENIED);
        static final LayoutResult TOO_BIG =
            new LayoutResult(false, 0, TvLayoutAckPayload.Result.TOO_BIG);
    }

    /**
     * Checks run from cheapest to costliest and stop at the first failure. On any failure the
     * layout is left untouched.
     */
    public static LayoutResult applyLayout(ServerPlayer player, TvBlockEntity tv, TvLayout scene) {
        if (!tv.canEdit(player)) {
            player.displayClientMessage(Component.translatable(
                "message.wirelessautomate.tv.layout_denied"), true);
            return LayoutResult.DENIED;
        }
        // Cheap count limits before anything is resolved.
        if (scene.pieces().size() > Config.tvMaxElements()
            || scene.bindings().size() > Config.tvMaxBindings()
            || scene.referencedImageCount() > 256) {
            player.displayClientMessage(Component.translatable(
                "message.wirelessautomate.tv.layout_too_big"), true);
            return LayoutResult.TOO_BIG;
        }
        // Images the client left out are taken from the current layout.
        scene = pictures(player, tv, scene.withMissingImagesFrom(tv.layout())).prunedImages();
        if (scene.referencedPictureCount() > TvImageConfig.limits(player.server).maxPerScreen()) {
            player.displayClientMessage(Component.translatable(
                "message.wirelessautomate.tv.layout_pictures_too_many",
                TvImageConfig.limits(player.server).maxPerScreen()), true);
            return LayoutResult.TOO_BIG;
        }
        // Size limit of the layout as sent to clients.
        List<TvArtRef> refs = TvArtRef.of(scene);
        if (TvLayoutPayload.clientSize(scene, refs) > Config.tvMaxLayoutBytes()) {
            player.displayClientMessage(Component.translatable(
                "message.wirelessautomate.tv.layout_too_big"), true);
            return LayoutResult.TOO_BIG;
        }
        if (scene.imagePixels() > Config.tvMaxImagePixels()) {
            player.displayClientMessage(Component.translatable(
                "message.wirelessautomate.tv.layout_images_too_big",
                Config.tvMaxImagePixels()), true);
            return LayoutResult.TOO_BIG;
        }

        // Bindings already on this screen are kept; every binding must still
        // pass the access check, and those that fail are dropped and counted.
        NetworkSavedData data = NetworkSavedData.get(player.server);
        // Snapshot of the bindings before this save, taken before setLayout replaces them. Only
        // bindings already present skip the network access check.
        Set<TvBinding> kept = new HashSet<>(tv.layout().bindings());
        // Single-element array so allowed() can add to the count.
        int[] dropped = {0};
        List<TvPiece> clean = new ArrayList<>(scene.pieces().size());
        for (TvPiece piece : scene.pieces()) {
            Optional<TvBinding> piecePerm = allowed(data, player, tv, kept, piece.binding(), dropped);
            List<TvRule> rules = new ArrayList<>(piece.rules().size());
            boolean rulesChanged = false;
            for (TvRule rule : piece.rules()) {
                Optional<TvBinding> rulePerm = allowed(data, player, tv, kept, rule.bind(), dropped);
                // A rule whose binding was refused is removed whole. A piece instead stays, with
                // its binding cleared.
                if (rulePerm.equals(rule.bind())) {
                    rules.add(rule);
                } else {
                    rulesChanged = true;
                }
            }
            // Pieces and rule lists are only copied when something changed, so untouched pieces
            // stay the same instances.
            TvPiece next = piecePerm.equals(piece.binding()) ? piece : piece.withBinding(piecePerm);
            clean.add(rulesChanged ? next.withRules(rules) : next);
        }
        // The revision only moves when the setter actually changed something.
        int before = tv.revision();
        tv.setLayout(scene.withPieces(clean), refs);
        // This decides between SAVED and UNCHANGED in the acknowledgement.
        boolean changed = tv.revision() != before;

        // Exactly one dropped binding selects the ".one" key; any other count uses the plain key.
        Component message = dropped[0] == 0
            ? Component.translatable("message.wirelessautomate.tv.layout_saved")
            : Component.translatable("message.wirelessautomate.tv.layout_saved_dropped"
                + (dropped[0] == 1 ? ".one" : ""), dropped[0]);
        player.displayClientMessage(message, true);
        return new LayoutResult(true, dropped[0], changed
            ? TvLayoutAckPayload.Result.SAVED : TvLayoutAckPayload.Result.UNCHANGED);
    }

    // Resolves the pictures through the image store; with images disabled,
    // only pictures already on this screen stay.
    private static TvLayout pictures(ServerPlayer player, TvBlockEntity tv, TvLayout scene) {
        // With no pictures, the image store is not consulted at all.
        if (scene.pictures().isEmpty()) return scene;
        scene = TvImageStore.get(player.server).resolve(scene);
        if (TvImageConfig.enabled()) return scene;
        List<TvPicture> kept = new ArrayList<>(scene.pictures().size());
        for (TvPicture picture : scene.pictures()) {
            // Only pictures whose id is already on this screen survive, so nothing new can be
            // added while images are disabled.
            if (tv.layout().picture(picture.id()) != null) kept.add(picture);
        }
        // Equal sizes mean nothing was removed, and the resolved scene is returned as is.
        return kept.size() == scene.pictures().size() ? scene : scene.withPictures(kept);
    }

    /**
     * Returns the slot unchanged when allowed, otherwise empty. Each refusal adds one to
     * dropped[0]; an empty slot passes without counting.
     */
    private static Optional<TvBinding> allowed(NetworkSavedData data, ServerPlayer player,
        TvBlockEntity tv, Set<TvBinding> kept, Optional<TvBinding> slot, int[] dropped) {
        if (slot.isEmpty()) return slot;
        TvBinding binding = slot.get();
        boolean valid = switch (binding.source()) {
            // A binding already on the screen needs no fresh access check.
            case NETWORK -> {
                WaNetwork wa = data.network(binding.network());
                yield wa != null
                    && (kept.contains(binding) || wa.canUse(player.getUUID(), false))
                    && LoadedTypes.contains(binding.type());
            }
            // A storage binding needs this screen to hold a link to that storage position.
            case STORAGE -> tv.hasLink(binding.storage().pos())
                && LoadedTypes.contains(binding.type());
            // Clock bindings need no check.
            case CLOCK -> true;
        };
        if (valid) return slot;
        dropped[0]++;
        return Optional.empty();
    }

    // ------------------------------------------------------------------
    // Everything below is network: limits, anti-spam and payload handlers.
    // ------------------------------------------------------------------

    private static final TvRateGate GATE = new TvRateGate();
    // Saving has its own gate.
    private static final TvRateGate SAVE_GATE = new TvRateGate(2);

    /**
     * One gate shared by the other screen actions, keyed by player and current game time.
     */
    static boolean allowAction(ServerPlayer player) {
        return GATE.allow(player.getUUID(), player.level().getGameTime());
    }

    // Drops all per-player state kept for this player.
    public static void forget(UUID id) {
        GATE.forget(id);
        SAVE_GATE.forget(id);
        TvLibraryActions.forget(id);
        TvArtSender.forget(id);
        TvPictureSender.forget(id);
        TvImageUploads.forget(id);
        TvAccessActions.forget(id);
    }

    // Clears the rate gates and the library and access action state.
    public static void reset() {
        GATE.clear();
        SAVE_GATE.clear();
        TvLibraryActions.reset();
        TvAccessActions.reset();
    }

    // Applies the layout and sends the acknowledgement back to the client.
    public static @Nullable TvLayoutAckPayload handleLayout(
            @Nullable ServerPlayer player, TvLayoutPayload payload) {
        // open() returns null for a null player, so the player is non-null from here on.
        TvBlockEntity tv = open(player, payload.containerId());
        if (tv == null) return null;
        TvLayoutAckPayload ack;
        // A throttled save never reaches applyLayout and reports zero dropped.
        if (!SAVE_GATE.allow(player.getUUID(), player.level().getGameTime())) {
            ack = new TvLayoutAckPayload(payload.containerId(),
                TvLayoutAckPayload.Result.THROTTLED, 0);
        } else {
            LayoutResult result = applyLayout(player, tv, payload.layout());
            ack = new TvLayoutAckPayload(payload.containerId(), result.reason(), result.dropped());
        }
        // The acknowledgement is only sent if the client has the channel. It is returned either
        // way.
        if (player.connection != null && player.connection.hasChannel(ack)) {
            PacketDistributor.sendToPlayer(player, ack);
        }
        return ack;
    }

    public static void handleSize(@Nullable ServerPlayer player, TvSizePayload payload) {
        TvBlockEntity tv = open(player, payload.containerId());
        if (tv == null) return; // stale id or forged packet
        int w = payload.width();
        int h = payload.height();
        int col = payload.anchorCol();
        int row = payload.anchorRow();
        // Width and height must be at least 1, and the anchor inside the grid: width 3 allows
        // columns 0 to 2.
        if (w < 1 || h < 1 || col < 0 || col >= w || row < 0 || row >= h) return;
        applySize(player, tv, new TvArea(w, h, col, row));
    }

    // The containerId of the screen is the gate: the block has to be the one that
    // the screen opened, and the menu has to still be valid for the player.
    static @Nullable TvBlockEntity open(@Nullable ServerPlayer player, int containerId) {
        // The menu id must match and the menu must still be valid, or the packet is ignored.
        if (!(player != null && player.containerMenu instanceof TvMenu menu
            && menu.containerId == containerId && menu.stillValid(player))) return null;
        return menu.tv();
    }
}
