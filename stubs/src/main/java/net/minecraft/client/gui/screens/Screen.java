// Stand-in for Minecraft's Screen: a GUI screen with real lifecycle (init/resize/removed/onClose), widget lists and input dispatch to children; rendering calls the renderables and draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Screen extends AbstractContainerEventHandler implements Renderable {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    protected Minecraft minecraft;
    public int width;
    public int height;
    protected Font font;
    private boolean initialized;
    @Nullable
    private List<FormattedCharSequence> tooltipForNextRenderPass;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public Component getNarrationMessage() {
        return title;
    }

    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : List.copyOf(renderables)) {
            renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);
    }

    public void renderTransparentBackground(GuiGraphics guiGraphics) {
        guiGraphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    /** Renders the frame and then the tooltip queued during it (as the game does after each screen render). */
    public void renderWithTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        render(guiGraphics, mouseX, mouseY, partialTick);
        if (tooltipForNextRenderPass != null) {
            guiGraphics.renderTooltip(font, tooltipForNextRenderPass, mouseX, mouseY);
            tooltipForNextRenderPass = null;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Unlike the game's Screen, Tab and arrow keys move no focus here; any key other than a
        // closing Escape goes only to the focused child.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        // Before init sets Minecraft this does nothing, where the game's Screen would throw on the
        // null field.
        if (minecraft != null) minecraft.setScreen(null);
    }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T listener) {
        children.add(listener);
        narratables.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        if (listener instanceof NarratableEntry n) narratables.remove(n);
        children.remove(listener);
        if (getFocused() == listener) setFocused(null);
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return children;
    }

    public void setTooltipForNextRenderPass(List<FormattedCharSequence> tooltip) {
        tooltipForNextRenderPass = tooltip;
    }

    public void setTooltipForNextRenderPass(Component tooltip) {
        // Splits at a fixed width of 170 and, before init, with a new Font; the game's Screen uses
        // its Minecraft font and half the screen width, at least 200.
        setTooltipForNextRenderPass((minecraft == null ? new Font() : minecraft.font).split(tooltip, 170));
    }


    /** Sets the screen up for the given GUI size and builds its widgets. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        // Unlike NeoForge's Screen, no ScreenEvent.Init events are posted around building the
        // widgets, and no narration follows.
        if (!initialized) {
            init();
        } else {
            rebuildWidgets();
        }
        initialized = true;
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused(null);
        init();
    }

    protected void init() {}

    public void resize(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    public void added() {}

    public void removed() {}

    public void tick() {}

    public boolean isPauseScreen() {
        return true;
    }

    public Minecraft getMinecraft() {
        return minecraft;
    }

    @Override
    public ScreenRectangle getRectangle() {
        return new ScreenRectangle(0, 0, width, height);
    }

    public static boolean hasControlDown() {
        return Minecraft.ON_OSX
                ? InputConstants.isKeyDown(1L, InputConstants.KEY_LSUPER) || InputConstants.isKeyDown(1L, InputConstants.KEY_RSUPER)
                : InputConstants.isKeyDown(1L, InputConstants.KEY_LCONTROL) || InputConstants.isKeyDown(1L, InputConstants.KEY_RCONTROL);
    }

    public static boolean hasShiftDown() {
        return InputConstants.isKeyDown(1L, InputConstants.KEY_LSHIFT) || InputConstants.isKeyDown(1L, InputConstants.KEY_RSHIFT);
    }

    public static boolean hasAltDown() {
        return InputConstants.isKeyDown(1L, InputConstants.KEY_LALT) || InputConstants.isKeyDown(1L, InputConstants.KEY_RALT);
    }

    public static boolean isCut(int keyCode) {
        return keyCode == InputConstants.KEY_X && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }

    public static boolean isPaste(int keyCode) {
        return keyCode == InputConstants.KEY_V && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }

    public static boolean isCopy(int keyCode) {
        return keyCode == InputConstants.KEY_C && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }

    public static boolean isSelectAll(int keyCode) {
        return keyCode == InputConstants.KEY_A && hasControlDown() && !hasShiftDown() && !hasAltDown();
    }
}
