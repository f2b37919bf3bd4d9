package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Tablet screen: the selected group's detail pane — icon, name, status and
 * member networks.
 */
final class GroupDetail {
    /** "More below" hint for the networks box. */
    private static final Component MORE = Component.literal("\u25BC");

    private final TabletLayout layout;
    private final Supplier<TabletSnapshot> snapshot;
    private final TabletActions actions;
    private final NameFields names;

    /**
     * Null means no group is selected; render() then draws nothing.
     */
    @Nullable private UUID selectedGroup;
    /**
     * Index of the first row shown in the networks box.
     */
    private int groupNetScroll;

    private FlatButton pause;
    private FlatButton remove;

    /** A network row of the selected group's box: identity, the eye colour,
     *  and the elsewhere chip when the network already sits in another group. */
    private record NetRow(UUID id, int color, Component name,
                          @Nullable Component elsewhere, int elsewhereW) {}

    /** Built lazily off the current snapshot and cached; rebuilt only when the
     *  snapshot, the selection or the theme changes. */
    private List<NetRow> groupNetRows = List.of();
    private Component groupSummary = Component.empty();
    /** The group's configured icon, rendered in its slot. */
    private ItemStack groupIconStack = ItemStack.EMPTY;
    /** Ghost drag in progress over the tablet: highlight the icon slot. */
    private boolean ghostDragging;
    // Built once per snapshot, not once per render frame: the elsewhere chip
    // walks every other group.
    private @Nullable List<TabletSnapshot.NetworkView> builtNetworks;
    /**
     * These are compared by identity against the snapshot's lists. Any new list object triggers a
     * rebuild, even if its contents are equal.
     */
    private @Nullable List<TabletSnapshot.GroupView> builtGroups;
    private @Nullable UUID builtGroup;
    /** See {@link #builtNetworks}: skip rebuilding the rows every frame. */
    private int builtTheme = -1;

    /**
     * Top of the networks box relative to layout.top; its header sits 11 px above it.
     */
    private static final int GROUP_NET_Y = 112;
    /**
     * Six 13 px rows make the box 78 px tall, from top + 112 to top + 190.
     */
    private static final int GROUP_NET_ROW = 13;
    /** Rows the group-networks box shows before scrolling. */
    private static final int GROUP_NET_ROWS = 6;

    GroupDetail(TabletLayout layout, Supplier<TabletSnapshot> snapshot,
                TabletActions actions, NameFields names) {
        this.layout = layout;
        this.snapshot = snapshot;
        this.actions = actions;
        this.names = names;
    }

    private TabletSnapshot snapshot() {
        return snapshot.get();
    }

    @Nullable
    UUID selected() {
        return selectedGroup;
    }

    /** Selecting another group drops the scroll (it belonged to the list). */
    void select(@Nullable UUID group) {
        // Reselecting the same group keeps the scroll; clearing the selection resets it.
        if (group == null || !group.equals(this.selectedGroup)) groupNetScroll = 0;
        this.selectedGroup = group;
    }

    @Nullable
    TabletSnapshot.GroupView selectedView() {
        // Also null when the selected group no longer exists in the current snapshot.
        if (selectedGroup == null) return null;
        for (TabletSnapshot.GroupView group : snapshot().groups()) {
            if (group.id().equals(selectedGroup)) return group;
        }
        return null;
    }

