/*
 * Runs the access tab of the TV screen. It draws a hint and a status notice above an AccessPanel
 * and passes layout, input, tooltips and drawing on to that panel. The inner Frame gives the panel
 * positions worked out from the tab's current left and top. The inner Host turns the panel's add,
 * remove and suggest requests into access actions sent through TvScreenActions. layout must run
 * before render, because the hint and frame positions come from it. render caches the notice and
 * the panel colors against version counters and rebuilds them only when a counter differs.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.client.GuiThemes;
import io.github.sylelor.wirelessautomate.client.access.AccessHost;
import io.github.sylelor.wirelessautomate.client.access.AccessPanel;
import io.github.sylelor.wirelessautomate.menu.SuggestionsMenu;
import io.github.sylelor.wirelessautomate.menu.TabletSnapshot;
import io.github.sylelor.wirelessautomate.menu.TvMenu;
import io.github.sylelor.wirelessautomate.packet.NetworkSuggestPayload;
import io.github.sylelor.wirelessautomate.packet.TvAccessActionPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

final class TvAccessTab {
   /**
    * Guest rows shown when the team list is also visible; without teams the guest list gets
    * ONLY_GUEST_ROWS instead.
    */
   private static final int TEAM_GUEST_ROWS = 5;
   private static final int TEAM_ROWS = 2;
   private static final int ONLY_GUEST_ROWS = 9;
   private final TvMenu menu;
   private final TvScreenActions actions;
   private final AccessPanel panel;
   private int left;
   private int top;
   /**
    * Null until layout has wrapped the hint for the current font.
    */
   private TvScreenText.@Nullable Wrapped hint;
   /**
    * Menu access version the cached notice was built for; -1 asks render to rebuild it.
    */
   private int noticeVersion = -1;
   private GuiText.@Nullable Fitted notice;
   private boolean noticeRefused;
   /**
    * GuiThemes version the panel was last inked for; -1 asks render to re-ink.
    */
   private int inkVersion = -1;

   TvAccessTab(TvMenu menu, TvScreenActions actions) {
      this.menu = menu;
      this.actions = actions;
      this.panel = new AccessPanel(new TvAccessTab.Frame(), new TvAccessTab.Host());
   }

   void layout(Font font, int left, int top) {
      this.left = left;
      this.top = top;
      this.hint = TvScreenText.wrap(font, TvScreenText.key("access.hint"), TvScreenLayout.ACCESS_HINT.w(), 2);
      // Clearing both stamps makes the next render refit the notice and re-ink the panel for the
      // new layout and font.
      this.noticeVersion = -1;
      this.inkVersion = -1;
   }

   List<EditBox> createBoxes(Font font) {
      return this.panel.createBoxes(font);
   }

   void refresh(boolean shown) {
      this.panel.refresh(shown);
   }

   AccessPanel panel() {
      return this.panel;
   }

   void render(GuiGraphics g, Font font, int mouseX, int mouseY) {
      // Re-inking only on a theme version change lets colors follow theme switches without redoing
      // the work every frame.
      if (this.inkVersion != GuiThemes.version()) {
         this.inkVersion = GuiThemes.version();
         this.panel.ink();
      }

      if (this.hint != null) {
         this.hint.draw(g, font, this.left + TvScreenLayout.ACCESS_HINT.x(), this.top + TvScreenLayout.ACCESS_HINT.y(), GuiPaint.MUTED);
      }

      // Rebuild the notice line only when the menu reports a new access state.
      if (this.noticeVersion != this.menu.accessVersion()) {
         this.noticeVersion = this.menu.accessVersion();
         String key = this.menu.accessNotice();
         // An empty key means no notice. Otherwise the key picks a translation under access.notice
         // with the menu's argument, fitted to the notice width, so "refused.x" becomes
         // "access.notice.refused.x".
         this.notice = key.isEmpty()
            ? null
            : GuiText.fit(font, TvScreenText.key("access.notice." + key, this.menu.accessArg()), TvScreenLayout.ACCESS_NOTICE.w());
         // Keys starting with "refused." draw in the warning color; every other notice draws in
         // the OK color.
         this.noticeRefused = key.startsWith("refused.");
      }

      if (this.notice != null) {
         GuiText.draw(
            g,
            font,
            this.notice,
            this.left + TvScreenLayout.ACCESS_NOTICE.x(),
            this.top + TvScreenLayout.ACCESS_NOTICE.y(),
            this.noticeRefused ? GuiPaint.WARN : GuiPaint.OK
         );
      }

      // The panel draws after the hint and notice; its overlay is drawn separately through
      // renderOverlay.
      this.panel.render(g, font, mouseX, mouseY);
   }

   void renderOverlay(GuiGraphics g, Font font) {
      this.panel.renderOverlay(g, font);
   }

   boolean mouseClicked(double mouseX, double mouseY) {
      return this.panel.mouseClicked(mouseX, mouseY);
   }

   void mouseScrolled(double mouseY, double scrollY) {
      // Positive scrollY (wheel up) becomes a step of -1 and anything else a step of +1, so the
      // panel moves one unit per notch.
      this.panel.mouseScrolled(mouseY, scrollY > 0.0 ? -1 : 1);
   }

   /**
    * While a box is focused, every key is consumed. The panel tries it first, then Escape runs
    * unfocus, and any other key goes to the box. Returns false with no focused box so the caller
    * can handle the key.
    */
   boolean keyPressed(@Nullable EditBox focused, int keyCode, int scanCode, int modifiers, Runnable unfocus) {
      if (focused != null && focused.isFocused()) {
         if (!this.panel.keyPressed(focused, keyCode)) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
               unfocus.run();
            } else {
               focused.keyPressed(keyCode, scanCode, modifiers);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Nullable
   Component tooltip(int mouseX, int mouseY) {
      return this.panel.tooltip(mouseX, mouseY);
   }

   /**
    * Each value is recomputed per call from the tab's current left and top, so the panel follows
    * the latest layout. The bottom edge sits 8 px above the screen height.
    */
   private final class Frame implements AccessPanel.Frame {
      private Frame() {
      }

      @Override
      public int x() {
         return TvAccessTab.this.left + TvScreenLayout.ACCESS_HINT.x();
      }

      @Override
      public int labelY() {
         return TvAccessTab.this.top + TvScreenLayout.ACCESS_LABEL_Y;
      }

      @Override
      public int width() {
         return TvScreenLayout.ACCESS_HINT.w();
      }

      @Override
      public int guestRows() {
         // With teams shown, guests get 5 rows and teams 2; without teams, guests get 9.
         return AccessPanel.withTeams() ? TEAM_GUEST_ROWS : ONLY_GUEST_ROWS;
      }

      @Override
      public int teamRows() {
         return TEAM_ROWS;
      }

      @Override
      public int bottom() {
         return TvAccessTab.this.top + TvScreenLayout.H - 8;
      }
   }

   /**
    * Converts panel requests into TvAccessActionPayload actions: the add flag picks ADD or REMOVE.
    */
   private final class Host implements AccessHost {
      private Host() {
      }

      @Override
      public TabletSnapshot.AccessView access() {
         return TvAccessTab.this.menu.access();
      }

      @Override
      public SuggestionsMenu menu() {
         return TvAccessTab.this.menu;
      }

      @Override
      public void member(@Nullable UUID id, String text, boolean add) {
         TvAccessTab.this.actions
            .access(add ? TvAccessActionPayload.Action.ADD_PLAYER : TvAccessActionPayload.Action.REMOVE_PLAYER, id, text);
      }

      @Override
      public void team(@Nullable UUID id, String text, boolean add) {
         TvAccessTab.this.actions
            .access(add ? TvAccessActionPayload.Action.ADD_TEAM : TvAccessActionPayload.Action.REMOVE_TEAM, id, text);
      }

      @Override
      public void suggest(NetworkSuggestPayload.Kind kind, String text) {
         // Suggestions carry only text, so the id is null; any kind other than PLAYER is sent as
         // SUGGEST_TEAM.
         TvAccessTab.this.actions
            .access(
               kind == NetworkSuggestPayload.Kind.PLAYER
                  ? TvAccessActionPayload.Action.SUGGEST_PLAYER
                  : TvAccessActionPayload.Action.SUGGEST_TEAM,
               null,
               text
            );
      }
   }
}
