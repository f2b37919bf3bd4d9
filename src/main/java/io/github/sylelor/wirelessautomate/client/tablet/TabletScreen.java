package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ResizeGrip;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.client.access.AccessPanel;
import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.menu.TabletMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.network.NodeIndex;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;
import io.github.sylelor.wirelessautomate.packet.TabletPanelPayload;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The tablet's interface. State lives in {@link TabletMenu}'s snapshot; this class reads the
 * snapshot to draw and routes the player's input to the tab parts and actions.
 */
public class TabletScreen extends AbstractContainerScreen<TabletMenu> {

    /**
     * The ordinal is what switchTab passes to actions and what the constructor restores from the
     * menu, so reordering these constants changes which tab a stored index reopens. The lowercased
     * name also forms each tab label's key, e.g. "tab.list".
     */
    public enum Tab {
        LIST, FLOWS, MAP, NETWORKS;

    }

    /** Adds a button owned by a tab ({@code null}: shown on every tab) to the screen. */
    @FunctionalInterface
    interface Buttons {
        FlatButton add(@Nullable Tab owner, FlatButton button);
    }

    /** The height of the header above the tab bar. */
    private static final int HEADER_H = 22;

    /** The tablet's size and the regions laid out inside it. */
    private final TabletLayout layout = new TabletLayout();

    private final TabletResize resize = new TabletResize(layout);

    // Extracted helpers: actions, the node list, the selection summary bar, the map view, the flows
    // summary, pending rename/create text, the networks tab, and key routing.
    private final TabletActions actions;
    private final TabletList list;
    private final SelectBar selectBar;
    private final MapTab map;
    private final FlowsTab flows;
    private final NameFields names;
    private final NetworksTab networks;
    private final TabletBody body;
    private final TabletTabs tabs;
    private final TabletKeys keys;
    private final TabletTips tips;
    private final TabletHeader header;

    private Tab tab = Tab.LIST;

    /**
     * Starts at -1 so the first refresh() runs onSnapshot, unless the menu itself reports version
     * -1.
     */
    private int lastVersion = -1;
    private EditBox searchBox;

    public TabletScreen(TabletMenu menu, Inventory inv, Component title) {
        this(menu, inv, title, false);
    }

    /**
     * @param preview whether the screen is shown as a preview
     */
    public TabletScreen(TabletMenu menu, Inventory inv, Component title, boolean preview) {
        super(menu, inv, title);
        // Placeholder size only; init() replaces it with the size chosen by TabletResize.
        this.imageWidth = TabletLayout.MIN_W;
        this.imageHeight = TabletLayout.MIN_H;

        this.header = new TabletHeader(layout, menu.snapshot().noticeId());

        // An index outside the enum, including a negative one, leaves the screen on LIST.
        if (menu.restoredTab() >= 0 && menu.restoredTab() < Tab.values().length)
            this.tab = Tab.values()[menu.restoredTab()];

        this.actions = new TabletActions(menu, preview);
        NodeText nodes = new NodeText(this::snapshot);
        this.list = new TabletList(menu, actions, nodes, () -> this.layout.h);
        this.selectBar = new SelectBar(this.layout, this::snapshot, nodes, actions, this.list);
        this.map = new MapTab(this.layout, this::snapshot, menu::mapPoints, nodes, actions, this.list);
        this.flows = new FlowsTab(this.layout, menu, (type, networkId) -> {
            switchTab(Tab.LIST);
            this.list.filterFlow(type, networkId);
        });
        this.names = new NameFields(this.layout, actions, () -> networks().selected(), () -> networks().selectedGroup(),
                this::setFocused, this::refresh,
                created -> networks().created(created));
        // the networks tab needs `names` (for create/rename), so it's built last
        this.networks = new NetworksTab(this.layout, menu, this::snapshot, actions, new SideList(this.layout), this.names);

        this.body = new TabletBody(this.list, this.map, this.flows, this.networks);
        this.tabs = new TabletTabs(selectBar, map, networks, names);
        this.keys = new TabletKeys(this, list, names, networks.access(), () -> tab);
        this.tips = new TabletTips(resize, tabs.buttons(), body);

        // Notices are cleared both on opening and in removed(), so none carry over from one
        // session to the next.
        PanelNotices.clear();
    }

    private NetworksTab networks() {
        return this.networks;
    }

    private TabletSnapshot snapshot() {
        return menu.snapshot();
    }

