/*
 * Carries out the tablet's profile clipboard for one viewer: copying a reachable router's preset
 * and source onto the tablet item, pasting it onto one node, a selection or a marked set,
 * forgetting it, and undoing the last paste. run is the entry point; it charges multi-node writes
 * against the player's bulk limiter in TabletPlayers, then dispatches. Each paste records before
 * and after states per node into the undo map, replacing its contents only when something was
 * pasted, and each paste or undo reports to the viewer through a panel notice that announce also
 * keeps as lastNotice.
 */
package io.github.sylelor.wirelessautomate.menu;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterBlockEntity;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.RelativeSide;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.network.RouterPreset;
import io.github.sylelor.wirelessautomate.packet.ModPayloads;
import io.github.sylelor.wirelessautomate.packet.PanelNoticePayload;
import io.github.sylelor.wirelessautomate.packet.TabletProfilePayload;
import io.github.sylelor.wirelessautomate.preset.PresetApplier;
import io.github.sylelor.wirelessautomate.preset.PresetPaste;
import io.github.sylelor.wirelessautomate.preset.ProfileSource;
import io.github.sylelor.wirelessautomate.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Profile copy/paste aimed at one node or a marked set, with undo of the last paste.
 * Receives its aim already resolved to keys.
 */
final class TabletProfile {
    private final ServerPlayer viewer;
    private final int containerId;
    private final TabletQuery query;
    private final TabletSnapshotBuilder builder;
    private final TabletMachines machines;
    /** What the last paste displaced, node by node. */
    private final Map<NodeIndex.NodeKey, PasteUndo> undo = new LinkedHashMap<>();
    /**
     * Message of the most recent notice sent, kept for callers that read it back through
     * lastNotice.
     */
    private @Nullable Component lastNotice;

    TabletProfile(
        ServerPlayer viewer,
        int containerId,
        TabletQuery query,
        TabletSnapshotBuilder builder,
        TabletMachines machines
    ) {
        this.viewer = viewer;
        this.containerId = containerId;
        this.query = query;
        this.builder = builder;
        this.machines = machines;
    }

    boolean canUndo() {
        return !undo.isEmpty();
    }

    @Nullable Component lastNotice() {
        return lastNotice;
    }

    /** Runs one profile-clipboard action; -1 when it could not be carried out. */
    int run(
        TabletProfilePayload.Action action,
        @Nullable NodeIndex.NodeKey key,
        List<NodeIndex.NodeKey> keys,
        TabletMarks marks
    ) {
        // Only multi-node writes draw on the bulk bucket.
        boolean bulk = switch (action) {
            case COPY, PASTE_ONE, FORGET -> false;
            // A selected paste with no keys and no marks does nothing, so it is not charged.
            case PASTE_SELECTED -> !keys.isEmpty() || !marks.isEmpty();
            // Undo with nothing recorded is likewise free and ends in undoPaste returning -1.
            case UNDO -> !undo.isEmpty();
        };
        // A refused bulk action still tells the viewer it is busy, then fails with -1 before the
        // tablet is touched.
        if (bulk && !TabletPlayers.takeBulk(viewer.getUUID(), viewer.server.getTickCount())) {
            announce(PanelNoticePayload.plain(
                Component.translatable("gui.wirelessautomate.panel.notice.busy")
            ));
            return -1;
        }
        var tablet = TabletMenu.tabletStack(viewer);
        return switch (action) {
            case COPY -> copyProfile(tablet, key);
            // Marked nodes take precedence; the plain selection is pasted only when
            // nothing is marked.
            case PASTE_SELECTED -> !marks.isEmpty()
                ? pasteMarked(tablet, keys, marks)
                : keys.isEmpty() ? -1 : pasteProfile(tablet, keys, false);
            case PASTE_ONE -> key == null ? -1 : pasteProfile(tablet, List.of(key), true);
            // Succeeds even when nothing was stored; storedProfile needs both components, so
            // removing either one would already hide the profile.
            case FORGET -> {
                tablet.remove(ModDataComponents.PRESET.get());
                tablet.remove(ModDataComponents.PROFILE_SOURCE.get());
                yield 1;
            }
            case UNDO -> undoPaste();
        };
    }

    /** The stored profile, or null while the tablet carries none. */
    static @Nullable RouterPreset storedProfile(Player player) {
        var tablet = TabletMenu.tabletStack(player);
        // A preset without its source counts as no profile, so the two components must be set
        // together.
        return tablet.has(ModDataComponents.PROFILE_SOURCE.get())
            ? tablet.get(ModDataComponents.PRESET.get()) : null;
    }

