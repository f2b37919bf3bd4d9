/*
 * Fits the screen title and the tab labels to their boxes, draws the tab headers and reports which
 * tab lies under the pointer. Every position is a TvScreenLayout rectangle offset by the screen
 * origin, left and top, so drawing and hit-testing use the same boxes. layout has to run before
 * render, because render reads the title and labels that layout fills. The access flag, fixed at
 * construction, hides the Access tab from both drawing and hit-testing.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The three tab headers: positions, labels and hit-testing in one place. */
final class TvScreenTabs {
    /**
     * When false, the Access tab is neither drawn by render nor returned by at.
     */
    private final boolean access;
    private @Nullable GuiText.Fitted title;
    private TvButtons.@Nullable Label sizeLabel;
    private TvButtons.@Nullable Label editLabel;
    private TvButtons.@Nullable Label accessLabel;

    TvScreenTabs(boolean access) {
        this.access = access;
    }

    /**
     * Each label is fitted 6 pixels narrower than its tab, which leaves 3 pixels on either side
     * once renderTab centres it.
     */
    void layout(Font font, Component text) {
        title = GuiText.fit(font, text, TvScreenLayout.TITLE.w());
        sizeLabel = TvButtons.label(font, TvScreenText.key("tab.size"), TvScreenLayout.SIZE_TAB.w() - 6);
        editLabel = TvButtons.label(font, TvScreenText.key("tab.edit"), TvScreenLayout.EDIT_TAB.w() - 6);
        accessLabel = TvButtons.label(font, TvScreenText.key("tab.access"), TvScreenLayout.ACCESS_TAB.w() - 6);
    }

    /**
     * The switch expression has no default, so a new Tab constant will not compile until it is
     * mapped to a rectangle here.
     */
    static TvScreenLayout.Rect rect(TvScreen.Tab tab) {
        return switch (tab) {
            case SIZE -> TvScreenLayout.SIZE_TAB;
            case EDIT -> TvScreenLayout.EDIT_TAB;
            case ACCESS -> TvScreenLayout.ACCESS_TAB;
        };
    }

    /** The tab under the pointer, or {@code null}. The Access tab only counts when access is enabled. */
    @Nullable TvScreen.Tab at(int left, int top, double mouseX, double mouseY) {
        // Tabs are tried in TvScreen.TABS order and the first hit wins.
        for (TvScreen.Tab tab : TvScreen.TABS) {
            if (tab == TvScreen.Tab.ACCESS && !access) continue;
            if (rect(tab).contains(left, top, mouseX, mouseY)) return tab;
        }
        return null;
    }

    void render(GuiGraphics g, Font font, int left, int top, TvScreen.Tab current, int mouseX, int mouseY) {
        GuiText.draw(g, font, title, left + TvScreenLayout.TITLE.x(), top + TvScreenLayout.TITLE.y(), GuiPaint.FG);
        renderTab(g, font, left, top, TvScreenLayout.SIZE_TAB, sizeLabel, current == TvScreen.Tab.SIZE, mouseX, mouseY);
        renderTab(g, font, left, top, TvScreenLayout.EDIT_TAB, editLabel, current == TvScreen.Tab.EDIT, mouseX, mouseY);
        if (access) renderTab(g, font, left, top, TvScreenLayout.ACCESS_TAB, accessLabel, current == TvScreen.Tab.ACCESS, mouseX, mouseY);
    }

    /**
     * Hover is worked out each frame from the same rectangle that is drawn. The label is centred
     * horizontally: a 60-pixel tab with a 40-pixel label puts the text at x + 10, and 3 pixels
     * below the tab's top.
     */
    private static void renderTab(GuiGraphics g, Font font, int left, int top, TvScreenLayout.Rect r, TvButtons.Label label, boolean active, int mouseX, int mouseY) {
        boolean hovered = r.contains(left, top, mouseX, mouseY);
        int x = left + r.x(), y = top + r.y();
        GuiPaint.tab(g, x, y, r.w(), r.h(), active, hovered);
        GuiText.draw(g, font, label.text(), x + (r.w() - label.width()) / 2, y + 3, GuiPaint.tabText(active, hovered));
    }
}