    @Override
    protected void init() {
        // Size the tablet to the screen, lay out its regions, then add the widgets — each tab
        // shows only its own.
        int w = TabletResize.width(this.width), h = TabletResize.height(this.height);
        this.imageWidth = w;
        this.imageHeight = h;
        super.init();
        this.layout.place(this.leftPos, this.topPos, w, h);
        // init() runs again on every resize and rebuild, so the old registrations are dropped
        // first; otherwise buttons from the discarded widgets would stay tracked.
        this.tabs.clear();
        int lx = this.leftPos;
        int ly = this.topPos;
        int tx = lx + 9;
        for (Tab t : Tab.values()) {
            var l = TabletText.tr("tab." + t.name().toLowerCase(Locale.ROOT));
            // Each tab button is its label plus 12 px of padding, followed by a 3 px gap. A 40 px
            // label gives a 52 px button, and the next one starts 55 px to the right.
            int tw = this.font.width(l) + 12;
            // Owner null keeps the tab bar visible on every tab. The paint lambda compares against
            // the current tab field at draw time, so the highlight follows switches without a
            // rebuild.
            add(null, new FlatButton(tx, ly + HEADER_H + 4, tw, 15, l,
                    (g, b, hov) -> TabletButtons.paintTab(g, b, hov, t == tab), () -> switchTab(t)));
            tx += tw + 3;
        }
        // The list fills the body below the tab bar.
        this.list.layout(lx + 9, ly + HEADER_H + 28, this.layout.x1() - 9, ly + h - 8);
        // The search box sits at the top of the list area, inset within the list's width.
        int lw = this.list.listWidth();
        // Inset 4 px from the list's left edge and 8 px narrower, leaving 4 px on each side; 3 px
        // down from the list's top.
        this.searchBox = new EditBox(this.font, lx + 9 + 4, ly + HEADER_H + 28 + 3, lw - 8, 9, TabletText.tr("search"));
        this.searchBox.setBordered(false);
        this.searchBox.setMaxLength(64);
        this.searchBox.setTextShadow(false);
        // The previous box was discarded with the old widgets, so the key router and the list are
        // handed the new one on every init.
        this.keys.searchBox(this.searchBox);
        this.list.attach(this.searchBox);
        this.addRenderableWidget(this.searchBox);
        selectBar.addButtons(this::add, this.font);
        this.map.addButtons(this::add);
        this.flows.addButtons(this::add, this.font);
        this.networks.addButtons(this::add, this.font);
        // the name boxes are added after the buttons, so they draw above them
        names.createBoxes(font);
        this.addRenderableWidget(names.newBox());
        this.addRenderableWidget(names.renameBox());
        // appended after the access tab's buttons, the filter boxes draw on top of them
        this.networks.access().createBoxes(this.font).forEach(box -> this.addRenderableWidget(box));
        // Runs after every widget exists, because tabs.refresh sets visibility on the widgets
        // registered above.
        refresh();
        if (tab == Tab.LIST) this.keys.focusSearch();
    }

    private FlatButton add(@Nullable Tab owner, FlatButton button) {
        return this.addRenderableWidget(this.tabs.register(owner, button));
    }

    private void refresh() {
        // Snapshot consumers are updated only when the menu's version moves. Tab visibility is
        // reapplied on every call.
        if (this.menu.version() != this.lastVersion) {
            this.lastVersion = this.menu.version();
            onSnapshot();
        }
        this.tabs.refresh(tab, this.searchBox);
    }

    private void onSnapshot() {
        var s = snapshot();
        this.header.onSnapshot(s);
        this.networks.onSnapshot(s);
        this.selectBar.onSnapshot(s);
        this.list.onSnapshot();
    }

    private void switchTab(Tab t) {
        // Re-selecting the active tab is a no-op, so pending name text and focus survive it.
        if (this.tab == t) return;
        // All of this runs before the tab changes takes effect, so nothing half-edited on the old
        // tab leaks into the new one.
        this.list.cancelLabel();
        this.tab = t;
        this.actions.tab(t.ordinal());
        if (t == Tab.FLOWS) this.flows.shown();
        // stale pending-text state never survives a tab switch
        this.names.reset();
        this.networks.resetAccess();
        this.setFocused(null);
        if (t == Tab.LIST) this.keys.focusSearch();
    }

    /** The open detail panel's data, or {@code null}. */
    public @Nullable TabletPanelPayload panel() {
        return this.menu.panel();
    }

    /** Opens a node's detail panel in the list. */
    public void chooseNode(@Nullable NodeIndex.NodeKey key) {
        this.list.choose(key);
    }

    public AccessPanel access() {
        return this.networks.access();
    }

    /** The node list. */
    public TabletList list() {
        return this.list;
    }

    /** The open detail panel; {@code null} when no panel is open. */
    public @Nullable NodePanel nodePanel() {
        return this.list.panel();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        this.list.tick();
    }

    @Override
    public void removed() {
        PanelNotices.clear();
        super.removed();
    }