    /** The clipboard's face, or empty while nothing is stored. */
    static Optional<TabletSnapshot.ProfileSummary> profileSummary(
        Player player,
        @Nullable RouterPreset profile
    ) {
        // A null profile short-circuits to no source, so the loop below only runs with a non-null
        // profile.
        var source = profile == null ? null
            : TabletMenu.tabletStack(player).get(ModDataComponents.PROFILE_SOURCE.get());
        if (source == null) return Optional.empty();
        var types = new ArrayList<ResourceType>();
        int faces = 0;
        // Example: a profile with two item faces set and no faces on other types yields types
        // [ITEM] and faces 2; types with no moded face are left out.
        for (ResourceType type : LoadedTypes.LIST) {
            int withMode = 0;
            for (RelativeSide side : RelativeSide.values()) {
                if (profile.face(type, side).mode() != PortMode.NONE) withMode++;
            }
            if (withMode > 0) {
                types.add(type);
                faces += withMode;
            }
        }
        return Optional.of(new TabletSnapshot.ProfileSummary(
            ProfileSource.clip(source.nodeName()),
            source.machine(),
            source.origin(),
            List.copyOf(types),
            faces
        ));
    }

    // -- Copy ---------------------------------------------------------------

    private int copyProfile(ItemStack tablet, @Nullable NodeIndex.NodeKey key) {
        // Fails with -1 when no key was given or the router can't be reached, leaving the tablet
        // as it was.
        var router = key == null ? null : TabletNodes.reachableRouter(viewer, key);
        if (router == null) return -1;
        tablet.set(ModDataComponents.PRESET.get(), PresetPaste.copy(viewer, router));
        tablet.set(
            ModDataComponents.PROFILE_SOURCE.get(),
            new ProfileSource(router.name(), machineOf(router, key), key, frameOf(router))
        );
        return 1;
    }

    private static int frameOf(RouterBlockEntity router) {
        return ProfileSource.frameOf(router.facing(), router.spin(), router.attachedFront());
    }

    /** The source's machine, by the block still there or, failing that, by the node. */
    private ResourceLocation machineOf(RouterBlockEntity router, NodeIndex.NodeKey key) {
        // Falls back to the node index when the machine's chunk isn't loaded, and to the air
        // block's id when the index no longer knows the key.
        if (router.getLevel() instanceof ServerLevel level && level.isLoaded(router.machinePos())) {
            return PresetPaste.machine(level, router);
        }
        var entry = NodeIndex.get(viewer.server).entry(key);
        return entry == null
            ? BuiltInRegistries.BLOCK.getKey(Blocks.AIR)
            : entry.machine();
    }

    // -- Paste --------------------------------------------------------------

    private int pasteProfile(ItemStack tablet, Collection<NodeIndex.NodeKey> keys, boolean single) {
        var preset = storedProfile(viewer);
        var source = tablet.get(ModDataComponents.PROFILE_SOURCE.get());
        if (preset == null || source == null) return -1;

        var server = viewer.server;
        var index = NodeIndex.get(server);
        var networks = NetworkSavedData.get(server);
        boolean operator = viewer.hasPermissions(2);
        var undone = new LinkedHashMap<NodeIndex.NodeKey, PasteUndo>();
        PresetApplier.Checked notice = null;
        Component name = Component.empty();
        int skipped = 0;
        // Copying into a LinkedHashSet drops duplicate keys while keeping the caller's order, so
        // no node is pasted twice.
        for (var key : new LinkedHashSet<>(keys)) {
            var entry = index.entry(key);
            // For a single paste an unknown or hidden node fails the whole call; in a selection it
            // is passed over without counting as skipped.
            if (entry == null || !TabletNodes.visible(entry, networks, operator, viewer.getUUID())) {
                if (single) return -1;
                continue;
            }
            // Pasting a node onto itself is the identity; there is nothing to undo.
            if (key.equals(source.origin())) continue;
            // Unloaded or out-of-reach routers are counted, and that count shows in the notice.
            var router = TabletNodes.loadedRouter(server, index, entry);
            if (router == null || !TabletMenu.inReach(viewer, router)) {
                skipped++;
                continue;
            }
            // States taken right before and after the paste form this node's undo entry.
            var before = PasteUndo.State.of(router, true, false);
            notice = PresetPaste.paste(viewer, router, preset, null);
            undone.put(key, PasteUndo.between(
                before,
                PasteUndo.State.of(router, true, false),
                true
            ));
            // notice and name keep only the last pasted node's values; the name is shown only when
            // exactly one node was pasted.
            name = nodeName(entry);
        }
        // A paste that changed nothing keeps the earlier undo instead of wiping it.
        if (!undone.isEmpty()) {
            undo.clear();
            undo.putAll(undone);
        }
        int pasted = undone.size();
        int kept = notice == null ? 0 : keptFaces(preset, notice);
        sendPasteNotice(pasted, skipped, name, kept);
        return pasted;
    }

