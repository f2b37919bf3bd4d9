package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * As curvas da montagem: anéis, cristais e a ignição, cada um com sua janela
 * sobre o progresso {@code a}.
 */
final class ArmilarAssembly {

    /** Duração da montagem peça a peça, em segundos do mundo. */
    static final double FORM_SECONDS = 2.5;

    /** {@code a} com a forma já completa. */
    static final double A_MAX = 1.25;

    private ArmilarAssembly() {
    }

    /**
     * Onde a montagem está.
     *
     * @param sinceFormed agora menos o instante da forma montada
     */
    static double a(double sinceFormed, boolean alreadyFormed) {
        // Clamped to [0, 1.25]: a reaches 1 at 2.5 s and stops at 1.25 from 3.125 s on; negative
        // times give 0.
        return alreadyFormed ? A_MAX : Math.max(0, Math.min(sinceFormed / FORM_SECONDS, A_MAX));
    }

    /** Abertura de um anel, escalonada por órbita. */
    static double ring(double a, int orbit) {
        // Each orbit opens 0.18 later: orbit 0 over 0.15 to 0.60, orbit 2 over 0.51 to 0.96.
        return Ease.eob(Ease.seg(a, 0.15 + orbit * 0.18, 0.60 + orbit * 0.18), 1.4);
    }

    /** Abertura de um cristal. */
    static double crystal(double a, int popIndex) {
        // Crystal 0 opens over 0.55 to 0.85, each next one 0.05 later.
        return Ease.eob(Ease.seg(a, 0.55 + popIndex * 0.05, 0.85 + popIndex * 0.05), 1.6);
    }

    /** O núcleo se acendendo no começo da montagem. */
    static double ignition(double a) {
        return Ease.eob(Ease.seg(a, 0.0, 0.30), 1.5);
    }
}
