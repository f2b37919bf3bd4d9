package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.ArmedClick;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ResizeGrip;
import io.github.sylelor.wirelessautomate.client.ResizeHandle;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.client.access.AccessPanel;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorActions;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorSize;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvEditorTab;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvAreaCheck;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** TV screen shell with Size, Edit and Access tabs. It owns the shared chrome. */
public class TvScreen extends AbstractContainerScreen<TvMenu> {

    public enum Tab { SIZE, EDIT, ACCESS }
    static final Tab[] TABS = Tab.values();
    public static final int EDITOR_MARGIN = 8;
    /** Corner grip reach. */
    private static final int GRIP = 7;
    /** Reach of the edge bands that resize one side. */
    private static final int EDGE = 3;
    private static final Component CLOSE_GLYPH = Component.literal("✕");
    private static final List<Component> RESIZE_TIP = List.of(Component.translatable("gui.wirelessautomate.resize.tooltip"));

    private final TvScreenTabs tabs;
    private final TvSizeTab sizeTab;
    private final TvEditorTab editorTab;
    @Nullable private final TvAccessTab accessTab;
    private final ArmedClick closeClick = new ArmedClick();
    private final ResizeHandle resizeHandle = new ResizeHandle(GRIP, EDGE);
    private Tab tab = Tab.SIZE;
    @Nullable private TvButtons.Label discardLabel;

    public TvScreen(TvMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        imageWidth = TvScreenLayout.W;
        imageHeight = TvScreenLayout.H;
        tabs = new TvScreenTabs(menu.manage());
        TvScreenActions actions = new TvScreenActions(menu.containerId, false);
        sizeTab = new TvSizeTab(menu, actions);
        accessTab = menu.manage() ? new TvAccessTab(menu, actions) : null;
        editorTab = new TvEditorTab(menu.pos(), menu.area(), menu.networks(), menu.links(), new TvEditorActions(menu.containerId, false, menu.maxLayoutBytes(), menu.maxArts(), menu.maxImagePixels(), menu.imageRules()));
    }

    @Override
    protected void init() {
        // Runs before super.init(), which centres the panel from imageWidth/imageHeight; sizing
        // afterwards would leave leftPos/topPos computed for the previous panel size.
        size();
        super.init();
        tabs.layout(font, title);
        discardLabel = TvButtons.label(font, TvScreenText.key("discard"), TvScreenLayout.DISCARD_W);
        sizeTab.layout(font);
        editorTab.layout(font, leftPos, topPos, imageWidth, imageHeight);
        if (accessTab != null) {
            accessTab.layout(font, leftPos, topPos);
            // The access boxes are registered as real widgets so they take focus and typed keys;
            // every re-init registers a fresh set.
            accessTab.createBoxes(font).forEach(widget -> {
                @SuppressWarnings("unused")
                EditBox edit = addRenderableWidget(widget);
            });
            // Passes whether the Access tab is showing, so the boxes match the current tab after
            // each re-init.
            accessTab.refresh(tab == Tab.ACCESS);
        }
    }

    private void size() {
        if (tab == Tab.EDIT) {
            // The Edit tab keeps its own panel size, at least 400x240 and at most the screen less
            // EDITOR_MARGIN; other tabs use the fixed 320x220 layout.
            imageWidth = TvEditorSize.fit(TvEditorSize.wantedWidth(), 400, width - EDITOR_MARGIN);
            imageHeight = TvEditorSize.fit(TvEditorSize.wantedHeight(), 240, height - EDITOR_MARGIN);
        } else {
            imageWidth = TvScreenLayout.W;
            imageHeight = TvScreenLayout.H;
        }
    }

    /** Theme button position. */
    public int themeX() { return leftPos + imageWidth - 8 - 11; }
    public int themeY() { return topPos + TvScreenLayout.THEME_Y; }

    /** Close button sits to the left of the theme button. */
    private int closeX() { return themeX() - 4 - 11; }

    private boolean pixelOpen() { return tab == Tab.EDIT && editorTab.pixel().isOpen(); }
    /**
     * Armed state depends on the clock, so it is read again each time rather than cached.
     */
    private boolean closeArmed() { return closeClick.armed(System.currentTimeMillis()); }

