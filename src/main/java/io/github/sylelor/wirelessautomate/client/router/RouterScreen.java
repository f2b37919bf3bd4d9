/*
 * Builds and drives the router's container screen. The constructor wires a NodePanel, a
 * RouterLayout and a MachineColumn to one another. init sizes the window from the static saved
 * size, adds the widgets and lays everything out. Each render first calls syncNow, which pulls a
 * newer menu snapshot into the panel, tells the server about any change of type or face, and lays
 * the window out again. It then paints the background, the overlay and the tooltips. Mouse and key
 * input runs through a fixed priority chain before falling back to the vanilla container, and
 * handled input also calls syncNow. The methods at the end expose positions and state for tests.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ResizeGrip;
import io.github.sylelor.wirelessautomate.client.ResizeHandle;
import io.github.sylelor.wirelessautomate.client.TabLayout;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.menu.RouterMenu;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.packet.RenameRouterPayload;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * The router's window: a header (name, tier, theme, upgrade slots), the machine column (3D view
 * and range list) and the {@link NodePanel} that edits faces, with the player's inventory. Wide
 * windows put the panel in a column on the right; narrow ones stack it. The size is dragged at the
 * edges and remembered for the session.
 */
public class RouterScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<RouterMenu> {

    /** Size kept across openings; clamped to the screen. The first opening is wide. */
    private static int savedW = RouterLayout.OPEN_W;
    /**
     * These fields are static, so they outlive a single screen instance; previewResize writes them
     * and init clamps them.
     */
    private static int savedH = RouterLayout.MIN_H;
    /**
     * Hidden slots are parked at this far off-screen coordinate. renderBg draws slot frames only
     * for x above OFF / 2, so parked slots get no background.
     */
    private static final int OFF = -10_000;

    /**
     * In preview mode the screen neither sends payloads nor the inventory-button selection to the
     * server.
     */
    private final boolean preview;
    private final RouterLayout layout;
    private final NodePanel panel;
    private final MachineColumn column;
    private final ResizeHandle resize = new ResizeHandle(7, 3);
    /** Renames the router: double-click the name in the header or click the pencil, Enter saves, Esc cancels. */
    private final LabelEditor nameEditor;
    /**
     * Time of the last left click on the header name, in milliseconds; two clicks less than 400 ms
     * apart start the rename.
     */
    private long lastNameClick;
    /**
     * The menu version last pushed into the panel; syncNow replaces the panel's snapshot only when
     * the menu's version differs.
     */
    private int seenVersion;
    /**
     * The selection last reported to the server, so syncNow sends only changes.
     */
    private ResourceType sentType;
    private Direction sentFace;
    private Component headName = Component.empty();
    private GuiText.Fitted headText = new GuiText.Fitted(Component.empty(),
            net.minecraft.util.FormattedCharSequence.EMPTY, 0, false);
    /**
     * Cache for the fitted header name. It is refit only when the free room or the name changes,
     * and the initial -1 forces a fit on the first header call.
     */
    private int headRoom = -1;
    private String headSource = "";

    public RouterScreen(RouterMenu menu, Inventory inventory, Component title) {
        // The normal opening path, which sends edits to the server.
        this(menu, inventory, title, false);
    }

