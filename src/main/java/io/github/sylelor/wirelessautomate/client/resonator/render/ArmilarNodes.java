package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * Os nós da armila: cada câmara é um nó numa órbita ({@link ArmilarSpec#NOS} nós por anel, da órbita
 * de dentro para fora) e o cristal dele fica sobre o anel, {@link #LIFT} pixels acima.
 */
final class ArmilarNodes {

    /** O primeiro nó de cada órbita. */
    static final int[] FIRST = {0, ArmilarSpec.NOS[0], ArmilarSpec.NOS[0] + ArmilarSpec.NOS[1]};

    /** Altura do centro do cristal sobre o anel, a mesma das garras em {@link ArmilarSolids}. */
    private static final double LIFT = 5.0;

    private ArmilarNodes() {
    }

    /** A órbita do nó; nós além da última caem na última. */
    static int orbit(int node) {
        if (node < FIRST[1]) return 0;
        return node < FIRST[2] ? 1 : 2;
    }

    /** A posição do nó dentro da sua órbita. */
    static int slot(int node) {
        return node - FIRST[orbit(node)];
    }

    /** A ordem em que o cristal aparece na montagem: o nó na ordem das câmaras. */
    static int popIndex(int node) {
        return node;
    }

    /** O ângulo do nó no anel (em torno de Y), espalhado por igual e defasado por órbita. */
    static double angle(int node) {
        int orbit = orbit(node);
        return slot(node) * 2.0 * Math.PI / ArmilarSpec.NOS[orbit] + orbit * Math.PI / 6.0;
    }

    /**
     * Centro do cristal do nó no espaço local da cena (o sol em y 47,5), com o anel aberto em
     * {@code ring}, a precessão, a inclinação e o giro da órbita — a mesma pose de {@link ArmilarSolids}.
     */
    static void center(int node, double ring, double prec, double tilt, double spin, double[] out) {
        // Ry(spin + angle) applied to (radius, LIFT, 0).
        double th = spin + angle(node);
        double r = ArmilarSpec.RAIOS[orbit(node)];
        double x = r * Math.cos(th);
        double y = LIFT;
        double z = -r * Math.sin(th);
        // Assembly scale.
        x *= ring;
        y *= ring;
        z *= ring;
        // Rx(tilt).
        double ct = Math.cos(tilt);
        double st = Math.sin(tilt);
        double y2 = y * ct - z * st;
        double z2 = y * st + z * ct;
        // Ry(prec).
        double cp = Math.cos(prec);
        double sp = Math.sin(prec);
        out[0] = x * cp + z2 * sp;
        out[1] = y2 + ArmilarSpec.SOL_Y;
        out[2] = -x * sp + z2 * cp;
    }
}
