package io.github.sylelor.wirelessautomate.client.guide.layout;

import io.github.sylelor.wirelessautomate.client.guide.doc.Block;
import io.github.sylelor.wirelessautomate.client.guide.doc.Flow;
import io.github.sylelor.wirelessautomate.client.guide.doc.GuideDoc;
import io.github.sylelor.wirelessautomate.client.guide.doc.Span;

import java.util.List;

/**
 * Layout de um livro: percorre os blocos e os distribui em fatias de altura
 * fixa.
 *
 * <p>Cada caso do switch deposita ops na fatia atual. Titulos seguem uma
 * heuristica de orfandade (a primeira linha so entra se um pedaco do bloco
 * seguinte tambem cabe). Tabelas so quebram entre linhas e repetem o
 * cabecalho na fatia nova.
 */
public final class GuideLayout {
    private final int width;
    private final TextMeasure measure;
    private final SheetFlow flow;
    private final Atomic atomic;
    private final TableLayout tables;

    /**
     * The same height is the slice height in SheetFlow and the fit box for images in Atomic.
     */
    private GuideLayout(int width, int height, TextMeasure measure) {
        this.width = width;
        this.measure = measure;
        this.flow = new SheetFlow(height);
        this.atomic = new Atomic(width, height, measure);
        this.tables = new TableLayout(width, measure);
    }

    /** Pagina um livro. A ordem das fatias e a ordem do livro. */
    public static List<Sheet> paginate(GuideDoc doc, int width, int height, TextMeasure measure) {
        GuideLayout layout = new GuideLayout(width, height, measure);
        List<Block> blocks = doc.blocks();
        for (int i = 0; i < blocks.size(); i++) {
            // The following block is passed along so a heading can reserve room for its first
            // chunk.
            layout.block(blocks.get(i), i + 1 < blocks.size() ? blocks.get(i + 1) : null);
        }
        return layout.flow.finish();
    }

    private void block(Block b, Block next) {
        // This pattern switch has no default, so every Block type needs a case here.
        switch (b) {
            case Block.Heading h -> heading(h, next);
            case Block.Paragraph p -> {
                lines(p.spans(), TextStyle.NORMAL, 0);
                flow.gap(GuideMetrics.BLOCK_GAP);
            }
            case Block.ListBlock l -> list(l);
            case Block.Table t -> table(t);
            case Block.ItemImage i -> icon(b, i.flow());
            case Block.BlockImage i -> icon(b, i.flow());
            case Block.Row r -> row(r);
            case Block.Break br -> flow.clearFloat();
            case Block.RecipeFor r -> place(b);
            case Block.Recipe r -> place(b);
            case Block.Image i -> place(b);
            case Block.Scene s -> place(b);
            case Block.SubPages s -> place(b);
        }
    }

    private void heading(Block.Heading h, Block next) {
        flow.clearFloat();
        TextStyle style = switch (h.level()) {
            case 1 -> TextStyle.TITLE1;
            case 2 -> TextStyle.TITLE2;
            default -> TextStyle.TITLE3;
        };
        // Only H1 is drawn at H1_SCALE and gets the ornament below it.
        double scale = h.level() == 1 ? GuideMetrics.H1_SCALE : 1.0;
        var wrap = new TextWrap(h.spans(), style, scale, measure);
        int ornament = h.level() == 1 ? GuideMetrics.ORNAMENT_H : 0;
        boolean first = true;
        // Heading lines use the full width; the clearFloat above ensures no float inset applies.
        for (Line l = wrap.next(width); l != null; l = wrap.next(width)) {
            // Orfao do titulo: a primeira linha so entra se junto mora um
            // pedaco daquilo que o titulo introduz, senao nasceria solta no
            // fim de uma fatia. So vale pro titulo como um todo - a linha 2
            // de um titulo quebrado nao reserva nada extra.
            int need = first ? l.height() + ornament + GuideMetrics.HEADING_GAP + firstChunk(next) : l.height();
            // begin only checks the reserve. For example, a 18px line plus ornament 10, gap 2 and
            // a 9px paragraph line needs 39, but only the line height is advanced.
            int y = flow.begin(need);
            l.emit(flow.ops(), 0, y);
            flow.advance(l.height());
            first = false;
        }
        if (ornament > 0) {
            int y = flow.begin(ornament);
            flow.ops().add(new SheetOp.Ornament(0, y, width, ornament));
            flow.advance(ornament);
        }
        flow.gap(GuideMetrics.HEADING_GAP);
    }

    /**
     * Altura que o proximo bloco ocupa de cara (o pedaco exigido pelo
     * orfao do titulo): uma linha de texto, o cabecalho e a 1a linha de
     * tabela, ou o bloco atomico inteiro.
     */
    private int firstChunk(Block next) {
        return switch (next) {
            case null -> 0;
            // A table without a header reserves nothing, because table() drops it.
            case Block.Table t -> t.header().isEmpty()
                    ? 0
                    : TableLayout.firstChunk(tables.plan(t));
            // Measures with out null, so no ops are emitted.
            case Block.Row r -> atomic.row(r, 0, null);
            case Block.Heading h -> measure.lineHeight();
            case Block.Paragraph p -> measure.lineHeight();
            case Block.ListBlock l -> measure.lineHeight();
            // A floating icon reserves one text line rather than its own height.
            case Block.ItemImage i -> i.flow() == Flow.NONE ? atomic.size(i).h() : measure.lineHeight();
            case Block.BlockImage i -> i.flow() == Flow.NONE ? atomic.size(i).h() : measure.lineHeight();
            case Block.Break br -> 0;
            // The remaining atomic blocks always get a non-null size.
            default -> atomic.size(next).h();
        };
    }