    /** Network rows for a group, rebuilt only when the snapshot, the selection
     *  or the theme changed. Also (re)builds the icon and status line. */
    private List<NetRow> groupNetRows(Font font, TabletSnapshot.GroupView group) {
        TabletSnapshot snap = snapshot();
        // Only reference and int compares here, so the check is cheap enough to run every frame.
        if (snap.networks() == builtNetworks && snap.groups() == builtGroups
                && group.id().equals(builtGroup) && builtTheme == GuiThemes.version()) {
            return groupNetRows;
        }
        builtNetworks = snap.networks();
        builtGroups = snap.groups();
        builtGroup = group.id();
        builtTheme = GuiThemes.version();
        List<NetRow> rows = new ArrayList<>();
        for (TabletSnapshot.NetworkView net : snap.networks()) {
            // Only manageable networks get rows, so row indices do not match snapshot network
            // indices.
            if (!net.manageable()) continue;
            // Name the other group the network already sits in.
            Component elsewhere = null;
            // The first other group that holds the network names the chip; at most one chip is
            // shown per row.
            for (TabletSnapshot.GroupView other : snap.groups()) {
                if (!other.id().equals(group.id()) && other.networks().contains(net.id())) {
                    elsewhere = TabletText.tr("group.elsewhere", other.name());
                    break;
                }
            }
            rows.add(new NetRow(net.id(), 0xFF00_0000 | net.color(),
                    Component.literal(net.name()), elsewhere,
                    elsewhere == null ? 0 : font.width(elsewhere)));
        }
        groupNetRows = rows;
        groupIconStack = group.icon()
                .map(id -> new ItemStack(BuiltInRegistries.ITEM.get(id)))
                .orElse(ItemStack.EMPTY);
        // Adds the node counts of the group's networks present in the snapshot; missing ones add
        // nothing. Example: networks of 3 and 5 nodes plus one missing give 8.
        int nodes = 0;
        for (UUID id : group.networks()) {
            Optional<TabletSnapshot.NetworkView> net = snap.network(id);
            if (net.isPresent()) nodes += net.get().nodes();
        }
        int stroke = color(group);
        // copy() gives a mutable component, so the colour is applied without touching the
        // translated original.
        groupSummary = (group.paused() ? TabletText.tr("status.paused") : TabletText.tr("group.running"))
                .copy().withColor(stroke)
                .append(Component.literal(" \u00B7 ").withColor(GuiPaint.MUTED))
                .append(TabletText.plural("meta.networks", group.networks().size()).copy().withColor(GuiPaint.MUTED))
                .append(Component.literal(" \u00B7 ").withColor(GuiPaint.MUTED))
                .append(TabletText.plural("meta.nodes", nodes).copy().withColor(GuiPaint.MUTED));
        return groupNetRows;
    }

    /** Paused groups take the paused status colour, others the active one. */
    private static int color(TabletSnapshot.GroupView group) {
        return group.paused() ? TabletText.statusColor(TabletSnapshot.NodeStatus.PAUSED)
                : TabletText.statusColor(TabletSnapshot.NodeStatus.ACTIVE);
    }

    // ── buttons ───────────────────────────────────────────────────────────

    void addButtons(TabletScreen.Buttons buttons) {
        int left = layout.left, top = layout.top;

        // Sits at the pane's left edge (left + 137), 26 px below the title line at top + 50.
        pause = buttons.add(TabletScreen.Tab.NETWORKS, new FlatButton(left + TabletLayout.RX, top + TabletLayout.BODY_Y + 26, layout.rw(), 16, TabletText.tr("group.pause"),
                (g, bx, h) -> {
                    TabletSnapshot.GroupView group = selectedView();
                    // Label follows the next action.
                    TabletButtons.paintPrimary(g, bx, h, group != null && group.paused()
                            ? TabletText.tr("group.resume") : TabletText.tr("group.pause"));
                }, this::togglePause)
                .tooltip(() -> TabletText.tr("group.pause.tooltip")));

        // While names reports a remove as armed, the label switches to the confirm text and the
        // danger style changes.
        remove = buttons.add(TabletScreen.Tab.NETWORKS, new FlatButton(left + TabletLayout.RX, top + layout.newBoxY(), layout.rw(), 14, TabletText.tr("group.remove"),
                (g, bx, h) -> TabletButtons.paintDanger(g, bx, h, names.removeArmed()
                        ? TabletText.tr("remove.confirm") : TabletText.tr("group.remove"), names.removeArmed()),
                () -> names.removeSelected(TabletMenu.Action.GROUP_REMOVE, selectedGroup))
                .tooltip(() -> TabletText.tr("group.remove.tooltip")));
    }

