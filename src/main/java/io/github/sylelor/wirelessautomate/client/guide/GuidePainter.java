package io.github.sylelor.wirelessautomate.client.guide;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Desenha e interroga as tintas do livro. Não cria stacks de item nem consulta o {@code Level}: recebe tudo
 * pronto em {@link GuideInk.Ink}.
 */
final class GuidePainter {

    private GuidePainter() { }

    static void draw(GuiGraphics g, Font font, List<GuideInk.Ink> inks) {
        // Read once per frame so every recipe grid in the list switches its options on the same
        // second.
        long second = GuideRecipes.second();
        for (GuideInk.Ink ink : inks) {
            switch (ink) {
                case GuideInk.Txt t -> text(g, font, t);
                case GuideInk.Item it -> item(g, it.stack(), it.x(), it.y(), it.size());
                case GuideInk.Img im -> g.blit(
                        im.texture(),
                        im.x(), im.y(), im.w(), im.h(),
                        0.0F, 0.0F, im.texW(), im.texH(),
                        im.texW(), im.texH());
                case GuideInk.Fill f -> g.fill(f.x(), f.y(), f.x() + f.w(), f.y() + f.h(), f.color());
                // The ornament is 5px tall. This centres it in the ink's height, e.g. h = 11 puts
                // it 3px down.
                case GuideInk.Ornament o -> ornament(g, o.x(), o.y() + (o.h() - 5) / 2, o.w());
                case GuideInk.Frame f -> frame(g, font, f);
                case GuideInk.Craft c -> {
                    box(g, c.x(), c.y(), c.w(), c.h());
                    GuideRecipes.draw(g, font, c, second);
                }
                case GuideInk.Scene s -> GuideScenes.draw(g, s);
                // O link não desenha nada; só responde ao clique em hit.
                case GuideInk.Link link -> { }
            }
        }
    }

    private static void text(GuiGraphics g, Font font, GuideInk.Txt t) {
        // Realce atrás do trecho de código.
        if (t.codeW() > 0) {
            // The band reaches 1px past the text on each side and spans one line height, starting
            // 1px above it.
            g.fill(t.x() - 1, t.y() - 1, t.x() + t.codeW() + 1, t.y() + font.lineHeight - 1, GuideInk.LEAF);
        }
        // Escala diferente de 1 passa pela matriz.
        if (t.scale() == 1.0F) {
            g.drawString(font, t.text(), t.x(), t.y(), t.color(), false);
            return;
        }
        PoseStack pose = g.pose();
        pose.pushPose();
        // Translate before scaling so the scale pivots on the text's own corner; the text is then
        // drawn at 0, 0.
        pose.translate(t.x(), t.y(), 0);
        pose.scale(t.scale(), t.scale(), 1.0f);
        g.drawString(font, t.text(), 0, 0, t.color(), false);
        pose.popPose();
    }

    /** Item nativo (16px) ou reduzido por escala de matriz, mantendo a pilha (contagem/props) intactos. */
    static void item(GuiGraphics g, ItemStack stack, int x, int y, int size) {
        if (stack.isEmpty()) return;
        if (size == 16) {
            g.renderItem(stack, x, y);
            return;
        }
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        // Icons are natively 16px, so size 8 gives a factor of 0.5.
        float s = size / 16f;
        pose.scale(s, s, s);
        g.renderItem(stack, 0, 0);
        pose.popPose();
    }

    /** Ornamento de capítulo: três losangos entre dois fios. */
    static void ornament(GuiGraphics g, int x, int y, int w) {
        int mid = x + w / 2;
        // The lines stop 14px from the centre, clear of the outer diamonds, which reach 10px out.
        int lineGap = 14;
        g.fill(x, y + 2, mid - lineGap, y + 3, GuideInk.LEAF);
        g.fill(mid + lineGap, y + 2, x + w, y + 3, GuideInk.LEAF);
        for (int d = -8; d <= 8; d += 8) {
            int cx = mid + d;
            // Three stacked fills 1, 3 and 5px wide make a 5px diamond centred on cx.
            g.fill(cx, y, cx + 1, y + 5, GuideInk.BRASS);
            g.fill(cx - 1, y + 1, cx + 2, y + 4, GuideInk.BRASS);
            g.fill(cx - 2, y + 2, cx + 3, y + 3, GuideInk.BRASS);
        }
    }

    /**
     * Figura: a caixa com o item no topo, se houver, e as linhas de texto abaixo dele.
     */
    private static void frame(GuiGraphics g, Font font, GuideInk.Frame f) {
        box(g, f.x(), f.y(), f.w(), f.h());
        int y = f.contentY();
        if (!f.stack().isEmpty()) {
            item(g, f.stack(), f.x() + (f.w() - 16) / 2, y, 16);
            // The 16px icon plus 4px of space before the first line.
            y += 20;
        }
        for (int i = 0; i < f.lines().size(); i++) {
            g.drawString(font, f.lines().get(i), f.lineX()[i], y, GuideInk.FAINT, false);
            y += font.lineHeight;
        }
    }

    /**
     * Moldura: fio claro por fora, anel âmbar de 2px por dentro e fundo translúcido atrás do conteúdo.
     */
    static void box(GuiGraphics g, int x, int y, int w, int h) {
        int x1 = x + w;
        int y1 = y + h;
        ring(g, x, y, x1, y1, 1, GuideInk.LEAF);
        // The amber ring sits 2px in, leaving a 1px gap after the outer line. The fill starts at
        // 4px, where the ring ends.
        ring(g, x + 2, y + 2, x1 - 2, y1 - 2, 2, GuideInk.BRASS);
        g.fill(x + 4, y + 4, x1 - 4, y1 - 4, GuideInk.FRAME_FILL);
    }

    static void ring(GuiGraphics g, int x0, int y0, int x1, int y1, int t, int color) {
        // Top and bottom span the full width; the sides skip the corners so no pixel is filled
        // twice.
        g.fill(x0, y0, x1, y0 + t, color);
        g.fill(x0, y1 - t, x1, y1, color);
        g.fill(x0, y0 + t, x0 + t, y1 - t, color);
        g.fill(x1 - t, y0 + t, x1, y1 - t, color);
    }

    /**
     * A tinta sob o cursor (em coordenadas da página): link, item, célula de receita ou figura com destino;
     * null se nenhuma responde.
     */
    @Nullable
    static GuideInk.Ink hit(List<GuideInk.Ink> inks, double ux, double uy) {
        // The first ink in list order that matches wins.
        for (GuideInk.Ink ink : inks) {
            if (ink instanceof GuideInk.Link l && inside(ux, uy, l.x(), l.y(), l.w(), l.h())) return l;
            if (ink instanceof GuideInk.Item i && !i.stack().isEmpty()
                    && inside(ux, uy, i.x(), i.y(), i.size(), i.size())) return i;
            if (ink instanceof GuideInk.Craft c && inside(ux, uy, c.x(), c.y(), c.w(), c.h())) {
                // A point inside a recipe box ends the search here, even when nothing in the box
                // is under it and this returns null.
                return GuideRecipes.hit(c, ux, uy);
            }
            // A figura só responde se tiver destino.
            if (ink instanceof GuideInk.Frame f && f.full() != null
                    && inside(ux, uy, f.x(), f.y(), f.w(), f.h())) return f;
        }
        return null;
    }

    static boolean inside(double ux, double uy, int x, int y, int w, int h) {
        // Right and bottom edges are outside, matching fill's exclusive end.
        return ux >= x && ux < x + w && uy >= y && uy < y + h;
    }
}
