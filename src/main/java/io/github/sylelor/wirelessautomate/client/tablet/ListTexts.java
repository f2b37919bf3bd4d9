package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.block.RouterBlock;
import io.github.sylelor.wirelessautomate.block.RouterTier;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.ResourceStyle;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/** Display names and memoized line labels for the tablet's machine list. The
 * per-machine strings live for the list's lifetime; the per-node lines are
 * cached per snapshot, chip type, theme and width. */
final class ListTexts {
    /** Pill padding for tier badges. */
    static final int PILL_PAD = 3;

    private final TabletList list;

    ListTexts(TabletList list) {
        this.list = list;
    }

    private TabletSnapshot snapshot() {
        return list.snapshot();
    }

    /** A machine's display name; the registered block's name when it is loaded. */
    String machineName(ResourceLocation id) {
        // Cached for the list's lifetime and never cleared here. A block id this client doesn't
        // know resolves to air, so the raw id string is shown instead.
        return machineNames.computeIfAbsent(id, key -> {
            var block = BuiltInRegistries.BLOCK.get(key);
            return block == Blocks.AIR ? key.toString() : RouterBlock.machineName(block).getString();
        });
    }

    /** The display name of a node. */
    Component nodeName(TabletSnapshot.NodeView node) {
        return list.nodes.nodeName(node);
    }

    /** The machine's item icon, empty when the block is unknown on this client. */
    ItemStack blockIcon(ResourceLocation id) {
        // Unknown ids cache ItemStack.EMPTY, so the lookup isn't repeated every frame.
        return blockIcons.computeIfAbsent(id, key -> {
            var block = BuiltInRegistries.BLOCK.get(key);
            return block == Blocks.AIR ? ItemStack.EMPTY : new ItemStack(block.asItem());
        });
    }

    /** A router tier's badge: the localized name and its tier color, measured once. */
    TierPill pill(Font font, RouterTier tier) {
        // Pill colors depend on the theme, so a new theme version drops every cached pill.
        if (pillTheme != GuiThemes.version()) {
            pillTheme = GuiThemes.version();
            Arrays.fill(pills, null);
        }
        // Indexed by tier ordinal, so the array must have a slot for every tier.
        var pill = pills[tier.ordinal()];
        if (pill == null) {
            var name = Component.translatable(tier.translationKey());
            // Text width plus 3 padding on each side plus 2. A 20-wide name gives 28. The font is
            // only measured on first use; later calls reuse that width.
            pill = new TierPill(name, font.width(name) + PILL_PAD * 2 + 2, GuiPaint.tierColor(tier));
            pills[tier.ordinal()] = pill;
        }
        return pill;
    }

    /** A router entry's two fitted, cached label lines. */
    NodeLine nodeLine(Font font, int index, TabletSnapshot.NodeView node,
            @Nullable TabletSnapshot.ProfileSummary profile, int room, int pillWidth) {
        var s = snapshot();
        // Ties cached lines to this snapshot, chip type, theme version and node count, so a change
        // in any of them leaves no stale labels.
        nodeLines.key(s, null, list.chipType, GuiThemes.version(), s.nodes().size());
        var line = nodeLines.get(index, room);
        if (line == null) {
            var name = nodeName(node);
            // The pill fits only when name + 4 gap + pill fits in room. With room 120 and pill 28,
            // names up to 88 keep it, and the name is then fitted to 88.
            boolean pill = font.width(name) + 4 + pillWidth <= room;
            line = new NodeLine(
                    GuiText.fit(font, name, pill ? room - pillWidth - 4 : room),
                    GuiText.fit(font, secondLine(node, profile), room),
                    pill);
            nodeLines.put(index, room, line);
        }
        return line;
    }

    /** A router entry's second line: the attached machine, then its state. */
    private Component secondLine(TabletSnapshot.NodeView node, @Nullable TabletSnapshot.ProfileSummary profile) {
        return TabletText.tr("list.router.attached", list.nodes.attachedName(node))
                .copy().withColor(GuiPaint.MUTED)
                .append(Component.literal(" · ").withColor(GuiPaint.MUTED))
                .append(stateLine(node, profile));
    }

