package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.client.GuiPaint;
import io.github.sylelor.wirelessautomate.client.GuiText;
import io.github.sylelor.wirelessautomate.menu.RouterSnapshot;
import io.github.sylelor.wirelessautomate.network.PortMode;
import io.github.sylelor.wirelessautomate.range.RemoteSide;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Cubo planificado das faces: um cartão clicável por lado, mais os botões de limpar, copiar e colar.
 */
final class FaceCube {
    private final PanelModel model;
    private final PanelLayout layout;

    FaceCube(PanelModel model, PanelLayout layout) {
        this.model = model;
        this.layout = layout;
    }

    void render(GuiGraphics g, Font font, int mx, int my, @Nullable Direction pointed, boolean clearArmed) {
        // A non-positive net width means the layout left no room for the cube, so nothing is
        // drawn.
        if (layout.netW <= 0) {
            return;
        }
        GuiPaint.inset(g, layout.netX, layout.netY, layout.netW, layout.netH);
        for (PanelLayout.Hot hot : layout.hots) {
            if (hot.kind() == PanelLayout.Kind.FACE) {
                RemoteSide side = FaceNet.SIDES[hot.arg()];
                Direction dir = model.faceOf(side);
                // A card lights up when the cursor is on it or when its direction is the pointed
                // one.
                renderCell(g, font, hot, side, dir, hot.contains(mx, my) || dir == pointed);
            }
        }
        // Ações. Rótulo curto quando o longo não cabe no botão.
        var editable = model.readOnly() == null;
        // While armed, the clear button uses the "clear.armed" key and its armed style, so the
        // label changes between the first click and the confirming one.
        action(g, font, layout.hot(PanelLayout.Kind.CLEAR), clearArmed ? "clear.armed" : "clear", mx, my, editable, clearArmed);
        action(g, font, layout.hot(PanelLayout.Kind.COPY), "copy", mx, my, model.canCopy(), false);
        action(g, font, layout.hot(PanelLayout.Kind.PASTE), "paste", mx, my, model.canPaste(), false);
    }

    private static void action(GuiGraphics g, Font f, @Nullable PanelLayout.Hot hot, String key, int mx, int my,
                               boolean enabled, boolean armed) {
        if (hot == null) {
            return;
        }
        Component full = PanelModel.panelTr(key);
        // The 4 px is padding. A 40 px label fits a 44 px button; anything wider switches to the
        // ".short" key with no further width check.
        Component label = f.width(full) + 4 <= hot.w() ? full : PanelModel.panelTr(key + ".short");
        PanelPainter.textButton(g, f, hot, label, hot.contains(mx, my), enabled, armed);
    }

    /** Cartão do lado: fundo na cor do modo quando há porta, contorno tracejado quando a face pede
     *  rede, destaque na face selecionada, ícone do modo com a letra quando cabe, ponto da rede e
     *  olho quando o roteador está ali. */
    private void renderCell(GuiGraphics g, Font f, PanelLayout.Hot hot, RemoteSide side, Direction dir, boolean hovered) {
        RouterSnapshot.FaceView v = model.view(dir);
        // In remote mode every side counts as on, even when the view says it is not available.
        boolean on = v.available() || model.remote();
        boolean selected = dir == model.face();
        boolean here = model.attached(dir);
        PortMode mode = on ? v.mode() : PortMode.NONE;
        int x = hot.x();
        int y = hot.y();
        int w = hot.w();
        int h = hot.h();
        // Porta ativa pinta o fundo misturado com a cor do modo e a borda em FG; o cursor sobre ela
        // troca a cor da borda. Lados sem porta seguem o hover clássico.
        boolean ported = mode != PortMode.NONE;
        int fill = ported ? GuiPaint.mix(GuiPaint.BUTTON, GuiPaint.modeColor(mode), 0.28F) : GuiPaint.INSET;
        int border = ported ? GuiPaint.FG : (hovered && on ? GuiPaint.BUTTON_HOVER_BORDER : GuiPaint.BEVEL_DARK);
        // The hover border overrides the FG border on ported cards. On unported cards the hover
        // border only shows when the side is on.
        if (hovered && ported) {
            border = GuiPaint.BUTTON_HOVER_BORDER;
        }
        GuiPaint.box(g, x, y, w, h, fill, border);
        boolean ask = model.needsNetwork(v);
        if (ask) {
            dashed(g, x, y, w, h, GuiPaint.ACCENT);
        }
        if (selected) {
            // Redrawing the box covers the dashed outline, so a selected face shows a solid 2 px
            // accent frame instead.
            GuiPaint.box(g, x, y, w, h, fill, GuiPaint.ACCENT);
            GuiPaint.outline(g, x + 1, y + 1, w - 2, h - 2, GuiPaint.ACCENT);
        }
        Component letter = PanelModel.tr("side.letter." + side.key());
        // Centres the 8 px text height vertically, one pixel lower.
        int lettery = y + (h - 8) / 2 + 1;
        if (ported) {
            // Ícone vem primeiro; a letra vai no que sobrar e só quando cabe. Se o cartão é estreito
            // demais, fica só o ícone centrado.
            boolean withLabel = w >= 28;
            int icons = 12;
            g.pose().pushPose();
            // icons is the icon size after the 0.75 scale. It sits 2 px from the left beside a
            // label, or centred alone.
            g.pose().translate(withLabel ? x + 2 : x + (w - icons) / 2, y + (h - icons) / 2f, 0f);
            g.pose().scale(0.75F, 0.75F, 1f);
            GuiPaint.port(g, mode, 0, 0, 1f);
            g.pose().popPose();
            if (withLabel) {
                int labelx = x + 2 + icons + 2;
                GuiText.draw(g, f, letter, labelx, lettery, x + w - 1 - labelx, GuiPaint.FG);
            }
        } else {
            // Sem porta não há ícone: a letra identifica o lado, centrada no cartão.
            GuiPaint.textCentered(g, f, letter, x + w / 2 + 1, lettery, on ? GuiPaint.MUTED : GuiPaint.DISABLED);
        }
        // Ponto na cor da rede configurada daquele lado.
        RouterSnapshot.NetworkEntry net = model.network(dir);
        if (net != null) {
            // The network colour is 24-bit RGB, so full alpha is forced here.
            GuiPaint.dot(g, x + w - 7, y + h - 7, 0xFF000000 | net.color());
        }
        if (here) {
            GuiPaint.eye(g, x + w - 7, y + 2, GuiPaint.tierColor(model.snapshot().tier()));
        }
    }

    /** Contorno tracejado indicando que a face pede a definição de uma rede. */
    private static void dashed(GuiGraphics g, int x, int y, int w, int h, int color) {
        // Draws 2 px dashes with 1 px gaps and skips the corner pixels. For w = 10 the dashes
        // cover 1-3, 4-6 and 7-9.
        for (int i = 1; i < w - 1; i += 3) {
            int e = Math.min(i + 2, w - 1);
            g.fill(x + i, y, x + e, y + 1, color);
            g.fill(x + i, y + h - 1, x + e, y + h, color);
        }
        for (int i = 1; i < h - 1; i += 3) {
            int e = Math.min(i + 2, h - 1);
            g.fill(x, y + i, x + 1, y + e, color);
            g.fill(x + w - 1, y + i, x + w, y + e, color);
        }
    }

}
