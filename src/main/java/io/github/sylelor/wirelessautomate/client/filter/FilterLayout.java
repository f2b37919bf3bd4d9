package io.github.sylelor.wirelessautomate.client.filter;

final class FilterLayout {

  private FilterLayout() {
  }

  // Panel size bounds.
  static final int MIN_W = 392;
  static final int MIN_H = 264;
  static final int MAX_W = 560;
  static final int MAX_H = 450;
  // Frame inset and gaps.
  static final int X0 = 8;
  static final int PANEL_W = 208;
  static final int GAP = 6;

  // Shared by the left list and the right pane.
  static final int PAD = 5;     // inset from each column's left/right edge
  /**
   * Inner width is 208 - 2 * 5 = 198.
   */
  static final int IW = PANEL_W - 2 * PAD; // inner content width
  static final int HEAD_Y = 5;  // header row
  static final int ROW2_Y = 21; // segmented toggle row
  static final int SEG_H = 13;  // segmented toggle height
  static final int LABEL_Y = 39; // list search label
  static final int SEARCH_Y = 48; // list search field
  static final int FIELD_H = 12;  // text field height
  static final int LIST_Y = 63; // first list row
  static final int ROW = 18;    // list entry height

  static final int TABS_Y = 37; // tab strip (ENTRY · TAGS · RULE · MORE), all tabs share it
  static final int TAB_H = 13;
  static final int BOX_Y = 50;  // top of the right pane box, under the tabs

  // Inventory block and resize handle.
  static final int INV_H = 76;
  static final int GRIP = 7;
  static final int EDGE = 3;
  // Right pane geometry.
  static final int BTN_H = 14;       // action buttons
  static final int INSPECT_Y = BOX_Y + 6; // TAGS: inspector row
  static final int TAG_SEARCH_Y = INSPECT_Y + BTN_H + 9; // TAGS: search field row
  /**
   * With BOX_Y 50 this gives INSPECT_Y 56, TAG_SEARCH_Y 56 + 14 + 9 = 79 and CAND_Y 79 + 12 + 4 =
   * 95.
   */
  static final int CAND_Y = TAG_SEARCH_Y + FIELD_H + 4; // TAGS: candidate rows, right
  // under the search field
  static final int CAND_ROW = 11;    // TAGS: candidate tag row height
  static final int PREVIEW_H = 30;   // TAGS: current-entry preview block
  static final int COND_Y = BOX_Y + 17; // RULE: first condition row
  static final int COND_ROW = 11;    // RULE: condition row height
  static final int TRI_W = 26;   // click-to-cycle tri-state button
  static final int LEVEL_W = 28; // level field
  // Suggestion list under the RULE name fields.
  static final int SUGGEST_ROWS = 7;   // visible suggestion rows
  static final int SUGGEST_ROW = 12;   // suggestion row height
  static final int SUGGEST_MORE_H = 11; // row for the hidden-count note

  // Thumb length for a scrollbar, floored so it never thins to invisible.
  static int thumbHeight(int h, int visible, int total) {
    // Dividing by max(visible, total) gives the full track when everything fits. For h 100 and
    // visible 10, total 40 gives 25, and total 400 gives 2, raised to 8. visible and total must
    // not both be 0.
    return Math.max(8, h * visible / Math.max(visible, total));
  }

}
