package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.EditBox;

import org.jetbrains.annotations.Nullable;

/**
 * The screen's buttons and which tab owns each — only the active tab's widgets show, so the
 * others never leak onto another tab.
 */
final class TabletTabs {

    private final List<FlatButton> buttons = new ArrayList<>();
    /**
     * EnumMap of per-tab buttons. clear() puts an empty list under every tab, so register() never
     * meets a missing key.
     */
    private final Map<TabletScreen.Tab, List<FlatButton>> owned = new EnumMap<>(TabletScreen.Tab.class);
    private final SelectBar selectBar;
    private final MapTab map;
    private final NetworksTab networks;
    private final NameFields names;

    TabletTabs(SelectBar selectBar, MapTab map, NetworksTab networks, NameFields names) {
        this.selectBar = selectBar;
        this.map = map;
        this.networks = networks;
        this.names = names;
    }

    List<FlatButton> buttons() {
        return this.buttons;
    }

    /** Forgets all buttons ahead of a re-init. */
    void clear() {
        this.buttons.clear();
        this.owned.clear();
        for (TabletScreen.Tab t : TabletScreen.Tab.values()) this.owned.put(t, new ArrayList<>());
    }

    /** Tracks {@code button} as part of {@code owner}'s tab and hands it back for the caller. */
    FlatButton register(@Nullable TabletScreen.Tab owner, FlatButton button) {
        this.buttons.add(button);
        // A null owner is tracked only in buttons, so refresh() never hides it. This is how the
        // tab bar stays on every tab.
        if (owner != null) this.owned.get(owner).add(button);
        return button;
    }

    void refresh(TabletScreen.Tab tab, EditBox searchBox) {
        // Each tab's widgets show only while that tab is active (the shared tab bar excepted).
        for (var entry : this.owned.entrySet())
            for (FlatButton b : entry.getValue()) b.visible = entry.getKey() == tab;
        // The search box leads the list tab and shows only there.
        searchBox.visible = tab == TabletScreen.Tab.LIST;
        // The selection summary bar belongs to the list tab.
        this.selectBar.refresh(tab == TabletScreen.Tab.LIST);
        // The map, networks and name fields manage their own non-button widgets, so each is told
        // whether its tab is active.
        this.map.refresh(tab == TabletScreen.Tab.MAP);
        this.networks.refresh(tab == TabletScreen.Tab.NETWORKS);
        this.names.refresh(tab == TabletScreen.Tab.NETWORKS);
    }

    /**
     * Whether the group − button would take this click — {@link TabletScreen#mouseClicked} disarms
     * removal when the click lands anywhere else.
     */
    boolean overRemoveButton(TabletScreen.Tab tab, double mouseX, double mouseY) {
        // The remove button exists only on the networks tab; on any other tab no click counts as
        // over it.
        FlatButton remove = tab == TabletScreen.Tab.NETWORKS ? this.networks.removeButton() : null;
        return remove != null && remove.visible && remove.isMouseOver(mouseX, mouseY);
    }
}
