/*
 * Sizes and places atomic blocks (item icons, block icons, images, recipes, scenes, subpage
 * markers) as rigid rectangles inside a fixed page width and height. size() picks the rectangle,
 * x() picks the horizontal offset and op() turns a block, position and size into a SheetOp. row()
 * uses size() and op() to wrap a row's children into centred lines. size() returns null for any
 * other block, which row() skips and op() rejects.
 */
package io.github.sylelor.wirelessautomate.client.guide.layout;

import io.github.sylelor.wirelessautomate.client.guide.doc.Block;

import java.util.List;

/**
 * Colocacao e dimensionamento dos blocos atomicos (icones, imagens, receitas,
 * cenas, subpaginas). Todos resolvem pra um bloco rigido - nunca atravessam a
 * pagina.
 */
final class Atomic {
    record Size(int w, int h) {}

    private final int width;
    private final int height;
    private final TextMeasure measure;

    Atomic(int width, int height, TextMeasure measure) {
        this.width = width;
        this.height = height;
        this.measure = measure;
    }

    /**
     * Recipes are capped at the page width. Scenes and subpage markers always take the full width.
     * Any block type not listed yields null, so callers must check for null before using the size.
     */
    Size size(Block b) {
        return switch (b) {
            case Block.ItemImage i -> square(i.scale());
            case Block.BlockImage i -> square(i.scale());
            case Block.Image i -> fit(measure.imageSize(i.path()));
            case Block.RecipeFor r -> new Size(Math.min(width, GuideMetrics.RECIPE_W), GuideMetrics.RECIPE_H);
            case Block.Recipe r -> new Size(Math.min(width, GuideMetrics.RECIPE_W), GuideMetrics.RECIPE_H);
            case Block.Scene s -> new Size(width, GuideMetrics.SCENE_H);
            case Block.SubPages s -> new Size(width, GuideMetrics.SUBPAGES_H);
            default -> null;
        };
    }

    /**
     * Rounded to the nearest pixel: ICON 16 at scale 1.5 gives a 24x24 square.
     */
    private Size square(double scale) {
        int side = (int) Math.round(GuideMetrics.ICON * scale);
        return new Size(side, side);
    }

    /** Fit em largura/altura preservando proporcao; nunca amplia. */
    private Size fit(TextMeasure.Size s) {
        // Example: a 464x100 image on a 232x280 page gives f = min(1, 0.5, 2.8) = 0.5, so 232x50.
        // A 20x20 image keeps f = 1. The max(1, ...) keeps a very thin image from collapsing to
        // zero pixels.
        double f = Math.min(1.0, Math.min((double) width / s.w(), (double) height / s.h()));
        return new Size(Math.max(1, (int) (s.w() * f)), Math.max(1, (int) (s.h() * f)));
    }

    int x(Block b, Size s) {
        // Images and recipes are centred. Icons, scenes and subpages start at 0, and the last two
        // are full width anyway. A 120-wide recipe on a 232 page sits at x = 56.
        boolean centered = b instanceof Block.Image || b instanceof Block.RecipeFor || b instanceof Block.Recipe;
        return centered ? (width - s.w()) / 2 : 0;
    }

    /**
     * Throws for blocks where size() returned null, so it must only get blocks that size()
     * accepts.
     */
    SheetOp op(Block b, int x, int y, Size s) {
        return switch (b) {
            case Block.ItemImage i -> new SheetOp.Icon(x, y, s.w(), s.h(), i.id(), i.scale(), i.components());
            case Block.BlockImage i -> new SheetOp.BlockIcon(x, y, s.w(), s.h(), i.id(), i.props());
            case Block.Image i -> new SheetOp.Image(x, y, s.w(), s.h(), i.path());
            // RecipeFor carries only the item id and Recipe carries only the recipe id. The other
            // slot is null.
            case Block.RecipeFor r -> new SheetOp.RecipeFrame(x, y, s.w(), s.h(), r.itemId(), null);
            case Block.Recipe r -> new SheetOp.RecipeFrame(x, y, s.w(), s.h(), null, r.recipeId());
            case Block.Scene sc -> new SheetOp.SceneFrame(x, y, s.w(), s.h(), sc);
            case Block.SubPages sp -> new SheetOp.SubPagesMarker(x, y, s.w(), s.h(), sp.icons());
            default -> throw new IllegalArgumentException("Bloco não atômico: " + b);
        };
    }

    /**
     * Row de icones parelhos: quebra em linhas se nao cabe na largura. out
     * null so mede a altura; senao emite centrado vertical.
     * Retorna a altura total.
     */
    int row(Block.Row row, int oy, List<SheetOp> out) {
        List<Block> kids = row.children();
        int total = 0;
        // i jumps to j after each line. The first atomic child of a line always fits because lineW
        // is 0, even if it is wider than the page, so every pass consumes at least one child.
        for (int i = 0; i < kids.size(); ) {
            int j = i, lineW = 0, lineH = 0;
            while (j < kids.size()) {
                Size s = size(kids.get(j));
                if (s == null) {
                    j++;
                    continue; // filho nao atomico ignorado no row
                }
                // The gap counts only between items. With width 232, gap 4 and 16-wide icons, 11
                // fit per line (176 + 40 = 216), while 12 would need 236.
                int add = (lineW > 0 ? row.gap() : 0) + s.w();
                if (lineW > 0 && lineW + add > width) break;
                lineW += add;
                lineH = Math.max(lineH, s.h());
                j++;
            }
            // A stretch made only of non-atomic children has lineH 0 and adds no height or gap.
            if (lineH > 0) {
                // Each line is centred horizontally on its own width. The measuring pass (out
                // null) and the emitting pass run the same loop, so their heights match.
                if (out != null) placeLine(row, kids.subList(i, j), (width - lineW) / 2, oy + total, lineH, out);
                total += lineH + row.gap();
            }
            i = j;
        }
        // Drops the gap after the last line. A row with no atomic children returns 0.
        return Math.max(0, total - row.gap());
    }

    private void placeLine(Block.Row row, List<Block> line, int x0, int y0, int lineH, List<SheetOp> out) {
        int x = x0;
        for (Block kid : line) {
            var s = size(kid);
            if (s == null) continue;
            // Each child is centred vertically in its line: a 16-high icon in a 32-high line lands
            // 8 px down.
            out.add(op(kid, x, y0 + (lineH - s.h()) / 2, s));
            x += s.w() + row.gap();
        }
    }
}