    /** The theme toggle's position. */
    public int themeX() {
        return this.header.themeX();
    }

    public int themeY() {
        return this.header.themeY();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The theme toggle and resize grip are checked before refresh() and before any tab
        // handling. A click on them never saves a rename or disarms removal.
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) return true;
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.resize.begin(mouseX, mouseY)) return true;
        // Brings widget visibility up to date with the snapshot before the click is routed.
        refresh();
        if (this.names.renaming() && !this.names.renameBox().isMouseOver(mouseX, mouseY))
            this.names.finishRename(true); // click away saves
        if (this.names.removeArmed() && !this.tabs.overRemoveButton(tab, mouseX, mouseY))
            this.names.disarm(); // clicking off backs out of removing
        // the list hand-paints without vanilla widgets, so its rows come before super
        if (tab == Tab.LIST && this.list.mouseClicked(mouseX, mouseY, button)) return true;
        // likewise the hand-painted tab bodies take their own clicks before the widgets
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.body.mouseClicked(tab, mouseX, mouseY)) return true;
        // a click that opens the new-name box also focuses it, so typing goes there at once
        boolean wasOpen = this.names.newOpen();
        // Compare open state across the widget dispatch so focus moves only when this very click
        // opened the box.
        boolean handled = super.mouseClicked(mouseX, mouseY, button);
        if (this.names.newOpen() && !wasOpen) this.setFocused(this.names.newBox());
        return handled;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.resize.dragging()) {
            // resizing: rebuild the widgets whenever the size changes
            if (this.resize.drag(mouseX, mouseY, this.width, this.height)) this.rebuild();
            return true;
        }
        if (this.body.mouseDragged(tab, mouseX, mouseY, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (this.resize.dragging()) {
            this.resize.end();
            return true; // released anywhere — the size was applied while dragging
        }
        if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && this.body.mouseReleased(tab, mouseX, mouseY)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void rebuild() {
        // only the new-name box's text survives a rebuild: keyboard focus and mid-rename state
        // are dropped
        EditBox nb = this.names.newBox();
        // Before the boxes exist there is no text to keep, so an empty string is restored.
        String kept = nb == null ? "" : nb.getValue();
        this.names.clearRename();
        this.setFocused(null);
        this.rebuildWidgets();
        // rebuildWidgets re-runs init(), which recreated the box; the saved text goes into the new
        // one.
        this.names.newBox().setValue(kept);
    }

    @Override
    public void resize(Minecraft minecraft, int width, int height) {
        // never carry a stale drag into the rebuilt screen
        this.resize.end();
        super.resize(minecraft, width, height);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        this.body.mouseScrolled(tab, mouseX, mouseY, scrollY);
        return true; // the wheel always belongs to the tablet
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The tablet's key routing gets first refusal; vanilla handling runs only for keys it does
        // not consume.
        return this.keys.keyPressed(keyCode, scanCode, modifiers) || super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return this.keys.charTyped(codePoint, modifiers) || super.charTyped(codePoint, modifiers);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.keys.ink();
        // Called every frame, so a new snapshot from the menu shows up without any input.
        refresh();
        GuiText.beginFrame();
        // while a node's popup is open, blank the mouse for the widgets so their hover hints
        // don't bleed over the popup
        boolean overPopup = tab == Tab.LIST && this.list.panel() != null
                && this.list.panel().popupOpen();
        // -1,-1 lies outside every widget, so none of them reports hover while the popup is open.
        super.render(g, overPopup ? -1 : mouseX, overPopup ? -1 : mouseY, partialTick);
        // Overlays are drawn after super.render so they sit above the widgets.
        if (tab == Tab.LIST)
            this.list.renderOverlay(g, mouseX, mouseY);
        else if (tab == Tab.NETWORKS)
            this.networks.renderOverlay(g, this.font);
        this.header.renderNotice(g, this.font);
        if (overPopup) {
            // over a popup only the full text of a clipped label shows
            var clip = GuiText.clipAt(mouseX, mouseY);
            if (clip != null) setTooltipForNextRenderPass(clip);
        } else {
            renderHoverTip(g, mouseX, mouseY);
        }
    }

    /** One tooltip for what's hovered: the theme toggle, else the tab's tip. */
    private void renderHoverTip(GuiGraphics g, int mouseX, int mouseY) {
        // The theme toggle's tooltip is drawn immediately and wins over every tab tip.
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(this.font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        Component tip = this.tips.at(tab, mouseX, mouseY);
        if (tip != null) setTooltipForNextRenderPass(tip);
    }

    /**
     * Left empty so the vanilla title and inventory labels are not drawn.
     */
    @Override protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {}

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        var s = snapshot();
        // The layout's size is used, since after a resize it is the one init() applied.
        int x = this.leftPos, y = this.topPos, w = this.layout.w, h = this.layout.h;
        GuiPaint.panel(g, x, y, w, h, GuiPaint.ACCENT);
        this.header.render(g, this.font, s, mouseX, mouseY);
        this.body.render(tab, g, this.font, mouseX, mouseY);
        // the resize grip, highlighted where hovered
        ResizeGrip.renderDotted(g, x, y, w, h, this.resize.hover(mouseX, mouseY), GuiPaint.ACCENT);
    }

    // ---- visual previews ----

    /** Switches tab for a preview's setup. */
    public void previewTab(Tab t) {
        switchTab(t);
    }

    /** Turns the list's grid preview on or off. */
    public void previewGrid(boolean marked) {
        this.list.previewGrid(marked);
    }

    /** Opens or closes the multi-select preview with a machine count. */
    public void previewMulti(boolean open, int machines) {
        this.list.previewMulti(open, machines);
    }

    /** The ghost drop zone's screen rect, or {@code null} off the networks tab. */
    public int @Nullable [] ghostBounds() {
        return this.tab == Tab.NETWORKS ? this.networks.groupIconSlot() : null;
    }

    /** Drops an item into the networks tab's group-icon slot. */
    public void acceptGhost(Object dragged) {
        // Anything other than an ItemStack is ignored.
        if (dragged instanceof ItemStack stack)
            this.networks.acceptGroupIcon(stack);
    }

    /** Highlights the ghost drop zone while dragging. */
    public void ghostDragging(boolean dragging) {
        this.networks.ghostDragging(dragging);
    }

    /** {@code {routers, machines}} currently marked. */
    public int[] markCounts() {
        // Index 0 holds the marked routers and index 1 the marked machines.
        return new int[] { this.list.marks.routers(), this.list.marks.machineCount() };
    }

    /** The selection bar's paste center, if any. */
    public int @Nullable [] pasteMarkedCenter() {
        return this.selectBar.pasteCenter();
    }

    /** Selects a machine on the map view. */
    public void previewMapSelect(int machine) {
        this.map.previewSelect(machine);
    }

    /** Where machine {@code machine} was drawn on the map canvas, if it was. */
    public int @Nullable [] mapMachineCenter(int machine) {
        return this.map.machineCenter(machine);
    }
    /** How many machines the map canvas drew. */
    public int mapMachinesDrawn() {
        return this.map.machinesDrawn();
    }
    /** The map canvas' pan offsets. */
    public double[] mapPan() {
        return this.map.pan();
    }
    /** An empty point on the map canvas. */
    public int[] mapEmptyPoint() {
        return this.map.emptyPoint();
    }

    /** Selects a network on the networks tab. */
    public void previewNetwork(int index) {
        this.networks.preview(index);
    }

    /** Selects a group on the networks tab. */
    public void previewGroup(int index) {
        this.networks.previewGroup(index);
    }

    /** Opens the "new group" box with {@code text} typed. */
    public void previewNewOpen(String text) {
        this.names.previewOpen(text);
    }

    Tab tab() {
        return this.tab;
    }

    /** Re-sizes the tablet in place. */
    public void previewResize(int w, int h) {
        // The size is stored before rebuild() so that init() sizes the tablet from it.
        TabletResize.remember(w, h);
        this.rebuild();
    }

    /** The tablet's current size in pixels — {@code {w, h}}. */
    public int[] size() {
        return new int[] { this.layout.w, this.layout.h };
    }

    /** The flows summary. */
    public FlowsTab flows() {
        return this.flows;
    }

    /** The active tab. */
    public Tab currentTab() {
        return this.tab;
    }

    /**
     * The center of a machine's row in the list, on screen; {@code null} when the row is not
     * shown.
     */
    public int @Nullable [] nodeRowCenter(NodeIndex.NodeKey key) {
        return this.list.nodeRowCenter(key);
    }

    /**
     * The center of a group's row in the networks tab list, on screen; {@code null} when the row
     * is not shown.
     */
    public int @Nullable [] groupRowCenter(UUID id) {
        return this.networks.groupRowCenter(this.font, id);
    }

    /**
     * The center of a linked network's row inside a selected group's page, on screen;
     * {@code null} when that row is not shown.
     */
    public int @Nullable [] groupNetworkCenter(UUID networkId) {
        return this.networks.groupNetworkCenter(this.font, networkId);
    }

    /** The networks tab's "new group" box. */
    @Nullable EditBox newBox() {
        return this.names.newBox();
    }

    /** The node list's search box. */
    public EditBox searchBox() {
        return this.searchBox;
    }

}