    /**
     * Must run after addButtons(), because pause and remove are unset before then.
     */
    void refresh(boolean onGroups) {
        TabletSnapshot.GroupView group = selectedView();
        pause.visible = onGroups && group != null && group.manageable();
        // A group with no networks cannot be paused or resumed. This flag ignores onGroups;
        // visibility already hides the button on other tabs.
        pause.active = group != null && !group.networks().isEmpty();
        remove.visible = onGroups && group != null && group.manageable();
    }

    FlatButton removeButton() {
        return remove;
    }

    // ── group icon (drag-to-set) ────────────────────────────────────────────

    /** The icon slot right of the group name as x, y, w, h; null when not editable. */
    int @Nullable [] iconSlot() {
        TabletSnapshot.GroupView group = selectedView();
        // No slot while renaming, for groups that cannot be managed, or with nothing selected. A
        // null slot disables the icon click, tooltip and drop highlight.
        if (group == null || !group.manageable() || names.renaming()) return null;
        final int size = 18;
        // An 18 px slot flush with the pane's right edge, 2 px above the title line. render()
        // draws it at the same spot, so keep the two in step.
        return new int[]{layout.left + TabletLayout.RX + layout.rw() - size, layout.top + TabletLayout.BODY_Y - 2, size, size};
    }

    private boolean overIcon(double mouseX, double mouseY) {
        int[] slot = iconSlot();
        return slot != null && mouseX >= slot[0] && mouseX < slot[0] + slot[2]
                && mouseY >= slot[1] && mouseY < slot[1] + slot[3];
    }

    /** Ghost drag hover feedback. */
    void ghostDragging(boolean dragging) {
        this.ghostDragging = dragging;
    }

