package io.github.sylelor.wirelessautomate.client.resonator.render;

/**
 * As envoltórias da conjunção, recalculadas a cada frame pela fase-base {@code d} =
 * {@link ArmilarSpec#tau}: o preparo a partir de -0,6, o raio do horizonte ao sol e o clarão em 0,1–0,15,
 * o arco que corre até a porta e o impacto nela por volta de 0,6 (os mesmos pontos dos sons de
 * {@link ArmilarSoundTriggers}). Sem sintonia tudo fica em 0.
 */
final class ArmilarPhase {

    double d;
    /** Carga antes do disparo. */
    double prep;
    /** O raio horizontal e quanto dele já cresceu. */
    double raio;
    double cresce;
    /** Onda de choque no ponto de disparo e o clarão do horizonte. */
    double onda;
    double clarao;
    /** O arco até a porta e a posição da cabeça nele (0..1). */
    double arco;
    double cabeca;
    /** O pulso da porta, o clarão, a onda e o sigilo do impacto. */
    double porta;
    double clarao2;
    double onda2;
    double surge;

    void compute(double t, boolean tuned) {
        d = ArmilarSpec.tau(t);
        if (!tuned) {
            prep = raio = cresce = onda = clarao = arco = cabeca = porta = clarao2 = onda2 = surge = 0;
            return;
        }
        prep = Ease.ss(-0.6, 0.15, d) * (1 - Ease.ss(0.15, 0.4, d));
        raio = Ease.ss(0.08, 0.18, d) * (1 - Ease.ss(0.45, 0.8, d));
        cresce = Ease.ss(0.08, 0.3, d);
        onda = Ease.seg(d, 0.15, 0.65);
        clarao = Ease.ss(0.1, 0.16, d) * (1 - Ease.ss(0.2, 0.55, d));
        arco = Ease.ss(0.1, 0.22, d) * (1 - Ease.ss(0.7, 1.05, d));
        cabeca = Ease.seg(d, 0.1, 0.6);
        porta = Ease.ss(0.55, 0.62, d) * (1 - Ease.ss(0.9, 1.6, d));
        clarao2 = Ease.ss(0.58, 0.62, d) * (1 - Ease.ss(0.65, 1.0, d));
        onda2 = Ease.seg(d, 0.6, 1.3);
        surge = Ease.seg(d, 0.6, 1.0);
    }
}
