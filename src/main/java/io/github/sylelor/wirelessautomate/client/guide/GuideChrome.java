/*
 * Draws and hit-tests the book's fixed furniture: the background, one ribbon per group that has a
 * sheet, the page arrows, the footer page numbers and the back-to-index label. update() sets which
 * controls are live, the active group and the footer text, so it has to run before drawing or
 * hit-testing a new spread. Positions are in book texels, but text is drawn at half scale, so its
 * coordinates are doubled. problems() is rebuilt on each update from the constructor's fixed
 * messages plus the footer checks.
 */
package io.github.sylelor.wirelessautomate.client.guide;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

final class GuideChrome {

    static final ResourceLocation BOOK = WirelessAutomate.id("textures/gui/guide/book.png");

    static final int RIBBON_Y = 15, RIBBON_STEP = 21, RIBBON_H = 18;
    static final int FOOT_Y = 166;
    static final int PREV_X = 23, NEXT_X = 273;
    static final int BACK_X = 44;
    static final int BACK_Y = 11, BACK_END = 138;
    static final int NUMBER_W = 100;

    enum Hit { PREV, NEXT, BACK, RIBBON }

    private final ItemStack[] ribbonIcon;
    private final Component[] ribbonName;
    private final FormattedCharSequence backText;
    private final int backW;

    /**
     * -1 means no ribbon is drawn as active.
     */
    private int activeGroup = -1;
    private boolean prev, next, back;
    private FormattedCharSequence leftNum = FormattedCharSequence.EMPTY;
    private FormattedCharSequence rightNum = FormattedCharSequence.EMPTY;
    private int leftNumX, rightNumX;

    private final List<String> fixedProblems = new ArrayList<>();
    private final List<String> problems = new ArrayList<>();

    /**
     * Group of the ribbon last hit, meaningful only right after hit() returned RIBBON.
     */
    private int hitGroup = -1;

    GuideChrome(Font font, GuideIndex index) {
        int n = GuideIndex.GROUPS.size();
        this.ribbonIcon = new ItemStack[n];
        this.ribbonName = index.groupName;
        for (int g = 0; g < n; g++) {
            // A group with no sheet gets an empty stack, which hides its ribbon in both draw
            // passes and in hit().
            ribbonIcon[g] = index.groupSheet[g] < 0 ? ItemStack.EMPTY : GuideInk.stack(index.groupIcon[g], "");
        }
        Component b = Component.translatable("gui.wirelessautomate.guide.back_index");
        this.backText = b.getVisualOrderText();
        this.backW = font.width(b);
        // The label is drawn at half scale starting at 88, so its right end in half units is 88
        // plus backW, and that must stay within 276, which is BACK_END 138 in texels.
        if (BACK_X * 2 + backW > 276) {
            fixedProblems.add("o \"" + b.getString() + "\" passa do alto da folha (" + backW + " unidades)");
        }
    }

    List<String> problems() {
        return problems;
    }

    void update(Font font, boolean hasPrev, boolean hasNext, boolean showBack, String left, String right, int group) {
        this.prev = hasPrev;
        this.next = hasNext;
        this.back = showBack;
        this.activeGroup = group;
        this.leftNum = FormattedCharSequence.forward(left, Style.EMPTY);
        this.rightNum = FormattedCharSequence.forward(right, Style.EMPTY);
        // Centres each number on texel 81 or 219, written as 162 and 438 because drawFront draws
        // them at scale 0.5.
        this.leftNumX = 162 - font.width(left) / 2;
        this.rightNumX = 438 - font.width(right) / 2;

        problems.clear();
        problems.addAll(fixedProblems);
        for (String n : new String[]{left, right})
            if (font.width(n) > NUMBER_W)
                problems.add("o número \"" + n + "\" não cabe no rodapé");
    }

    void drawBook(GuiGraphics g) {
        g.blit(BOOK, 0, 0, 0f, 0f, BookScale.TEX_W, BookScale.TEX_H, BookScale.TEX_W, BookScale.TEX_H);
        for (int i = 0; i < ribbonIcon.length; i++) {
            if (!ribbonIcon[i].isEmpty()) {
                boolean on = i == activeGroup;
                // The active ribbon uses the _on texture, 22 texels wide instead of 17.
                int w = on ? 22 : 17;
                int y = RIBBON_Y + i * RIBBON_STEP;
                g.blit(GuideIndex.ribbon(i, on), BookScale.RIBBON_X, y, 0f, 0f, w, RIBBON_H, w, RIBBON_H);
            }
        }
    }

