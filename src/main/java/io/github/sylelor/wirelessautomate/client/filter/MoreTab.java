/*
 * The filter screen's "More" tab: addWidgets creates the import, export and clear buttons once,
 * refresh then places them and shows, hides or disables them, and render draws the card heading
 * and hints. Import, export and clear each send an edit op through FilterActions. Clear is a
 * two-step confirm held in clearArmedUntil: a first click arms it, and a second click while armed
 * clears. addWidgets must run before refresh, since refresh uses the buttons it creates.
 */
package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.FlatButton;
import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.packet.EditFilterPayload;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/** The "More" tab: card import/export plus the clear-all action. Clear is armed by a first
 * click and only clears on a second click while armed. */
final class MoreTab {

    /**
     * How long a first click keeps clear armed: a second click within these 3000 ms clears.
     */
    private static final long CLEAR_CONFIRM_MS = 3_000;
    private static final int CONTENT_W = FilterLayout.IW;
    private static final int MORE_CARD_Y = 50;
    private static final int MORE_BTN_DY = 52;
    private static final int CLEAR_H = 14;

    private final FilterScreen screen;
    private final FilterFrame frame;
    private final FilterActions actions;

    /**
     * Armed while this Util.getMillis timestamp lies in the future; 0 means disarmed.
     */
    private long clearArmedUntil;

    private FlatButton importButton;
    private FlatButton exportButton;
    private FlatButton clearButton;

    MoreTab(FilterScreen screen, FilterActions actions) {
        this.screen = screen;
        this.frame = screen.frame();
        this.actions = actions;
    }

    void addWidgets() {
            // Card import/export.
            importButton = screen.add(
                    new FlatButton(0, 0, 40, 14, FilterText.tr("card.import"),
                            (g, b, h) -> FilterPaint.paintTextButton(g, b, h, FilterText.tr("card.import"), false),
                            () -> actions.send(EditFilterPayload.Op.IMPORT_CARD, 0, 0, ""))
                            .tooltip(() -> screen.view().hasCard()
                                    ? FilterText.tr("card.import.tooltip") : FilterText.tr("card.missing")));
            exportButton = screen.add(
                    new FlatButton(0, 0, 40, 14, FilterText.tr("card.export"),
                            (g, b, h) -> FilterPaint.paintTextButton(g, b, h, FilterText.tr("card.export"), false),
                            () -> actions.send(EditFilterPayload.Op.EXPORT_CARD, 0, 0, ""))
                            .tooltip(() -> screen.view().hasCard()
                                    ? FilterText.tr("card.export.tooltip") : FilterText.tr("card.missing")));
            // Danger button; armed, it shows the confirm label.
            clearButton = screen.add(
                    new FlatButton(0, 0, CONTENT_W, CLEAR_H, FilterText.tr("clear"),
                            (g, b, h) -> FilterPaint.paintDangerButton(g, b, h,
                                    clearArmed() ? FilterText.tr("clear.confirm") : FilterText.tr("clear"), clearArmed()),
                            this::clear)
                            .tooltip(() -> clearArmed()
                                    ? FilterText.tr("clear.confirm.tooltip", screen.filter().entries().size())
                                    : FilterText.tr("clear.tooltip")));
    }

    /**
     * Import and export are hidden when the view is itself a card and inactive without a card;
     * clear is inactive on an empty filter. The export button is right-aligned by starting it at
     * px + CONTENT_W - half, and the clear button sits flush on bottom.
     */
    void refresh(int px, int y, int bottom, int half) {
        boolean more = screen.tab() == FilterScreen.Tab.MORE;
        importButton.visible = exportButton.visible = more && !screen.view().isCard();
        importButton.active = exportButton.active = screen.view().hasCard();
        importButton.setPosition(px, y + MORE_CARD_Y + MORE_BTN_DY);
        importButton.setWidth(half);
        exportButton.setPosition(px + CONTENT_W - half, y + MORE_CARD_Y + MORE_BTN_DY);
        exportButton.setWidth(half);
        clearButton.visible = more;
        clearButton.active = !screen.filter().isEmpty();
        clearButton.setPosition(px, bottom - CLEAR_H);
    }

    private boolean clearArmed() {
        return clearArmedUntil > Util.getMillis();
    }

    /** Clears the confirm state. */
    void disarm() {
        clearArmedUntil = 0;
    }

    /** Disarms unless the cursor is over the clear button. */
    void disarmUnlessOver(double mouseX, double mouseY) {
        // Staying armed while hovered lets the confirming second click land.
        if (clearArmed() && !clearButton.isMouseOver(mouseX, mouseY)) clearArmedUntil = 0;
    }

    void armForPreview() {
        // Sixty seconds instead of CLEAR_CONFIRM_MS keeps the confirm look up until disarm() lifts
        // it.
        clearArmedUntil = Util.getMillis() + 60_000; // preview only, disarm() lifts it
    }

    private void clear() {
        // An empty filter neither arms nor clears.
        if (screen.filter().isEmpty()) return;
        if (!clearArmed()) {
            clearArmedUntil = Util.getMillis() + CLEAR_CONFIRM_MS;
            return;
        }
        // Disarming before the send means any later click starts again at the arming step.
        clearArmedUntil = 0;
        screen.selection().clear();
        actions.send(EditFilterPayload.Op.CLEAR, 0, 0, "");
    }

    /**
     * The lower hint gets as many 10px lines as fit between ty and 4px above the clear button;
     * with y = 0, innerBottom 200 and the card section shown (ty = 124): (200 - 14 - 4 - 124) / 10
     * = 5 lines.
     */
    void render(GuiGraphics g) {
        Font font = Minecraft.getInstance().font;
        int x = frame.left() + frame.ix(), y = frame.top();
        int ty = y + MORE_CARD_Y + 6;
        if (!screen.view().isCard()) {
            GuiPaint.text(g, font, FilterText.tr("card"), x, ty, GuiPaint.FG);
            FilterPaint.wrapped(g, FilterText.tr("card.hint"), x, ty + 11, CONTENT_W, 3, GuiPaint.MUTED);
            // Moves below the import/export row: its top is y + 50 + 52, plus 14 for the button
            // height and an 8px gap, giving 124 when y = 0.
            ty = y + MORE_CARD_Y + MORE_BTN_DY + 14 + 8;
        }
        // The hint fills the space down to the clear button.
        FilterPaint.wrapped(g, FilterText.tr("more.hint"), x, ty, CONTENT_W,
                Math.max(0, (y + frame.innerBottom() - CLEAR_H - 4 - ty) / 10),
                GuiPaint.DISABLED);
    }
}
