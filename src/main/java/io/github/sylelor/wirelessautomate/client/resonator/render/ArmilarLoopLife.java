package io.github.sylelor.wirelessautomate.client.resonator.render;

/** Regra de vida do loop sonoro. */
final class ArmilarLoopLife {

    /** Folga em ticks após o início durante a qual o loop vale vivo mesmo sem estar ativo na engine. */
    static final long GRACE_TICKS = 3;

    private ArmilarLoopLife() {
    }

    /** Vivo = não parado, e (ativo na engine ou iniciado há no máximo GRACE_TICKS). */
    static boolean alive(boolean stopped, boolean activeInEngine, long now, long startedAt) {
        // Covers the ticks right after start, before the engine reports the sound as active. It
        // stays alive while now - startedAt is 0..3, and also while that difference is negative.
        return !stopped && (activeInEngine || now - startedAt <= GRACE_TICKS);
    }
}
