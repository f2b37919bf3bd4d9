package io.github.sylelor.wirelessautomate.client.tablet;

import java.util.List;

/// Navegação das linhas por SETAS: ← recolhe e volta ao bloco, → expande e entra,
/// ↑/↓ andam. Estado puro (linhas + recolhidos): sem layout, sem rede.
public final class MachineLines {
    /// Tipo de cada linha: cabeçalho de bloco, máquina ou "…mais".
    public enum Kind {BLOCK, MACHINE, MORE}

    /// O que uma seta pede. NONE = a seta não faz nada.
    public enum Step {NONE, OPEN_BLOCK, CLOSE_BLOCK, SHOW_ALL, MOVE_TO}

    /// Resultado de uma seta — SEMPRE um par passo+linha: NONE não tem alvo (-1);
    /// MOVE_TO aponta a linha onde pousar; os demais, a linha do bloco ou do "…mais".
    public record Arrow(Step step, int line) {
        static final Arrow NONE = new Arrow(Step.NONE, -1);
    }

    private final Kind[] kinds;
    private final boolean[] collapsed;

    public MachineLines(List<Kind> kinds, boolean[] collapsed) {
        // Kinds are copied into an array, but the collapsed array is kept as passed. It must be
        // indexed like kinds, and only its BLOCK entries are ever read.
        this.kinds = kinds.toArray(Kind[]::new);
        this.collapsed = collapsed;
    }

    public int size() {
        return kinds.length;
    }

    public Kind kind(int line) {
        return kinds[line];
    }

    /// Cabeçalho do bloco a que a linha pertence: linha de bloco é o próprio; máquina e "…mais"
    /// sobem até o bloco acima. -1 quando não há nenhum.
    public int header(int line) {
        // A line past the end starts from the last row. A negative line skips the loop and yields
        // -1.
        for (int at = Math.min(line, kinds.length - 1); at >= 0; at--) {
            if (kinds[at] == Kind.BLOCK) return at;
        }
        return -1;
    }

    /// Vizinha na direção, presa às pontas: sem vizinha fica na linha. Lista vazia dá -1.
    /// Fora da lista (sem linha) ↓ pousa no topo, ↑ na base.
    public int next(int line, int direction) {
        if (kinds.length == 0) return -1;
        // This also covers -1, so with no cursor ↓ lands on row 0 and ↑ on the last row.
        if (line < 0 || line >= kinds.length) return direction > 0 ? 0 : kinds.length - 1;
        int at = line + (direction > 0 ? 1 : -1);
        return (at >= 0 && at < kinds.length) ? at : line;
    }

    /// ←: no cabeçalho aberto fecha o bloco; já fechado não faz nada. Numa máquina ou "…mais"
    /// volta ao cabeçalho do bloco.
    public Arrow left(int line) {
        if (line < 0 || line >= kinds.length) return Arrow.NONE;
        return switch (kinds[line]) {
            case BLOCK -> collapsed[line] ? Arrow.NONE : new Arrow(Step.CLOSE_BLOCK, line);
            case MACHINE, MORE -> {
                int header = header(line);
                yield header < 0 ? Arrow.NONE : new Arrow(Step.MOVE_TO, header);
            }
        };
    }

    /// →: no cabeçalho fechado abre o bloco; aberto entra na linha seguinte, se ela não for outro
    /// bloco. Na máquina não faz nada. Um "…mais" mostra todas as escondidas do bloco.
    public Arrow right(int line) {
        if (line < 0 || line >= kinds.length) return Arrow.NONE;
        return switch (kinds[line]) {
            // An open block followed by another block, or by the end of the list, has no row to
            // enter, so → does nothing.
            case BLOCK -> collapsed[line] ? new Arrow(Step.OPEN_BLOCK, line)
                : line + 1 < kinds.length && kinds[line + 1] != Kind.BLOCK
                    ? new Arrow(Step.MOVE_TO, line + 1) : Arrow.NONE;
            case MACHINE -> Arrow.NONE;
            case MORE -> new Arrow(Step.SHOW_ALL, line);
        };
    }
}
