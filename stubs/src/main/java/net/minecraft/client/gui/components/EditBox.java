// Stand-in for Minecraft's EditBox: a single-line text field with real editing (value, cursor, selection, max length, filter, responder, clipboard keys); rendering draws nothing.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class EditBox extends AbstractWidget implements Renderable {
    public static final int DEFAULT_TEXT_COLOR = 0xE0E0E0;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean canLoseFocus = true;
    private boolean isEditable = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = DEFAULT_TEXT_COLOR;
    private int textColorUneditable = 0x707070;
    private boolean textShadow = true;
    @Nullable
    private String suggestion;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (text, pos) -> FormattedCharSequence.forward(text, Style.EMPTY);
    @Nullable
    private Component hint;

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        this(font, x, y, width, height, null, message);
    }

    public EditBox(Font font, int x, int y, int width, int height, @Nullable EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }

    public void setResponder(@Nullable Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatter = formatter;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narrates the widget message, where the game narrates the edit box with its current
        // value.
        output.add(NarrationElementOutput.NarratedElementType.TITLE, getMessage());
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        return value.substring(start, end);
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    private static boolean isAllowedChatCharacter(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static String filterText(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) if (isAllowedChatCharacter(c)) sb.append(c);
        return sb.toString();
    }

    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        if (room <= 0) return;
        String insert = filterText(text);
        int len = insert.length();
        if (room < len) {
            if (Character.isHighSurrogate(insert.charAt(room - 1))) room--;
            insert = insert.substring(0, room);
            len = room;
        }
        String next = new StringBuilder(value).replace(start, end, insert).toString();
        if (filter.test(next)) {
            value = next;
            setCursorPosition(start + len);
            setHighlightPos(cursorPos);
            onValueChange(value);
        }
    }

    private void onValueChange(String newText) {
        if (responder != null) responder.accept(newText);
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) deleteWords(count);
        else deleteChars(count);
    }

    public void deleteWords(int num) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) insertText("");
        else deleteCharsToPos(getWordPosition(num));
    }

    public void deleteChars(int num) {
        deleteCharsToPos(getCursorPos(num));
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start == end) return;
        String next = new StringBuilder(value).delete(start, end).toString();
        if (filter.test(next)) {
            value = next;
            moveCursorTo(start, false);
        }
    }

    public int getWordPosition(int numWords) {
        return getWordPosition(numWords, getCursorPosition());
    }

    private int getWordPosition(int numWords, int pos) {
        return getWordPosition(numWords, pos, true);
    }

    private int getWordPosition(int numWords, int pos, boolean skipConsecutiveSpaces) {
        int i = pos;
        boolean back = numWords < 0;
        for (int n = 0; n < Math.abs(numWords); n++) {
            if (!back) {
                int len = value.length();
                i = value.indexOf(' ', i);
                if (i == -1) i = len;
                else while (skipConsecutiveSpaces && i < len && value.charAt(i) == ' ') i++;
            } else {
                while (skipConsecutiveSpaces && i > 0 && value.charAt(i - 1) == ' ') i--;
                while (i > 0 && value.charAt(i - 1) != ' ') i--;
            }
        }
        return i;
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(getCursorPos(delta), select);
    }

    private int getCursorPos(int delta) {
        int pos = cursorPos;
        if (delta > 0) for (int i = 0; i < delta && pos < value.length(); i++) pos += Character.charCount(value.codePointAt(pos));
        else for (int i = 0; i < -delta && pos > 0; i++) pos = value.offsetByCodePoints(pos, -1);
        return pos;
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            if (isEditable) insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            if (isEditable) insertText("");
            return true;
        }
        switch (keyCode) {
            case InputConstants.KEY_BACKSPACE -> {
                if (isEditable) deleteText(-1);
                return true;
            }
            case InputConstants.KEY_DELETE -> {
                if (isEditable) deleteText(1);
                return true;
            }
            case InputConstants.KEY_RIGHT -> {
                if (Screen.hasControlDown()) moveCursorTo(getWordPosition(1), Screen.hasShiftDown());
                else moveCursor(1, Screen.hasShiftDown());
                return true;
            }
            case InputConstants.KEY_LEFT -> {
                if (Screen.hasControlDown()) moveCursorTo(getWordPosition(-1), Screen.hasShiftDown());
                else moveCursor(-1, Screen.hasShiftDown());
                return true;
            }
            case InputConstants.KEY_HOME -> {
                moveCursorToStart(Screen.hasShiftDown());
                return true;
            }
            case InputConstants.KEY_END -> {
                moveCursorToEnd(Screen.hasShiftDown());
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) return false;
        if (isAllowedChatCharacter(codePoint)) {
            if (isEditable) insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int x = (int) Math.floor(mouseX) - getX() - (bordered ? 4 : 0);
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, x).length() + displayPos, Screen.hasShiftDown());
    }

    @Override
    public void playDownSound(@Nullable net.minecraft.client.sounds.SoundManager handler) {}

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The fills and text calls below reach GuiGraphics methods that draw nothing, and unlike
        // the game no cursor, selection highlight or suggestion is rendered.
        if (!isVisible()) return;
        if (bordered) {
            guiGraphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? -1 : -6250336);
            guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, -16777216);
        }
        int color = isEditable ? textColor : textColorUneditable;
        int from = Math.min(displayPos, value.length());
        String shown = font.plainSubstrByWidth(value.substring(from), getInnerWidth());
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        if (!shown.isEmpty()) guiGraphics.drawString(font, formatter.apply(shown, from), x, y, color, textShadow);
        if (hint != null && shown.isEmpty() && !isFocused()) guiGraphics.drawString(font, hint, x, y, color, textShadow);
    }

    private void scrollTo(int pos) {
        // Which characters count as shown follows the stub Font's fixed glyph widths, so for the
        // same text and width displayPos can differ from the game.
        if (font == null) return;
        displayPos = Math.min(displayPos, value.length());
        int inner = getInnerWidth();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), inner);
        int end = shown.length() + displayPos;
        if (pos == displayPos) displayPos -= font.plainSubstrByWidth(value, inner, true).length();
        if (pos > end) displayPos += pos - end;
        else if (pos <= displayPos) displayPos -= displayPos - pos;
        displayPos = Math.max(0, Math.min(displayPos, value.length()));
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    private int getMaxLength() {
        return maxLength;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public boolean isBordered() {
        return bordered;
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setTextShadow(boolean shadow) {
        textShadow = shadow;
    }

    @Override
    public void setFocused(boolean focused) {
        if (canLoseFocus || focused) super.setFocused(focused);
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(highlightPos);
    }

    public void setCanLoseFocus(boolean canLoseFocus) {
        this.canLoseFocus = canLoseFocus;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSuggestion(@Nullable String suggestion) {
        // The suggestion is only stored and never drawn here, unlike in the game.
        this.suggestion = suggestion;
    }

    public int getScreenX(int charNum) {
        return charNum > value.length() ? getX() : getX() + font.width(value.substring(0, charNum));
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