    /**
     * A network the snapshot doesn't list shows as "?".
     */
    private String networkName(UUID id) {
        return snapshot().network(id).map(TabletSnapshot.NetworkView::name).orElse("?");
    }

    Component labelText(ListSearch.Label label) {
        return label.machine() != null
                ? TabletText.tr("list.label.machine", machineName(label.machine()))
                : TabletText.tr("list.label.network", networkName(label.network()));
    }

    /** {@link TabletSnapshot.ProfileSummary#sourceName} with the machine's name as fallback. */
    String sourceName(TabletSnapshot.ProfileSummary s) {
        // An empty source name falls back to the machine's display name.
        return s.sourceName().isEmpty() ? machineName(s.machine()) : s.sourceName();
    }

    /** The clipboard profile as one phrase: its resource types and face count. */
    static Component profileSummary(TabletSnapshot.ProfileSummary s) {
        // Zero faces give the empty phrase, and the types are not listed.
        if (s.faces() == 0) return TabletText.tr("list.profile.empty");
        var types = Component.empty();
        for (int i = 0; i < s.types().size(); i++) {
            if (i > 0) types.append(", ");
            types.append(ResourceStyle.name(s.types().get(i)));
        }
        // Exactly one face takes the singular key.
        return TabletText.tr(s.faces() == 1 ? "list.profile.summary.one" : "list.profile.summary",
                types, s.faces());
    }

    /** The node's state, joined with its linked machine count when it has any;
     * running nodes without a profile lead with the count. */
    private Component stateLine(TabletSnapshot.NodeView node,
                                @Nullable TabletSnapshot.ProfileSummary profile) {
        var state = stateText(node, profile);
        // A node with no linked machines shows its state alone.
        if (node.linked() <= 0) return state;
        var machines = TabletText.plural("list.machines", node.linked()).copy()
                .withColor(GuiPaint.MUTED);
        var dot = Component.literal(" · ").withColor(GuiPaint.MUTED);
        // Calm nodes lead with the machine count ("3 machines · state"). Anything else, including
        // any profile comparison, leads with the state so warnings come first.
        boolean calm = profile == null && (node.status() == TabletSnapshot.NodeStatus.ACTIVE
                || node.status() == TabletSnapshot.NodeStatus.IDLE);
        return calm ? machines.copy().append(dot).append(state) : state.copy().append(dot).append(machines);
    }

    private Component stateText(TabletSnapshot.NodeView node,
                                @Nullable TabletSnapshot.ProfileSummary profile) {
        // While a clipboard profile is applied, routers show how they compare
        // with it: the origin, an equal match, or the differing face.
        if (profile != null && node.key().equals(profile.origin())) {
            return TabletText.tr("list.profile.origin").copy().withColor(GuiPaint.ACCENT);
        }
        if (profile != null && node.profile().isPresent()) {
            var match = node.profile().get();
            if (match.equal()) {
                return TabletText.tr("list.profile.equal").copy().withColor(GuiPaint.OK);
            }
            var side = Component.translatable(
                    "gui.wirelessautomate.router.side." + match.side().key());
            // A diff on another grid than the chip's names the grid.
            if (match.type() != list.chipType) {
                side = side.copy().append(" (").append(ResourceStyle.name(match.type())).append(")");
            }
            // The translation key is the enum name in lower case. Locale.ROOT keeps it independent
            // of the user's default locale.
            return TabletText.tr("list.diff." + match.what().name().toLowerCase(Locale.ROOT), side)
                    .copy().withColor(GuiPaint.WARN);
        }
        return switch (node.status()) {
            case NO_NETWORK -> TabletText.tr("list.state.no_network").copy().withColor(GuiPaint.DANGER);
            case UNLOADED -> TabletText.tr("list.state.unloaded").copy().withColor(GuiPaint.MUTED);
            case PAUSED -> TabletText.tr("list.state.paused").copy().withColor(GuiPaint.PAUSED);
            case FULL -> TabletText.tr("list.state.full").copy().withColor(GuiPaint.WARN);
            case ACTIVE, IDLE -> okLine(node);
        };
    }