    /** With {@code preview}, edits change only the local snapshot (galleries, tests). */
    public RouterScreen(RouterMenu menu, Inventory inventory, Component title, boolean preview) {
        super(menu, inventory, title);
        this.preview = preview;
        RouterSnapshot s = menu.snapshot();
        // The panel opens on the range's face when a range is present, and otherwise on the menu's
        // selected face.
        this.panel = new NodePanel(new RouterPanelActions(menu, preview), s,
                s.range().present() ? s.range().face() : menu.selectedFace());
        // The layout needs to ask the column whether the range is shown, but the column is built
        // from the layout. This holder breaks that cycle, and until it is filled the lambda
        // reports false.
        MachineColumn[] holder = new MachineColumn[1];
        this.layout = new RouterLayout(() -> holder[0] != null && holder[0].rangeShown());
        this.column = new MachineColumn(menu::snapshot, panel, layout,
                this::send, () -> menu.containerId);
        holder[0] = column;
        // The rename callback ignores the target and position and sends only the new name with the
        // container id; routing it through send drops it in preview mode.
        this.nameEditor = new LabelEditor((target, pos, name) -> send(new RenameRouterPayload(menu.containerId, name)));
        // Starting from the current version keeps the first syncNow from resetting the snapshot
        // the panel was just built with.
        this.seenVersion = menu.version();
        // the server starts on the menu's selection; a remembered panel selection differs and is sent
        this.sentType = menu.selectedType();
        this.sentFace = menu.selectedFace();
    }

    private void send(CustomPacketPayload payload) {
        // Every outgoing payload passes through here, so preview mode sends nothing.
        if (!preview) PacketDistributor.sendToServer(payload);
    }

    // ---- size and layout ----

    private int maxW() {
        // The screen width minus an 8 px margin, but never below MIN_W, so on a very small screen
        // the window can still be wider than the screen.
        return Math.max(RouterLayout.MIN_W, width - 8);
    }

    private int maxH() {
        return Math.max(RouterLayout.MIN_H, height - 8);
    }

