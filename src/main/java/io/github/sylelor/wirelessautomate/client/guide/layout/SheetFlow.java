package io.github.sylelor.wirelessautomate.client.guide.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Esteira deposito: a fatia da vez acumula ops ate transbordar e vira uma
 * Sheet nova. Quem chama reserva alturas em begin; o corte de fatia acontece
 * ali. Um cursor (y) zerado a cada fatia.
 */
final class SheetFlow {
    private final int height;
    private final List<Sheet> sheets = new ArrayList<>();
    private List<SheetOp> ops = new ArrayList<>();
    private int y;
    private int pendingGap;
    /** Figura flutuante ativa: bottom = y onde a figura termina. */
    private int floatBottom;
    /** Recuo da esquerda e da direita da figura flutuante; no maximo um deles
     *  e diferente de zero - figura a esquerda mexe o recuo esquerdo, a
     *  direita, o direito. */
    private int floatLeftInset, floatRightInset;

    SheetFlow(int height) {
        this.height = height;
    }

    List<SheetOp> ops() { return ops; }
    int sheetCount() { return sheets.size(); }

    /** Reserva altura: quebra de fatia acontece AQUI, nunca na hora de posicionar. */
    int begin(int h) {
        // A gap at the top of a sheet is dropped, and begin consumes the pending gap either way.
        int gap = y > 0 ? pendingGap : 0;
        pendingGap = 0;
        // Nothing breaks at y 0, so a block taller than the sheet is placed on an empty sheet and
        // overflows rather than breaking forever.
        if (y > 0 && y + gap + h > height) {
            newSheet();
            gap = 0;
        }
        y += gap;
        return y;
    }

    /**
     * begin never moves the cursor past the content; the caller must advance.
     */
    void advance(int dy) { y += dy; }

    /**
     * The last call wins; gaps do not accumulate.
     */
    void gap(int g) { pendingGap = g; }

    /** Figura lateral: as linhas seguintes ate floatBottom recuam pela figura. */
    void setFloat(boolean left, int inset, int bottom) {
        floatLeftInset = left ? inset : 0;
        floatRightInset = left ? 0 : inset;
        floatBottom = bottom;
    }
    /** Recuo da esquerda e o da direita pra linha que vai formar - 0 quando a
     *  figura acabou antes do inicio dela (contando o gap pendente). */
    int leftInset() { return floatActive() ? floatLeftInset : 0; }
    int rightInset() { return floatActive() ? floatRightInset : 0; }
    private boolean floatActive() {
        // The pending gap counts, so a float that ends inside the gap no longer indents.
        return (y > 0 ? y + pendingGap : 0) < floatBottom;
    }
    void clearFloat() {
        // O proximo bloco comeca abaixo da figura flutuante.
        y = Math.max(y, floatBottom);
        floatBottom = 0;
    }

    private void newSheet() {
        // Fatia vazia nao entra.
        if (!ops.isEmpty()) sheets.add(new Sheet(ops, y));
        ops = new ArrayList<>();
        y = 0;
        floatBottom = 0;
    }

    List<Sheet> finish() {
        // A book with no ops still yields one empty sheet, so the result is never empty.
        if (!ops.isEmpty() || sheets.isEmpty()) sheets.add(new Sheet(ops, y));
        return sheets;
    }
}
