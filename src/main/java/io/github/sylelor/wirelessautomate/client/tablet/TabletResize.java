/*
 * Resizes the tablet panel by dragging its edges or corner, and remembers the size in static
 * fields. ResizeHandle finds the grabbed edge and the wanted size. drag rounds that size to even
 * pixels, clamps it between the minimum and the screen size less 8, and stores it. drag updates
 * only the saved size, not the layout, and returns true when the result differs from the current
 * layout size; width and height then clamp the saved size to a given screen.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.ResizeHandle;

import org.jetbrains.annotations.Nullable;

final class TabletResize {
  private static final int GRIP = 7;
  private static final int EDGE = 3;
  /** Size survives closing the tablet for the rest of the session. */
  private static int savedW = TabletLayout.DEFAULT_W, savedH = TabletLayout.DEFAULT_H;

  private final TabletLayout layout;
  private final ResizeHandle handle = new ResizeHandle(GRIP, EDGE);

  TabletResize(TabletLayout layout) {
    this.layout = layout;
  }

  /** The remembered size, clamped so the panel still fits on the current screen. */
  static int width(int screenW) {
    return Math.max(TabletLayout.MIN_W, Math.min(savedW, maxW(screenW)));
  }

  static int height(int screenH) {
    return Math.max(TabletLayout.MIN_H, Math.min(savedH, maxH(screenH)));
  }

  private static int maxW(int screenW) {
    // The panel may be up to 8px smaller than the screen, but never below the minimum, so on a
    // screen narrower than 308 the minimum of 300 still wins.
    return Math.max(TabletLayout.MIN_W, screenW - 8);
  }

  private static int maxH(int screenH) {
    return Math.max(TabletLayout.MIN_H, screenH - 8);
  }

  static void remember(int w, int h) {
    savedW = w;
    savedH = h;
  }

  boolean begin(double mouseX, double mouseY) {
    return handle.begin(mouseX, mouseY, layout.left, layout.top, layout.w, layout.h);
  }

  boolean dragging() {
    return handle.dragging();
  }

  void end() {
    handle.end();
  }

  @Nullable
  ResizeHandle.Edge hover(double mouseX, double mouseY) {
    return handle.hover(mouseX, mouseY, layout.left, layout.top, layout.w, layout.h);
  }

  boolean drag(double mouseX, double mouseY, int screenW, int screenH) {
    int newW = layout.w, newH = layout.h;
    if (handle.changesWidth()) {
      // Snap to even sizes.
      double wanted = handle.wantedWidth(mouseX);
      // Rounding half the wanted width and doubling it gives even sizes: a wanted width of 333.4
      // halves to 166.7, rounds to 167, and becomes 334.
      newW = Math.max(TabletLayout.MIN_W, Math.min(maxW(screenW), (int) Math.round(wanted / 2.0) * 2));
    }
    if (handle.changesHeight()) {
      double wanted = handle.wantedHeight(mouseY);
      newH = Math.max(TabletLayout.MIN_H, Math.min(maxH(screenH), (int) Math.round(wanted / 2.0) * 2));
    }
    // An unchanged size returns false without saving anything.
    if (newW == layout.w && newH == layout.h) return false;
    remember(newW, newH);
    return true;
  }

}
