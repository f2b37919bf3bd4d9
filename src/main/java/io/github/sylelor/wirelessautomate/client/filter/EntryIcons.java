package io.github.sylelor.wirelessautomate.client.filter;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.filter.FilterEntry;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/** Draws list-row icons, including rotating mod/tag member items. */
final class EntryIcons {

    /**
     * Opaque ARGB.
     */
    private static final int RULE_COLOR = 0xFF7B4FE0;

    private final FilterScreen screen;
    private final FilterMembers members;

    EntryIcons(FilterScreen screen, FilterMembers members) {
        this.screen = screen;
        this.members = members;
    }

    /** Single icon rule for rows and picker: item, fluid, tag/mod mark, chemical slot, or rule icon. */
    void renderEntryIcon(GuiGraphics g, FilterEntry entry, int x, int y) {
        // A pattern switch statement must be exhaustive, so a new FilterEntry subtype fails to
        // compile here until it gets a case.
        switch (entry) {
            case FilterEntry.ItemEntry e -> g.renderItem(e.stack(), x, y);
            case FilterEntry.FluidEntry e -> GuiPaint.fluid(g, e.stack(), x, y);
            case FilterEntry.TagEntry e -> renderMark(g, e, "#", x, y);
            case FilterEntry.ModEntry e -> renderMark(g, e, "@", x, y);
            case FilterEntry.ChemicalEntry e -> GuiPaint.chemical(g, Minecraft.getInstance().font,
                    e.chemical(), x, y, screen.trim());
            case FilterEntry.RuleEntry e -> renderRuleIcon(g, x, y);
        }
    }

    /** A nested rule as a small two-tone diamond with a highlight near its top. */
    private static void renderRuleIcon(GuiGraphics g, int x, int y) {
        int cx = x + 8;
        // Each pass draws a top row 2(i+1) wide going down from y+2 and its mirror going up from
        // y+13. The rows meet at y+7/y+8, giving a 12px-high diamond.
        for (int i = 0; i < 6; i++) {
            g.fill(cx - i - 1, y + 2 + i, cx + i + 1, y + 3 + i, RULE_COLOR);
            g.fill(cx - i - 1, y + 13 - i, cx + i + 1, y + 14 - i, GuiPaint.mix(RULE_COLOR, GuiPaint.RING, 0.25f));
        }
        g.fill(cx - 3, y + 5, cx - 1, y + 7, GuiPaint.BEVEL_LIGHT);
    }

    /**
     * Tag/mod marks with rotating real stack, or a bare tinted mark when nothing matches.
     */
    private void renderMark(GuiGraphics g, FilterEntry entry, String mark, int x, int y) {
        int count;
        // Chemical mode never shows members, so the bare mark is always drawn.
        if (screen.isChemical()) {
            count = 0;
        } else if (screen.isFluid()) {
            List<FluidStack> list = members.fluidMembers(entry);
            count = list.size();
            // Cycles one member per second: with 3 members, 7.5s gives 7 % 3 = member 1.
            if (count > 0) GuiPaint.fluid(g, list.get((int) ((Util.getMillis() / 1000) % count)), x, y);
        } else {
            List<ItemStack> list = members.itemMembers(entry);
            count = list.size();
            if (count > 0) g.renderItem(list.get((int) ((Util.getMillis() / 1000) % count)), x, y);
        }
        int color = mark.equals("@") ? GuiPaint.BRASS : GuiPaint.ACCENT;
        g.pose().pushPose();
        // Keep the mark above the item model.
        g.pose().translate(0f, 0f, 200f);
        if (count == 0) {
            g.fill(x, y, x + 16, y + 16, GuiPaint.mix(GuiPaint.INSET, color, 0.18f));
            GuiPaint.textCentered(g, Minecraft.getInstance().font, Component.literal(mark),
                    x + 8, y + 4, color);
        } else {
            // Small corner badge over real member item.
            g.fill(x - 1, y - 1, x + 6, y + 8, GuiPaint.BEVEL_LIGHT);
            g.drawString(Minecraft.getInstance().font, mark, x, y, color, false);
        }
        g.pose().popPose();
    }
}
