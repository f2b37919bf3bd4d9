package io.github.sylelor.wirelessautomate.resonator;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Uma ordem determinística para as portas da estrutura, relativa à origem.
 */
public final class PortOrder {

    private PortOrder() {}

    /** Devolve uma cópia das portas ordenada por x, depois y, depois z, relativos à origem. */
    public static List<BlockPos> sort(int[] origin, List<BlockPos> ports) {
        // The caller's list is copied, not reordered.
        List<BlockPos> ordered = new ArrayList<>(ports);
        ordered.sort((a, b) -> portCompare(origin, a, b));
        return ordered;
    }

    private static int portCompare(int[] o, BlockPos a, BlockPos b) {
        // Ports compare by x, then y, then z. Equal ports keep their input order because List.sort
        // is stable.
        int byX = Integer.compare(a.getX() - o[0], b.getX() - o[0]);
        if (byX != 0) {
            return byX;
        }
        int byY = Integer.compare(a.getY() - o[1], b.getY() - o[1]);
        if (byY != 0) {
            return byY;
        }
        return Integer.compare(a.getZ() - o[2], b.getZ() - o[2]);
    }
}
