package io.github.sylelor.wirelessautomate.client.dev;

import java.util.List;

/**
 * As variantes que a passagem E2E pode incluir. WA_E2E_VARIANTS escolhe; sem ele,
 * valem as do perfil.
 */
final class E2eVariants {

    /**
     * Read once when the class loads. The environment variable, when set, overrides the profile's
     * variants.
     */
    private static final String MODE = DevEndToEnd.envOr("WA_E2E_VARIANTS", DevEndToEnd.PROFILE.variants());

    private E2eVariants() {}

    /** O perfil quer a tela em português? */
    static boolean ptOn() {
        return E2eSelection.variantOn(MODE, "pt");
    }

    /** O perfil quer o tema escuro? */
    static boolean darkOn() {
        return E2eSelection.variantOn(MODE, "escuro");
    }

    /** Acrescenta as etapas só se a variante pt estiver ligada. */
    static void pt(List<DevEndToEnd.Step> steps, Runnable more) {
        if (ptOn()) {
            more.run();
        }
    }

    /** O mesmo, para o tema escuro. */
    static void escuro(List<DevEndToEnd.Step> steps, Runnable more) {
        // The Runnable adds steps to the caller's list while the list is being built, not while
        // the steps run.
        if (darkOn()) {
            more.run();
        }
    }
}
