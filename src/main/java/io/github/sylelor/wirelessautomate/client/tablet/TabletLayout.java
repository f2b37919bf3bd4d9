/*
 * Holds the tablet panel's on-screen position and size, plus the fixed pixel offsets the other
 * tablet classes draw at, all measured from the panel's top-left corner.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

final class TabletLayout {
  // Panel geometry, relative to the panel's top-left corner.
  static final int MIN_W = 300, MIN_H = 240;
  static final int DEFAULT_W = 420, DEFAULT_H = 280;
  static final int X0 = 9;                            // content margin
  static final int HEAD_Y = 8;
  static final int TAB_Y = 26, TAB_H = 15;
  static final int SEP_Y = TAB_Y + TAB_H + 4;          // 45, under the tab row
  static final int BODY_Y = SEP_Y + 5;                 // 50
  static final int ROW_H = 14;
  static final int SIDE_W = 120, RX = 137;

  /**
   * The size stays at the minimum until place is first called.
   */
  int left, top, w = MIN_W, h = MIN_H;

  void place(int left, int top, int w, int h) {
    this.left = left;
    this.top = top;
    this.w = w;
    this.h = h;
  }

  int x1() {
    // This is the content's right edge, keeping the same 9px margin as the left; it is 411 at the
    // default width.
    return w - X0;
  }

  int rw() {
    // This is the width of the right column from RX to x1, which is 274 at the default width.
    return x1() - RX;
  }

  int sideBottom() {
    // These are offsets fixed for the minimum height, pushed down by however much taller the panel
    // is; at height 280 the side list ends at 240.
    return 200 + (h - MIN_H);
  }

  int newY() {
    return 203 + (h - MIN_H);
  }

  int newBoxY() {
    return 217 + (h - MIN_H);
  }
}
