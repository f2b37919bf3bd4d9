/*
 * Static painters for the TV screen's buttons: plain, icon choice, primary and square symbol
 * buttons. Each takes a rect relative to the screen plus the screen's left and top, draws a box
 * whose border shows hover or selection, then draws the text or icon. Labels are prepared ahead
 * with label(Font, Component, int), which fits the text to a width and records the shown width
 * used for centering.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.tv.editor.TvIcons;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class TvButtons {
   private TvButtons() {
   }

   static void plain(GuiGraphics g, Font font, TvScreenLayout.Rect r, int left, int top, boolean hovered, TvButtons.Label text, boolean centered) {
      int x = left + r.x();
      int y = top + r.y();
      GuiPaint.box(g, x, y, r.w(), r.h(), GuiPaint.BUTTON, hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
      label(g, font, r, x, y, text, centered, GuiPaint.FG);
   }

   static void choice(GuiGraphics g, Font font, TvScreenLayout.Rect r, int left, int top, boolean hovered, boolean selected, TvIcons.Icon icon, TvButtons.Label text) {
      int x = left + r.x();
      int y = top + r.y();
      GuiPaint.box(
         g,
         x,
         y,
         r.w(),
         r.h(),
         GuiPaint.BUTTON,
         selected ? GuiPaint.ACCENT : (hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER)
      );
      // Selection beats hover for the border and adds a translucent accent fill inside the 1 px
      // border.
      if (selected) {
         g.fill(x + 1, y + 1, x + r.w() - 1, y + r.h() - 1, GuiPaint.alpha(GuiPaint.ACCENT, 64));
      }

      TvIcons.draw(g, icon, x + TvIcons.PAD, y + (r.h() - TvIcons.SIZE) / 2);
      // (h - 8) / 2 centers an 8 px text line vertically; the text starts after the icon at
      // LABEL_OFFSET.
      GuiText.draw(g, font, text.text(), x + TvIcons.LABEL_OFFSET, y + (r.h() - 8) / 2, GuiPaint.FG);
   }

   static void primary(GuiGraphics g, Font font, TvScreenLayout.Rect r, int left, int top, boolean hovered, boolean active, int color, TvButtons.Label text) {
      int x = left + r.x();
      int y = top + r.y();
      if (active) {
         // When active, hover lightens the fill 15% toward BEVEL_LIGHT, and the border is the
         // color mixed 30% toward RING. When inactive, inset colors and disabled text are used
         // whatever the hover state.
         int fill = hovered ? GuiPaint.mix(color, GuiPaint.BEVEL_LIGHT, 0.15F) : color;
         GuiPaint.box(g, x, y, r.w(), r.h(), fill, GuiPaint.mix(color, GuiPaint.RING, 0.3F));
      } else {
         GuiPaint.box(g, x, y, r.w(), r.h(), GuiPaint.INSET, GuiPaint.LINE);
      }

      label(g, font, r, x, y, text, true, active ? GuiPaint.DARK_TEXT : GuiPaint.DISABLED);
   }

   static void symbol(GuiGraphics g, int x, int y, int size, boolean hovered, TvIcons.Icon icon) {
      GuiPaint.box(g, x, y, size, size, GuiPaint.BUTTON, hovered ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BUTTON_BORDER);
      TvIcons.draw(g, icon, x + (size - TvIcons.SIZE) / 2, y + (size - TvIcons.SIZE) / 2);
   }

   private static void label(GuiGraphics g, Font font, TvScreenLayout.Rect r, int x, int y, TvButtons.Label text, boolean centered, int color) {
      // Centering uses the width stored in the label; left-aligned text gets 4 px padding.
      int textX = centered ? x + (r.w() - text.width()) / 2 : x + 4;
      GuiText.draw(g, font, text.text(), textX, y + (r.h() - 8) / 2, color);
   }

   static TvButtons.Label label(Font font, Component text, int maxWidth) {
      GuiText.Fitted fitted = GuiText.fit(font, text, maxWidth);
      // The stored width is clamped to maxWidth, so centering offsets stay within the space the
      // label was fitted to.
      return new TvButtons.Label(fitted, Math.min(maxWidth, font.width(fitted.shown())));
   }

   record Label(GuiText.Fitted text, int width) {
   }
}
