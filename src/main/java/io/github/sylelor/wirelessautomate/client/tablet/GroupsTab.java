/*
 * Draws the groups page of the tablet screen and handles its input. The left side is a scrollable
 * side list of groups; the right pane, from x offset 137, shows the selected group's title, a
 * status summary and a checkbox list of manageable networks. Every method reads the current
 * snapshot through the supplier, and the selection is kept only as a UUID that selectedGroupView
 * resolves each time. addButtons must run before refresh, tooltip-free button use or removeButton,
 * because those read the buttons it stores. Clicks are forwarded to TabletActions or NameFields,
 * and onSnapshot keeps the selection on an existing group.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/** Groups tab: group list, hero (status, rename) and network membership. */
final class GroupsTab {

    /**
     * The membership list starts 112 pixels below layout.top, with rows 13 pixels high and 6 rows
     * visible, so its hit area is 78 pixels tall.
     */
    private static final int GROUP_NET_Y = 112, GROUP_NET_ROW = 13, GROUP_NET_ROWS = 6;

    private final TabletLayout layout;
    private final Supplier<TabletSnapshot> snapshot;
    private final TabletActions actions;
    private final SideList side;
    private final NameFields names;
    /**
     * Null means no selection. The id may outlive its group until onSnapshot clears it.
     */
    @Nullable private UUID selectedGroup;
    /**
     * Index into manageableNetworks() of the first visible row. mouseScrolled clamps it, and
     * picking another group resets it to 0.
     */
    private int groupNetScroll;
    /**
     * Set by addButtons and null before that call; refresh toggles their visibility.
     */
    private FlatButton pause, remove, create;

    GroupsTab(TabletLayout layout, Supplier<TabletSnapshot> snapshot,
              TabletActions actions, SideList side, NameFields names) {
        this.layout = layout;
        this.snapshot = snapshot;
        this.actions = actions;
        this.side = side;
        this.names = names;
    }

    private TabletSnapshot snapshot() {
        return snapshot.get();
    }

    @Nullable
    UUID selected() {
        return selectedGroup;
    }

    /**
     * Linear search by id that returns null when nothing is selected or the id is absent from the
     * current snapshot.
     */
    @Nullable
    private TabletSnapshot.GroupView selectedGroupView() {
        for (TabletSnapshot.GroupView g : snapshot().groups()) {
            if (g.id().equals(selectedGroup)) return g;
        }
        return null;
    }

    /**
     * Rebuilt on every call in snapshot order. groupNetAt, mouseClicked, groupNetworkCenter and
     * the renderer all index into this filtered list, so their row indices agree only because they
     * share this filter.
     */
    private List<TabletSnapshot.NetworkView> manageableNetworks() {
        List<TabletSnapshot.NetworkView> list = new ArrayList<>();
        for (TabletSnapshot.NetworkView n : snapshot().networks()) {
            if (n.manageable()) list.add(n);
        }
        return list;
    }

    void addButtons(TabletScreen.Buttons buttons) {
        int x0 = layout.left, y0 = layout.top;
        pause = buttons.add(TabletScreen.Tab.GROUPS, new FlatButton(x0 + 137, y0 + 50 + 26,
                layout.rw(), 16, TabletText.tr("group.pause"),
                (g, b, hover) -> {
                    TabletSnapshot.GroupView group = selectedGroupView();
                    TabletButtons.paintPrimary(g, b, hover, group != null && group.paused()
                            ? TabletText.tr("group.resume") : TabletText.tr("group.pause"));
                }, this::togglePause)
                .tooltip(() -> TabletText.tr("group.pause.tooltip")));
        remove = buttons.add(TabletScreen.Tab.GROUPS, new FlatButton(x0 + 137, y0 + layout.newBoxY(),
                layout.rw(), 14, TabletText.tr("group.remove"),
                (g, b, hover) -> TabletButtons.paintDanger(g, b, hover, names.removeArmed()
                        ? TabletText.tr("remove.confirm") : TabletText.tr("group.remove"),
                        names.removeArmed()),
                () -> names.removeSelected(TabletMenu.Action.GROUP_REMOVE, selectedGroup))
                .tooltip(() -> TabletText.tr("group.remove.tooltip")));
        buttons.add(TabletScreen.Tab.GROUPS, names.newToggle(TabletText.tr("group.new")));
        create = buttons.add(TabletScreen.Tab.GROUPS, names.createButton(TabletMenu.Action.GROUP_CREATE));
    }