    @Override
    protected void containerTick() {
        super.containerTick();
        editorTab.tick();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Called before any drawing so the GuiText frame state starts fresh; clipAt at the end of
        // this method reads it.
        GuiText.beginFrame();
        super.render(g, mouseX, mouseY, partialTick);
        if (tab == Tab.ACCESS && accessTab != null) accessTab.renderOverlay(g, font);
        // Only one tooltip is shown per frame, in this order: theme, close, resize, tab content,
        // then clipped text.
        if (ThemeToggle.hovered(themeX(), themeY(), mouseX, mouseY)) {
            g.renderComponentTooltip(font, ThemeToggle.tooltip(), mouseX, mouseY);
            return;
        }
        // No close tooltip while armed, because the widened discard prompt already explains the
        // button.
        if (tab == Tab.EDIT && !pixelOpen() && closeHovered(mouseX, mouseY) && !closeArmed()) {
            g.renderComponentTooltip(font, List.of(TvScreenText.key("close")), mouseX, mouseY);
            return;
        }
        if (tab == Tab.EDIT && !editorTab.probe().menuOpen()
                && resizeHandle.hover(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight) != null) {
            g.renderComponentTooltip(font, RESIZE_TIP, mouseX, mouseY);
            return;
        }
        // The pixel editor's tooltip takes over while it is open.
        Component editorTip = pixelOpen() ? editorTab.pixel().tooltip(mouseX, mouseY) : tab == Tab.EDIT ? editorTab.tooltip(mouseX, mouseY)
                : tab == Tab.ACCESS && accessTab != null ? accessTab.tooltip(mouseX, mouseY) : null;
        if (editorTip != null) {
            g.renderComponentTooltip(font, List.of(editorTip), mouseX, mouseY);
            return;
        }
        Component clipped = GuiText.clipAt(mouseX, mouseY);
        if (clipped != null) g.renderComponentTooltip(font, List.of(clipped), mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // The TV screen draws its own labels.
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        GuiPaint.panel(g, leftPos, topPos, imageWidth, imageHeight, GuiPaint.ACCENT);
        if (pixelOpen()) {
            // While the pixel editor is open it fills the panel; only the theme button, rule and grip stay.
            ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);
            g.fill(leftPos + 8, topPos + TvScreenLayout.RULE_Y, leftPos + imageWidth - 8, topPos + TvScreenLayout.RULE_Y + 1, GuiPaint.LINE);
            ResizeGrip.renderDotted(g, leftPos, topPos, imageWidth, imageHeight, resizeHandle.hover(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight), GuiPaint.ACCENT);
            editorTab.pixel().render(g, mouseX, mouseY);
            return;
        }
        tabs.render(g, font, leftPos, topPos, tab, mouseX, mouseY);
        ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);
        if (tab == Tab.EDIT) renderClose(g, mouseX, mouseY);
        g.fill(leftPos + 8, topPos + TvScreenLayout.RULE_Y, leftPos + imageWidth - 8, topPos + TvScreenLayout.RULE_Y + 1, GuiPaint.LINE);
        if (tab == Tab.SIZE) sizeTab.render(g, leftPos, topPos, mouseX, mouseY);
        else if (tab == Tab.ACCESS && accessTab != null) accessTab.render(g, font, mouseX, mouseY);
        else {
            // The handles only highlight when no menu covers the canvas.
            ResizeHandle.Edge hover = editorTab.probe().menuOpen() ? null
                    : resizeHandle.hover(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight);
            ResizeGrip.renderDotted(g, leftPos, topPos, imageWidth, imageHeight, hover, GuiPaint.ACCENT);
            editorTab.render(g, mouseX, mouseY);
        }
    }

    /** Draws the close button, widened to a discard prompt while armed. */
    private void renderClose(GuiGraphics g, int mouseX, int mouseY) {
        int x = closeX(), y = themeY(), size = 11;
        if (closeArmed()) {
            // Armed, the button grows leftwards and keeps its right edge. With closeX at 270 it
            // spans 206 to 281 (64 + 11 wide).
            int width = TvScreenLayout.DISCARD_W + size;
            int left = x - TvScreenLayout.DISCARD_W;
            GuiPaint.box(g, left, y, width, size, GuiPaint.DANGER, GuiPaint.mix(GuiPaint.DANGER, GuiPaint.RING, 0.30F));
            // discardLabel is set in init, which always runs before the first render.
            GuiText.draw(g, font, discardLabel.text(), left + 3, y + 2, GuiPaint.DARK_TEXT);
            GuiPaint.text(g, font, CLOSE_GLYPH, x + 3, y + 2, GuiPaint.DARK_TEXT);
            return;
        }
        GuiPaint.box(g, x, y, size, size, GuiPaint.BUTTON, closeHovered(mouseX, mouseY) ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
        GuiPaint.text(g, font, CLOSE_GLYPH, x + 3, y + 2, GuiPaint.FG);
    }

    private boolean closeHovered(double mouseX, double mouseY) {
        // The hit area widens with the drawn prompt, so a press on the discard label counts as the
        // confirming click.
        int left = closeArmed() ? closeX() - TvScreenLayout.DISCARD_W : closeX();
        return mouseX >= left && mouseX < closeX() + 11 && mouseY >= themeY() && mouseY < themeY() + 11;
    }

    /** Close from the button: clean closes at once, drafts go through the armed confirmation. */
    private void requestClose() {
        // With unsaved changes, the screen closes only when closeClick.click reports the press as
        // confirmed. Otherwise the press just arms the prompt.
        if (!editorTab.dirty() || closeClick.click(System.currentTimeMillis())) onClose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (ThemeToggle.mouseClicked(themeX(), themeY(), mouseX, mouseY, button)) return true;
        // While the pixel editor is open, every press is consumed here so nothing reaches the
        // hidden tabs.
        if (pixelOpen()) {
            // A left press on the panel edge starts a resize; anything else goes to the pixel editor.
            if (button != 0 || !resizeHandle.begin(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight))
                editorTab.pixel().mouseClicked(mouseX, mouseY, button);
            return true;
        }
        // Right and middle presses go to the editor first.
        if (tab == Tab.EDIT && (button == 1 || button == 2))
            return editorTab.mouseClicked(mouseX, mouseY, button) || super.mouseClicked(mouseX, mouseY, button);
        if (button == 0) {
            if (tab == Tab.EDIT && closeHovered(mouseX, mouseY)) { requestClose(); return true; }
            // Any other left press cancels a pending discard prompt.
            closeClick.disarm();
            // The panel's edge outranks the editor; an open menu over the canvas owns the press.
            if (tab == Tab.EDIT && !editorTab.probe().menuOpen()
                    && resizeHandle.begin(mouseX, mouseY, leftPos, topPos, imageWidth, imageHeight)) return true;
            Tab clicked = tabs.at(leftPos, topPos, mouseX, mouseY);
            if (clicked != null) { select(clicked); return true; }
            // Without manage rights accessTab is null, so Access presses fall through as unused.
            boolean used = tab == Tab.SIZE ? sizeTab.mouseClicked(leftPos, topPos, mouseX, mouseY)
                    : tab == Tab.ACCESS ? accessTab != null && accessTab.mouseClicked(mouseX, mouseY)
                    : editorTab.mouseClicked(mouseX, mouseY, button);
            if (used) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // An active resize drag owns every drag event, whichever button or tab.
        if (resizeHandle.dragging()) { dragResize(mouseX, mouseY); return true; }
        if (pixelOpen()) return editorTab.pixel().mouseDragged(mouseX, mouseY);
        if (tab == Tab.EDIT && (button == 0 || button == 2) && editorTab.mouseDragged(mouseX, mouseY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /** Turn the dragged grip into a panel resize; only a real change re-inits the screen. */
    private void dragResize(double mouseX, double mouseY) {
        // Start from the current size so a side-only grip leaves the other axis untouched.
        int w = imageWidth;
        int h = imageHeight;
        if (resizeHandle.changesWidth())
            w = TvEditorSize.fit(TvEditorSize.even(resizeHandle.wantedWidth(mouseX)), 400, width - EDITOR_MARGIN);
        if (resizeHandle.changesHeight())
            h = TvEditorSize.fit(TvEditorSize.even(resizeHandle.wantedHeight(mouseY)), 240, height - EDITOR_MARGIN);
        // Moves that clamp to the same size skip the costly re-init.
        if ((w == imageWidth && h == imageHeight) || minecraft == null) return;
        // Stored before init because init calls size(), which reads the Edit size back from
        // TvEditorSize.
        TvEditorSize.remember(w, h);
        init(minecraft, width, height);
    }

    @Override
    public void resize(net.minecraft.client.Minecraft minecraft, int width, int height) {
        resizeHandle.end(); // The drag's reference frame is gone — a dangling one keeps resizing into a stale panel.
        super.resize(minecraft, width, height);
    }

    /** Left and middle releases may finish editor work. */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing ends the drag whatever the button, and the release is not passed on.
        if (resizeHandle.dragging()) { resizeHandle.end(); return true; }
        if (pixelOpen()) return editorTab.pixel().mouseReleased(mouseX, mouseY) || super.mouseReleased(mouseX, mouseY, button);
        if ((button == 0 || button == 2) && editorTab.mouseReleased(mouseX, mouseY)) return true;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The pixel editor swallows the wheel so it can't reach the tabs behind it.
        if (pixelOpen()) { editorTab.pixel().mouseScrolled(mouseX, mouseY, scrollY); return true; }
        if (tab == Tab.EDIT && editorTab.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        // The Access tab consumes every scroll, even one outside its list.
        if (tab == Tab.ACCESS && accessTab != null) { accessTab.mouseScrolled(mouseY, scrollY); return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (pixelOpen()) {
            // The inventory key is swallowed while the pixel editor is open, so it cannot close
            // the container screen.
            return editorTab.pixel().keyPressed(keyCode, scanCode, modifiers)
                    || (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode))
                    || super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (tab == Tab.EDIT && editorTab.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (tab == Tab.ACCESS && accessTab != null && accessTab.keyPressed(
                getFocused() instanceof EditBox focused ? focused : null, keyCode, scanCode, modifiers, () -> setFocused(null))) return true;
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape goes to the editor first; with unsaved changes it asks before discarding.
            if (tab == Tab.EDIT && editorTab.escape()) return true;
            // A draft in any tab switches to Edit so the discard prompt is visible, then arms or
            // confirms it.
            if (editorTab.dirty()) { select(Tab.EDIT); requestClose(); return true; }
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        // In the Edit tab the inventory key must not close the screen while text may be typed.
        if (tab == Tab.EDIT && minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode))
            return true;
        // Elsewhere a draft sends the inventory key through the same discard prompt as Escape.
        if (editorTab.dirty() && minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            select(Tab.EDIT);
            requestClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return (pixelOpen() && editorTab.pixel().keyReleased(keyCode)) || super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (pixelOpen()) return editorTab.pixel().charTyped(codePoint, modifiers) || super.charTyped(codePoint, modifiers);
        if (tab == Tab.EDIT && editorTab.charTyped(codePoint, modifiers)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void removed() {
        super.removed();
        // Editor resources are released after the container screen has shut down.
        editorTab.release();
    }

    private void select(Tab chosen) {
        // Reselecting the current tab does nothing, so the panel is not re-laid out.
        if (chosen == tab) return;
        tab = chosen;
        // Notifies the editor before init, so the re-layout sees the opened editor.
        if (chosen == Tab.EDIT) editorTab.opened();
        // Re-init is needed because the Edit tab uses a different panel size from Size and Access.
        if (minecraft != null) init(minecraft, width, height);
    }

    public Tab currentTab() { return tab; }
    /** Screen-space center of a clickable tab label, for synthesized clicks in tests. */
    public int[] tabCenter(Tab wanted) {
        TvScreenLayout.Rect r = TvScreenTabs.rect(wanted);
        return new int[]{r.centerX(leftPos), r.centerY(topPos)};
    }
    /** Null for viewers without manage rights. */
    @Nullable public AccessPanel access() { return accessTab == null ? null : accessTab.panel(); }

    /** Close button's center in screen pixels. */
    public int[] closeCenter() {
        // The +5 offsets land inside the 11 px button, near its centre.
        return new int[]{closeX() + 5, themeY() + 5};
    }

    public TvEditorTab editor() { return editorTab; }
    /** The editor's ghost bounds, or null outside the editor. */
    public int @Nullable [] ghostBounds() { return tab == Tab.EDIT && !pixelOpen() ? editorTab.ghostBounds() : null; }
    /** A point at the panel's bottom-right grip, inside the reach that starts a resize. */
    public int[] gripCenter() { return new int[]{leftPos + imageWidth - EDGE, topPos + imageHeight - EDGE}; }
    /** The panel size as laid out now, in screen pixels. */
    public int[] panelSize() { return new int[]{imageWidth, imageHeight}; }
    /** One Size-tab stepper button's center. */
    public int[] stepCenter(boolean widthRow, boolean plus) {
        return plus ? sizeTab.plusCenter(leftPos, topPos, widthRow) : sizeTab.minusCenter(leftPos, topPos, widthRow);
    }
    /** One grow-direction button's center. */
    public int[] growCenter(TvArea.Grow grow) {
        TvScreenLayout.Rect r = TvScreenLayout.GROW_BUTTONS[grow.ordinal()];
        return new int[]{r.centerX(leftPos), r.centerY(topPos)};
    }
    /** The Size tab's Apply button center. */
    public int[] applyCenter() {
        return new int[]{TvScreenLayout.APPLY.centerX(leftPos), TvScreenLayout.APPLY.centerY(topPos)};
    }

    /** Demand the screen is currently holding, before any Apply click. */
    public TvArea requested() { return sizeTab.requested(); }
    /** Growth direction Apply will ask for. */
    @Nullable public TvArea.Grow requestedGrow() { return sizeTab.grow(); }
    /** Live check problem shown for the current request, before any Apply click. */
    public TvAreaCheck.Problem problem() { return sizeTab.problem(); }

    /** Set a demand without clicking anything. */
    public void requestSize(int width, int height) { sizeTab.requestForTests(width, height); }
    /** Re-validate a demand that was set directly, as a click would have. */
    public void recheck() { sizeTab.recheckForTests(); }
}