    @Override
    protected void init() {
        // The size has to be set before super.init, which centres the window from imageWidth and
        // imageHeight. For example, a saved width of 500 on a 400 px screen gives maxW 392, so the
        // width becomes 392 as long as MIN_W is no larger.
        imageWidth = Math.max(RouterLayout.MIN_W, Math.min(savedW, maxW()));
        imageHeight = Math.max(RouterLayout.MIN_H, Math.min(savedH, maxH()));
        super.init();
        // The layout must know the size before the machines button and headEnd are read below.
        layout.setSize(imageWidth, imageHeight);
        addRenderableWidget(column.createMachinesButton(leftPos, topPos));
        // the pencil closes the head strip; the name gives up its width
        Component renameTip = Component.translatable("gui.wirelessautomate.router.rename.tooltip");
        // A square pencil button of side PILL_H, right-aligned at the head end and 2 px above the
        // header text line.
        FlatButton rename = new FlatButton(leftPos + layout.headEnd() - RouterLayout.PILL_H, topPos + RouterLayout.HEAD_Y - 2,
                RouterLayout.PILL_H, RouterLayout.PILL_H, renameTip, (g, b, hovered) -> {
                    GuiPaint.box(g, b.getX(), b.getY(), b.getWidth(), b.getHeight(), GuiPaint.BUTTON,
                            hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
                    RangeRowButtons.pencil(g, b.getX() + 3, b.getY() + 3, GuiPaint.FG);
                }, this::startRename);
        addRenderableWidget(rename.tooltip(() -> renameTip));
        // Laid out last, once leftPos, topPos and the layout size are final.
        place();
    }

    /** Lays out the panel, the column and the slots for the current size. */
    private void place() {
        // Set again here because syncNow and the test hooks call place without going through init.
        layout.setSize(imageWidth, imageHeight);
        int x = leftPos;
        int y = topPos;
        // A wide window gives the panel the right column, from columnsY down to 8 px above the
        // bottom. A narrow window splits it into three areas: a tab strip across the top, a block
        // under the left column, and the body in the right column, which ends 4 px above the
        // inventory.
        if (layout.wide()) {
            panel.layout(x + layout.rx(), y + layout.columnsY(), layout.rw(), imageHeight - 8 - layout.columnsY());
        } else {
            int tabsY = y + RouterLayout.TOP_Y;
            panel.layoutSplit(x + RouterLayout.X0, tabsY, layout.x1() - RouterLayout.X0,
                    x + RouterLayout.X0, y + layout.narrowNetY(), layout.lw(), RouterLayout.NARROW_NET_H,
                    x + layout.rx(), y + layout.columnsY(), layout.rw(), layout.inventoryY() - 4 - layout.columnsY());
        }
        // Slots are placed last, because the card slot positions come from the panel layout just
        // computed.
        column.refresh(x, y);
        placeSlots();
    }

    private void placeSlots() {
        // Slot coordinates are relative to the window's top-left corner, hence subtracting leftPos
        // and topPos. The +1 insets the 16 px item into its 18 px frame, and a null result parks
        // every card slot.
        int[] cards = panel.cardSlotsAt();
        for (int i = 0; i < RouterMenu.CARD_SLOTS; i++) {
            Slot slot = menu.slots.get(i);
            slot.x = cards == null ? OFF : cards[0] - leftPos + i * 18 + 1;
            slot.y = cards == null ? OFF : cards[1] - topPos + 1;
        }
        int ix = layout.inventoryX();
        int iy = layout.inventoryY();
        // 27 main inventory slots in rows of 9, 18 px apart.
        for (int i = 0; i < 27; i++) {
            Slot slot = menu.slots.get(RouterMenu.INV_START + i);
            slot.x = ix + (i % 9) * 18;
            slot.y = iy + (i / 9) * 18;
        }
        for (int i = 0; i < 9; i++) {
            Slot slot = menu.slots.get(RouterMenu.HOTBAR_START + i);
            slot.x = ix + i * 18;
            // The hotbar sits 58 px below the inventory's top: three 18 px rows (54) plus a 4 px
            // gap.
            slot.y = iy + 58;
        }
        Slot upgrade = menu.slots.get(RouterMenu.UPGRADE_SLOT);
        upgrade.x = layout.upgradeBgX() + 1;
        upgrade.y = RouterLayout.UPGRADE_BG_Y + 1;
        Slot range = menu.slots.get(RouterMenu.RANGE_SLOT);
        // The range slot exists only for tiers past the first ordinal; otherwise it is parked
        // off-screen.
        boolean rangeSlot = menu.snapshot().tier().ordinal() > 0;
        range.x = rangeSlot ? layout.rangeBgX() + 1 : OFF;
        range.y = rangeSlot ? RouterLayout.UPGRADE_BG_Y + 1 : OFF;
    }

    public int themeX() {
        // The theme toggle is right-aligned with an 8 px inset, on the header line.
        return leftPos + imageWidth - 8 - ThemeToggle.SIZE;
    }

    public int themeY() {
        return topPos + RouterLayout.HEAD_Y;
    }

    // ---- sync ----

    /** Takes the menu's newest snapshot into the panel and tells the server what is selected. */
    public void syncNow() {
        // The snapshot is replaced only on a new version, so panel state is not reset every frame.
        if (menu.version() != seenVersion) {
            seenVersion = menu.version();
            panel.setSnapshot(menu.snapshot());
        }
        // A changed panel selection updates the client menu and, outside preview, is sent as an
        // inventory button click whose id is RouterSnapshot.index of the type and face.
        if (panel.type() != sentType || panel.face() != sentFace) {
            sentType = panel.type();
            sentFace = panel.face();
            menu.select(sentType, sentFace);
            if (!preview && minecraft != null && minecraft.gameMode != null) {
                minecraft.gameMode.handleInventoryButtonClick(menu.containerId,
                        RouterSnapshot.index(sentType, sentFace));
            }
        }
        // The layout is recomputed on each sync, so slot positions follow whatever the panel now
        // shows.
        place();
    }

    // ---- drawing ----

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // syncNow runs before super.render so that vanilla draws the slots at their new positions.
        GuiText.beginFrame();
        syncNow();
        super.render(g, mouseX, mouseY, partialTick);
        // The overlay and tooltips come after super.render so that they sit above the items.
        panel.renderOverlay(g, mouseX, mouseY);
        renderTips(g, mouseX, mouseY);
    }