    void drawFront(GuiGraphics g, Font font) {
        PoseStack pose = g.pose();
        for (int i = 0; i < ribbonIcon.length; i++) {
            if (ribbonIcon[i].isEmpty()) continue;
            // The icon moves 3 texels right on the active ribbon to match its wider texture.
            int x = i == activeGroup ? 298 + 3 : 298;
            pose.pushPose();
            pose.translate(x, RIBBON_Y + i * RIBBON_STEP + 5, 0.0F);
            pose.scale(0.5F, 0.5F, 0.5F);
            g.renderItem(ribbonIcon[i], 0, 0);
            pose.popPose();
        }

        arrow(g, PREV_X, true, prev ? GuideInk.TITLE : GuideInk.LEAF);
        arrow(g, NEXT_X, false, next ? GuideInk.TITLE : GuideInk.LEAF);
        pose.pushPose();
        pose.scale(0.5F, 0.5F, 1.0F);
        g.drawString(font, leftNum, leftNumX, (FOOT_Y + 1) * 2 + 1, GuideInk.FAINT, false);
        g.drawString(font, rightNum, rightNumX, (FOOT_Y + 1) * 2 + 1, GuideInk.FAINT, false);

        if (back) {
            g.drawString(font, backText, BACK_X * 2, BACK_Y * 2, GuideInk.TITLE, false);
        }
        pose.popPose();
    }

    private static final String[] TENS = {"", "x", "xx", "xxx"};
    private static final String[] ONES = {"", "i", "ii", "iii", "iv", "v", "vi", "vii", "viii", "ix"};

    /**
     * Builds the footer label for a zero-based slot. It is empty past the last slot. Otherwise it
     * is lower-case Roman up to 39, since TENS ends at xxx: slot 13 gives x plus iv, that is xiv.
     * Above 39 it is decimal.
     */
    static String number(int slot, int slots, boolean roman) {
        if (slot >= slots) return "";
        int n = slot + 1;
        if (!roman || n >= 40) return Integer.toString(n);
        return TENS[n / 10] + ONES[n % 10];
    }

    private static void arrow(GuiGraphics g, int x, boolean left, int color) {
        // Each of the 4 columns is a 1-texel bar whose height grows 1, 3, 5, 7 away from the tip,
        // so the left arrow's tip is at x and the right arrow's tip is at x plus 3.
        for (int i = 0; i < 4; i++) {
            int col = left ? x + i : x + 3 - i;
            g.fill(col, FOOT_Y + 4 - i, col + 1, FOOT_Y + 5 + i, color);
        }
    }

    /**
     * Tests prev, next, back, then the ribbons, and returns the first hit or null; a disabled
     * control never hits. The back box is backW/2 plus 2 wide because the label is drawn at half
     * scale. A ribbon's box starts 4 texels right of RIBBON_X and uses the wider width while that
     * ribbon is active.
     */
    @Nullable Hit hit(double tx, double ty) {
        hitGroup = -1;
        if (prev && GuidePainter.inside(tx, ty, PREV_X - 2, FOOT_Y - 1, 9, 11)) return Hit.PREV;
        if (next && GuidePainter.inside(tx, ty, NEXT_X - 3, FOOT_Y - 1, 9, 11)) return Hit.NEXT;
        if (back && GuidePainter.inside(tx, ty, BACK_X - 1, BACK_Y - 1, backW / 2 + 2, 7)) return Hit.BACK;
        for (int i = 0; i < ribbonIcon.length; i++) {
            int w = i == activeGroup ? 22 : 17;
            if (!ribbonIcon[i].isEmpty() && GuidePainter.inside(tx, ty, BookScale.RIBBON_X + 4,
                    RIBBON_Y + i * RIBBON_STEP, w - 4, RIBBON_H)) {
                hitGroup = i;
                return Hit.RIBBON;
            }
        }
        return null;
    }

    int hitGroup() {
        return hitGroup;
    }

    Component groupName(int group) {
        return ribbonName[group];
    }

}