    private void lines(List<Span> spans, TextStyle style, int indent) {
        var wrap = new TextWrap(spans, style, 1.0, measure);
        while (true) {
            // The width shrinks by indent and float insets and is clamped to 1 so the wrap always
            // gets a positive width.
            int left = flow.leftInset(), avail = width - indent - left - flow.rightInset();
            Line l = wrap.next(Math.max(1, avail));
            if (l == null) return;
            int y = flow.begin(l.height());
            l.emit(flow.ops(), indent + left, y);
            flow.advance(l.height());
        }
    }

    private void list(Block.ListBlock list) {
        int n = 1;
        for (List<Span> item : list.items()) {
            // Numbered items get "1.", "2." and so on; the counter still advances for bullets.
            String marker = list.numbered() ? n + "." : "•";
            n++;
            var wrap = new TextWrap(item, TextStyle.NORMAL, 1.0, measure);
            boolean first = true;
            while (true) {
                int left = flow.leftInset(), avail = width - GuideMetrics.LIST_INDENT - left - flow.rightInset();
                Line l = wrap.next(Math.max(1, avail));
                if (l == null) break;
                int y = flow.begin(l.height());
                if (first) {
                    // Marcador na primeira linha do item, respeitando o recuo de uma figura flutuante.
                    int mw = measure.width(marker, TextStyle.NORMAL);
                    // The marker sits at the float inset and the item text at LIST_INDENT past it.
                    flow.ops().add(new SheetOp.Text(left, y, mw, measure.lineHeight(), marker, TextStyle.NORMAL, 1.0));
                    first = false;
                }
                l.emit(flow.ops(), GuideMetrics.LIST_INDENT + left, y);
                flow.advance(l.height());
            }
            // gap() overwrites rather than adds, so after the last item the pending gap is
            // BLOCK_GAP (4), not 6.
            flow.gap(GuideMetrics.LIST_ITEM_GAP);
        }
        flow.gap(GuideMetrics.BLOCK_GAP);
    }

    private void table(Block.Table t) {
        // No header means zero columns, so the whole table is dropped.
        if (t.header().isEmpty()) return;
        flow.clearFloat();
        TableLayout.Plan plan = tables.plan(t);
        // Cabecalho e a 1a linha da tabela nunca nascem separados no pe de uma fatia.
        int y = flow.begin(TableLayout.firstChunk(plan));
        flow.advance(tables.place(plan, plan.header(), y, flow.ops()));
        for (TableLayout.Row r : plan.body()) {
            // The sheet count is read before begin to detect whether that reserve started a new
            // sheet.
            int sheets = flow.sheetCount();
            // The +1 is the rule drawn under each row, matching what place() returns.
            y = flow.begin(r.height() + 1);
            // Linha que quebrou de fatia recebe o cabecalho de novo.
            if (flow.sheetCount() != sheets) {
                flow.advance(tables.place(plan, plan.header(), y, flow.ops()));
                // Reserves again so the row lands below the repeated header.
                y = flow.begin(r.height() + 1);
            }
            flow.advance(tables.place(plan, r, y, flow.ops()));
        }
        flow.gap(GuideMetrics.BLOCK_GAP);
    }

    private void icon(Block b, Flow mode) {
        if (mode == Flow.NONE) {
            place(b);
            return;
        }
        var s = atomic.size(b);
        // A floating icon does not advance y, so the lines that follow start beside it until y +
        // height.
        int y = flow.begin(s.h());
        boolean left = mode == Flow.LEFT;
        int x = left ? 0 : width - s.w();
        flow.ops().add(atomic.op(b, x, y, s));
        // The inset is the icon width plus FLOAT_GAP: a 16px icon indents text by 20.
        flow.setFloat(left, s.w() + GuideMetrics.FLOAT_GAP, y + s.h());
    }

    private void place(Block b) {
        flow.clearFloat();
        var s = atomic.size(b);
        int y = flow.begin(s.h());
        flow.ops().add(atomic.op(b, atomic.x(b, s), y, s));
        flow.advance(s.h());
        flow.gap(GuideMetrics.BLOCK_GAP);
    }

    private void row(Block.Row r) {
        flow.clearFloat();
        // The first pass measures so begin can reserve the height; the second emits at the real y.
        // A row with no atomic children emits nothing and adds no gap.
        int h = atomic.row(r, 0, null);
        if (h == 0) return;
        int y = flow.begin(h);
        atomic.row(r, y, flow.ops());
        flow.advance(h);
        flow.gap(GuideMetrics.BLOCK_GAP);
    }
}
