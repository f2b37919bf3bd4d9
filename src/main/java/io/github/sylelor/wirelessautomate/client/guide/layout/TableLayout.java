package io.github.sylelor.wirelessautomate.client.guide.layout;

import io.github.sylelor.wirelessautomate.client.guide.doc.Block;
import io.github.sylelor.wirelessautomate.client.guide.doc.Span;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout de tabela: colunas proporcionais a largura natural com minimo de uma
 * palavra. As linhas vem PRE-MEDIDAS, e quem posiciona nunca remede: medicao
 * e posicionamento nao podem divergir.
 *
 * Tabela nunca corta no meio da linha - corte so entre linhas.
 */
final class TableLayout {
    record Row(int height, List<List<Line>> cells) {}

    record Plan(int[] colX, int[] colW, Row header, List<Row> body) {
        int totalWidth() {
            // This can exceed the layout width when MIN_COL floors win.
            return colX.length == 0 ? 0 : colX[colX.length - 1] + colW[colW.length - 1];
        }
    }

    private final int width;
    private final TextMeasure measure;

    TableLayout(int width, TextMeasure measure) {
        this.width = width;
        this.measure = measure;
    }

    /** Planeja a tabela uma vez - altura e posicao saem desta medicao. */
    Plan plan(Block.Table t) {
        // The column count comes from the header. Extra body cells are ignored and missing ones
        // render empty.
        int cols = t.header().size();
        int[] colW = columnWidths(t, cols);
        int[] colX = new int[cols];
        for (int c = 0, x = 0; c < cols; c++) {
            colX[c] = x;
            x += colW[c];
        }
        Row header = row(t.header(), colW, TextStyle.BOLD);
        List<Row> body = new ArrayList<>(t.rows().size());
        for (List<List<Span>> r : t.rows()) body.add(row(r, colW, TextStyle.NORMAL));
        return new Plan(colX, colW, header, body);
    }

    private int[] columnWidths(Block.Table t, int cols) {
        int[] nat = new int[cols], min = new int[cols];
        int total = 0, minTotal = 0;
        for (int c = 0; c < cols; c++) {
            int w = naturalWidth(t.header().get(c), TextStyle.BOLD);
            int m = widestWord(t.header().get(c), TextStyle.BOLD);
            for (List<List<Span>> r : t.rows()) {
                if (c < r.size()) {
                    w = Math.max(w, naturalWidth(r.get(c), TextStyle.NORMAL));
                    m = Math.max(m, widestWord(r.get(c), TextStyle.NORMAL));
                }
            }
            // Padding is added on both sides: 30px of text gives a 36px column.
            nat[c] = w + 2 * GuideMetrics.CELL_PAD_X;
            // The minimum is the widest word plus padding, at least MIN_COL, but never above
            // natural. For nat 20 and a 5px word: min(20, max(12, 11)) = 12.
            min[c] = Math.min(nat[c], Math.max(GuideMetrics.MIN_COL, m + 2 * GuideMetrics.CELL_PAD_X));
            total += nat[c];
            minTotal += min[c];
        }
        if (total <= width) return nat;
        // Se os minimos por palavra cabem, cada coluna parte do minimo e
        // recebe uma parte da folga restante. Senao, encolhe tudo
        // proporcionalmente a largura natural.
        if (minTotal <= width) return byWords(nat, min, total - minTotal, width - minTotal);
        int[] colW = new int[cols];
        int sum = 0;
        for (int c = 0; c < cols; c++) {
            // Long arithmetic keeps the product from overflowing. Natural widths 300 and 100 in
            // width 232 give 174 and 58.
            colW[c] = Math.max(GuideMetrics.MIN_COL, (int) ((long) nat[c] * width / total));
            sum += colW[c];
        }
        // Arredondar/clampar pode passar da folha: contrai a coluna mais
        // larga, um pixel por vez, ate caber ou ate todas chegarem ao minimo.
        while (sum > width) {
            int widest = 0;
            for (int c = 1; c < cols; c++) {
                if (colW[c] > colW[widest]) widest = c;
            }
            // Stops once the widest column is at MIN_COL, so the table may stay wider than the
            // sheet.
            if (colW[widest] <= GuideMetrics.MIN_COL) break;
            colW[widest]--;
            sum--;
        }
        return colW;
    }

    /** Cada coluna cresce de `min` em direcao ao `natural` na mesma fracao da
     *  folga - colunas que ja cabiam no minimo ficam; as largas ganham. */
    private static int[] byWords(int[] nat, int[] min, int wanted, int extra) {
        int[] colW = new int[nat.length];
        for (int c = 0; c < nat.length; c++) {
            // For min 40, nat 100, wanted 120 and extra 60: 40 + 60 * 60 / 120 = 70. max(1, ...)
            // guards against dividing by zero.
            colW[c] = min[c] + (int) ((long) (nat[c] - min[c]) * extra / Math.max(1, wanted));
        }
        return colW;
    }

    /** Maior palavra em px no estilo dado - piso de largura de coluna. Usa o
     *  mesmo wrap da quebra real. */
    private int widestWord(List<Span> spans, TextStyle style) {
        return new TextWrap(spans, style, 1.0, measure).widestWord();
    }

    private int naturalWidth(List<Span> spans, TextStyle style) {
        // A huge width keeps the whole cell on one line; only that line is measured.
        Line l = new TextWrap(spans, style, 1.0, measure).next(Integer.MAX_VALUE / 2);
        return l == null ? 0 : l.width();
    }

    private Row row(List<List<Span>> cells, int[] colW, TextStyle style) {
        List<List<Line>> out = new ArrayList<>(colW.length);
        // Every row is at least one line tall, so an all-empty row is lineHeight + 2 * CELL_PAD_Y
        // (9 + 4 = 13).
        int content = measure.lineHeight();
        for (int c = 0; c < colW.length; c++) {
            List<Line> lines = new ArrayList<>(2);
            int h = 0;
            if (c < cells.size()) {
                var wrap = new TextWrap(cells.get(c), style, 1.0, measure);
                int avail = Math.max(1, colW[c] - 2 * GuideMetrics.CELL_PAD_X);
                for (Line l = wrap.next(avail); l != null; l = wrap.next(avail)) {
                    lines.add(l);
                    h += l.height();
                }
            }
            content = Math.max(content, h);
            out.add(lines);
        }
        return new Row(content + 2 * GuideMetrics.CELL_PAD_Y, out);
    }

    /**
     * Poe a linha em y absoluto. Ninguem remede. Retorna altura consumida.
     * Cada celula vai no retangulo da coluna, recuada pelo padding, seguida
     * de uma regua na largura total da tabela.
     */
    int place(Plan plan, Row row, int y, List<SheetOp> out) {
        for (int c = 0; c < plan.colX().length; c++) {
            int ly = y + GuideMetrics.CELL_PAD_Y;
            for (Line l : row.cells().get(c)) {
                l.emit(out, plan.colX()[c] + GuideMetrics.CELL_PAD_X, ly);
                ly += l.height();
            }
        }
        // The rule sits just under the row and spans all columns.
        out.add(new SheetOp.Rule(0, y + row.height(), plan.totalWidth(), GuideMetrics.RULE));
        return row.height() + GuideMetrics.RULE;
    }

    /** Altura minima pra fatia aceitar a tabela: cabecalho + 1a linha, cada
     *  um com sua regua. */
    static int firstChunk(Plan plan) {
        int h = plan.header().height() + GuideMetrics.RULE;
        // A header-only table reserves just the header and its rule.
        if (!plan.body().isEmpty()) h += plan.body().get(0).height() + GuideMetrics.RULE;
        return h;
    }
}
