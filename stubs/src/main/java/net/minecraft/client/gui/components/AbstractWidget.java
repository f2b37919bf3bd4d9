// Stand-in for Minecraft's AbstractWidget: a positioned GUI element with real bounds, hover, focus, click handling.
package net.minecraft.client.gui.components;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements Renderable, GuiEventListener, LayoutElement, NarratableEntry {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private Component message;
    protected boolean isHovered;
    public boolean active = true;
    public boolean visible = true;
    protected float alpha = 1.0F;
    private int tabOrderGroup;
    private boolean focused;
    @Nullable
    private Tooltip tooltip;

    public AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public final void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = guiGraphics.containsPointInScissor(mouseX, mouseY) && mouseX >= getX() && mouseY >= getY()
                && mouseX < getX() + width && mouseY < getY() + height;
        renderWidget(guiGraphics, mouseX, mouseY, partialTick);
    }

    protected abstract void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick);

    public void setTooltip(@Nullable Tooltip tooltip) {
        // The tooltip is only stored; nothing here shows it when the widget is hovered or focused,
        // as the game's widget does.
        this.tooltip = tooltip;
    }

    @Nullable
    public Tooltip getTooltip() {
        return tooltip;
    }

    /**
     * Ignores the delay, which the game waits out before it shows the tooltip.
     */
    public void setTooltipDelay(java.time.Duration delay) {}

    public void onClick(double mouseX, double mouseY) {}

    public void onRelease(double mouseX, double mouseY) {}

    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {}

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (active && visible && isValidClickButton(button) && clicked(mouseX, mouseY)) {
            playDownSound(null);
            onClick(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isValidClickButton(button)) {
            onRelease(mouseX, mouseY);
            return true;
        }
        return false;
    }

    protected boolean isValidClickButton(int button) {
        return button == 0;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isValidClickButton(button)) {
            onDrag(mouseX, mouseY, dragX, dragY);
            return true;
        }
        return false;
    }

    protected boolean clicked(double mouseX, double mouseY) {
        return active && visible && mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return active && visible && mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
    }

    /** The stand-in plays no sound. */
    public void playDownSound(@Nullable SoundManager handler) {}

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    public boolean isHovered() {
        return isHovered;
    }

    public boolean isHoveredOrFocused() {
        return isHovered || focused;
    }

    @Override
    public boolean isActive() {
        return visible && active;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public NarrationPriority narrationPriority() {
        return focused ? NarrationPriority.FOCUSED : isHovered ? NarrationPriority.HOVERED : NarrationPriority.NONE;
    }

    @Override
    public final void updateNarration(NarrationElementOutput output) {
        updateWidgetNarration(output);
    }

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        // Narrates only the message as the title; the game's version wraps it as a button
        // narration and, while the widget is active, adds a usage hint.
        output.add(NarrationElementOutput.NarratedElementType.TITLE, message);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public void setY(int y) {
        this.y = y;
    }

    public int getRight() {
        return x + width;
    }

    public int getBottom() {
        return y + height;
    }

    @Override
    public ScreenRectangle getRectangle() {
        return LayoutElement.super.getRectangle();
    }

    @Override
    public int getTabOrderGroup() {
        return tabOrderGroup;
    }

    public void setTabOrderGroup(int group) {
        tabOrderGroup = group;
    }
}
