// Stand-in for Minecraft's Gui (the in-game HUD): keeps the action-bar overlay message and the chat; draws nothing.
package net.minecraft.client.gui;

import org.jetbrains.annotations.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private final ChatComponent chat;
    @Nullable
    private Component overlayMessageString;
    private int overlayMessageTime;
    private boolean animateOverlayMessageColor;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessageString = message;
        overlayMessageTime = 60;
        animateOverlayMessageColor = animateColor;
    }

    public ChatComponent getChat() {
        return chat;
    }

    public void tick(boolean paused) {
        // Only the overlay message timer counts down here, and the paused flag is ignored.
        if (overlayMessageTime > 0 && --overlayMessageTime == 0) overlayMessageString = null;
    }

    public Font getFont() {
        return minecraft.font;
    }

    public void clear() {
        overlayMessageString = null;
        overlayMessageTime = 0;
    }
}
