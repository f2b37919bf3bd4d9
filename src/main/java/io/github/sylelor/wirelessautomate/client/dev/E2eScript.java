package io.github.sylelor.wirelessautomate.client.dev;

import io.github.sylelor.wirelessautomate.WirelessAutomate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * O roteiro do ponta a ponta, montado a partir das suítes disponíveis e da seleção.
 */
final class E2eScript {

    private E2eScript() {
    }

    /** O roteiro montado a partir da seleção de {@link #ONLY} e {@link #SKIP}. */
    static List<DevEndToEnd.Step> script() {
        List<E2eSuites.Suite> available = new ArrayList<>();
        for (E2eSuites.Suite suite : E2eSuites.ALL) {
            if (suite.disponivel().getAsBoolean()) {
                available.add(suite);
            }
        }
        // Listing mode logs the available suites and returns an empty script, so not even the
        // opening steps run.
        if (E2eSelection.listOnly(ONLY)) {
            for (E2eSuites.Suite suite : available) {
                WirelessAutomate.LOGGER.info("E2E suíte {}: {} (pré-requisito {}, {})",
                        suite.nome(), suite.descricao(), suite.prereq(),
                        suite.opcional() ? "opcional" : "padrão");
            }
            return new ArrayList<>();
        }
        List<String> names = new ArrayList<>();
        Set<String> optional = new HashSet<>();
        for (E2eSuites.Suite suite : available) {
            names.add(suite.nome());
            if (suite.opcional()) {
                optional.add(suite.nome());
            }
        }
        List<String> chosen = E2eSelection.selectSuites(ONLY, SKIP,
                DevEndToEnd.PROFILE.optional(), names, optional);

        List<DevEndToEnd.Step> steps = new ArrayList<>();
        // The opening steps always come first, whatever is chosen.
        E2eRouterSteps.openingSteps(steps);

        // Quais pré-requisitos as suítes escolhidas pedem.
        boolean needsNetworks = false;
        boolean needsStorage = false;
        for (E2eSuites.Suite suite : available) {
            if (chosen.contains(suite.nome())) {
                // Any prerequisite other than NENHUM needs the network steps. ARMAZENAMENTO also
                // pulls in the storage suite.
                needsNetworks |= suite.prereq() != E2eSuites.Prereq.NENHUM;
                needsStorage |= suite.prereq() == E2eSuites.Prereq.ARMAZENAMENTO;
            }
        }
        // Suítes que pedem armazenamento trazem a suíte armazenamento junto.
        if (needsStorage && !chosen.contains("armazenamento")) {
            // Copied before adding, so the list returned by selectSuites is not changed.
            chosen = new ArrayList<>(chosen);
            chosen.add("armazenamento");
        }
        // Sem a suíte roteador, as etapas de rede entram uma vez, antes da primeira suíte que as pede.
        boolean networksPending = needsNetworks && !chosen.contains("roteador");
        // Suites run in the order of E2eSuites.ALL, not selection order. That includes an added
        // armazenamento suite.
        for (E2eSuites.Suite suite : available) {
            if (!chosen.contains(suite.nome())) {
                continue;
            }
            if (networksPending && suite.prereq() != E2eSuites.Prereq.NENHUM) {
                E2eRouterSteps.networkSteps(steps);
                // Closes router B, which the opening steps leave open.
                steps.add(E2eSteps.close("fechar B"));
                networksPending = false;
            }
            steps.add(DevEndToEnd.suiteMarker(suite.nome()));
            suite.passos().accept(steps);
        }

        return steps;
    }

    /**
     * null when the variable is unset.
     */
    private static final String ONLY = System.getenv("WA_E2E_ONLY");

    private static final String SKIP = System.getenv("WA_E2E_SKIP");
}