    /** Apply a dropped stack's item as the selected group's icon. */
    void acceptIcon(ItemStack stack) {
        TabletSnapshot.GroupView group = selectedView();
        // An empty stack is ignored; clearing an icon goes through clickIcon() with an empty id.
        if (group == null || !group.manageable() || stack.isEmpty()) return;
        actions.groupIcon(group.id(), BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /** Take the offhand item as the icon; with an empty offhand, clear a set icon. */
    private void clickIcon(TabletSnapshot.GroupView group) {
        // There is no player outside a world; treat that as an empty offhand.
        ItemStack offhand = Minecraft.getInstance().player == null
                ? ItemStack.EMPTY : Minecraft.getInstance().player.getOffhandItem();
        if (!offhand.isEmpty()) {
            acceptIcon(offhand);
        } else if (group.icon().isPresent()) {
            // An empty id clears the icon. With an empty offhand and no icon set, the click does
            // nothing.
            actions.groupIcon(group.id(), "");
        }
    }

    private void togglePause() {
        TabletSnapshot.GroupView group = selectedView();
        // Passes the paused state as the snapshot shows it.
        if (group != null) actions.groupPause(group.id(), group.paused());
    }

    // ── input ─────────────────────────────────────────────────────────────

    /** The selected-group networks-box row under the cursor, or -1. Shared by
     * click and tooltip so the rows cannot disagree about where they are. */
    private int groupNetAt(double mouseX, double mouseY, int total) {
        int left = layout.left + TabletLayout.RX, top = layout.top;
        // Only the six visible rows count; the area below the box returns -1 even when more rows
        // exist.
        if (mouseX < left || mouseX >= left + layout.rw()
                || mouseY < top + GROUP_NET_Y || mouseY >= top + GROUP_NET_Y + GROUP_NET_ROW * GROUP_NET_ROWS) {
            return -1;
        }
        // Example: mouseY at box top + 30 gives row 30 / 13 = 2, plus the scroll.
        int index = groupNetScroll + (int) ((mouseY - (top + GROUP_NET_Y)) / GROUP_NET_ROW);
        // A list shorter than the box leaves empty rows that map to -1.
        return index < total ? index : -1;
    }

    boolean mouseClicked(Font font, double mouseX, double mouseY) {
        TabletSnapshot.GroupView group = selectedView();
        if (group == null || !group.manageable()) return false;
        // The icon is tested before the network rows and the title, so a click on the slot never
        // starts a rename.
        if (overIcon(mouseX, mouseY)) {
            clickIcon(group);
            return true;
        }
        List<NetRow> rows = groupNetRows(font, group);
        int row = groupNetAt(mouseX, mouseY, rows.size());
        if (row >= 0) {
            UUID id = rows.get(row).id();
            // Sends whether the network is currently in the group, read from the snapshot.
            actions.groupNetwork(group.id(), id, group.networks().contains(id));
            return true;
        }
        // Title click starts a rename.
        if (!names.renaming() && names.overTitle(mouseX, mouseY)) {
            names.startRename(NameFields.Rename.GROUP, group.name());
            return true;
        }
        return false;
    }

    void mouseScrolled(Font font, int clicks) {
        TabletSnapshot.GroupView group = selectedView();
        int total = group == null ? 0 : groupNetRows(font, group).size();
        // Clamped to 0 .. total - 6. Example: 10 rows allow a scroll of 0 to 4; with 6 or fewer
        // the scroll stays 0.
        groupNetScroll = Mth.clamp(groupNetScroll + clicks, 0,
                Math.max(0, total - GROUP_NET_ROWS));
    }

    @Nullable
    Component tooltip(Font font, int mouseX, int mouseY) {
        TabletSnapshot.GroupView group = selectedView();
        // Same order as mouseClicked(): icon, then network rows, then title.
        if (group == null || !group.manageable()) return null;
        if (overIcon(mouseX, mouseY)) return TabletText.tr("group.icon.tooltip");
        if (groupNetAt(mouseX, mouseY, groupNetRows(font, group).size()) >= 0) {
            return TabletText.tr("group.network.tooltip");
        }
        return !names.renaming() && names.overTitle(mouseX, mouseY) ? TabletText.tr("rename.tooltip") : null;
    }

    // ── render ──────────────────────────────────────────────────────

    /** The screen point near the start of the network's row in the selected
     *  group's networks box, or null when that row is not shown. */
    int @Nullable [] networkCenter(Font font, UUID networkId) {
        TabletSnapshot.GroupView group = selectedView();
        List<NetRow> rows = group == null ? List.of() : groupNetRows(font, group);
        // Only rows inside the visible window can match.
        for (int i = groupNetScroll; i < Math.min(rows.size(), groupNetScroll + GROUP_NET_ROWS); i++) {
            if (rows.get(i).id().equals(networkId)) {
                // 6 px into the row, at its vertical middle. Example: the third visible row gives
                // top + 112 + 26 + 6.
                return new int[]{layout.left + TabletLayout.RX + 6,
                        layout.top + GROUP_NET_Y + (i - groupNetScroll) * GROUP_NET_ROW + GROUP_NET_ROW / 2};
            }
        }
        return null;
    }

    void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        TabletSnapshot.GroupView group = selectedView();
        if (group == null) return;
        int left = layout.left + TabletLayout.RX, top = layout.top;
        int right = layout.rw();
        List<NetRow> rows = groupNetRows(font, group);

        // Room for the icon slot beside the title.
        int reserve = group.manageable() || !groupIconStack.isEmpty() ? 22 : 0;
        names.renderTitle(g, font, mouseX, mouseY, TabletText.tr("group.title", group.name()),
                color(group), group.manageable(), reserve);
        // The drop hint only shows when the slot is editable.
        boolean held = ghostDragging && iconSlot() != null;
        GuiText.draw(g, font, held ? TabletText.tr("group.icon.drop") : groupSummary, left, top + TabletLayout.BODY_Y + 15,
                right - reserve, held ? GuiPaint.ACCENT : GuiPaint.FG);
        if (reserve > 0) renderIcon(g, left + right - 18, top + TabletLayout.BODY_Y - 2, mouseX, mouseY, held);

        renderNetworks(g, font, mouseX, mouseY, group, rows);
        GuiText.wrap(g, font, TabletText.tr("group.hint"), left, top + layout.newY() - 10, right, 2, GuiPaint.DISABLED);
    }

    /** The icon slot: the configured icon, a blinking ring while a drag is
     *  held over the pane, and a hover outline otherwise. */
    private void renderIcon(GuiGraphics g, int x, int y, int mouseX, int mouseY, boolean held) {
        GuiPaint.slot(g, x, y);
        if (!groupIconStack.isEmpty()) g.renderItem(groupIconStack, x + 1, y + 1);
        if (held) {
            // Switches colour every 300 ms.
            int ring = System.currentTimeMillis() / 300 % 2 == 0 ? GuiPaint.ACCENT : GuiPaint.FG;
            // Two rings, 20 and 22 px, around the 18 px slot.
            GuiPaint.outline(g, x - 1, y - 1, 20, 20, ring);
            GuiPaint.outline(g, x - 2, y - 2, 22, 22, ring);
        } else if (overIcon(mouseX, mouseY)) {
            GuiPaint.outline(g, x - 1, y - 1, 20, 20, GuiPaint.BUTTON_HOVER_BORDER);
        }
    }

    /** Each row is a network: a checkbox for "in the group", its colour eye,
     *  and a chip when the network already belongs to another group. Click toggles. */
    private void renderNetworks(GuiGraphics g, Font font, int mouseX, int mouseY,
                                TabletSnapshot.GroupView group, List<NetRow> rows) {
        int left = layout.left + TabletLayout.RX, top = layout.top;
        int right = layout.rw();
        GuiPaint.text(g, font, TabletText.tr("group.networks"), left, top + GROUP_NET_Y - 11, GuiPaint.FG);

        // Read-only groups get no hover highlight.
        int hovered = group.manageable() ? groupNetAt(mouseX, mouseY, rows.size()) : -1;
        if (rows.isEmpty()) GuiText.draw(g, font, TabletText.tr("networks.empty"),
                left, top + GROUP_NET_Y + 2, right, GuiPaint.MUTED);
        for (int i = 0; i < GROUP_NET_ROWS && i + groupNetScroll < rows.size(); i++) {
            int index = i + groupNetScroll;
            NetRow net = rows.get(index);
            int y = top + GROUP_NET_Y + i * GROUP_NET_ROW;
            if (index == hovered) g.fill(left, y, left + right, y + GROUP_NET_ROW, GuiPaint.ROW_SELECTED);
            GuiPaint.checkbox(g, left + 2, y + 2, group.networks().contains(net.id()), GuiPaint.ACCENT);
            GuiPaint.eye(g, left + 15, y + 4, net.color());
            // name, then the elsewhere chip (right side) when it fits
            int trailing = left + right - 2;
            // The chip only shows if the name keeps at least 24 px. Example: right 120 and chip
            // width 50 give 118 - 54 - 24 = 40, so the chip shows and the name gets 40 px.
            if (net.elsewhere() != null && trailing - net.elsewhereW() - 4 - (left + 24) >= 24) {
                GuiPaint.textRight(g, font, net.elsewhere(), trailing, y + 3, GuiPaint.MUTED);
                trailing -= net.elsewhereW() + 4;
            }
            GuiText.draw(g, font, net.name(), left + 24, y + 3, trailing - (left + 24),
                    group.manageable() ? GuiPaint.FG : GuiPaint.MUTED);
        }
        // The arrow shows while rows remain below the visible window.
        if (groupNetScroll + GROUP_NET_ROWS < rows.size()) {
            GuiPaint.text(g, font, MORE, left + right - 8, top + GROUP_NET_Y + GROUP_NET_ROW * GROUP_NET_ROWS - 8, GuiPaint.MUTED);
        }
    }
}