    void refresh(boolean activeTab) {
        TabletSnapshot.GroupView group = selectedGroupView();
        // Pause and remove appear only on the active tab for a manageable selected group. Pause
        // stays visible but inactive when the group has no networks.
        pause.visible = activeTab && group != null && group.manageable();
        pause.active = group != null && !group.networks().isEmpty();
        remove.visible = activeTab && group != null && group.manageable();
        create.visible = activeTab && names.newOpen();
    }

    FlatButton removeButton() {
        return remove;
    }

    /** Re-picks the selection when its group no longer exists. */
    void onSnapshot(TabletSnapshot s) {
        // Existence is checked through the supplier's snapshot, and the fallback below takes the
        // first group of s.
        if (selectedGroup != null && selectedGroupView() == null) {
            selectedGroup = null;
            names.clearRename();
        }
        // With no groups the selection stays null, and render shows the pick hint instead of the
        // pane.
        if (selectedGroup == null && !s.groups().isEmpty()) {
            selectedGroup = s.groups().get(0).id();
        }
    }

    private void togglePause() {
        TabletSnapshot.GroupView group = selectedGroupView();
        // Sends the group's current paused flag along with its id.
        if (group != null) actions.groupPause(group.id(), group.paused());
    }

    private void toggleGroupNetwork(UUID network) {
        TabletSnapshot.GroupView group = selectedGroupView();
        // Non-manageable or missing groups ignore toggles.
        if (group == null || !group.manageable()) return;
        // The last argument is whether the network is already a member of the group.
        actions.groupNetwork(group.id(), network, group.networks().contains(network));
    }

    /**
     * Maps a point to an index into manageableNetworks(), or -1. Example: with scroll 3 and mouseY
     * at top+140, (140-112)/13 = 2, so the index is 5. It returns 5 only if there are at least six
     * networks; empty rows inside the box give -1.
     */
    private int groupNetAt(double mouseX, double mouseY) {
        int x = layout.left + 137, y = layout.top + GROUP_NET_Y;
        if (mouseX < x || mouseX >= x + layout.rw()
                || mouseY < y || mouseY >= y + GROUP_NET_ROWS * GROUP_NET_ROW) return -1;
        int row = (int) ((mouseY - y) / GROUP_NET_ROW) + groupNetScroll;
        return row < manageableNetworks().size() ? row : -1;
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        List<TabletSnapshot.GroupView> groups = snapshot().groups();
        // The side list takes priority. A group row click switches the selection, cancels rename
        // and removal arming, and starts the membership list at the top.
        int row = side.rowAt(mouseX, mouseY, groups.size());
        if (row >= 0) {
            selectedGroup = groups.get(row).id();
            names.clearRename();
            names.disarm();
            groupNetScroll = 0;
            return true;
        }
        TabletSnapshot.GroupView group = selectedGroupView();
        // Network rows and the title react only for manageable groups.
        if (group != null && group.manageable()) {
            int net = groupNetAt(mouseX, mouseY);
            if (net >= 0) {
                toggleGroupNetwork(manageableNetworks().get(net).id());
                return true;
            }
            // Skipped while a rename is open, so the click falls through and returns false.
            if (!names.renaming() && names.overTitle(mouseX, mouseY)) {
                names.startRename(NameFields.Rename.GROUP, group.name());
                return true;
            }
        }
        return false;
    }

