/*
 * Runs the networks tab of the tablet screen. A side list of networks and groups sits on the left.
 * The right side shows the group detail when a group is selected, and otherwise the selected
 * network's segment buttons, color swatches, access panel and use/remove buttons. A network and a
 * group are never selected together: pickNetwork and pickGroup each clear the other, and
 * onSnapshot reconciles every new snapshot, dropping stale selections and choosing a default
 * network. addButtons must run before refresh, and after created the next snapshot with an unseen
 * id of the requested kind selects that new entry.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.access.AccessPanel;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NetworkSavedData;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

final class NetworksTab {
    /**
     * Side length of each color swatch in pixels; swatches are laid out 12 pixels apart, so
     * neighbours have a 2 pixel gap.
     */
    private static final int SWATCH = 10;
    /**
     * Vertical offset from layout.top of the swatch row, used by both swatchAt and render so
     * clicks line up with what is drawn.
     */
    private static final int SWATCH_Y = 94 + 2;
    /**
     * Vertical offset from layout.top of the private/public segment buttons.
     */
    private static final int SEGMENT_Y = 78;

    private final TabletLayout layout;
    private final Supplier<TabletSnapshot> snapshot;
    private final TabletActions actions;
    private final NameFields names;
    private final NetworkList list;
    private final GroupDetail groups;
    private final AccessPanel access;
    /**
     * Null when no network is selected, which includes whenever a group is selected.
     */
    @Nullable
    private UUID selectedNetwork;
    /**
     * Null when no creation is pending; TRUE waits for a new group and FALSE for a new network.
     */
    @Nullable
    private Boolean awaitingGroup;
    /**
     * Ids of the pending kind that existed when created was called; the first id outside this set
     * is treated as the new entry.
     */
    private final Set<UUID> known = new HashSet<>();

    /**
     * Assigned only in addButtons, so refresh and removeButton need addButtons to have run first.
     */
    private FlatButton makePrivate;
    private FlatButton makePublic;
    private FlatButton use;
    private FlatButton remove;
    private FlatButton create;

    NetworksTab(
            TabletLayout layout,
            TabletMenu menu,
            Supplier<TabletSnapshot> snapshot,
            TabletActions actions,
            SideList side,
            NameFields names
    ) {
        this.layout = layout;
        this.snapshot = snapshot;
        this.actions = actions;
        this.names = names;
        this.list = new NetworkList(snapshot, side, actions);
        this.groups = new GroupDetail(layout, snapshot, actions, names);
        // The access panel gets a method reference instead of a fixed view, so it resolves the
        // selected network against the latest snapshot each time it asks.
        this.access = AccessSection.create(layout, menu, actions, this::selectedNetworkView);
    }

    AccessPanel access() {
        return access;
    }

    void resetAccess() {
        access.reset();
    }

    private TabletSnapshot snapshot() {
        return snapshot.get();
    }

    @Nullable
    UUID selected() {
        return selectedNetwork;
    }

    @Nullable
    UUID selectedGroup() {
        return groups.selected();
    }

    @Nullable
    private TabletSnapshot.NetworkView selectedNetworkView() {
        // Null both when nothing is selected and when the selected id is no longer in the current
        // snapshot.
        return selectedNetwork == null ? null : snapshot().network(selectedNetwork).orElse(null);
    }

    @Nullable
    private Boolean isSelectedPublic() {
        TabletSnapshot.NetworkView network = selectedNetworkView();
        return network == null ? null : network.isPublic();
    }

    /**
     * True for manageable networks, where refresh shrinks the use button to half width beside
     * remove, so the short labels are used.
     */
    private boolean compactButtons() {
        TabletSnapshot.NetworkView network = selectedNetworkView();
        return network != null && network.manageable();
    }

    private Component useLabel() {
        boolean active = isSelectedActive();
        if (compactButtons()) {
            return active ? TabletText.tr("use.short.active") : TabletText.tr("use.short");
        }
        return active ? TabletText.tr("use.active") : TabletText.tr("use");
    }

    private Component removeLabel() {
        if (names.removeArmed()) {
            return compactButtons() ? TabletText.tr("remove.confirm.short") : TabletText.tr("remove.confirm");
        }
        return compactButtons() ? TabletText.tr("network.remove.short") : TabletText.tr("network.remove");
    }

    private boolean isSelectedActive() {
        // An empty activeNetwork never equals Optional.of(selectedNetwork), so this is false when
        // no network is active.
        return selectedNetwork != null && snapshot().activeNetwork().equals(Optional.of(selectedNetwork));
    }

    void addButtons(TabletScreen.Buttons buttons, Font font) {
        int x = layout.left;
        int y = layout.top;
        int rw = layout.rw();
        // Private and public split rw with a 2 pixel gap: for rw 101, private is 49 wide at RX,
        // and public starts at RX+51 with width 50, ending at RX+101.
        makePrivate = buttons.add(TabletScreen.Tab.NETWORKS, new FlatButton(
                x + TabletLayout.RX, y + SEGMENT_Y, rw / 2 - 1, 14, TabletText.tr("private"),
                (g, b, hovered) -> TabletButtons.paintSegment(
                        g, b, hovered, TabletText.tr("private"), isSelectedPublic() == Boolean.FALSE
                ),
                () -> setPublic(false)
        ).tooltip(() -> TabletText.tr("private.tooltip")));
        makePublic = buttons.add(TabletScreen.Tab.NETWORKS, new FlatButton(
                x + TabletLayout.RX + rw / 2 + 1, y + SEGMENT_Y, rw - rw / 2 - 1, 14, TabletText.tr("public"),
                (g, b, hovered) -> TabletButtons.paintSegment(
                        g, b, hovered, TabletText.tr("public"), isSelectedPublic() == Boolean.TRUE
                ),
                () -> setPublic(true)
        ).tooltip(() -> TabletText.tr("public.tooltip")));
        // Initial position only; refresh moves and resizes this button on each call, depending on
        // whether the network is manageable.
        use = buttons.add(TabletScreen.Tab.NETWORKS, new FlatButton(
                x + TabletLayout.RX, y + TabletLayout.BODY_Y + 132, rw, 14,
                TabletText.tr("use"), (g, b, hovered) -> TabletButtons.paintText(
                        g, b, hovered, useLabel()
                ),
                this::useNetwork).tooltip(() -> TabletText.tr("use.tooltip")));
        // Sits in the right half of the newBoxY row, beside the half-width use button that refresh
        // places there for manageable networks; label and danger styling follow names.removeArmed.
        remove = buttons.add(TabletScreen.Tab.NETWORKS, new FlatButton(
                x + TabletLayout.RX + rw / 2 + 1, y + layout.newBoxY(), rw - rw / 2 - 1, 14,
                TabletText.tr("network.remove"), (g, b, hovered) -> TabletButtons.paintDanger(
                        g, b, hovered, removeLabel(), names.removeArmed()
                ),
                () -> names.removeSelected(TabletMenu.Action.NETWORK_REMOVE, selectedNetwork)
        ).tooltip(() -> TabletText.tr("network.remove.tooltip")));
        groups.addButtons(buttons);
        buttons.add(TabletScreen.Tab.NETWORKS,
                names.newToggle(NameFields.Rename.NETWORK, TabletText.tr("network.new"), font));
        buttons.add(TabletScreen.Tab.NETWORKS,
                names.newToggle(NameFields.Rename.GROUP, TabletText.tr("group.new"), font));
        // Kept so refresh can show it only while a new-name entry is open.
        create = buttons.add(TabletScreen.Tab.NETWORKS, names.createButton());
    }

    /**
     * shown says whether this tab is on screen; every visibility flag is ANDed with it, while
     * use.active is computed regardless.
     */
    void refresh(boolean shown) {
        TabletSnapshot.NetworkView network = selectedNetworkView();
        boolean manage = network != null && network.manageable();
        makePrivate.visible = makePublic.visible = shown && manage;
        use.visible = shown && network != null;
        use.active = network != null && !isSelectedActive();
        // Manageable: use moves up to the newBoxY row at half width beside remove; otherwise it
        // spans the full width at offset 182.
        use.setY(layout.top + (manage ? layout.newBoxY() : 182));
        use.setWidth(manage ? layout.rw() / 2 - 1 : layout.rw());
        remove.visible = shown && manage;
        // The access panel is for manageable private networks with no group selected; network is
        // non-null here whenever manage is true, and && stops before isPublic otherwise.
        access.refresh(shown && manage && !network.isPublic() && groups.selected() == null);
        groups.refresh(shown && groups.selected() != null);
        create.visible = shown && names.newOpen();
    }

    /**
     * Falls back to the group detail's remove button whenever the network remove button is hidden.
     */
    FlatButton removeButton() {
        return remove.visible ? remove : groups.removeButton();
    }

    /**
     * Records every id of the kind being created that is in the current snapshot, so onSnapshot
     * can spot the one that appears later.
     */
    void created(boolean group) {
        awaitingGroup = group;
        known.clear();
        TabletSnapshot s = snapshot();
        if (group) {
            s.groups().forEach(g -> known.add(g.id()));
        } else {
            s.networks().forEach(n -> known.add(n.id()));
        }
    }

    /**
     * pickCreated runs first so a newly created entry is selected before the default-selection
     * step; then stale selections are dropped and rename cleared; finally, with nothing selected,
     * the active network is chosen if still present, else the first network.
     */
    void onSnapshot(TabletSnapshot s) {
        if (awaitingGroup != null) {
            pickCreated(s);
        }
        if (selectedNetwork != null && s.network(selectedNetwork).isEmpty()) {
            selectedNetwork = null;
            names.clearRename();
        }
        if (groups.selected() != null && groups.selectedView() == null) {
            groups.select(null);
            names.clearRename();
        }
        // The emptiness check guards get(0); with no networks, the selection simply stays null.
        if (selectedNetwork == null && groups.selected() == null && !s.networks().isEmpty()) {
            // Example: the active id is absent from s, so filter empties the Optional and the
            // first listed network is selected.
            selectedNetwork = s.activeNetwork()
                    .filter(id -> s.network(id).isPresent())
                    .orElse(s.networks().get(0).id());
        }
    }

    /**
     * Only called while awaitingGroup is non-null, so the unboxing is safe. If no unseen id is
     * present yet, awaitingGroup and known stay as they are and later snapshots retry; the first
     * unseen id in list order wins.
     */
    private void pickCreated(TabletSnapshot s) {
        if (awaitingGroup) {
            for (TabletSnapshot.GroupView g : s.groups()) {
                if (!known.contains(g.id())) {
                    pickGroup(g.id());
                    awaitingGroup = null;
                    return;
                }
            }
        } else {
            for (TabletSnapshot.NetworkView n : s.networks()) {
                if (!known.contains(n.id())) {
                    pickNetwork(n.id());
                    awaitingGroup = null;
                    return;
                }
            }
        }
    }

    /**
     * Resets the access panel, rename and the armed remove state, so none of them carries over to
     * the newly picked entry.
     */
    private void pickNetwork(UUID id) {
        access.reset();
        selectedNetwork = id;
        groups.select(null);
        names.clearRename();
        names.disarm();
    }

    private void pickGroup(UUID id) {
        access.reset();
        selectedNetwork = null;
        groups.select(id);
        names.clearRename();
        names.disarm();
    }

    /**
     * Sends nothing when the network already has the requested visibility, so clicking the current
     * segment has no effect.
     */
    private void setPublic(boolean value) {
        TabletSnapshot.NetworkView network = selectedNetworkView();
        if (network != null && network.isPublic() != value) {
            actions.networkPublic(network.id(), value);
        }
    }

    private void useNetwork() {
        // Same condition as use.active in refresh.
        if (selectedNetwork != null && !isSelectedActive()) {
            actions.networkUse(selectedNetwork);
        }
    }

    private void setColor(int color) {
        if (selectedNetwork != null) {
            actions.networkColor(selectedNetwork, color);
        }
    }

    /**
     * Swatch i spans x from RX + 12i up to, but not including, RX + 12i + 10; for example i = 2
     * covers offsets 24 to 33. The half-open ranges leave the gap pixels unmatched. Returns -1
     * when no swatch is hit.
     */
    private int swatchAt(double mouseX, double mouseY) {
        int[] palette = NetworkSavedData.palette();
        for (int i = 0; i < palette.length; i++) {
            int sx = layout.left + TabletLayout.RX + i * 12;
            int sy = layout.top + SWATCH_Y;
            if (mouseX >= sx && mouseX < sx + SWATCH && mouseY >= sy && mouseY < sy + SWATCH) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when the click was consumed. The list is tried first, then the right panel.
     */
    boolean mouseClicked(Font font, double mouseX, double mouseY) {
        switch (list.mouseClicked(font, mouseX, mouseY)) {
            case NETWORK -> {
                pickNetwork(list.pickedId());
                return true;
            }
            case GROUP -> {
                pickGroup(list.pickedId());
                return true;
            }
            default -> {
                // Clicks left of the right panel that the list did not handle are not consumed.
                if (mouseX < layout.left + TabletLayout.RX) {
                    return false;
                }
                // With a group selected, the group detail decides every right-side click, and its
                // result is returned as is.
                if (groups.selected() != null) {
                    return groups.mouseClicked(font, mouseX, mouseY);
                }
                TabletSnapshot.NetworkView network = selectedNetworkView();
                // The access panel is tried before the swatch and title checks, so its controls
                // win where they overlap.
                if (access.mouseClicked(mouseX, mouseY)) {
                    return true;
                }
                if (network != null && network.manageable()) {
                    int swatch = swatchAt(mouseX, mouseY);
                    if (swatch >= 0) {
                        setColor(NetworkSavedData.palette()[swatch]);
                        return true;
                    }
                    // Clicking the title starts a rename only when one is not already in progress.
                    if (!names.renaming() && names.overTitle(mouseX, mouseY)) {
                        names.startRename(NameFields.Rename.NETWORK, network.name());
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * Right-side scrolls go to the group detail if a group is selected, else to the access panel
     * if active; every other scroll, including right-side ones, goes to the list.
     */
    void mouseScrolled(Font font, double mouseX, double mouseY, int step) {
        if (mouseX >= layout.left + TabletLayout.RX && groups.selected() != null) {
            groups.mouseScrolled(font, step);
        } else if (mouseX >= layout.left + TabletLayout.RX && access.active()) {
            access.mouseScrolled(mouseY, step);
        } else {
            list.mouseScrolled(font, step);
        }
    }

    /**
     * Uses the same priority as mouseClicked: list row, group detail, access panel, swatch, then
     * title; null when nothing applies.
     */
    @Nullable
    Component tooltip(Font font, int mouseX, int mouseY) {
        Component row = list.tooltip(font, mouseX, mouseY);
        if (row != null) {
            return row;
        }
        if (groups.selected() != null) {
            return groups.tooltip(font, mouseX, mouseY);
        }
        Component accessTip = access.tooltip(mouseX, mouseY);
        if (accessTip != null) {
            return accessTip;
        }
        TabletSnapshot.NetworkView network = selectedNetworkView();
        if (network != null && network.manageable() && swatchAt(mouseX, mouseY) >= 0) {
            return TabletText.tr("color.tooltip");
        }
        if (network != null && network.manageable() && !names.renaming() && names.overTitle(mouseX, mouseY)) {
            return TabletText.tr("rename.tooltip");
        }
        return null;
    }

    void renderOverlay(GuiGraphics g, Font font) {
        access.renderOverlay(g, font);
    }

    /**
     * index refers to the snapshot's network list; an index outside it makes List.get throw.
     */
    void preview(int index) {
        pickNetwork(snapshot().networks().get(index).id());
    }

    void previewGroup(int index) {
        pickGroup(snapshot().groups().get(index).id());
    }

    /**
     * reveal is called before groupCenter so the position is measured after whatever reveal
     * changes in the list; may be null.
     */
    int @Nullable [] groupRowCenter(Font font, UUID id) {
        list.reveal(font, id);
        return list.groupCenter(font, id);
    }

    /**
     * Null when no group is selected.
     */
    int @Nullable [] groupIconSlot() {
        return groups.selected() == null ? null : groups.iconSlot();
    }

    void acceptGroupIcon(ItemStack stack) {
        groups.acceptIcon(stack);
    }

    void ghostDragging(boolean dragging) {
        groups.ghostDragging(dragging);
    }

    int @Nullable [] groupNetworkCenter(Font font, UUID id) {
        return groups.networkCenter(font, id);
    }

    /**
     * The list is always drawn; the right side shows the group detail, a pick-a-network hint, or
     * the network detail.
     */
    void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
        list.render(g, font, mouseX, mouseY, selectedNetwork, groups.selected());
        names.renderNewFrame(g);
        if (groups.selected() != null) {
            groups.render(g, font, mouseX, mouseY);
            return;
        }
        int x = layout.left + TabletLayout.RX;
        int y = layout.top;
        int rw = layout.rw();
        TabletSnapshot.NetworkView n = selectedNetworkView();
        if (n == null) {
            GuiText.draw(g, font, TabletText.tr("network.pick"), x, y + TabletLayout.BODY_Y + 3, rw, GuiPaint.MUTED);
            return;
        }
        names.renderTitle(
                g, font, mouseX, mouseY,
                Component.literal(n.name()), 0xff000000 | n.color(),
                n.manageable()
        );
        Component owner = n.owned() ? TabletText.tr("owner.you") : TabletText.tr("owner", n.owner());
        MutableComponent nodes = TabletText.plural("meta.nodes", n.nodes()).copy();
        // The unloaded count is appended only when positive.
        if (n.unloaded() > 0) {
            nodes.append(", ").append(TabletText.plural("network.unloaded", n.unloaded()));
        }
        // Manageable networks put owner and node count on one line; other networks get three
        // lines, the third saying who the members are.
        if (n.manageable()) {
            GuiText.draw(g, font, owner.copy().append(" \u00b7 ").append(nodes),
                    x, y + TabletLayout.BODY_Y + 15, rw, GuiPaint.MUTED);
        } else {
            GuiText.draw(g, font, owner, x, y + TabletLayout.BODY_Y + 18, rw, GuiPaint.MUTED);
            GuiText.draw(g, font, nodes, x, y + TabletLayout.BODY_Y + 29, rw, GuiPaint.MUTED);
            Component members = n.isPublic()
                    ? TabletText.tr("members.public")
                    : TabletText.tr("members.guest", n.owner());
            GuiText.draw(g, font, members, x, y + TabletLayout.BODY_Y + 40, rw, GuiPaint.MUTED);
        }
        if (n.manageable()) {
            int[] palette = NetworkSavedData.palette();
            for (int i = 0; i < palette.length; i++) {
                int sx = x + i * 12;
                int sy = y + SWATCH_Y;
                // Palette entries are masked to 24 bits before comparing with n.color(); the
                // matching swatch gets an FG border instead of BEVEL_DARK.
                boolean current = (palette[i] & 0xffffff) == n.color();
                GuiPaint.box(
                        g, sx, sy, SWATCH, SWATCH,
                        0xff000000 | palette[i],
                        current ? GuiPaint.FG : GuiPaint.BEVEL_DARK
                );
            }
            // Public networks show a hint instead of the access panel, matching refresh, which
            // hides access for public networks.
            if (n.isPublic()) {
                GuiText.wrap(g, font, TabletText.tr("access.public.hint"),
                        x, y + 112, rw, 3, GuiPaint.MUTED);
            } else {
                access.render(g, font, mouseX, mouseY);
            }
        } else {
            GuiText.wrap(g, font, TabletText.tr("network.foreign"),
                    x, y + TabletLayout.BODY_Y + 54, rw, 3, GuiPaint.DISABLED);
        }
    }
}
