package io.github.sylelor.wirelessautomate.client.guide.layout;

import java.util.List;

/**
 * Uma folha fechada com suas ops. usedHeight e a altura de conteudo
 * acumulada.
 */
public record Sheet(List<SheetOp> ops, int usedHeight) {
    public Sheet {
        // The copy detaches the sheet from the flow's working list; List.copyOf also rejects null
        // ops.
        ops = List.copyOf(ops);
    }
}