    private int pasteMarked(ItemStack tablet, List<NodeIndex.NodeKey> listed, TabletMarks marks) {
        var preset = storedProfile(viewer);
        var source = tablet.get(ModDataComponents.PROFILE_SOURCE.get());
        if (preset == null || source == null) return -1;

        // The check runs once for the whole marked set rather than per router.
        var checked = PresetApplier.check(viewer, preset, null);
        var undone = new LinkedHashMap<NodeIndex.NodeKey, PasteUndo>();
        var result = MarkedPaste.paste(
            viewer,
            MarkedTargets.collect(viewer, listed, marks, machines),
            checked,
            source,
            undone
        );
        if (result.pastedAny()) {
            undo.clear();
            undo.putAll(undone);
        }

        // The summary goes to the panel, offering undo when anything changed.
        int kept = result.pastedAny() ? keptFaces(preset, checked) : 0;
        announce(new PanelNoticePayload(
            MarkedNotice.paste(result, kept),
            undone.isEmpty() ? PanelNoticePayload.Undo.NONE
                : PanelNoticePayload.Undo.UNDO_PASTE,
            containerId,
            ResourceType.ITEM,
            Direction.UP
        ));
        // The count combines the routers, groups and machines the marked paste reached.
        return result.routers() + result.groups() + result.machines();
    }

    /** Counts the profile's faces whose network the check kept. */
    private static int keptFaces(RouterPreset preset, PresetApplier.Checked checked) {
        int kept = 0;
        for (ResourceType type : LoadedTypes.LIST) {
            for (RelativeSide side : RelativeSide.values()) {
                var network = preset.network(type, side);
                // Faces with no network are not counted.
                if (network != null && checked.kept().contains(network)) kept++;
            }
        }
        return kept;
    }

    private static Component nodeName(NodeIndex.Entry entry) {
        return entry.name().isEmpty()
            ? RouterBlock.machineName(BuiltInRegistries.BLOCK.get(entry.machine()))
            : Component.literal(entry.name());
    }

    /** Sends the paste's outcome to the panel. */
    private void sendPasteNotice(int routers, int skipped, Component source, int keptFaces) {
        String base = "gui.wirelessautomate.panel.notice.";
        MutableComponent message;
        // Example: 3 pasted and 1 skipped picks pasted_skipped with 3 and 1; 1 pasted with none
        // skipped picks pasted and names the node.
        if (routers == 0) {
            message = skipped > 0
                ? Component.translatable(base + "nothing_pasted_skipped", skipped)
                : Component.translatable(base + "nothing_pasted");
        } else if (skipped > 0) {
            message = Component.translatable(base + "pasted_skipped", routers, skipped);
        } else if (routers == 1) {
            message = Component.translatable(base + "pasted", source);
        } else {
            message = Component.translatable(base + "pasted_many", routers);
        }
        // The kept-networks count is appended to whichever message was chosen.
        if (keptFaces > 0) {
            message.append(" \u00b7 ").append(Component.translatable(base + "kept_networks", keptFaces));
        }
        announce(new PanelNoticePayload(
            message,
            routers > 0
                ? PanelNoticePayload.Undo.UNDO_PASTE
                : PanelNoticePayload.Undo.NONE,
            containerId,
            ResourceType.ITEM,
            Direction.UP
        ));
    }

    // -- Undo ---------------------------------------------------------------

    private int undoPaste() {
        if (undo.isEmpty()) return -1;
        // The map is copied and cleared before restoring, so undo works once and entries that fail
        // to restore are dropped rather than kept for a retry.
        var nodes = new LinkedHashMap<>(undo);
        undo.clear();
        int restored = 0;
        int skipped = 0;
        for (var entry : nodes.entrySet()) {
            var router = TabletNodes.reachableRouter(viewer, entry.getKey());
            // A router out of reach, or one whose restore reports 0, counts as skipped.
            if (router == null || entry.getValue().restore(router) == 0) {
                skipped++;
                continue;
            }
            restored++;
        }
        // The undo status names how many were put back.
        String base = "gui.wirelessautomate.panel.notice.";
        // Any skip takes precedence over the singular form: 1 restored and 1 skipped uses
        // undone_skipped.
        announce(PanelNoticePayload.plain(skipped > 0
            ? Component.translatable(base + "undone_skipped", restored, skipped)
            : Component.translatable(base + (restored == 1 ? "undone.one" : "undone"), restored)
        ));
        return restored;
    }

    /** Remembers the notice and sends it to the viewer. */
    private void announce(PanelNoticePayload notice) {
        // Recorded before sending so lastNotice matches what the viewer was last shown.
        lastNotice = notice.message();
        ModPayloads.sendNotice(viewer, notice);
    }
}
