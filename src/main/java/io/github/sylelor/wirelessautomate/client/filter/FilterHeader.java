package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.ThemeToggle;
import io.github.sylelor.wirelessautomate.filter.Filter;
import io.github.sylelor.wirelessautomate.packet.EditFilterPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The card header: Back or Close, the whitelist/blacklist toggle, and the tab bar. Owns its geometry and widgets; the
 *  screen shell only calls refresh and render. */
final class FilterHeader {
    private final FilterScreen screen;
    private final FilterFrame frame;
    private final FilterText text;
    private final FilterActions actions;
    private FlatButton backButton;
    private FlatButton whiteButton;
    private FlatButton blackButton;
    /**
     * Indexed by each tab's ordinal, so the array always matches the enum's size and order.
     */
    private final FlatButton[] tabButtons = new FlatButton[FilterScreen.Tab.values().length];

    FilterHeader(FilterScreen screen, FilterText text, FilterActions actions) {
        this.screen = screen;
        frame = screen.frame();
        this.text = text;
        this.actions = actions;
    }

    private static Font font() {
        return Minecraft.getInstance().font;
    }

    private Filter filter() {
        return screen.filter();
    }

    void addWidgets() {
        Font font = font();
        backButton = screen.add(new FlatButton(0, 0, 40, 13, Component.empty(),
                (g, b, hovered) -> FilterPaint.paintTextButton(g, b, hovered, backLabel(), false), this::back)
                .tooltip(() -> screen.view().isCard() ? FilterText.tr("close.tooltip") : FilterText.tr("back.tooltip")));
        Component white = FilterText.tr("list.white");
        Component black = FilterText.tr("list.black");
        whiteButton = screen.add(new FlatButton(0, 0, font.width(white) + 12, 13, white,
                (g, b, hovered) -> FilterPaint.paintSegment(g, b, hovered, white,
                        filter().listMode() == Filter.ListMode.WHITELIST),
                () -> setListMode(Filter.ListMode.WHITELIST)).tooltip(() -> FilterText.tr("list.white.tooltip")));
        blackButton = screen.add(new FlatButton(0, 0, font.width(black) + 12, 13, black,
                (g, b, hovered) -> FilterPaint.paintSegment(g, b, hovered, black,
                        filter().listMode() == Filter.ListMode.BLACKLIST),
                () -> setListMode(Filter.ListMode.BLACKLIST)).tooltip(() -> FilterText.tr("list.black.tooltip")));
        for (FilterScreen.Tab t : FilterScreen.Tab.values()) {
            // The label is re-read on paint, since the tags tab reads Add for chemicals.
            Component label = tabLabel(t);
            // The label captured here only seeds the button's message; the painter calls tabLabel
            // again each frame.
            tabButtons[t.ordinal()] = screen.add(new FlatButton(0, 0, 40, 13, label,
                    (g, b, hovered) -> FilterPaint.paintTab(g, b, hovered, tabLabel(t), screen.tab() == t),
                    () -> screen.openTab(t)).tooltip(() -> FilterText.tr("tab." + t.name().toLowerCase(Locale.ROOT) + ".tooltip")));
        }
    }

    /** The tags tab reads Add for chemicals; every other tab keeps its usual label. */
    private Component tabLabel(FilterScreen.Tab t) {
        return (t == FilterScreen.Tab.TAGS && screen.isChemical())
                ? FilterText.tr("tab.add") : FilterText.tr("tab." + t.name().toLowerCase(Locale.ROOT));
    }

    private Component backLabel() {
        return screen.view().isCard() ? FilterText.tr("close") : FilterText.tr("back");
    }

    /** Size the back button to its label and place it, the list mode toggle, and every visible tab button. */
    void refresh(int x, int y, int w) {
        Component back = backLabel();
        backButton.setWidth(font().width(back) + 12);
        // Right-aligned 23 pixels in from the card's right edge, and re-measured every refresh
        // since the label switches between Close and Back.
        backButton.setPosition(x + w - 8 - 11 - 4
                - backButton.getWidth(), y + 5);
        backButton.setMessage(back);
        whiteButton.setPosition(x + 8, y + FilterLayout.ROW2_Y);
        // The blacklist segment sits 2 pixels right of the whitelist one, so widening one label
        // shifts the other.
        blackButton.setPosition(x + 8 + whiteButton.getWidth() + 2, y + FilterLayout.ROW2_Y);
        // Storage views have no list mode toggle.
        boolean storage = screen.view().isStorage();
        whiteButton.visible = blackButton.visible = !storage;
        List<FilterScreen.Tab> tabs = new ArrayList<>();
        for (FilterScreen.Tab t : FilterScreen.Tab.values()) {
            tabButtons[t.ordinal()].visible = screen.tabAvailable(t);
            if (screen.tabAvailable(t)) tabs.add(t);
        }
        // Split the right pane between visible tabs exactly, overlapping neighbours by one pixel.
        int tx = x + frame.panelX();
        for (int i = 0; i < tabs.size(); i++) {
            // Each tab's right edge is computed from the pane start rather than summed, so
            // rounding never accumulates. With 3 tabs the edges fall at 69, 138 and 208. Each
            // non-last tab gets 1 extra pixel, so all three are 70 wide and the last ends exactly
            // at 208.
            int right = x + frame.panelX() + FilterLayout.PANEL_W * (i + 1) / tabs.size();
            FlatButton b = tabButtons[tabs.get(i).ordinal()];
            b.setPosition(tx, y + FilterLayout.TABS_Y);
            b.setWidth(right - tx + (i + 1 < tabs.size() ? 1 : 0));
            tx = right;
        }
    }

    /** The title, then the context label right-aligned before the back button, and the theme toggle. */
    void render(GuiGraphics g, int mouseX, int mouseY) {
        Font font = font();
        int x = frame.left();
        int y = frame.top();
        GuiPaint.text(g, font, FilterText.tr("title"), x + 8, y + 5 + 3, GuiPaint.FG);
        // The context gets the space between the title and the back button, ellipsized when it does not fit.
        int titleRight = x + 8 + font.width(FilterText.tr("title")) + 8;
        int contextRight = backButton.getX() - 6;
        Component context = text.context();
        // Clamped at 0 when the title already reaches the back button, so nothing draws with a
        // negative width.
        int contextW = Math.max(0, Math.min(font.width(context), contextRight - titleRight));
        GuiPaint.text(g, font, GuiPaint.ellipsize(font, context, contextW), contextRight - contextW,
                y + 5 + 3, GuiPaint.MUTED);
        ThemeToggle.render(g, screen.themeX(), screen.themeY(), mouseX, mouseY);
    }

    /** Card close, or back one view after committing edits, unless the preview action handles it. */
    private void back() {
        if (screen.view().isCard()) {
            screen.onClose();
        } else if (!actions.preview()) {
            // Drafts are committed before BACK so their edits are sent while the current view
            // still applies.
            screen.commitEdits();
            actions.send(EditFilterPayload.Op.BACK, 0, 0, "");
        }
    }

    /** Only a changed mode is sent, so clicking the active segment does nothing. */
    private void setListMode(Filter.ListMode mode) {
        if (filter().listMode() != mode)
            actions.send(EditFilterPayload.Op.SET_LIST_MODE, 0, mode.ordinal(), "");
    }
}
