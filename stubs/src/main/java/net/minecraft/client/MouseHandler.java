// Stand-in for Minecraft's MouseHandler: the cursor position and button callbacks the host drives; presses and releases go to the open screen (or to the key mappings in game).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;
    private int activeButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        mouseGrabbed = true;
    }

    public void releaseMouse() {
        mouseGrabbed = false;
    }

    private double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    private double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }

    /** Host hook: moves the cursor (window pixels); drags the open screen when a button is held. */
    public void setPos(double x, double y) {
        onMove(minecraft.getWindow().getWindow(), x, y);
    }

    private void onMove(long window, double x, double y) {
        double oldX = guiX(), oldY = guiY();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseMoved(guiX(), guiY());
            if (activeButton != -1) screen.mouseDragged(guiX(), guiY(), activeButton, guiX() - oldX, guiY() - oldY);
        }
    }

    /** GLFW mouse button callback: action 1 press, 0 release. */
    private void onPress(long window, int button, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        boolean press = action == 1;
        InputConstants.setKeyDown(button, press);
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (press) {
                activeButton = button;
                screen.mouseClicked(guiX(), guiY(), button);
            } else {
                activeButton = -1;
                screen.mouseReleased(guiX(), guiY(), button);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, press);
        if (press) KeyMapping.click(key);
    }

    /** Host hook: presses or releases a mouse button at the cursor. */
    public void press(int button, boolean down) {
        onPress(minecraft.getWindow().getWindow(), button, down ? 1 : 0, 0);
    }

    /** Host hook: scrolls at the cursor. */
    public void scroll(double dx, double dy) {
        onScroll(minecraft.getWindow().getWindow(), dx, dy);
    }

    private void onScroll(long window, double dx, double dy) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(guiX(), guiY(), dx, dy);
        } else if (minecraft.player != null) {
            NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(dx, dy, InputConstants.isKeyDown(window, 0),
                    InputConstants.isKeyDown(window, 2), InputConstants.isKeyDown(window, 1), xpos, ypos));
        }
    }
}
