package io.github.sylelor.wirelessautomate.resonator;

import org.jetbrains.annotations.Nullable;

/**
 * A face que uma peça exibe, deduzida da <strong>posição na base</strong> 5&times;5 da estrutura.
 * Opera em triplas, não em {@link net.minecraft.core.BlockPos}.
 */
public final class PlacementFacing {

    private PlacementFacing() {}

    /** Índice local da última coluna e do meio da base 5&times;5. */
    private static final int LAST = 4;
    private static final int MID = 2;

    /**
     * A face da parede para o bloco em {@code (x, y, z)} na altura da origem ({@code origin[1]}): o meio de
     * cada lado da base. {@code null} em qualquer outra posição.
     */
    @Nullable
    public static ResonatorLayout.Face wallFacing(int[] origin, int x, int y, int z) {
        // Only the origin's layer has wall faces.
        if (y != origin[1]) {
            return null;
        }
        // origin holds x, y, z at indexes 0 to 2.
        int lx = x - origin[0];
        int lz = z - origin[2];
        // At lx 2, lz 0 gives NORTH and lz 4 gives SOUTH. The centre cell (2, 2) returns null.
        if (lx == MID) {
            return lz == 0 ? ResonatorLayout.Face.NORTH : lz == LAST
                ? ResonatorLayout.Face.SOUTH : null;
        }
        if (lz == MID) {
            return lx == 0 ? ResonatorLayout.Face.WEST : lx == LAST
                ? ResonatorLayout.Face.EAST : null;
        }
        return null;
    }
}
