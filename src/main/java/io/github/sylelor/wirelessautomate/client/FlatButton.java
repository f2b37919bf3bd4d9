package io.github.sylelor.wirelessautomate.client;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A button painted by its owner: the painter draws it every frame (with its hover state), the
 * action runs on press. Tooltips are supplied lazily so they follow the current state.
 */
public class FlatButton extends AbstractButton {

    /** Paints the button; {@code hovered} is the mouse over it this frame. */
    @FunctionalInterface
    public interface Painter {
        void paint(GuiGraphics g, FlatButton button, boolean hovered);
    }

    private final Painter painter;
    private final Runnable onPress;
    @Nullable
    private Supplier<Component> tooltip;

    public FlatButton(int x, int y, int width, int height, Component message, Painter painter, Runnable onPress) {
        super(x, y, width, height, message);
        this.painter = painter;
        this.onPress = onPress;
    }

    /** Sets the tooltip text, asked for each time it is shown. */
    public FlatButton tooltip(Supplier<Component> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** The tooltip now, or null when there is none. */
    @Nullable
    public Component currentTooltip() {
        return tooltip == null ? null : tooltip.get();
    }

    @Override
    public void onPress() {
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        painter.paint(g, this, isHovered() && active);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
