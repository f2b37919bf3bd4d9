package io.github.sylelor.wirelessautomate.client.linker;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.item.LinkerItem;
import io.github.sylelor.wirelessautomate.linker.LinkerFaces;
import io.github.sylelor.wirelessautomate.menu.LinkerSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Linker Single mode body: context description, hints by priority, and the "..." expansion with the rest.
 */
final class SingleBody {
    private final LinkerScreen screen;
    @Nullable
    private Component moreHints;
    /**
     * Hover rectangle [x, y, width, height]. It is only meaningful while moreHints is non-null,
     * which tooltip() checks first.
     */
    private int[] moreArea = new int[4];

    SingleBody(LinkerScreen screen) {
        this.screen = screen;
    }

    /** Tooltip with the full hints behind the "..."; {@code null} outside the "...". */
    @Nullable
    Component tooltip(int mouseX, int mouseY) {
        if (moreHints != null && mouseX >= moreArea[0] && mouseX < moreArea[0] + moreArea[2]
                && mouseY >= moreArea[1] && mouseY < moreArea[1] + moreArea[3]) {
            return moreHints;
        }
        return null;
    }

    void render(GuiGraphics g, int x, int y) {
        Font font = Minecraft.getInstance().font;
        LinkerSnapshot s = screen.snapshot();
        boolean unlink = s.unlink();
        LinkerFaces faces = s.faces();
        int rw = screen.rw();
        int lineY = y;

        // Main paragraph.
        Component main = unlink ? LinkerText.tr("single.unlink.body")
                : LinkerText.tr("single.body", Component.literal(LinkerText.activeName(s).getString())
                .withColor(LinkerText.activeColor(s)));
        // wrap returns the height it used, capped at 4 lines.
        lineY += GuiText.wrap(g, font, main, x, lineY, rw, 4, GuiPaint.FG);
        lineY += 6;

        // The hints after the paragraph are shown by priority; those that don't fit
        // go behind the "...".
        boolean allTabs = LinkerText.allTabs(s);
        Component typeHint = unlink
                ? allTabs ? LinkerText.tr("single.unlink.all") : LinkerText.tr("single.unlink.tabs", LinkerText.tabsName(s))
                : allTabs ? LinkerText.tr("single.all") : LinkerText.tr("single.tabs", LinkerText.tabsName(s));
        List<Component> hints = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        hints.add(typeHint);
        colors.add(GuiPaint.MUTED);
        // Hint order matters to fit(): type, optional faces, toggle, open. The last two rank
        // lowest, and "open" outranks "toggle".
        if (faces.isEmpty()) {
            hints.add(LinkerText.tr("problem.no_faces"));
            colors.add(GuiPaint.WARN);
        } else if (!faces.isAll()) {
            hints.add(LinkerText.tr(unlink ? "single.unlink.faces" : "single.faces", LinkerItem.facesNames(faces)));
            colors.add(GuiPaint.MUTED);
        }
        hints.add(LinkerText.tr("single.toggle"));
        colors.add(GuiPaint.MUTED);
        hints.add(LinkerText.tr("single.open"));
        colors.add(GuiPaint.MUTED);
        // Absolute screen Y, kept 4 px above the bottom of the body.
        int limit = screen.top() + screen.bodyBottomY() - 4;
        boolean[] shown = fit(font, hints, lineY, limit, rw);

        MutableComponent more = Component.empty();
        // Reset every frame, so the tooltip disappears once all hints fit.
        moreHints = null;
        for (int i = 0; i < hints.size(); i++) {
            if (shown[i]) {
                lineY += GuiText.wrap(g, font, hints.get(i), x, lineY, rw, 4, colors.get(i));
                lineY += 4;
            } else {
                if (!more.getSiblings().isEmpty()) {
                    more.append(Component.literal("\n"));
                }
                more.append(hints.get(i));
            }
        }
        if (!more.getSiblings().isEmpty()) {
            Component label = LinkerText.tr("single.more");
            GuiText.draw(g, font, label, x, lineY, rw, GuiPaint.MUTED);
            // Hover area of the "...": [x, y, width, height].
            moreHints = more;
            // The box starts 1 px above the text, is 10 px tall, and its width is clamped to the
            // column width.
            moreArea = new int[]{x, lineY - 1, Math.min(rw, font.width(label)), 10};
        }
    }

    /**
     * Hints that fit below {@code top} using at most {@code limit}. Priority: all but the last
     * two in order, then the last, then the one before it. Whatever doesn't fit goes to the "...".
     */
    private static boolean[] fit(Font font, List<Component> hints, int top, int limit, int rw) {
        // Priority order for 3 hints is 0, 2, 1; for 4 it is 0, 1, 3, 2. At least 2 hints are
        // needed, and render always passes 3 or more.
        int last = hints.size() - 1;
        List<Integer> priority = new ArrayList<>();
        for (int i = 0; i < last - 1; i++) {
            priority.add(i);
        }
        priority.add(last);
        priority.add(last - 1);
        int[] height = new int[hints.size()];
        for (int i = 0; i < hints.size(); i++) {
            // Each line is 10 px plus a 4 px gap after the hint. Example: 2 lines take 24 px.
            height[i] = GuiText.lineCount(font, hints.get(i), rw, 4) * 10 + 4;
        }
        boolean[] shown = new boolean[hints.size()];
        int used = top;
        boolean dropped = false;
        for (int i : priority) {
            // The trailing gap isn't counted against the limit. continue rather than break lets a
            // shorter, lower-priority hint still fit after a taller one is skipped.
            if (used + height[i] - 4 > limit) {
                dropped = true;
                continue;
            }
            shown[i] = true;
            used += height[i];
        }
        // The "..." takes a line: if it didn't fit, drop from the end so it doesn't overflow.
        for (int k = priority.size() - 1; dropped && k >= 0
                && used + 10 - 4 > limit; k--) {
            int i = priority.get(k);
            if (shown[i]) {
                shown[i] = false;
                used -= height[i];
            }
        }
        return shown;
    }
}
