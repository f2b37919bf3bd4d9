package io.github.sylelor.wirelessautomate.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Lista de efeitos do quadro.
 */
public final class FxQueue {
    private static final List<FxJob> JOBS = new ArrayList<>();
    /** Detector da passada de sombras; trocável por {@link #setShadowDetector}. */
    private static BooleanSupplier shadowPass = ShaderPackCheck::shadowPass;

    private FxQueue() {
    }

    public static void submit(final FxJob job) {
        // Na passada de sombras não se enfileira nada.
        if (inShadowPass()) return;
        JOBS.add(job);
    }

    static void setShadowDetector(final BooleanSupplier detector) {
        // Passing null restores the default detector, so a replaced detector can always be undone.
        shadowPass = detector == null
                ? ShaderPackCheck::shadowPass : detector;
    }
    static boolean inShadowPass() { return shadowPass.getAsBoolean(); }

    public static boolean isEmpty() {
        return JOBS.isEmpty();
    }

    public static void clear() {
        JOBS.clear();
    }

    static int size() {
        return JOBS.size();
    }

    static FxJob get(final int index) {
        // Indices follow submission order, and the list is valid only until clear().
        return JOBS.get(index);
    }
}