    /** A node's short state for the grid view: when running, the first nonzero rate
     * across the loaded types, else the status name. */
    Component gridState(TabletSnapshot.NodeView node) {
        return switch (node.status()) {
            case NO_NETWORK -> TabletText.tr("list.state.no_network").copy().withColor(GuiPaint.DANGER);
            case UNLOADED -> TabletText.tr("list.state.unloaded").copy().withColor(GuiPaint.MUTED);
            case PAUSED -> TabletText.tr("list.state.paused").copy().withColor(GuiPaint.PAUSED);
            case FULL -> TabletText.tr("list.state.full").copy().withColor(GuiPaint.WARN);
            case ACTIVE, IDLE -> {
                // Types are tried in LoadedTypes.LIST order, and the first with a positive rate
                // wins. With no positive rate, the status name is shown.
                for (var type : LoadedTypes.LIST) {
                    if (node.rate(type) > 0) {
                        yield ResourceStyle.rate(type, node.rate(type)).copy().withColor(GuiPaint.MUTED);
                    }
                }
                yield TabletText.statusName(node.status()).copy().withColor(GuiPaint.MUTED);
            }
        };
    }

    /** The running state with its network and rate, on the chip's type or else the
     * first loaded type that has a network. */
    private Component okLine(TabletSnapshot.NodeView node) {
        // Prefers the chip's type. If the node has no network there, the first loaded type with
        // one is used.
        var type = list.chipType;
        var networks = node.networks(type);
        if (networks.isEmpty()) {
            for (var t : LoadedTypes.LIST) {
                if (!node.networks(t).isEmpty()) {
                    type = t;
                    networks = node.networks(t);
                    break;
                }
            }
        }
        // With no network on any type, the chip's type is kept and its rate is shown next to the
        // "none" label.
        var network = networks.isEmpty() ? TabletText.tr("network.none")
                : Component.literal(networkName(networks.getFirst()));
        return TabletText.tr("list.state.ok", network, ResourceStyle.rate(type, node.rate(type)))
                .copy().withColor(GuiPaint.MUTED);
    }

    /** The tab's header count; shows the shown and total rows when the rows were capped. */
    Component countText() {
        var s = snapshot();
        if (list.machineView()) {
            var page = s.machineRows();
            // Rows were capped when the page holds fewer rows than the total, so both numbers are
            // shown.
            return page.totalRows() > page.rows().size()
                    ? TabletText.tr("machines.count.rows",
                            Integer.valueOf(page.rows().size()), Integer.valueOf(page.totalRows()))
                    : TabletText.plural("machines.count.blocks", page.blocks())
                            .copy().append(" · ").append(TabletText.plural("list.machines", page.machines()));
        }
        // More matches than shown nodes means the list was limited, so this shows shown/matching
        // instead of matching/total.
        return s.matchingNodes() > s.nodes().size()
                ? TabletText.tr("list.limit", Integer.valueOf(s.nodes().size()),
                        Integer.valueOf(s.matchingNodes()))
                : TabletText.tr("list.count", Integer.valueOf(s.matchingNodes()), Integer.valueOf(s.totalNodes()));
    }

    /** A suggestion's right side; a single name match shows its node's machine. */
    Component suggestRight(TabletSearch.Suggestion<?> s) {
        // Only a single name match is resolved. The first node whose name equals the label is
        // used; if none does, the count is shown.
        if (s.group() == TabletSearch.Group.NAMES && s.count() == 1) {
            for (var node : snapshot().nodes()) {
                if (node.name().equals(s.label())) return Component.literal(machineName(node.machine()));
            }
        }
        return TabletText.plural("meta.nodes", s.count());
    }

    record NodeLine(GuiText.Fitted name, GuiText.Fitted state, boolean pill) {
    }

    record TierPill(Component name, int width, int color) {
    }

    private final Map<ResourceLocation, String> machineNames = new HashMap<>();
    private final Map<ResourceLocation, ItemStack> blockIcons = new HashMap<>();
    private final TierPill[] pills = new TierPill[RouterIcons.TIERS.length];
    private int pillTheme = -1;
    private final LineCache<NodeLine> nodeLines = new LineCache<>();
}
