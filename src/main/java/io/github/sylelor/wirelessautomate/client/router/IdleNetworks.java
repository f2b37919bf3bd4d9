/*
 * Decides whether the idle-networks button is shown and supplies its label, tooltip and pixel
 * icon. shown is true only when the snapshot has a range and the current edit target has its own
 * faces: the attached exception, an existing group, or a machine marked as an exception. In
 * addition, some face of a loaded resource type must have no port mode while still holding a
 * network.
 */
package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.menu.RangeView;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.LoadedTypes;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.network.ResourceType;
import io.github.sylelor.wirelessautomate.range.EditTarget;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/**
 * Aviso de redes ociosas: visível quando o alvo tem faces próprias e alguma face sem modo de porta
 * ainda segura uma rede.
 */
final class IdleNetworks {
    /** Ícone do botão, 6x6 px. */
    private static final String[] ICON = {
            ".####.",
            "#...##",
            "#..#.#",
            "#.#..#",
            "##...#",
            ".####.",
    };
    /**
     * Matches ICON, which has six rows of six characters each.
     */
    static final int ICON_SIZE = 6;

    private IdleNetworks() {
    }

    /** Alguma face sem modo de porta segura uma rede, num alvo que tem faces próprias. */
    static boolean shown(RouterSnapshot s) {
        var range = s.range();
        var target = s.target();
        if (!range.present()) {
            return false;
        }
        boolean own = switch (target.kind()) {
            case ATTACHED -> range.attachedException();
            case GROUP -> range.group(target.id()) != null;
            case MACHINE -> {
                var m = range.machine(target.id());
                yield m != null && m.exception();
            }
        };
        if (!own) {
            return false;
        }
        // Checks every loaded type on all six directions and returns at the first face that
        // matches, so at most the number of types times six faces are read.
        for (ResourceType type : LoadedTypes.LIST) {
            for (Direction side : Direction.values()) {
                RouterSnapshot.FaceView face = s.face(type, side);
                if (face.mode() == PortMode.NONE && face.network().isPresent()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Rótulo do botão. */
    static Component label() {
        return PanelModel.panelTr("idle.clear.short");
    }

    static Component tooltip() {
        // The first line is the long label; after a newline comes the explanation in the muted
        // tooltip color.
        return PanelModel.panelTr("idle.clear").copy()
                .append("\n").append(PanelModel.panelTr("idle.clear.tooltip")
                        .copy().withColor(GuiPaint.TOOLTIP_MUTED));
    }

    /**
     * Fills each '#' of ICON as a 1x1 pixel at x plus the column and y plus the row, leaving other
     * characters unpainted.
     */
    static void icon(GuiGraphics g, int x, int y, int color) {
        for (int row = 0; row < ICON.length; row++) {
            for (int col = 0; col < ICON[row].length(); col++) {
                if (ICON[row].charAt(col) == '#') {
                    g.fill(x + col, y + row, x + col + 1, y + row + 1, color);
                }
            }
        }
    }

}