    /**
     * Tooltip sources are tried in a fixed order and the first one that applies wins: theme
     * toggle, resize edge, item under the mouse, panel, column, then clipped text. The final
     * tooltip wraps at 220 px.
     */
    private void renderTips(GuiGraphics g, int mouseX, int mouseY) {
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        if (resize.hover(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight) != null) {
            g.renderTooltip(font, Component.translatable("gui.wirelessautomate.resize.tooltip"), mouseX, mouseY);
            return;
        }
        if (hoveredSlot != null && hoveredSlot.hasItem()) {
            renderTooltip(g, mouseX, mouseY);
            return;
        }
        Component tip = panel.tooltip(mouseX, mouseY);
        if (tip == null) {
            Component[] found = new Component[1];
            // The column reports its tooltip through a callback, so a one-element array captures
            // it.
            if (column.tooltips(mouseX, mouseY, c -> found[0] = c)) tip = found[0];
        }
        if (tip == null) tip = GuiText.clipAt(mouseX, mouseY);
        if (tip != null) g.renderTooltip(font, font.split(tip, 220), mouseX, mouseY);
    }

    /**
     * Left empty so the vanilla title and inventory labels are not drawn over the custom header.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // the header is painted with the background
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        RouterSnapshot s = menu.snapshot();
        // Stored here because header, which runs from this method, renders the name editor with
        // the mouse position.
        mouseXAt = mouseX;
        mouseYAt = mouseY;
        int x = leftPos;
        int y = topPos;
        int trim = GuiPaint.tierColor(s.tier());
        GuiPaint.panel(g, x, y, imageWidth, imageHeight, trim);
        header(g, s, trim, x, y);
        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);
        for (Slot slot : menu.slots) {
            // Only slots not parked at OFF get a frame; the -1 offsets draw the 18 px frame around
            // the 16 px item.
            if (slot.x > OFF / 2) GuiPaint.slot(g, x + slot.x - 1, y + slot.y - 1);
        }
        column.render(g, font, x, y, mouseX, mouseY);
        // The panel receives the face under the mouse in the 3D view so it can mark that face too.
        panel.render(g, mouseX, mouseY, column.hoveredFace());
        ResizeGrip.renderDotted(g, x, y, imageWidth, imageHeight,
                resize.hover(mouseX, mouseY, x, y, imageWidth, imageHeight), GuiPaint.ACCENT);
    }

    /** Eye, router name (cut to the room left) and tier pill, ending left of the upgrade slots. */
    private void header(GuiGraphics g, RouterSnapshot s, int trim, int x, int y) {
        Component tier = Component.translatable(s.tier().translationKey());
        // 4 px of padding on each side of the tier text, matching the text drawn at pillX + 4.
        int pillW = font.width(tier) + 8;
        int titleX = RouterLayout.X0 + 10;
        // The name's room is the head end minus the pencil (PILL_H + 2), the pill, a 6 px gap and
        // titleX. For example, with headEnd 200, PILL_H 12, pillW 40 and X0 8, titleX is 18 and
        // room = 200 - 12 - 2 - 40 - 6 - 18 = 122.
        int room = layout.headEnd() - RouterLayout.PILL_H - 2 - pillW - 6 - titleX;
        String source = s.name();
        if (room != headRoom || !source.equals(headSource)) {
            headRoom = room;
            headSource = source;
            // An empty name falls back to the screen title, and a negative room is clamped to 0
            // before fitting.
            headName = source.isEmpty() ? title : Component.literal(source);
            headText = GuiText.fit(font, headName, Math.max(0, room));
        }
        GuiPaint.eye(g, x + RouterLayout.X0, y + RouterLayout.HEAD_Y + 1, trim);
        GuiText.draw(g, font, headText, x + titleX, y + RouterLayout.HEAD_Y, GuiPaint.FG);
        // The pill follows the fitted name's width, so a short name pulls it left.
        int pillX = x + titleX + headText.width() + 6;
        GuiPaint.pill(g, pillX, y + RouterLayout.HEAD_Y - 2, pillW, RouterLayout.PILL_H, GuiPaint.BEVEL_LIGHT, trim);
        GuiPaint.text(g, font, tier, pillX + 4, y + RouterLayout.HEAD_Y, GuiPaint.FG);
        if (nameEditor.editing()) {
            // While editing, the editor covers the name, starting 3 px further left and 3 px
            // wider.
            nameEditor.place(x + titleX - 3, y + RouterLayout.HEAD_Y - 1, room + 3);
            nameEditor.render(g, mouseXAt, mouseYAt);
        }
    }

