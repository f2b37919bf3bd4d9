// Stand-in for Minecraft's KeyboardHandler: keeps the clipboard in memory and dispatches key presses and typed characters to the open screen, or to the key mappings when no screen is open.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }

    /** GLFW key callback: action 1 press, 2 repeat, 0 release. */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        InputConstants.setKeyDown(key, action != 0);
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (action == 1 || action == 2) {
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers)).isCanceled()
                        && !screen.keyPressed(key, scanCode, modifiers)) {
                    NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Post(screen, key, scanCode, modifiers));
                }
            } else {
                // Releases go straight to the screen here. NeoForge also posts
                // ScreenEvent.KeyReleased Pre and Post events around this call.
                screen.keyReleased(key, scanCode, modifiers);
            }
            NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
            return;
        }
        // Nothing is done in game beyond the mappings, so Escape opens no pause screen, unlike
        // Minecraft.
        InputConstants.Key k = InputConstants.getKey(key, scanCode);
        if (action == 0) {
            KeyMapping.set(k, false);
        } else {
            KeyMapping.set(k, true);
            KeyMapping.click(k);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, modifiers));
    }

    /** GLFW char callback. */
    private void charTyped(long window, int codePoint, int modifiers) {
        if (window != minecraft.getWindow().getWindow()) return;
        Screen screen = minecraft.screen;
        if (screen == null) return;
        // No ScreenEvent.CharacterTyped Pre or Post events are posted here, unlike NeoForge.
        if (Character.charCount(codePoint) == 1) {
            screen.charTyped((char) codePoint, modifiers);
        } else {
            for (char c : Character.toChars(codePoint)) screen.charTyped(c, modifiers);
        }
    }

    /** Host hook: types one character into the open screen. */
    public void typeChar(int codePoint, int modifiers) {
        charTyped(minecraft.getWindow().getWindow(), codePoint, modifiers);
    }
}
