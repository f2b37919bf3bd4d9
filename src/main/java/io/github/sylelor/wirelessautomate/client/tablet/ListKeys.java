package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.router.NodePanel;
import io.github.sylelor.wirelessautomate.packet.PanelNotices;

import net.minecraft.client.gui.components.EditBox;

import org.lwjgl.glfw.GLFW;

/** Keyboard wiring for the list pane: search keys and selection navigation. */
final class ListKeys {
    private final TabletList list;

    ListKeys(TabletList list) {
        this.list = list;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (list.rename.editor().keyPressed(keyCode, scanCode, modifiers)) return true;

        // The chosen panel gets the key before the list does.
        NodePanel p = list.chosenPanel.current();
        if (p != null && p.keyPressed(keyCode, scanCode, modifiers)) return true;

        // 0x02 and 0x08 are GLFW's Control and Super modifier bits, so Cmd works like Ctrl.
        boolean ctrl = (modifiers & 0x02 | modifiers & 0x08) != 0;
        if (ctrl) {
            // A null result means the key is not a profile shortcut and falls through to the
            // switch.
            Boolean handled = profileKey(keyCode);
            if (handled != null) return handled;
        }

        ListSearch search = list.search;
        boolean suggesting = search.suggestions.shown();
        switch (keyCode) {
            // Escape: closes the dropdown first, then clears the filter.
            case GLFW.GLFW_KEY_ESCAPE -> {
                if (suggesting) search.suggestions.close();
                else if (search.filtering()) search.clearAll();
                else return false;
                return true;
            }
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // Order of precedence: highlighted suggestion, then sending the typed query, then
                // the nav cursor, then opening the chosen node.
                if (search.suggestions.hasHighlight()) search.suggestions.pickHighlighted(search.picker);
                else if (suggesting || search.pending()) {
                    search.suggestions.close();
                    search.sendQuery();
                } else if (!(list.machineView()
                        ? list.machineNav.enter() : list.treeNav.enter()) && list.chosen != null) {
                    list.actions.openNode(list.chosen);
                }
                return true;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                // Backspace removes the last label chip only when the box is empty; otherwise the
                // box deletes text.
                if (!search.text.isEmpty() || search.labels.isEmpty()) return false;
                search.removeLabel(search.labels.size() - 1);
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_LEFT -> {
                // While typing in the focused box without a nav cursor, the arrows
                // move the caret in the box instead.
                EditBox box = search.box();
                boolean machines = list.machineView();
                boolean cursor = machines
                    ? list.machineNav.hasCursor() : list.treeNav.hasCursor();
                // The arrows go to the nav when there is no text, no box, the box is unfocused, or
                // a nav cursor already exists.
                if (search.text.isEmpty() || box == null || !box.isFocused() || cursor) {
                    if (machines) list.machineNav.arrow(keyCode == GLFW.GLFW_KEY_LEFT);
                    else list.treeNav.arrow(keyCode == GLFW.GLFW_KEY_LEFT);
                    return true;
                }
                return false;
            }
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP -> {
                int direction = keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1;
                if (suggesting) search.suggestions.move(direction);
                else if (list.machineView()) list.machineNav.upDown(direction);
                else list.treeNav.upDown(direction);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** Ctrl+C/V/Z. {@code null} = not a profile key, keep going. */
    private Boolean profileKey(int keyCode) {
        EditBox searchBox = list.search.box();
        if (keyCode == GLFW.GLFW_KEY_C) {
            // Highlighted text in the search box is the box's to copy.
            if (searchBox != null && !searchBox.getHighlighted().isEmpty()) return false;
            list.profileActions.copy();
            return true;
        }
        // While the search is being typed into (it has text, so the caret is there),
        // ctrl+V is the clipboard's to handle, not ours.
        boolean typing = searchBox != null && searchBox.isFocused() && !list.search.text.isEmpty();
        // Paste needs a stored profile and a chosen node; otherwise null lets the key continue.
        if (keyCode == GLFW.GLFW_KEY_V && list.profile().isPresent() && list.chosen != null && !typing) {
            list.profileActions.paste();
            return true;
        }
        // Undo is always consumed, and notices are cleared first so the old one disappears at
        // once.
        if (keyCode == GLFW.GLFW_KEY_Z) {
            PanelNotices.clear();
            list.profileActions.undo();
            return true;
        }
        return null;
    }
}