    /**
     * The last mouse position seen in renderBg.
     */
    private int mouseXAt;
    private int mouseYAt;

    /** Whether the mouse is on the router's name in the header. */
    private boolean onName(double mouseX, double mouseY) {
        int titleX = leftPos + RouterLayout.X0 + 10;
        // The hit box is at least 12 px wide, so a short or empty name can still be clicked, and
        // it is 10 px tall around the header text line.
        return mouseX >= titleX && mouseX < titleX + Math.max(12, headText.width())
                && mouseY >= topPos + RouterLayout.HEAD_Y - 1 && mouseY < topPos + RouterLayout.HEAD_Y + 9;
    }

    // ---- input ----

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Click handlers are tried in priority order, and the first to claim the click ends the
        // chain.
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) return true;
        if (nameEditor.mouseClicked(mouseX, mouseY, button)) return true;
        if (button == 0 && onName(mouseX, mouseY)) {
            long now = net.minecraft.Util.getMillis();
            if (now - lastNameClick < 400) {
                startRename();
                // Clearing the time means a third quick click counts as a new first click rather
                // than another double click.
                lastNameClick = 0;
            } else {
                lastNameClick = now;
            }
            return true;
        }
        // Resizing starts only with the left button on an edge.
        if (button == 0 && resize.begin(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight)) return true;
        // The label click is tried first, and the handlers short-circuit, so only one of them
        // acts.
        boolean used = column.labelClick(mouseX, mouseY, button) || panel.mouseClicked(mouseX, mouseY, button)
                || column.mouseClicked(mouseX, mouseY, button);
        if (used) {
            // A handled click may change the selection, so it reaches the server now instead of on
            // the next frame.
            syncNow();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void startRename() {
        nameEditor.start(EditTarget.ATTACHED_TARGET, null, menu.snapshot().name(),
                Component.translatable("gui.wirelessautomate.router.name.hint"));
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (resize.dragging()) {
            int w = imageWidth;
            int h = imageHeight;
            if (resize.changesWidth()) {
                // The wanted size is rounded to an even number and then clamped. For example, a
                // wanted width of 301 gives round(150.5) = 151, so the width becomes 302.
                w = Math.max(RouterLayout.MIN_W, Math.min(maxW(), (int) Math.round(resize.wantedWidth(mouseX) / 2.0) * 2));
            }
            if (resize.changesHeight()) {
                h = Math.max(RouterLayout.MIN_H, Math.min(maxH(), (int) Math.round(resize.wantedHeight(mouseY) / 2.0) * 2));
            }
            // The window is rebuilt only when the size actually changes.
            if (w != imageWidth || h != imageHeight) previewResize(w, h);
            return true;
        }
        if (column.mouseDragged(mouseX, mouseY, button)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (resize.dragging()) {
            // The release that ends a resize is consumed and goes nowhere else.
            resize.end();
            return true;
        }
        if (column.mouseReleased(mouseX, mouseY, button)) {
            syncNow();
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only vertical scroll is forwarded to the panel and the column.
        if (panel.mouseScrolled(mouseX, mouseY, scrollY) || column.mouseScrolled(mouseX, mouseY, scrollY)) {
            syncNow();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The name editor gets keys first. Whether a label is being edited is read before the
        // column handles the key.
        if (nameEditor.keyPressed(keyCode, scanCode, modifiers)) return true;
        boolean editing = panel.labelEditing() || column.labelEditing();
        if (column.keyPressed(keyCode, scanCode, modifiers)) {
            syncNow();
            return true;
        }
        // while a label is edited, typing (the inventory key included) stays in the editor
        if (editing && keyCode != InputConstants.KEY_ESCAPE) return true;
        // When no label is being edited, or Escape is pressed, the vanilla handling runs,
        // including closing the screen.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // Every key release reaches the column, whether or not the superclass also uses it.
        column.keyReleased(keyCode);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the name editor, then the panel, then the column; the first to
        // accept a character consumes it.
        if (nameEditor.charTyped(codePoint, modifiers) || panel.charTyped(codePoint, modifiers)
                || column.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    // ---- test hooks ----

    public NodePanel panel() {
        return panel;
    }

    /** Sets the remembered size and lays the window out again. */
    public void previewResize(int w, int h) {
        // The size is stored in the static fields, and rebuildWidgets runs init again, which
        // clamps it to the screen.
        savedW = w;
        savedH = h;
        rebuildWidgets();
    }

    public int[] size() {
        return new int[] {imageWidth, imageHeight};
    }

    public boolean wideLayout() {
        return layout.wide();
    }

    public TabLayout.Mode tabMode() {
        return panel.tabMode();
    }

    public int viewColumnWidth() {
        return layout.lw();
    }

    /** The copy footer's forget link ({@code true}) or the lit footer's clear link. */
    public int @Nullable [] footerCenter(boolean copy) {
        // Returns the copy footer's centre when copy is true and the lit footer's centre
        // otherwise.
        return copy ? column.copyForgetCenter() : column.litClearCenter();
    }

    public boolean networkListShown() {
        return panel.networkListShown();
    }

    public boolean rangeListShown() {
        return column.listShown();
    }

    public boolean rangeViewShown() {
        return column.viewShown();
    }

    public void previewToggleList() {
        column.toggleListForTests();
        // The layout is recomputed at once so the toggled list shows in positions without waiting
        // for a frame.
        place();
    }

    public int @Nullable [] rangeButtonCenter(RangeRowButtons.Action action) {
        return column.rangeButtonCenter(action);
    }

    public int @Nullable [] rangeRowCenter(EditTarget target) {
        return column.rangeRowCenter(target);
    }

    public int @Nullable [] rangeEyeCenter(EditTarget target) {
        return column.rangeEyeCenter(target);
    }

    public int @Nullable [] rangeArrowPoint(int group) {
        return column.rangeArrowPoint(group);
    }

    public boolean rangeLabelEditing() {
        return column.labelEditing();
    }

    public boolean rangeUnlinkArmed() {
        return column.rangeUnlinkArmed();
    }

    /** The centre of a menu slot in screen coordinates. */
    public int[] previewSlotCenter(int slot) {
        Slot s = menu.slots.get(slot);
        // Slot x and y are the top-left corner relative to the window, so adding 8 reaches the
        // centre of the 16 px slot.
        return new int[] {leftPos + s.x + 8, topPos + s.y + 8};
    }

    public void previewViewDefault() {
        column.previewViewDefault();
    }

    public int[] previewViewFaceCenter(Direction direction) {
        return column.previewViewFaceCenter(direction);
    }

    @Nullable
    public Direction viewHoveredFace() {
        return column.hoveredFace();
    }

    public int @Nullable [] previewFaceCenter(Direction direction) {
        return panel.faceCenter(direction);
    }

    public int @Nullable [] previewNetworkCenter() {
        return panel.networkCenter();
    }

    /** Every flat button of the window (E2E walks them). */
    List<FlatButton> buttons() {
        List<FlatButton> out = new ArrayList<>();
        // Only direct children of the screen that are FlatButtons are collected.
        for (var child : children()) if (child instanceof FlatButton b) out.add(b);
        return out;
    }
}
