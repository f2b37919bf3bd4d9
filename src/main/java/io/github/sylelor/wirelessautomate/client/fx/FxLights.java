package io.github.sylelor.wirelessautomate.client.fx;

/**
 * Registro de luzes do frame.
 *
 * <p>O shader lê no máximo {@value SHADER_MAX}; se houver mais, vencem as mais próximas da câmara,
 * não as primeiras na ordem de registro.
 */
public final class FxLights {
    /** Teto do registro inteiro. */
    public static final int CAPACITY = 64;
    /** Teto do que o shader consome. */
    public static final int SHADER_MAX = 32;

    /**
     * These are parallel arrays indexed by light number: 3 doubles for position, 4 floats for
     * color, 1 float for radius. Only the first count entries are valid.
     */
    private static final double[] POS = new double[CAPACITY * 3];
    private static final float[] COLOR = new float[CAPACITY * 4];
    private static final float[] RADIUS = new float[CAPACITY];
    /**
     * This is scratch space for fill. Its values are only valid during one call, because picked
     * entries are set to infinity.
     */
    private static final double[] DIST = new double[CAPACITY];
    private static int count;
    /** Quantidade de luzes da última limpeza que tinha luzes. */
    private static int last;
    /** Houve luzes limpas desde o último início de quadro? */
    private static boolean lastFresh;

    private FxLights() {
    }

    public static void add(final double wx, final double wy, final double wz,
                           final float r, final float g, final float b, final float k, final float radiusBlocks) {
        // Lights past CAPACITY are dropped silently, and so are lights added during the shadow
        // pass.
        if (count >= CAPACITY || FxQueue.inShadowPass()) return;
        POS[count * 3] = wx;
        POS[count * 3 + 1] = wy;
        POS[count * 3 + 2] = wz;
        COLOR[count * 4] = r;
        COLOR[count * 4 + 1] = g;
        COLOR[count * 4 + 2] = b;
        COLOR[count * 4 + 3] = k;
        RADIUS[count] = radiusBlocks;
        count++;
    }

    public static int count() {
        return count;
    }

    /** Limpa o registro. Havendo luzes, a quantidade fica guardada como a do último quadro. */
    public static void clear() {
        if (count > 0) {
            // last is only overwritten when there were lights, so a clear on an empty registry
            // keeps the previous count.
            last = count;
            lastFresh = true;
        }
        count = 0;
    }

    /** Início de quadro: sem luzes desde o quadro anterior, a contagem guardada volta a zero. */
    public static void beginFrame() {
        clear();
        // beginFrame also calls clear(), so lights added before it still count. Example: 5 lights,
        // then beginFrame gives lastFrameCount() = 5; an empty frame after that gives 0.
        if (!lastFresh) last = 0;
        lastFresh = false;
    }

    public static int lastFrameCount() {
        return last;
    }

    /** Atenuação quadrática quantizada em degraus de 1/5; zero a partir do raio. */
    static double step(final double d, final double radius) {
        if (d >= radius) return 0;
        final var f = 1 - d / radius;
        // Example with radius 10: d = 0 gives 1; d = 2 gives floor(3.2 + 0.35)/5 = 0.6; d = 5
        // gives floor(1.25 + 0.35)/5 = 0.2. The 0.35 pulls values near a step up to the next step.
        return Math.floor(f * f * 5 + 0.35) / 5;
    }

    /**
     * Divisor de atenuação: 1 até {@code top} = 1; acima disso cresce 1,2 por unidade.
     */
    static double ceilDivisor(final double top) {
        // Example: top = 2 gives 2.2, and top = 0.5 gives 1, so the divisor is never below 1.
        return top > 1 ? 1 + (top - 1) * 1.2 : 1;
    }

    /**
     * Publica as luzes mais próximas nos arrays dados, já relativas à câmara (xyz + raio em
     * {@code pos}, cor em {@code col}). Devolve quantas acabaram nos arrays.
     */
    public static int fill(final double camX, final double camY, final double camZ, final float[] pos, final float[] col) {
        // Squared distance is enough for comparing lights, so no square root is needed.
        for (var i = 0; i < count; i++) {
            final var dx = POS[i * 3] - camX;
            final var dy = POS[i * 3 + 1] - camY;
            final var dz = POS[i * 3 + 2] - camZ;
            DIST[i] = dx * dx + dy * dy + dz * dz;
        }
        // Seleção parcial na mão — são no máximo 64, não vale uma ordenação.
        final var n = Math.min(count, SHADER_MAX);
        // Each pass picks the nearest unpicked light, so the output is sorted nearest first. On a
        // tie, the lower index wins.
        for (var o = 0; o < n; o++) {
            var best = 0;
            var bestDist = Double.POSITIVE_INFINITY;
            for (var i = 0; i < count; i++) {
                if (DIST[i] < bestDist) {
                    bestDist = DIST[i];
                    best = i;
                }
            }
            DIST[best] = Double.POSITIVE_INFINITY;
            // pos and col must each hold at least n*4 floats, and the positions are converted to
            // float only after subtracting the camera.
            pos[o * 4] = (float) (POS[best * 3] - camX);
            pos[o * 4 + 1] = (float) (POS[best * 3 + 1] - camY);
            pos[o * 4 + 2] = (float) (POS[best * 3 + 2] - camZ);
            pos[o * 4 + 3] = RADIUS[best];
            System.arraycopy(COLOR, best * 4, col, o * 4, 4);
        }
        return n;
    }
}
