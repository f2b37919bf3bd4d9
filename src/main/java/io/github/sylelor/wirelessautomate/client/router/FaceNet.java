package io.github.sylelor.wirelessautomate.client.router;

import io.github.sylelor.wirelessautomate.range.RemoteSide;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Layout da cruz de faces (grade 4x3) e escolha do rótulo que cabe. */
public final class FaceNet {
    /** As seis faces na ordem das constantes de RemoteSide. */
    public static final RemoteSide[] SIDES = RemoteSide.values();

    /** Tamanho da grade da cruz: 4 colunas, 3 linhas. */
    public static final int COLS = 4;
    public static final int ROWS = 3;

    /** Ordem visual dos chips: Top, Front, Left, Bottom, Back, Right. */
    public static final List<RemoteSide> CHIP_ORDER = List.of(
            RemoteSide.TOP, RemoteSide.FRONT, RemoteSide.LEFT,
            RemoteSide.BOTTOM, RemoteSide.BACK, RemoteSide.RIGHT);

    /** null = célula vazia. Linhas: 0 topo, 1 meio, 2 base. */
    private static final RemoteSide[][] GRID = {
            {null, RemoteSide.TOP, null, null},
            {RemoteSide.LEFT, RemoteSide.FRONT, RemoteSide.RIGHT, RemoteSide.BACK},
            {null, RemoteSide.BOTTOM, null, null},
    };

    private FaceNet() {
    }

    /** Célula {x, y} de uma face na grade. */
    public static int[] cell(RemoteSide side) {
        // Must agree with GRID, or clicks and drawing land on different cells.
        return switch (side) {
            case TOP -> new int[]{1, 0};
            case LEFT -> new int[]{0, 1};
            case FRONT -> new int[]{1, 1};
            case RIGHT -> new int[]{2, 1};
            case BACK -> new int[]{3, 1};
            case BOTTOM -> new int[]{1, 2};
        };
    }

    /** Face nas coordenadas da grade; null fora da cruz. */
    public static @Nullable RemoteSide at(int col, int row) {
        // Bounds are checked before indexing, so any coordinate outside 4x3 gives null.
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) {
            return null;
        }
        return GRID[row][col];
    }

    /** Face sob um ponto relativo ao canto superior esquerdo da grade, dado o tamanho da célula e
     *  o espaço entre células. Pontos no espaço entre células não acertam face nenhuma. */
    public static @Nullable RemoteSide sideAt(int dx, int dy, int cellW, int cellH, int gap) {
        if (dx < 0 || dy < 0) {
            return null;
        }
        // Example with cellW 20 and gap 2: dx 21 gives col 0 with remainder 21 >= 20, which is the
        // gap, so null. dx 22 gives col 1 with remainder 0.
        int col = dx / (cellW + gap);
        int row = dy / (cellH + gap);
        if (dx - col * (cellW + gap) >= cellW || dy - row * (cellH + gap) >= cellH) {
            return null;
        }
        return at(col, row);
    }

    /** Rótulo a usar, em ordem de preferência: inteiro, curto ou só a letra. */
    public enum Label {FULL, SHORT, LETTER}

    public static Label label(int fullW, int shortW, int room) {
        // LETTER is the fallback and is returned even when the letter is wider than room.
        if (fullW <= room) {
            return Label.FULL;
        }
        return shortW <= room ? Label.SHORT : Label.LETTER;
    }

}
