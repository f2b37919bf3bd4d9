package io.github.sylelor.wirelessautomate.client.tablet;

/**
 * Nearest-dot pick for the map view. A strictly nearer dot always wins; among dots at exactly
 * the same distance the first one scanned is kept, unless the preferred slot is among them.
 */
final class MapPick {
    private MapPick() {
    }

    /**
     * The nearest dot slot within the squared radius, or -1. A dot exactly on the radius is only
     * taken when nothing was found yet or when it is the preferred slot.
     */
    static int nearest(int[] px, int[] py, int count, double mx, double my, double huge, int preferred) {
        int best = -1;
        double bestD = huge;
        for (int k = 0; k < count; k++) {
            double dx = px[k] - mx, dy = py[k] - my;
            double d = dx * dx + dy * dy;
            // bestD starts at the radius, so the tie branch is what admits a dot lying exactly on
            // it. After that, a tie only moves to the preferred slot.
            if (d < bestD || d <= huge && d == bestD && (best < 0 || k == preferred)) {
                best = k;
                bestD = d;
            }
        }
        return best;
    }
}