    void mouseScrolled(double mouseX, int delta) {
        // Scrolling is split by x position. Right of the pane edge it scrolls the membership list;
        // otherwise it scrolls the side list. Example: with 10 networks the scroll is clamped to
        // 0..4, and with 6 or fewer it stays 0.
        if (mouseX >= layout.left + 137) {
            groupNetScroll = Mth.clamp(groupNetScroll + delta, 0,
                    Math.max(0, manageableNetworks().size() - GROUP_NET_ROWS));
        } else {
            side.mouseScrolled(delta, snapshot().groups().size());
        }
    }

    /** Tooltip for the hovered network row or group title, or null. */
    @Nullable
    Component tooltip(int mouseX, int mouseY) {
        TabletSnapshot.GroupView group = selectedGroupView();
        // Mirrors the conditions in mouseClicked, so a tooltip appears only where a click would
        // act.
        if (group != null && group.manageable() && groupNetAt(mouseX, mouseY) >= 0) {
            return TabletText.tr("group.network.tooltip");
        }
        if (group != null && group.manageable() && !names.renaming()
                && names.overTitle(mouseX, mouseY)) {
            return TabletText.tr("rename.tooltip");
        }
        return null;
    }

    /** Center of a group's list row, if visible. */
    int @Nullable [] groupRowCenter(UUID id) {
        // Recomputes side list geometry here: x is left+69, and rows are 14 pixels high from
        // top+50 with the center 7 pixels down. Example: with scroll 2 and the group at index 4, y
        // is top+50+28+7 = top+85. Returns null when the group is scrolled out or missing.
        List<TabletSnapshot.GroupView> groups = snapshot().groups();
        int scroll = side.scroll();
        for (int i = scroll; i < Math.min(groups.size(), scroll + side.rows()); i++) {
            if (groups.get(i).id().equals(id)) {
                return new int[]{layout.left + 9 + 60, layout.top + 50 + (i - scroll) * 14 + 7};
            }
        }
        return null;
    }

    /** Center of a network's checkbox row in the group membership list, if visible. */
    int @Nullable [] groupNetworkCenter(UUID id) {
        // Returns the center of the checkbox, 6 pixels into the row. Example: with scroll 1 and
        // the network at index 3, y is top+112+26+6 = top+144.
        List<TabletSnapshot.NetworkView> networks = manageableNetworks();
        for (int i = groupNetScroll; i < Math.min(networks.size(), groupNetScroll + GROUP_NET_ROWS); i++) {
            if (networks.get(i).id().equals(id)) {
                return new int[]{layout.left + 137 + 6, layout.top + GROUP_NET_Y + (i - groupNetScroll) * GROUP_NET_ROW + 6};
            }
        }
        return null;
    }

