package io.github.sylelor.wirelessautomate.client.repairer.render;

/**
 * Valores da corrida calculados uma vez por bloco por frame e lidos pelas peças do render.
 */
final class RepairFrame {
    /**
     * One shared instance that is overwritten for each block. Values are valid only while that
     * block is rendering.
     */
    static final RepairFrame INSTANCE = new RepairFrame();

    /**
     * Elapsed seconds per pedestal line 0..7. A negative value means that line is not running.
     */
    final double[] seconds = new double[8];
    boolean lit;
    boolean running;
    /** Energia do Emissor. */
    double emitter;
    double time;
    int quarter;
    float ex;
    float ey;
    float ez;
    double distanceSq;

    private RepairFrame() {
    }
}
