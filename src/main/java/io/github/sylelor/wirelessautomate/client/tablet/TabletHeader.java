/*
 * Draws the tablet panel's header and its short-lived notice. The header shows the title on the
 * left, a muted line of node, machine and network counts, the theme toggle, and a separator under
 * the tab row. onSnapshot rebuilds the count text and its width only when one of the three counts
 * changes. It starts the notice window when the snapshot carries a notice id it has not seen.
 * render and renderNotice only read that cached state, and the constructor's notice id keeps a
 * notice already current on opening from showing again.
 */
package io.github.sylelor.wirelessautomate.client.tablet;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class TabletHeader {
  private final TabletLayout layout;
  private int lastNoticeId;
  private long noticeUntil;
  private Component noticeText = Component.empty();
  private Component meta = Component.empty();
  private int metaW;
  /**
   * The counts start at -1, so the first snapshot with non-negative counts always builds the meta
   * text.
   */
  private int metaNodes = -1;
  private int metaMachines = -1;
  private int metaNetworks = -1;

  TabletHeader(TabletLayout layout, int noticeId) {
    this.layout = layout;
    lastNoticeId = noticeId;
  }

  int themeX() {
    // The toggle's left edge is 4px inside the panel's right edge less its 11px width, so left 0
    // and width 420 give 405.
    return layout.left + layout.w - 4 - 11;
  }

  int themeY() {
    return layout.top + TabletLayout.HEAD_Y + 2;
  }

  void onSnapshot(TabletSnapshot s) {
    if (s.totalNodes() != metaNodes || s.machines() != metaMachines || s.networks().size() != metaNetworks) {
      metaNodes = s.totalNodes();
      metaMachines = s.machines();
      metaNetworks = s.networks().size();
      meta = TabletText.plural("meta.nodes", metaNodes).copy()
          .append(" · ").append(TabletText.plural("meta.machines", metaMachines))
          .append(" · ").append(TabletText.plural("meta.networks", metaNetworks));
      // The width is measured once per change here, so render does not measure the text every
      // frame.
      metaW = TabletList.font().width(meta);
    }
    // A new notice id shows its text for four seconds.
    if (s.noticeId() != lastNoticeId) {
      lastNoticeId = s.noticeId();
      noticeText = s.notice();
      noticeUntil = System.currentTimeMillis() + 4000L;
    }
  }

  void render(GuiGraphics g, Font font, TabletSnapshot s, int mouseX, int mouseY) {
    int x = layout.left, y = layout.top, x1 = layout.x1();
    GuiPaint.text(g, font, TabletText.tr("title"), x + TabletLayout.X0, y + TabletLayout.HEAD_Y + 3, GuiPaint.FG);
    int titleEnd = TabletLayout.X0 + font.width(TabletText.tr("title")) + 8;
    // The meta text is clipped to the gap between the title (plus 8px) and the toggle; at width
    // 420, x1 is 411, so a title ending at 60 leaves at most 336px.
    int shownW = Math.min(metaW, x1 - 11 - 4 - titleEnd);
    // The text is right-aligned, ending at x1 - 15, which is 9px left of the toggle because x1 is
    // w - 9.
    GuiText.draw(g, font, meta, x + x1 - 11 - 4 - shownW, y + TabletLayout.HEAD_Y + 3, shownW, GuiPaint.MUTED);
    ThemeToggle.render(g, themeX(), themeY(), mouseX, mouseY);
    g.fill(x + TabletLayout.X0, y + TabletLayout.SEP_Y, x + x1, y + TabletLayout.SEP_Y + 1, GuiPaint.LINE);
  }

  void renderNotice(GuiGraphics g, Font font) {
    // The notice hides once its window has passed, and it never shows when the text is empty.
    if (System.currentTimeMillis() > noticeUntil || noticeText.getString().isEmpty()) return;
    int right = themeX() - 3;
    // The box is the text plus 6px padding on each side and grows leftward from 3px before the
    // toggle, capped so it never crosses the left content margin.
    int width = Math.min(right - (layout.left + TabletLayout.X0), font.width(noticeText) + 12);
    int x = right - width;
    int y = layout.top + TabletLayout.HEAD_Y - 2;
    // Lift the notice above the rest of the panel.
    g.pose().pushPose();
    g.pose().translate(0.0F, 0.0F, 300.0F);
    // The box is 16px tall, with the text inset 6px across and 4px down and clipped to the padded
    // width.
    GuiPaint.box(g, x, y, width, 16, GuiPaint.INSET, GuiPaint.ACCENT);
    GuiText.draw(g, font, noticeText, x + 6, y + 4, width - 12, GuiPaint.FG);
    g.pose().popPose();
  }
}
