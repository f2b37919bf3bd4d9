package io.github.sylelor.wirelessautomate.client.tv.editor;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvArea;

import java.text.NumberFormat;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The status line under the editor shows one thing at a time: a change on the server first, then a
 * code notice, then a refusal, then the size and unsaved mark.
 */
final class TvBaseLine {

    private static final int RELOAD_PAD = 10;

    private final TvEditorDoc doc;
    /** The ceilings a refusal names. */
    private final int maxKb;
    private final int maxImagePixels;

    private TvRect rect = TvRect.NONE;
    private TvRect reload = TvRect.NONE;
    /** Where every fitted string was measured against. */
    private Font font;

    private TvArea sizedArea;
    private GuiText.Fitted size;
    private int sizeWidth;
    private GuiText.Fitted unsaved;
    private int unsavedWidth;
    private GuiText.Fitted changed;
    /** Fitted once: refusals are read every frame and rarely change. */
    private final GuiText.Fitted[] failures = new GuiText.Fitted[TvEditorDoc.Failure.values().length];

    /** Refitted only when the fact behind a string changes, same as the size. */
    private GuiText.Fitted notice;
    /** The notice version the fitted text was made for. */
    private int noticeVersion = -1;

    /** Built at layout: the label measures its string, and the bar asks every frame. */
    private TvEditorPaint.Label reloadLabel;

    /** Refitted exactly when the number behind the line moves, same as the size. */
    private int shownRefused = -1;
    private GuiText.Fitted refused;

    TvBaseLine(TvEditorDoc doc, int maxKb, int maxImagePixels) {
        this.doc = doc;
        this.maxKb = maxKb;
        this.maxImagePixels = maxImagePixels;
    }

    void layout(Font font, TvRect rect) {
        this.font = font;
        this.rect = rect;
        // Clearing the area forces the size text to be fitted again at the next frame.
        sizedArea = null; // The fit is made for the old width.
        unsaved = GuiText.fit(font, TvEditorText.key("unsaved"), rect.w() / 3);
        unsavedWidth = font.width(unsaved.shown());
        reloadLabel = TvEditorPaint.label(font, TvEditorText.key("reload"), rect.w() / 3);
        int reloadW = reloadLabel.width() + RELOAD_PAD;
        // The reload button sits at the right edge and is as wide as its label plus the padding.
        reload = new TvRect(rect.right() - reloadW, rect.y(), reloadW, rect.h());
        // The warning gives the button the line when the two have to share it.
        changed = GuiText.fit(font, TvEditorText.key("changed"), rect.w() - reloadW - 4);
        for (var failure : TvEditorDoc.Failure.values()) {
            // Each refusal text takes the limit it names.
            Object limit = switch (failure) {
                case TOO_BIG -> maxKb;
                case PICTURES_FULL -> TvImageOps.pictureLimit;
                default -> maxImagePixels;
            };
            String key = switch (failure) {
                case TOO_BIG -> "too_big";
                case DENIED -> "not_saved_denied";
                case THROTTLED -> "not_saved_throttled";
                case TIMEOUT -> "not_saved_timeout";
                case IMAGES_FULL -> "images_full";
                case PICTURES_FULL -> "pictures_full";
            };
            failures[failure.ordinal()] = GuiText.fit(font, TvEditorText.key(key, limit), rect.w());
        }
        // Fitted fresh against the new width.
        noticeVersion = -1;
        shownRefused = -1;
    }

    void render(GuiGraphics g, int mouseX, int mouseY) {
        // A change on the server takes over the whole line, so no other message can hide the
        // reload button.
        if (doc.changedOnServer()) {
            GuiText.draw(g, this.font, changed, rect.x(), rect.y() + 2, GuiPaint.WARN);
            TvEditorPaint.button(g, this.font, reload, reloadLabel, reload.contains(mouseX, mouseY), true);
            return;
        }
        var codeNotice = TvCodeNotice.current();
        if (codeNotice != null) {
            if (noticeVersion != TvCodeNotice.version()) {
                noticeVersion = TvCodeNotice.version();
                notice = GuiText.fit(this.font, TvCodeNotice.text(), rect.w());
            }
            int color = switch (codeNotice) {
                case COPIED, PICTURE_SENT -> GuiPaint.OK;
                case PICTURE_SENDING -> GuiPaint.MUTED;
                case BINDINGS_DROPPED, PICTURES_BY_REFERENCE -> GuiPaint.WARN;
                // Notices not named above are shown as errors.
                default -> GuiPaint.DANGER;
            };
            GuiText.draw(g, this.font, notice, rect.x(), rect.y() + 2, color);
            return;
        }
        var refusal = doc.failure();
        // When a refused pixel count has been recorded, the full-images refusal shows that count
        // instead of the plain text fitted at layout.
        if (refusal == TvEditorDoc.Failure.IMAGES_FULL && TvImageOps.refusedPixels > 0) {
            if (shownRefused != TvImageOps.refusedPixels) {
                shownRefused = TvImageOps.refusedPixels;
                refused = GuiText.fit(this.font, TvEditorText.key("images_full.count",
                        grouped(shownRefused), grouped(maxImagePixels)), rect.w());
            }
            GuiText.draw(g, this.font, refused, rect.x(), rect.y() + 2, GuiPaint.DANGER);
            return;
        }
        if (refusal != null) {
            GuiText.draw(g, this.font, failures[refusal.ordinal()], rect.x(), rect.y() + 2, GuiPaint.DANGER);
            return;
        }
        TvArea area = doc.area();
        if (!area.equals(sizedArea)) {
            sizedArea = area;
            size = GuiText.fit(this.font,
                    TvEditorText.key("size", area.width(), area.height(), area.pixelWidth(), area.pixelHeight()),
                    rect.w() - unsavedWidth - 16);
            sizeWidth = this.font.width(size.shown());
        }
        // The pill is padded 4px on each side of the size text.
        GuiPaint.pill(g, rect.x(), rect.y(), sizeWidth + 8, rect.h(), GuiPaint.BUTTON, GuiPaint.BUTTON_BORDER);
        GuiText.draw(g, this.font, size, rect.x() + 4, rect.y() + 2, GuiPaint.FG);
        if (doc.model().dirty()) {
            GuiText.draw(g, this.font, unsaved, rect.right() - unsavedWidth, rect.y() + 2, GuiPaint.ACCENT);
        }
    }

    boolean mouseClicked(double mouseX, double mouseY) {
        // Reload only responds while the server-change line, and with it the button, is being
        // shown.
        if (doc.changedOnServer() && reload.contains(mouseX, mouseY)) {
            doc.reload();
            return true;
        }
        return false;
    }

    /** Formats a number with the digit grouping of the selected language. */
    private static String grouped(int value) {
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        // Language codes use underscores, such as "en_us", while forLanguageTag needs "en-us". In
        // English, 1234567 comes out as "1,234,567".
        return NumberFormat.getIntegerInstance(Locale.forLanguageTag(code.replace('_', '-'))).format(value);
    }
}
