/*
 * Draws one group row of the range list: an expand arrow, the group's block item shrunk to 12 px,
 * the name with its count, and optionally a detail text on the right. The texts and their measured
 * widths are built once per group id and reused until render receives a different RangeView
 * instance, which empties the map. render looks the group up in the given view and draws nothing
 * when the id is not found.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RangeView;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Linha de GRUPO da lista, com o item do bloco na frente e os textos (nome, detalhe e larguras)
 * cacheados por id.
 */
final class GroupRow {
    /**
     * detailW already includes 4 px of padding, and color is the detail's color, which depends on
     * whether any machine in the group was replaced.
     */
    private record Texts(Component name, int nameW, @Nullable Component detail, int detailW, int color) {
    }

    private final Int2ObjectMap<Texts> texts = new Int2ObjectOpenHashMap<>();
    @Nullable
    private RangeView cached;

    private Texts texts(Font f, RangeView range, RangeView.GroupView group) {
        // Uma view nova invalida o cache: as contagens podem ter mudado.
        if (range != cached) {
            cached = range;
            texts.clear();
        }
        Texts hit = texts.get(group.id());
        if (hit != null) {
            return hit;
        }
        Component name = MachineTexts.tr("range.group.count", MachineTexts.groupName(group), group.count());
        int replaced = RangeRowButtons.replaced(range, group.id());
        // Replacements take priority over exceptions: with 1 replaced the singular text is used,
        // and with 3 the plural text carries the number. Only when none are replaced does a
        // positive exception count produce a detail; otherwise there is none.
        Component detail = replaced > 0
                ? (replaced == 1
                ? MachineTexts.tr("range.group.replaced.one")
                : MachineTexts.tr("range.group.replaced", replaced))
                : group.exceptions() > 0 ? MachineTexts.exceptions(group) : null;
        var made = new Texts(name, f.width(name),
                detail, detail == null ? 0 : f.width(detail) + 4,
                replaced > 0 ? GuiPaint.BRASS : GuiPaint.ACCENT);
        texts.put(group.id(), made);
        return made;
    }

    void render(GuiGraphics g, Font f, RangeView range, int groupId, boolean expanded,
                int left, int ry, int nameRight, int right) {
        RangeView.GroupView group = range.group(groupId);
        if (group == null) {
            return;
        }
        if (expanded) {
            GuiPaint.arrowDown(g, left + 3, ry + 5, GuiPaint.MUTED);
        } else {
            GuiPaint.arrowRight(g, left + 4, ry + 4, GuiPaint.MUTED);
        }
        // O ícone é o bloco daquele grupo.
        ItemStack stack = GroupIcons.of(range, group);
        if (!stack.isEmpty()) {
            // Item de 16 px reduzido a 12 px.
            g.pose().pushPose();
            g.pose().translate(left + 9 + 1, ry + 0.5F, 0);
            g.pose().scale(0.75F, 0.75F, 1F);
            g.renderItem(stack, 0, 0);
            g.pose().popPose();
        }
        int x = left + RangeList.GROUP_TEXT_X;
        Texts t = texts(f, range, group);
        int detailW = t.detailW();
        // Detalhe ao lado do nome só quando a linha não tem botões e tudo cabe.
        boolean free = nameRight >= right;
        // For example, with x at 30, a name 60 wide and detailW 40, right must be at least 132.
        // Otherwise detailW is set to zero so the name can use all the space up to nameRight.
        if (t.detail() != null && free && x + t.nameW() + detailW + 2 <= right) {
            // The detail starts 2 px right of right minus detailW and is clipped to detailW minus
            // 4, which leaves 2 px on each side.
            GuiText.draw(g, f, t.detail(), right - detailW + 2, ry + 2, detailW - 4, t.color());
        } else {
            detailW = 0;
        }
        GuiText.draw(g, f, t.name(), x, ry + 2, nameRight - detailW - x - 2, GuiPaint.FG);
    }

}