    void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        TabletSnapshot s = snapshot();
        List<TabletSnapshot.GroupView> groups = s.groups();
        // Paused groups use the PAUSED color and all others ACTIVE. The trailing label is the
        // count of member networks.
        side.render(g, font, mouseX, mouseY, groups.size(), i -> {
            TabletSnapshot.GroupView gv = groups.get(i);
            int statusColor = gv.paused() ? TabletText.statusColor(TabletSnapshot.NodeStatus.PAUSED)
                    : TabletText.statusColor(TabletSnapshot.NodeStatus.ACTIVE);
            return new SideList.Row(Component.literal(gv.name()), statusColor,
                    gv.id().equals(selectedGroup), Component.literal(Integer.toString(gv.networks().size())));
        }, TabletText.tr("groups.empty"));
        names.renderNewFrame(g);
        int x = layout.left + 137, y = layout.top, rw = layout.rw();
        TabletSnapshot.GroupView group = selectedGroupView();
        // Without a selection, only the pick hint is drawn, and the summary, membership list and
        // hint text are skipped.
        if (group == null) {
            GuiText.draw(g, font, TabletText.tr("group.pick"), x, y + 50 + 3, rw, GuiPaint.MUTED);
            return;
        }
        int color = group.paused() ? TabletText.statusColor(TabletSnapshot.NodeStatus.PAUSED)
                : TabletText.statusColor(TabletSnapshot.NodeStatus.ACTIVE);
        names.renderTitle(g, font, mouseX, mouseY, Component.literal(group.name()), color, group.manageable());
        // Sums node counts over member networks found in the snapshot. Ids with no matching
        // network add nothing.
        int nodes = 0;
        for (UUID id : group.networks()) {
            Optional<TabletSnapshot.NetworkView> n = s.network(id);
            if (n.isPresent()) nodes += n.get().nodes();
        }
        // The status word takes the group color, while separators and both counts are muted.
        Component summary = (group.paused() ? TabletText.tr("status.paused") : TabletText.tr("group.running")).copy()
                .withColor(color).append(Component.literal(" · ").withColor(GuiPaint.MUTED))
                .append(TabletText.plural("meta.networks", group.networks().size()).copy().withColor(GuiPaint.MUTED))
                .append(Component.literal(" · ").withColor(GuiPaint.MUTED))
                .append(TabletText.plural("meta.nodes", nodes).copy().withColor(GuiPaint.MUTED));
        GuiText.draw(g, font, summary, x, y + 50 + 15, rw, GuiPaint.FG);
        renderGroupNetworks(g, font, mouseX, mouseY, group);
        GuiText.wrap(g, font, TabletText.tr("group.hint"), x, y + layout.newY() - 10, rw, 2, GuiPaint.DISABLED);
    }

    private void renderGroupNetworks(GuiGraphics g, Font font, int mouseX, int mouseY,
                                     TabletSnapshot.GroupView group) {
        int x = layout.left + 137, y = layout.top, rw = layout.rw();
        GuiPaint.text(g, font, TabletText.tr("group.networks"), x, y + GROUP_NET_Y - 11, GuiPaint.FG);
        List<TabletSnapshot.NetworkView> networks = manageableNetworks();
        // Hover highlighting only for manageable groups. Checkboxes are still drawn for the
        // others, with names muted.
        int hovered = group.manageable() ? groupNetAt(mouseX, mouseY) : -1;
        if (networks.isEmpty()) {
            GuiText.draw(g, font, TabletText.tr("networks.empty"), x, y + GROUP_NET_Y + 2, rw, GuiPaint.MUTED);
        }
        // Draws at most 6 rows from the scroll offset, stopping early at the list end.
        for (int i = 0; i < GROUP_NET_ROWS && i + groupNetScroll < networks.size(); i++) {
            int index = i + groupNetScroll;
            TabletSnapshot.NetworkView n = networks.get(index);
            int ry = y + GROUP_NET_Y + i * GROUP_NET_ROW;
            if (index == hovered) g.fill(x, ry, x + rw, ry + GROUP_NET_ROW, GuiPaint.ROW_SELECTED);
            GuiPaint.checkbox(g, x + 2, ry + 2, group.networks().contains(n.id()), GuiPaint.ACCENT);
            // The OR sets the alpha byte to opaque, so an RGB-only color still shows.
            GuiPaint.eye(g, x + 15, ry + 4, 0xFF000000 | n.color());
            GuiText.draw(g, font, Component.literal(n.name()), x + 24, ry + 3, rw - 26,
                    group.manageable() ? GuiPaint.FG : GuiPaint.MUTED);
        }
        // A down marker appears only while rows remain below the window; there is no up marker.
        if (groupNetScroll + GROUP_NET_ROWS < networks.size()) {
            GuiPaint.text(g, font, Component.literal("▼"), x + rw - 8,
                    y + GROUP_NET_Y + GROUP_NET_ROWS * GROUP_NET_ROW - 8, GuiPaint.MUTED);
        }
    }
}
