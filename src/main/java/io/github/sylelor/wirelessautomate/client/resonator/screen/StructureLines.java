/*
 * Renders a muted heading and three label/value rows for the resonator structure. A row's index
 * selects its label, its y offset from `CoreScreenLayout.STRUCTURE_LINES`, and its case in
 * `value`. While the menu state is null, only the labels are drawn. Each value is placed either
 * right-aligned or squeezed after its label, depending on the room left.
 */
package io.github.sylelor.wirelessautomate.client.resonator.screen;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.ResonatorMenu;
import io.github.sylelor.wirelessautomate.packet.ResonatorStatePayload;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Structure section: a label per line with its value from the resonator state. */
final class StructureLines {
    /**
     * Order must match the cases in `value` and the entries of `STRUCTURE_LINES`.
     */
    private static final String[] LABELS = {
            "structure.tuner",
            "structure.energy_ports",
            "structure.crystal_ports"
    };

    private final ResonatorMenu menu;

    private int left;
    private int top;

    StructureLines(ResonatorMenu menu) {
        this.menu = menu;
    }

    void layout(int originX, int originY) {
        this.left = originX;
        this.top = originY;
    }

    void render(GuiGraphics graphics, Font font, int mouseX, int mouseY, float partial) {
        int sx = this.left + CoreScreenLayout.STRUCTURE.x();
        int sw = CoreScreenLayout.STRUCTURE.w();
        GuiText.draw(graphics, font, ResonatorText.key("structure"),
                sx, this.top + CoreScreenLayout.STRUCTURE.y(), sw, GuiPaint.MUTED);

        ResonatorStatePayload state = this.menu.state();
        for (int i = 0; i < LABELS.length; i++) {
            int y = this.top + CoreScreenLayout.STRUCTURE_LINES[i];
            Component label = ResonatorText.key(LABELS[i]);
            // Capped at the section width, so the value area below is computed from a label width
            // no wider than the section.
            int labelW = Math.min(font.width(label), sw);
            GuiText.draw(graphics, font, label, sx, y, sw, GuiPaint.MUTED);

            if (state == null) {
                continue;
            }

            Component value = value(state, i);
            int gap = 6;
            // With sw 100 and a 40 px label, valueArea is 54. A 30 px value is right-aligned to sx
            // + 100. A 60 px value is drawn from sx + 46 and given 54 px.
            int valueArea = sw - labelW - gap;
            // Right-align the value when it fits beside the label; otherwise
            // draw it in the space left after the label so it doesn't overlap.
            if (font.width(value) <= valueArea) {
                GuiPaint.textRight(graphics, font, value, sx + sw, y, GuiPaint.FG);
            } else {
                GuiText.draw(graphics, font, value, sx + labelW + gap, y, valueArea, GuiPaint.FG);
            }
        }
    }

    private static Component value(ResonatorStatePayload state, int line) {
        MutableComponent component = switch (line) {
            case 0 -> ResonatorText.key(state.tuner() ? "yes" : "no");
            case 1 -> Component.literal(Integer.toString(state.energyPorts()));
            // Index 2, and any index past it, shows the crystal port count.
            default -> Component.literal(Integer.toString(state.crystalPorts()));
        };
        return component;
    }
}
