/*
 * Routes key and character input for the tablet screen and keeps its input boxes in the current
 * theme's colours. On the list tab the list gets each key first, and any key it leaves unused,
 * except Escape, pulls focus into the search box. A focused edit box then takes the key: Enter or
 * Escape finishes a rename, Enter in the new-name box creates, and the access panel may claim it.
 * Otherwise Escape drops focus and any other key goes to the box. ink repaints the inputs only
 * when the theme version differs from the last one applied.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.access.AccessPanel;

import java.util.function.Supplier;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

final class TabletKeys {
  private final Screen screen;
  private final TabletList list;
  private final NameFields names;
  private final AccessPanel access;
  private final Supplier<TabletScreen.Tab> tab;

  @Nullable private EditBox searchBox;
  /**
   * -1 forces the next ink call to repaint; attaching a new search box resets it so that box gets
   * coloured too.
   */
  private int inkVersion = -1;

  TabletKeys(Screen screen, TabletList list, NameFields names, AccessPanel access,
             Supplier<TabletScreen.Tab> tab) {
    this.screen = screen;
    this.list = list;
    this.names = names;
    this.access = access;
    this.tab = tab;
  }

  void searchBox(EditBox box) {
    searchBox = box;
    inkVersion = -1;
  }

  void focusSearch() {
    if (searchBox != null) {
      // The box is made visible before it takes focus, so a hidden search box still receives the
      // typing.
      searchBox.visible = true;
      screen.setFocused(searchBox);
    }
  }

  /** Re-applies the theme colours to this screen's inputs after the theme changes. */
  void ink() {
    if (inkVersion == GuiThemes.version()) return;
    inkVersion = GuiThemes.version();
    GuiPaint.ink(searchBox);
    GuiPaint.ink(names.newBox());
    GuiPaint.ink(names.renameBox());
    access.ink();
  }

  boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    if (tab.get() == TabletScreen.Tab.LIST) {
      if (list.keyPressed(keyCode, scanCode, modifiers)) return true;
      // An Escape the list did not use returns false here, leaving it to the caller rather than
      // moving focus to search.
      if (keyCode == GLFW.GLFW_KEY_ESCAPE) return false;
      // On the list tab, keys the list does not use go to the search box.
      if (screen.getFocused() != searchBox) focusSearch();
    }
    if (screen.getFocused() instanceof EditBox box && box.isFocused()) {
      boolean enter = keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER;
      if (box == names.renameBox() && (enter || keyCode == GLFW.GLFW_KEY_ESCAPE)) {
        names.finishRename(enter);
      } else if (box == names.newBox() && enter) {
        names.create();
      } else if (!access.keyPressed(box, keyCode)) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) screen.setFocused(null);
        else box.keyPressed(keyCode, scanCode, modifiers);
      }
      // Every key that reaches a focused edit box counts as handled, including Escape after it
      // clears focus.
      return true;
    }
    // With no focused edit box, the key is left to the caller.
    return false;
  }

  boolean charTyped(char codePoint, int modifiers) {
    if (tab.get() == TabletScreen.Tab.LIST && list.charTyped(codePoint, modifiers)) return true;
    // This is the same redirect as keyPressed: the character is then typed into the newly focused
    // search box, so the first keystroke is not lost.
    if (tab.get() == TabletScreen.Tab.LIST && screen.getFocused() != searchBox) focusSearch();
    return screen.getFocused() instanceof EditBox box && box.isFocused()
        && box.charTyped(codePoint, modifiers);
  }
}
