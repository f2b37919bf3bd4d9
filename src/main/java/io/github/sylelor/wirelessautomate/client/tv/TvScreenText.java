/*
 * Builds the TV screen's translatable components under one key prefix, names the grow anchors and
 * turns area-check results into one-line messages. wrap computes both the split lines and a single
 * fitted line up front. Wrapped.draw then uses the lines when they fit within the line limit and
 * the fitted line otherwise.
 */
package io.github.sylelor.wirelessautomate.client.tv;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.tv.TvArea;
import io.github.sylelor.wirelessautomate.tv.TvAreaCheck;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** The screen's translatable components: key prefix, display strings and word wrapping. */
final class TvScreenText {
    private static final String PREFIX = "gui.wirelessautomate.tv.";

    private TvScreenText() {}

    /**
     * The arguments pass straight through as translation arguments for the prefixed key.
     */
    static Component key(String key, Object... args) {
        return Component.translatable(PREFIX + key, args);
    }

    static Component growName(TvArea.Grow grow) {
        return key(switch (grow) {
            case UP_RIGHT -> "grow.up_right";
            case CENTER -> "grow.center";
            case UP_LEFT -> "grow.up_left";
        });
    }

    /** One message per {@link TvAreaCheck} problem, with its numbers and position filled in. */
    static Component areaLine(TvArea area, TvAreaCheck.Problem problem, int maxWidth, int maxHeight) {
        // A passing check shows the free message with the area's cell count instead of a problem.
        if (problem.ok()) return key("free", area.cells());
        // Problem kinds other than the three named here all share the blocked message. These keys
        // use their own message prefix, not PREFIX.
        String code = switch (problem.kind()) {
            case TOO_BIG -> "too_big";
            case NO_WALL -> "no_wall";
            case OVERLAP -> "overlap";
            default -> "blocked";
        };
        String k = "message.wirelessautomate.tv.problem." + code;
        BlockPos at = problem.pos();
        // Without a position, the message gets the width and height limits as two arguments. With
        // one, it gets a single space-separated argument, such as "10 64 -3".
        return at == null
            ? Component.translatable(k, maxWidth, maxHeight)
            : Component.translatable(k, at.getX() + " " + at.getY() + " " + at.getZ());
    }

    /**
     * Text wrapped into a limited number of lines; when it needs more, a single fitted line
     * is drawn instead.
     */
    record Wrapped(@Nullable List<FormattedCharSequence> lines, GuiText.Fitted fallback) {
        void draw(GuiGraphics g, Font font, int x, int y, int color) {
            // A null lines list means the text needed too many lines, so the fitted single line is
            // drawn. Otherwise the lines are drawn 10 pixels apart.
            if (lines == null) GuiText.draw(g, font, fallback, x, y, color);
            else for (int i = 0; i < lines.size(); i++) {
                GuiPaint.text(g, font, lines.get(i), x, y + i * 10, color);
            }
        }
    }

    /**
     * Text that splits into 3 lines with maxLines 2 keeps a null list, so only the fallback is
     * drawn. The fallback is built every time, even when it goes unused.
     */
    static Wrapped wrap(Font font, Component text, int width, int maxLines) {
        List<FormattedCharSequence> lines = font.split(text, width);
        return new Wrapped(lines.size() <= maxLines ? lines : null, GuiText.fit(font, text, width));
    }
}
